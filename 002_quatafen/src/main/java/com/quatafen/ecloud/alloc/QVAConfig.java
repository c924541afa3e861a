/*
 * Holds process-wide settings in static fields, whose defaults apply until readConfig overwrites
 * them from an XML document. readConfig(File) opens the file and hands the stream to
 * readConfig(InputStream), logging any failure instead of throwing. A missing or broken file
 * therefore leaves the defaults, or the values already applied before the failing element, in
 * place. The stream parser walks only the root's direct children and sets fields by element name,
 * turning minutes and seconds into milliseconds on the way in. For vmConfig the element text
 * becomes the VM property JSON, and for type GCE its credentials entry is replaced by the text
 * readCredentials resolves.
 */
package com.quatafen.ecloud.alloc;

import com.quatafen.common.Logger;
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

/**
 * QVA的配置，读自home下的qvaConfig.xml，例如：
 * <pre>
 * &lt;qvaConfig&gt;
 * 	&lt;runMode&gt;0&lt;/runMode&gt;
 * 	&lt;locale language="en" country="US"/&gt;
 * 	&lt;innerIp&gt;192.168.0.10&lt;/innerIp&gt;
 * 	&lt;storeType&gt;S3&lt;/storeType&gt;
 * 	&lt;manage timeout="30"/&gt;                                 分钟
 * 	&lt;connection waitVMTime="60" maxIdleTime="0"/&gt;          秒, 0不限
 * 	&lt;mail smtp="smtp.example.com:25" user="" pwd="" from=""/&gt;
 * 	&lt;vmConfig type="EC2" accessUrl="http://{ip}:8090" minQvmNum="1"
 * 		maxIdleTime="30" interval="60" connectPackingRatio="3"&gt;  分钟, 秒
 * 		{"region":"...","accessKey":"...","secretKey":"..."}
 * 	&lt;/vmConfig&gt;
 * &lt;/qvaConfig&gt;
 * </pre>
 * vmConfig的内容是虚拟机属性的json串，GCE的credentials可以是json文本或文件名
 */
public class QVAConfig {
	private static int runMode = 0; // 0 启动虚拟机监控
	private static String innerIp;
	private static String storeType;
	private static int manageTimeout = 30 * 60 * 1000; // 网页连接超时，毫秒
	private static int waitVMTime = 60 * 1000; // 等待空闲虚拟机的时间，毫秒
	/**
	 * Kept in seconds as read, unlike waitVMTime, which readConfig converts to milliseconds.
	 */
	private static int connectionMaxIdleTime = 0; // 计算连接最长空闲时间，秒
	private static String mailSmtp;
	private static String mailUser;
	private static String mailPwd;
	private static String mailFrom;
	private static String vmType;
	/**
	 * The default has no port; getVMAccessUrl puts the VM address in place of the {ip}
	 * placeholder.
	 */
	private static String vmAccessUrl = "http://{ip}";
	private static int vmMinQvmNum = 1;
	private static long vmMaxIdleTime = 30 * 60 * 1000; // 毫秒
	private static long vmInterval = 60 * 1000; // 毫秒
	private static double vmConnectPackingRatio = 3;
	/**
	 * Starts as an empty object, so getVMProperties is non-null even when no vmConfig element is
	 * read; readConfig replaces the object as a whole rather than merging into it.
	 */
	private static JSONObject vmProperties = new JSONObject();

	public static int getRunMode() {
		return runMode;
	}

	public static String getInnerIp() {
		return innerIp;
	}

	public static String getStoreType() {
		return storeType;
	}

	public static int getManageTimeout() {
		return manageTimeout;
	}

	public static int getWaitVMTime() {
		return waitVMTime;
	}

	public static int getConnectionMaxIdleTime() {
		return connectionMaxIdleTime;
	}

	public static String getMailSmtp() {
		return mailSmtp;
	}

	public static String getMailUser() {
		return mailUser;
	}

	public static String getMailPwd() {
		return mailPwd;
	}

	public static String getMailFrom() {
		return mailFrom;
	}

	public static String getVMType() {
		return vmType;
	}

	/**
	 * qvm的访问地址：accessUrl中的{ip}换成ip
	 */
	public static String getVMAccessUrl(String ip) {
		return vmAccessUrl.replace("{ip}", ip);
	}

	public static int getVMMinQvmNum() {
		return vmMinQvmNum;
	}

	public static long getVMMaxIdleTime() {
		return vmMaxIdleTime;
	}

	public static long getVMInterval() {
		return vmInterval;
	}

	public static double getVMConnectPackingRatio() {
		return vmConnectPackingRatio;
	}

	public static JSONObject getVMProperties() {
		return vmProperties;
	}

