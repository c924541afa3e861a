/*
 * Fills the VM list from the XML config file, creating one WinhongVM for each vm child of the root
 * element. read replaces vms with a new list first, so a missing file gives an empty list. If
 * parsing fails partway, the list keeps only the VMs read before the error. Errors are logged and
 * not thrown.
 */
package com.quatafen.ecloud.winhong.vm;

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

public class WinhongVMManager extends VMManager {

	@Override
	public VM newVM() {
		VM vm = new WinhongVM();
		return vm;
	}

	@Override
	protected void read() {
		this.vms = new ArrayList<VM>();
		FileInputStream fis = null;
		try {
			if (!configFile.exists()) {
				return;
			}
			fis = new FileInputStream(configFile);
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// 不解析外部实体
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(fis);
			Element root = doc.getDocumentElement();
			NodeList list = root.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				Node em = list.item(i);
				if ("vm".equals(em.getNodeName())) {
					VM vm = new WinhongVM();
					NamedNodeMap nnm = em.getAttributes();
					// index, id, pubip and priip are required. If one is missing, the null pointer
					// ends the read through the catch. Because WinhongVM.setPrivateIP also sets
					// the public address, priip overrides pubip.
					vm.setIndex(Integer.parseInt(nnm.getNamedItem("index").getNodeValue()));
					vm.setInstanceId(nnm.getNamedItem("id").getNodeValue());
					vm.setPublicIP(nnm.getNamedItem("pubip").getNodeValue());
					vm.setPrivateIP(nnm.getNamedItem("priip").getNodeValue());
					// users holds userId,useTime pairs separated by semicolons. "3,1000;7,2500"
					// gives user 3 at 1000 and user 7 at 2500. A missing or blank attribute gives
					// an empty history.
					String users = nnm.getNamedItem("users") == null ? null : nnm.getNamedItem("users").getNodeValue();
					List<HistoryUser> al = new ArrayList<HistoryUser>();
					if (users != null && users.trim().length() > 0) {
						String[] us = users.trim().split(";");
						for (int k = 0; k < us.length; k++) {
							String[] hus = us[k].split(",");
							HistoryUser hu = new HistoryUser();
							hu.userId = Integer.parseInt(hus[0]);
							hu.useTime = Long.parseLong(hus[1]);
							al.add(hu);
						}
					}
					vm.setHistoryUser(al);
					this.vms.add(vm);
				}

			}
		} catch (Throwable th) {
			Logger.error(th.getMessage(), th);
		} finally {
			try {
				fis.close();
			} catch (Throwable t) {
			}
		}
	}

	@Override
	public String getDisplayProps() {
		// Comma-separated names of the properties shown for each VM.
		return "instanceId,privateIp";
	}
	
	@Override
	public void close() {
	}

}
