/*
 * Parses an XML file into a DOM document, finds elements by a slash-separated path, appends new
 * elements and writes the tree back out. The constructor fills xmlDocument, which getChildren,
 * addNode and save all use, so the object is usable only after it parses. getChildren walks the
 * path one step at a time through locateNode.
 */
package com.quatafen.ecloud.vm.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlParser {

	private Document xmlDocument = null;

	public XmlParser(FileInputStream fis) throws Exception, IOException {
		// Turning off external general entities, external parameter entities and external DTD
		// loading keeps the parse from reading other resources the file names.
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// 不解析外部实体
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		xmlDocument = docBuilder.parse(fis);
	}

	/**
	 * Each token except the last moves down into the first node with that name, ignoring case. The
	 * last token collects every element child with that name. For "config/vm" it enters the first
	 * node named config and returns all of its vm elements. An empty path or a missing
	 * intermediate node returns an empty list.
	 */
	public List<Node> getChildren(String path) {
		List<Node> list = new ArrayList<Node>();
		StringTokenizer st = new StringTokenizer(path, "/");
		NodeList childNodes = xmlDocument.getChildNodes();
		Node tmpNode = null;
		while (st.hasMoreTokens()) {
			String sNode = st.nextToken();
			if (!st.hasMoreTokens()) {// last node
				NodeList childNodes2 = childNodes;
				for (int i = 0; i < childNodes2.getLength(); i++) {
					if (childNodes2.item(i).getNodeType() == Node.ELEMENT_NODE
							&& childNodes2.item(i).getNodeName().equalsIgnoreCase(sNode)) {
						list.add(childNodes2.item(i));
					}
				}
				return list;
			} else {
				try {
					tmpNode = locateNode(childNodes, sNode);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (tmpNode == null)
					return list;
				childNodes = tmpNode.getChildNodes();
			}
		}

		return list;
	}

	/**
	 * Returns the first NodeList or NamedNodeMap item whose name matches, ignoring case. If
	 * nothing matches, j ends equal to the length and null is returned. Any other object type
	 * leaves both counters at zero, which also gives null.
	 */
	private Node locateNode(Object obj, String nodeName) throws Exception {
		int i = 0, j = 0;
		Node tmpNode = null;
		if (obj instanceof NodeList) {
			NodeList nl = (NodeList) obj;
			i = nl.getLength();
			for (j = 0; j < i; j++) {
				tmpNode = nl.item(j);
				String sTmp = tmpNode.getNodeName();
				if (sTmp.equalsIgnoreCase(nodeName))
					break;
			}

		}

		if (obj instanceof NamedNodeMap) {
			NamedNodeMap nnm = (NamedNodeMap) obj;
			i = nnm.getLength();
			for (j = 0; j < i; j++) {
				tmpNode = nnm.item(j);
				String sTmp = tmpNode.getNodeName();
				if (sTmp.equalsIgnoreCase(nodeName))
					break;
			}

		}
		if (j == i)
			return null;

		return tmpNode;

	}

	/**
	 * Writes the document as indented UTF-8 XML and leaves the stream open for the caller.
	 */
	public void save(FileOutputStream fos) throws Exception {
		StreamResult result;
		result = new StreamResult(fos);
		TransformerFactory tFactory = TransformerFactory.newInstance();

		Transformer transformer = tFactory.newTransformer();

		Properties properties = transformer.getOutputProperties();
		properties.setProperty(OutputKeys.ENCODING, "UTF-8");
		properties.setProperty(OutputKeys.METHOD, "xml");
		properties.setProperty(OutputKeys.INDENT, "yes");

		transformer.setOutputProperties(properties);
		DOMSource source = new DOMSource(xmlDocument);

		transformer.transform(source, result);

	}

	/**
	 * The element is created from this parser's own document because DOM will not append a node
	 * owned by another document.
	 */
	public Node addNode(Node node, String tagName) {
		Node e = xmlDocument.createElement(tagName);
		node.appendChild(e);
		return e;
	}

}