	public static void readConfig(File configFile) {
		FileInputStream fis = null;
		try {
			// Checked up front so the logged message names the absolute path instead of a bare
			// open failure.
			if (!configFile.exists()) {
				throw new Exception("The config file \""
						+ configFile.getAbsolutePath() + "\" is not exist");
			}
			fis = new FileInputStream(configFile);
			readConfig(fis);
		} catch (Throwable th) {
			// Nothing is rethrown, so callers cannot tell a failed read from a successful one.
			Logger.error(th.getMessage(), th);
		} finally {
			try {
				fis.close();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Elements absent from the document keep their current values and unknown elements are
	 * ignored; a non-numeric value, or a missing attribute among those read below (getNamedItem
	 * then returns null), throws and stops the loop there.
	 */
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
		// The child list also holds text and whitespace nodes; their names match no branch, so
		// they are skipped, and nested elements are never visited.
		NodeList list = root.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node em = list.item(i);
			String nodeName = em.getNodeName();
			if ("runMode".equals(nodeName)) {
				runMode = Integer.parseInt(em.getTextContent().trim());
			} else if ("innerIp".equals(nodeName)) {
				innerIp = em.getTextContent().trim();
			} else if ("storeType".equals(nodeName)) {
				storeType = em.getTextContent().trim();
			} else if ("locale".equals(nodeName)) {
				NamedNodeMap nnm = em.getAttributes();
				// Locale.setDefault changes the default for the whole JVM; a blank language leaves
				// it alone, while a given language also requires the country attribute.
				String lang = nnm.getNamedItem("language").getNodeValue();
				if (lang != null && lang.trim().length() > 0) {
					String country = nnm.getNamedItem("country").getNodeValue();
					Locale locale = new Locale(lang, country);
					Locale.setDefault(locale);
				}
			} else if ("manage".equals(nodeName)) {
				NamedNodeMap nnm = em.getAttributes();
				// Minutes to milliseconds in int arithmetic, e.g. timeout="30" gives 1,800,000.
				manageTimeout = Integer.parseInt(nnm.getNamedItem("timeout")
						.getNodeValue()) * 60 * 1000;
			} else if ("connection".equals(nodeName)) {
				NamedNodeMap nnm = em.getAttributes();
				// Seconds to milliseconds, e.g. waitVMTime="60" gives 60,000.
				waitVMTime = Integer.parseInt(nnm.getNamedItem("waitVMTime")
						.getNodeValue()) * 1000;
				connectionMaxIdleTime = Integer.parseInt(nnm.getNamedItem(
						"maxIdleTime").getNodeValue());
			} else if ("mail".equals(nodeName)) {
				NamedNodeMap nnm = em.getAttributes();
				// All four attributes must be present, though each may be an empty string.
				mailSmtp = nnm.getNamedItem("smtp").getNodeValue();
				mailUser = nnm.getNamedItem("user").getNodeValue();
				mailPwd = nnm.getNamedItem("pwd").getNodeValue();
				mailFrom = nnm.getNamedItem("from").getNodeValue();
			} else if ("vmConfig".equals(nodeName)) {
				NamedNodeMap nnm = em.getAttributes();
				vmType = nnm.getNamedItem("type").getNodeValue();
				vmAccessUrl = nnm.getNamedItem("accessUrl").getNodeValue();
				vmMinQvmNum = Integer.parseInt(nnm.getNamedItem("minQvmNum")
						.getNodeValue());
				// The 1000L literal makes these products long, e.g. maxIdleTime="30" gives
				// 1,800,000 ms and interval="60" gives 60,000 ms.
				vmMaxIdleTime = Integer.parseInt(nnm.getNamedItem("maxIdleTime")
						.getNodeValue()) * 60 * 1000L;
				vmInterval = Integer.parseInt(nnm.getNamedItem("interval")
						.getNodeValue()) * 1000L;
				vmConnectPackingRatio = Double.parseDouble(nnm.getNamedItem(
						"connectPackingRatio").getNodeValue());
				// getTextContent gathers all text under the element; blank text becomes "{}" so
				// JSONObject parses an empty object.
				String prop = em.getTextContent().trim();
				if (prop.length() == 0) {
					prop = "{}";
				}
				JSONObject vmp = new JSONObject(prop);
				// The type is matched ignoring case, and credentials are resolved only when that
				// key is present.
				if ("GCE".equalsIgnoreCase(vmType) && vmp.has("credentials")) {
					vmp.put("credentials", readCredentials(vmp));
				}
				// Assigned only after credentials are resolved, so an exception above keeps the
				// previous properties.
				vmProperties = vmp;
			}
		}
	}

	/**
	 * credentials是json文本时直接用，否则作为文件名(绝对路径、home下或类路径中)读出内容
	 */
	private static String readCredentials(JSONObject jo) throws Exception {
		String fileName = jo.getString("credentials");
		if (fileName == null || fileName.trim().length() == 0) {
			return "{}";
		}
		// Text that starts with "{" after trimming is taken as inline JSON and returned untrimmed.
		if (fileName.trim().startsWith("{")) {
			return fileName;
		}
		InputStream is = null;
		try {
			// Lookup order is the path as given, then the same name under QVA.getHome(), then the
			// classpath root via a leading "/".
			File f = new File(fileName);
			if (!f.exists()) {
				f = new File(QVA.getHome(), fileName);
			}
			if (f.exists()) {
				is = new FileInputStream(f);
			}
			if (is == null) {
				is = QVAConfig.class.getResourceAsStream("/" + fileName);
			}
			if (is == null)
				throw new Exception(EcloudMessage.get().getMessage(
						"noCredentialFile"));

			// Read as UTF-8 and joined with "\n" without a trailing newline, e.g. lines "{" and
			// "}" give "{\n}", so line endings are normalised.
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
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
