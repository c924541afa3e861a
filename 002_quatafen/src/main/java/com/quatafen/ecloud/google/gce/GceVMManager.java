/*
 * Loads the saved GCE VM list from the XML config file into vms and creates GceVM objects for new
 * entries. Each vm element's attributes give the index, instance id, the two addresses and an
 * optional history of users separated by semicolons. close shuts the static client that every
 * GceVM shares.
 */
package com.quatafen.ecloud.google.gce;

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

public class GceVMManager extends VMManager {

	@Override
	public VM newVM() {
		VM vm = new GceVM();
		return vm;
	}

	@Override
	protected void read() {
		// The list is reset before the file check, so a missing file leaves vms empty and an error
		// leaves it partly filled, never null.
		vms = new ArrayList<VM>();
		FileInputStream fis = null;
		try {
			if (!configFile.exists()) {
				return;
			}
			fis = new FileInputStream(configFile);

			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Forbidding DOCTYPE declarations makes the parser reject any document that carries a
			// DTD, so no external entities are loaded.
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(fis);
			Element root = doc.getDocumentElement();
			NodeList list = root.getChildNodes();
			for (int i = 0; i < list.getLength(); ++i) {
				Node em = list.item(i);
				// Only direct children named vm are read. Each needs index, id, pubip and priip; users is
				// optional. A missing one stops reading, but VMs already added remain.
				if ("vm".equals(em.getNodeName())) {
					VM vm = new GceVM();
					NamedNodeMap nnm = em.getAttributes();
					// 设置VM参数
					vm.setIndex(Integer.parseInt(nnm.getNamedItem("index").getNodeValue()));
					vm.setInstanceId(nnm.getNamedItem("id").getNodeValue());
					vm.setPublicIP(nnm.getNamedItem("pubip").getNodeValue());
					vm.setPrivateIP(nnm.getNamedItem("priip").getNodeValue());

					String users = nnm.getNamedItem("users") == null ? null : nnm.getNamedItem("users").getNodeValue();
					List<HistoryUser> al = new ArrayList<HistoryUser>();
					// Example: users "3,1700;5,1800" yields two HistoryUser entries, user 3 at
					// time 1700 and user 5 at time 1800; a pair that does not parse throws and
					// ends reading.
					if (users != null && users.trim().length() > 0) {
						String us[] = users.trim().split(";");
						for (int k = 0; k < us.length; k++) {
							String hus[] = us[k].split(",");
							HistoryUser hu = new HistoryUser();
							hu.userId = Integer.parseInt(hus[0]);
							hu.useTime = Long.parseLong(hus[1]);
							al.add(hu);
						}
					}
					vm.setHistoryUser(al);
					vms.add(vm);
				}
			}
		} catch (Throwable t) {
			// Failures are only logged, so read never throws to its caller.
			Logger.error(t.getMessage(), t);
		} finally {
			try {
				fis.close();
			} catch (Throwable e) {
			}
		}

	}

	@Override
	public String getDisplayProps() {
		// Comma-separated names of the VM properties shown for this provider.
		return "instanceId,privateIp";
	}
	
	@Override
	public void close() {
		if (GceVM.client != null) {
			GceVM.client.close();
		}
	}
}
