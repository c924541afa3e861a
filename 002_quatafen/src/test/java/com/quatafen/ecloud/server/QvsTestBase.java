package com.quatafen.ecloud.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.servlet.ServletException;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.AfterClass;

import com.quatafen.app.config.ConfigUtil;
import com.quatafen.dm.Env;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.util.InitialUtil;
import com.quatafen.expression.FunctionLib;
import com.quatafen.ide.custom.server.ServerAsk;
import com.quatafen.ide.custom.server.ServerReply;

/**
 * The QVS web app (the shipped WEB-INF: web.xml and home, copied to a temp folder) in an embedded
 * Tomcat 9 on 127.0.0.1. The licence check stays in force, so QVSServlet runs as a subclass whose
 * init does what the real init does but the check: home, raqsoftConfig.xml (main and temp paths),
 * qvsConfig.xml, keys.txt, functions, lock monitor, the first verify's store (a mount over a temp
 * folder) as the default store. The other servlets are the web.xml's own. A test class calls
 * startQvs in its BeforeClass.
 */
public abstract class QvsTestBase {
	public static final String VERIFY = "qvs-verify"; // the shipped qvsConfig.xml's verify code
	protected static File root, home, store, main; // main: Env's main path
	protected static String url; // http://127.0.0.1:port (the web app is the root context)
	private static Tomcat tomcat;
	private static String oldMainPath, oldTempPath;
	private static boolean wasOnQvs;
	private static int oldRunMode;
	private static RemoteStore oldStore;

	protected static void startQvs(int runMode) throws Exception {
		root = Files.createTempDirectory("qvs").toFile().getCanonicalFile();
		File webapp = new File(root, "webapp");
		copy(shipped("WEB-INF").toPath(), new File(webapp, "WEB-INF").toPath());
		home = new File(webapp, "WEB-INF/home");
		store = new File(root, "store");
		store.mkdirs();
		File cfg = new File(home, "qvsConfig.xml");
		String xml = new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.UTF_8);
		xml = xml.replace("<runMode>0</runMode>", "<runMode>" + runMode + "</runMode>")
				.replace("/tmp/qvs-store", slashes(store)).replace("cachePath=\"cache\"",
						"cachePath=\"" + slashes(new File(root, "cache")) + "\"");
		Files.write(cfg.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		wasOnQvs = ComputeEnv.instance().isOnQvs();
		oldRunMode = QVS.getRunMode();
		oldStore = RemoteStoreManager.instance().getDefault();
		oldMainPath = Env.getMainPath();
		oldTempPath = Env.getTempPath();

		tomcat = new Tomcat();
		tomcat.setBaseDir(new File(root, "tomcat").getAbsolutePath());
		tomcat.setHostname("127.0.0.1");
		tomcat.getConnector().setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		tomcat.setAddDefaultWebXmlToWebapp(false);
		Context ctx = tomcat.addWebapp("", webapp.getAbsolutePath());
		((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
		ctx.addLifecycleListener(e -> { // after ContextConfig has read web.xml
			if (Lifecycle.CONFIGURE_START_EVENT.equals(e.getType()))
				((Wrapper) ctx.findChild("QVSServlet")).setServlet(new QVSServlet() {
					public void init() throws ServletException {
						try {
							initBehindLicence(getServletContext().getRealPath(getInitParameter("home")));
						} catch (Exception ex) {
							throw new ServletException(ex);
						}
					}
				});
		});
		tomcat.start();
		url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
		main = new File(Env.getMainPath()); // the home's raqsoftConfig.xml names it
		main.mkdirs();
	}

	/** QVSServlet.init without LicenseCheck.check. */
	static void initBehindLicence(String homePath) throws Exception {
		QVS.setHome(new File(homePath));
		try (InputStream in = new FileInputStream(new File(QVS.getHome(), "raqsoftConfig.xml"))) {
			ConfigUtil.load(QVS.getHome().getAbsolutePath(), in, true, false);
		}
		QVSConfig.readConfig(new File(QVS.getHome(), "qvsConfig.xml"));
		QVS.getKeyManager().clear(); // a start earlier in this JVM
		File keys = new File(QVS.getHome(), "keys.txt");
		if (keys.exists()) {
			try (InputStream in = new FileInputStream(keys)) {
				QVS.getKeyManager().addFrom(in);
			}
		}
		if (QVS.getKeyManager().getCurrent() == null) {
			QVS.getKeyManager().addNew();
			try (OutputStream out = new FileOutputStream(keys)) {
				QVS.getKeyManager().saveTo(out);
			}
		}
		FunctionLib.loadCustomFunctions("splfunctions.properties");
		if (QVS.getRunMode() == 1) {
			InitialUtil.loadAcloudFunctions();
			InitialUtil.loadClientAcloudFunctions();
		}
		QVS.startGLockMonitor();
		Qva qva = QVS.getQvaManager().getQva(VERIFY); // the first verify, whatever other tests added
		RemoteStore rs = new RemoteStore();
		rs.setStoreProvider(qva.getStoreProvider());
		rs.setStoreOption(qva.getStoreOption());
		CacheSystem cs = rs.getStoreProvider().createCacheSystem();
		cs.setBlockBufferSize(QVSConfig.getBlockSize() * 1024);
		cs.setMinFreeSpace(QVSConfig.getMinFreeSpace() * 1024 * 1024 * 1024L);
		new File(QVSConfig.getCachePath()).mkdirs();
		cs.setCachePath(QVSConfig.getCachePath());
		rs.setCacheSystem(cs);
		RemoteStoreManager.instance().setDefault(rs);
		ComputeEnv.instance().setIsQvs(true);
	}

	@AfterClass
	public static void stopQvs() throws Exception {
		if (tomcat != null) {
			tomcat.stop();
			tomcat.destroy();
			tomcat = null;
		}
		Env.setMainPath(oldMainPath); // what other tests in this JVM had
		Env.setTempPath(oldTempPath);
		ComputeEnv.instance().setIsQvs(wasOnQvs);
		QVS.setRunMode(oldRunMode);
		RemoteStoreManager.instance().setDefault(oldStore);
		try (Stream<Path> s = Files.walk(root.toPath())) {
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/** POSTs form parameters to a path of the web app; the reply's text. */
	protected static String post(String path, String params) throws Exception {
		return new String(http(path, "application/x-www-form-urlencoded", params.getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8);
	}

	/** POSTs a serialized ServerAsk to a path (with its query) of the web app; the reply. */
	protected static ServerReply ask(String path, ServerAsk ask) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bo)) {
			oos.writeObject(ask);
		}
		byte[] reply = http(path, "application/x-java-serialized-object", bo.toByteArray());
		try (ObjectInputStream ois = new ObjectInputStream(new java.io.ByteArrayInputStream(reply))) {
			return (ServerReply) ois.readObject();
		}
	}

	protected static byte[] http(String path, String contentType, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", contentType);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body);
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in == null ? new byte[0] : in.readAllBytes();
		}
	}

	/** A file of the shipped web app (run from the module folder, or with the webapp folder on the class path). */
	private static File shipped(String name) throws Exception {
		File f = new File("src/main/webapp", name);
		return f.exists() ? f : new File(QvsTestBase.class.getClassLoader().getResource(name).toURI());
	}

	private static String slashes(File f) {
		return f.getAbsolutePath().replace('\\', '/');
	}

	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> s = Files.walk(from)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else if (!p.getFileName().toString().equals("keys.txt") && !p.toString().contains("/log/"))
					Files.copy(p, t);
			}
		}
	}
}
