// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.app.config;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.quatafen.dm.Env;

/**
 * Reads the stand-in's raqsoftConfig.xml:
 *
 * <pre>
 * &lt;raqsoftConfig&gt;
 *   &lt;serialNo&gt;...&lt;/serialNo&gt;
 *   &lt;mainPath&gt;main&lt;/mainPath&gt;
 *   &lt;tempPath&gt;temp&lt;/tempPath&gt;
 *   &lt;autoConnect&gt;&lt;db&gt;demo&lt;/db&gt;&lt;db&gt;orcl&lt;/db&gt;&lt;/autoConnect&gt;
 *   &lt;remoteStores default="s3a"&gt;
 *     &lt;remoteStore name="s3a" type="S3" cachePath="/data/cache" minFreeSpace="0" blockBufferSize="0"&gt;
 *       &lt;option&gt;{"...": "..."}&lt;/option&gt;
 *     &lt;/remoteStore&gt;
 *   &lt;/remoteStores&gt;
 * &lt;/raqsoftConfig&gt;
 * </pre>
 *
 * Every element is optional. load sets Env's main and temporary paths to mainPath and tempPath
 * (relative ones taken from the home given to load). The boolean flags of load are accepted and not used.
 */
public class ConfigUtil {

	public static RaqsoftConfig load(InputStream in, boolean flag) throws Exception {
		return load(null, in, flag, false);
	}

	/** home is the folder the file was read from. */
	public static RaqsoftConfig load(String home, InputStream in, boolean flag1, boolean flag2) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setExpandEntityReferences(false);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(in);
		Element root = doc.getDocumentElement();
		RaqsoftConfig config = new RaqsoftConfig();

		Element sn = child(root, "serialNo");
		if (sn != null) {
			config.setRalbetixSerialNo(sn.getTextContent().trim());
		}

		Element ac = child(root, "autoConnect");
		if (ac != null) {
			List<String> names = new ArrayList<String>();
			for (Element db : children(ac, "db")) {
				String name = db.getTextContent().trim();
				if (name.length() > 0) {
					names.add(name);
				}
			}
			config.setAutoConnectList(names);
		}

		Element rss = child(root, "remoteStores");
		if (rss != null) {
			List<RemoteStoreConfig> list = new ArrayList<RemoteStoreConfig>();
			for (Element e : children(rss, "remoteStore")) {
				RemoteStoreConfig rsc = new RemoteStoreConfig();
				rsc.setName(attr(e, "name"));
				rsc.setType(attr(e, "type"));
				rsc.setCachePath(attr(e, "cachePath"));
				rsc.setMinFreeSpace(intAttr(e, "minFreeSpace"));
				rsc.setBlockBufferSize(intAttr(e, "blockBufferSize"));
				Element opt = child(e, "option");
				if (opt != null) {
					rsc.setOption(opt.getTextContent().trim());
				}
				list.add(rsc);
			}
			config.setRemoteStoreList(list);
			config.setDefaultRemoteStore(attr(rss, "default"));
		}

		Element mp = child(root, "mainPath");
		if (mp != null) {
			Env.setMainPath(path(home, mp));
		}
		Element tp = child(root, "tempPath");
		if (tp != null) {
			Env.setTempPath(path(home, tp));
		}
		return config;
	}

	private static String path(String home, Element e) {
		String p = e.getTextContent().trim();
		return new File(p).isAbsolute() ? p : new File(home, p).getPath();
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static int intAttr(Element e, String name) {
		String s = attr(e, name);
		return s == null || s.trim().length() == 0 ? 0 : Integer.parseInt(s.trim());
	}

	private static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
				list.add((Element) n);
			}
		}
		return list;
	}
}
