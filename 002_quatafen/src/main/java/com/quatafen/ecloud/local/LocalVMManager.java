/*
 * Loads the local VM list from the XML config. Each vm child of the root gives index, id, pubip,
 * priip and an optional users history. A missing file leaves an empty list. Any parse or format
 * error is logged and ends the read, keeping the VMs added so far. close has nothing to release.
 */
package com.quatafen.ecloud.local;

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

/**
 * 虚拟机类型local：vmsConfig.xml中列出的、运行在本机上的QVM
 */
public class LocalVMManager extends VMManager {

	@Override
	public VM newVM() {
		return new LocalVM();
	}

	@Override
	protected void read() {
		// The list is replaced before the file check, so rereading after the file is removed
		// leaves it empty.
		vms = new ArrayList<VM>();
		FileInputStream fis = null;
		try {
			if (!configFile.exists()) {
				return;
			}
			fis = new FileInputStream(configFile);
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// 不解析外部实体
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(fis);
			Element root = doc.getDocumentElement();
			NodeList list = root.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				Node em = list.item(i);
				// Only direct children of the root named vm count; text nodes and other tags are
				// skipped.
				if (!"vm".equals(em.getNodeName())) {
					continue;
				}
				VM vm = new LocalVM();
				NamedNodeMap nnm = em.getAttributes();
				// index, id, pubip and priip must all be present. A missing one makes getNamedItem
				// return null, and the read ends in the catch below.
				vm.setIndex(Integer.parseInt(nnm.getNamedItem("index").getNodeValue()));
				vm.setInstanceId(nnm.getNamedItem("id").getNodeValue());
				vm.setPublicIP(nnm.getNamedItem("pubip").getNodeValue());
				vm.setPrivateIP(nnm.getNamedItem("priip").getNodeValue());
				// 用过此qvm的用户：以;分隔的"用户id,使用时间"
				String users = nnm.getNamedItem("users") == null ? null : nnm.getNamedItem("users").getNodeValue();
				List<HistoryUser> al = new ArrayList<HistoryUser>();
				if (users != null && users.trim().length() > 0) {
					String[] us = users.trim().split(";");
					for (int k = 0; k < us.length; k++) {
						// Each entry splits on its comma, so "7,1000" gives userId 7 and useTime
						// 1000. An entry without a comma or a number ends the read through the
						// catch.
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
		} finally {
			try {
				fis.close();
			} catch (Throwable t) {
			}
		}
	}

	@Override
	public String getDisplayProps() {
		// The VM properties shown for this type, given as one comma-separated list.
		return "instanceId,privateIp";
	}

	@Override
	public void close() {
	}
}
