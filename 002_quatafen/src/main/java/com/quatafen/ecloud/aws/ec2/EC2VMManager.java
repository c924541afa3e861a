/*
 * Implements the VM manager for EC2. It creates EC2VM objects and rebuilds the VM list from the
 * XML config file in the format VMManager.saveConfig() writes. close() shuts down the Ec2Client
 * that all EC2VMs share.
 */
package com.quatafen.ecloud.aws.ec2;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.alloc.HistoryUser;
import com.quatafen.ecloud.alloc.VM;
import com.quatafen.ecloud.alloc.VMManager;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EC2VMManager extends VMManager {
	
	/**
	 * The superclass constructor has already run read() by the time this body runs.
	 */
	public EC2VMManager() {
	}
	
	public VM newVM() {
		VM vm = new EC2VM();
		return vm;
	}
	
	/**
	 * A missing file gives an empty list. Any error is logged and keeps the VMs read so far. Each
	 * vm element needs index, id, pubip and priip attributes. The optional users holds
	 * "userId,useTime" pairs joined by ';', e.g. "3,1000;5,2000".
	 */
	protected void read() {
		// Reset first, so the list is never null, even when the file is missing or the parse
		// fails.
		vms = new ArrayList<VM>();
		FileInputStream fis = null;
		try {
			if(!configFile.exists())
				return;
			
			fis = new FileInputStream(configFile);
			DocumentBuilderFactory docBuilderFactory = 
					DocumentBuilderFactory.newInstance();
			// A file that contains a DOCTYPE declaration fails to parse. The error is logged and
			// the list stays empty.
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(fis);
			Element root = doc.getDocumentElement();
			NodeList list = root.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				Node em = list.item(i);
				// Text and whitespace nodes between elements are skipped.
				if (!"vm".equals(em.getNodeName())) continue;
				VM vm = new EC2VM();
				NamedNodeMap nnm = em.getAttributes();
				// A missing attribute or a non-numeric index throws. The error is caught below and
				// stops reading, so only the VMs read before it are kept.
				vm.setIndex(Integer.parseInt(nnm.getNamedItem("index").getNodeValue()));
				vm.setInstanceId(nnm.getNamedItem("id").getNodeValue());
				vm.setPublicIP(nnm.getNamedItem("pubip").getNodeValue());
				vm.setPrivateIP(nnm.getNamedItem("priip").getNodeValue());
				
				//Read user list, seperate with ;, user id and its last used time
				String users = nnm.getNamedItem("users") == null ? null : nnm.getNamedItem("users").getNodeValue();
				List<HistoryUser> al = new ArrayList<HistoryUser>();
				if(users !=null && users.trim().length()>0) {
					String[] us = users.trim().split(";");
					for(int k=0; k<us.length; k++) {
						// The first part is parsed as an int user id and the second as a long use
						// time. A pair without a comma throws and ends the read.
						String[] hus = us[k].split(",");
						HistoryUser hu = new HistoryUser();
						hu.userId = Integer.parseInt(hus[0]);
						hu.useTime = Long.parseLong(hus[1]);
						al.add(hu);						
					}
				}
				vm.setHistoryUser(al);
				
				vms.add(vm);
			}
		} catch (Throwable th) {
			Logger.error(th.getMessage(), th);
		}finally{
			try {
				fis.close();
			}catch (Throwable e1) {}
		}
	}
	
	public String getDisplayProps() {
		// Returns two comma-separated property names.
		return "instanceId,privateIp";
	}
	
	public void close() {
		// Returns without doing anything if no EC2VM ever built a client.
		if(EC2VM.ec2==null)
			return;
		EC2VM.ec2.close();
	}

}
