/*
 * Loads the server's XML configuration into static settings that QVS reads. Each direct child of
 * the root is matched by name and sets the run mode, URL, default locale, lock-monitor timing or
 * cache settings. It may also register one Qva per verify entry with the QvaManager. Unknown
 * elements are ignored, and settings absent from the file keep the defaults below.
 * readConfig(File) logs and swallows every failure, while readConfig(InputStream) throws to its
 * caller.
 */
package com.quatafen.ecloud.server;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.resources.EcloudMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QVSConfig {

	/**
	 * Defaults in ms: a one-minute purge interval and a 300-minute lock life.
	 */
	private static long glockInterval = 60 * 1000;
	private static long glockMaxLife = 300 * 60 * 1000;
	private static String cachePath;
	/**
	 * blockSize is in KB and minFreeSpace in GB; QVS converts both to bytes.
	 */
	private static int blockSize = 1024;
	private static int minFreeSpace = 2;
	private static String url;

	public static long getGlockMonitorInterval() {
		return glockInterval;
	}

	public static long getGlockMonitorMaxLife() {
		return glockMaxLife;
	}

	public static String getCachePath() {
		return cachePath;
	}

	public static int getBlockSize() {
		return blockSize;
	}

	public static int getMinFreeSpace() {
		return minFreeSpace;
	}
	
	
	
	public static String getUrl() {
		return url;
	}

	public static void readConfig(File configFile) {
		FileInputStream fis = null;
		try {
			if (!configFile.exists()) {
				throw new Exception("The config file \""
						+ configFile.getAbsolutePath() + "\" is not exist");
			}
			fis = new FileInputStream(configFile);
			readConfig(fis);
		} catch (Throwable th) {
			Logger.error(th.getMessage(), th);
		} finally {
			try {
				fis.close();
			} catch (Throwable t) {
			}
		}
	}

	public static void readConfig(InputStream is) throws Exception {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
				.newInstance();
		// 不解析外部实体
		docBuilderFactory.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature(
				"http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		Document doc = docBuilder.parse(is);

		Element root = doc.getDocumentElement();
		NodeList list = root.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node em = list.item(i);
			String nodeName = em.getNodeName();
			// This check stands apart from the chain below. A non-numeric value throws
			// NumberFormatException out of readConfig.
			if ("runMode".equals(nodeName)) {
				int runMode = Integer.parseInt(em.getTextContent());
				QVS.setRunMode(runMode);
			}
			if ("url".equals(nodeName)) {
				url = em.getTextContent();
			} else if ("locale".equals(nodeName)) {
				NamedNodeMap nnm = em.getAttributes();
				// A locale element needs a language attribute, and country too when the language
				// is non-blank. getNamedItem returns null for a missing attribute, and the parse
				// then fails.
				String lang = nnm.getNamedItem("language").getNodeValue();
				if (lang != null && lang.trim().length() > 0) {
					String country = nnm.getNamedItem("country").getNodeValue();
					Locale locale = new Locale(lang, country);
					Locale.setDefault(locale);
				}
			} else if ("lockMonitor".equals(nodeName)) {
				NamedNodeMap nnm = em.getAttributes();
				// Both attributes are in minutes. For example, interval="5" gives 300000 ms.
				glockInterval = Integer.parseInt(nnm.getNamedItem("interval")
						.getNodeValue()) * 60 * 1000;
				glockMaxLife = Integer.parseInt(nnm.getNamedItem("maxLife")
						.getNodeValue()) * 60 * 1000;
			} else if ("cacheSystem".equals(nodeName)) {
				NamedNodeMap nnm = em.getAttributes();
				// cachePath, minFreeSpace and blockSize are all required on cacheSystem.
				cachePath = nnm.getNamedItem("cachePath").getNodeValue();
				minFreeSpace = Integer.parseInt(nnm.getNamedItem("minFreeSpace")
						.getNodeValue());
				blockSize = Integer.parseInt(nnm.getNamedItem("blockSize")
						.getNodeValue());
			} else if ("verifies".equals(nodeName)) {
				NodeList vs = em.getChildNodes();
				QvaManager qm = QVS.getQvaManager();
				for (int j = 0; j < vs.getLength(); j++) {
					Node ve = vs.item(j);
					if ("verify".equals(ve.getNodeName())) {
						String verify = ve.getAttributes()
								.getNamedItem("code").getNodeValue();

						// Verify entries with a blank code are skipped and not registered.
						if (verify == null || verify.trim().length() == 0)
							continue;
						Qva qva = new Qva();
						qva.setVerify(verify);
						NodeList nl = ve.getChildNodes();
						for (int k = 0; k < nl.getLength(); k++) {
							Node node = nl.item(k);
							String nname = node.getNodeName();
							if ("qva".equals(nname)) {
								NamedNodeMap nnm = node.getAttributes();
								String url = nnm.getNamedItem("url")
										.getNodeValue();
								String user = nnm.getNamedItem("user")
										.getNodeValue();
								String xpwd = nnm.getNamedItem("xpwd")
										.getNodeValue();
								qva.setUrl(url);
								qva.setUser(user);
								qva.setPassword(xpwd);
							} else if ("store".equals(nname)) {
								// The type selects the provider. The element's text is the option
								// JSON, and empty text means "{}".
								String storeType = node.getAttributes()
										.getNamedItem("type").getNodeValue();
								qva.setStoreType(storeType);
								StoreProvider sp = ComputeEnv
										.createStoreProvider(storeType);
								StoreOption option = sp.createOption();
								String prop = node.getTextContent().trim();
								if (prop.length() == 0) {
									prop = "{}";
								}
								JSONObject storeProperties = new JSONObject(
										prop);
								// For GCS, the "credentials" value names a file, and that file's
								// contents replace it.
								if ("GCS".equalsIgnoreCase(storeType)) {
									prop = readCredentials(storeProperties);
									storeProperties.put("credentials", prop);
								}
								option.fromJson(storeProperties.toString());
								qva.setStoreProvider(sp);
								qva.setStoreOption(option);
							}
						}
						// A Qva is registered even when it has no qva or store child.
						qm.addQva(qva);
					}
				}
			}
		}
	}

	/**
	 * Looks for the file as given, then under home, then at the classpath root. A blank name
	 * yields "{}".
	 */
	private static String readCredentials(JSONObject jo) throws Exception {
		String fileName = jo.getString("credentials");
		if (fileName == null || fileName.trim().length() == 0) {
			return "{}";
		}
		InputStream is = null;
		try {
			File f = new File(fileName);
			if (!f.exists()) {
				f = new File(QVS.getHome(), fileName);
			}
			if (f.exists()) {
				is = new FileInputStream(f);
			}
			if (is == null) {
				is = QVSConfig.class.getResourceAsStream("/" + fileName);
			}
			if (is == null)
				throw new Exception(EcloudMessage.get().getMessage(
						"noCredentialFile"));

			// Joins the lines with "\n" in the platform default charset, dropping any trailing
			// newline.
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = br.readLine()) != null) {
				if (sb.length() > 0)
					sb.append("\n");
				sb.append(line);
			}
			return sb.toString();
		} finally {
			try {
				is.close();
			} catch (Throwable th) {
			}
		}
	}
}
