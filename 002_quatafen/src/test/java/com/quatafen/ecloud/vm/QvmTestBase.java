/*
 * Base for QVM tests. It starts the QVM Spring Boot app once per JVM on a free local port with a
 * temporary home, together with a fake HTTP server standing in for the QVA and for the QVS login.
 * startQvm also repeats, on every call, the global setup the app's init listener would do. Helpers
 * open sessions (a token plus a DES-encrypted store option), send plain GET and POST or serialized
 * ServerAsk requests, and wait for a recorded QVA call. Subclasses call startQvm first, and
 * session before any request that needs the token.
 */
package com.quatafen.ecloud.vm;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;

import com.quatafen.dm.Env;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.util.DesUtil;
import com.quatafen.ecloud.util.InitialUtil;
import com.quatafen.ecloud.util.Util;
import com.quatafen.ecloud.vm.config.AppInitListener;
import com.quatafen.ecloud.vm.config.AutoConfig;
import com.quatafen.ecloud.vm.config.CacheConfig;
import com.quatafen.ecloud.vm.config.Consts;
import com.quatafen.ide.custom.server.ServerAsk;
import com.quatafen.ide.custom.server.ServerReply;
import com.sun.net.httpserver.HttpServer;

/**
 * The QVM app (QVMWebApplication's beans without AppInitListener, whose licence check ends every
 * start) on 127.0.0.1, started once per JVM; the test does what AppInitListener does after the
 * check, in a temp start home. A fake on 127.0.0.1 answers the QVA's calls (/qva, each kept in
 * qvaCalls) and CloudClient's login (/qvs: public key, then the token of the last session and
 * this QVM's url).
 */
public abstract class QvmTestBase {
	/**
	 * Set once by the first startQvm and shared by every subclass in the JVM.
	 */
	protected static File home, main, store;
	protected static String qvm; // http://127.0.0.1:port
	protected static String fake; // http://127.0.0.1:port of the fake QVA/QVS
	/**
	 * Guarded by its own monitor. Each add wakes any thread waiting in qvaCall.
	 */
	protected static final List<Map<String, String>> qvaCalls = new ArrayList<Map<String, String>>();
	/**
	 * Read by the fake on every login, so a login answers the token of the most recent session.
	 */
	protected static String token; // the token of the last session
	private static ServletWebServerApplicationContext ctx;

	@SpringBootConfiguration
	@EnableAutoConfiguration
	@ComponentScan(value = "com.quatafen.ecloud", excludeFilters = {
			@ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = AppInitListener.class),
			@ComponentScan.Filter(type = FilterType.ANNOTATION, classes = Configuration.class) })
	static class App {
	}

	/**
	 * Synchronized and gated on qvm being null, so classes calling it together start the app only
	 * once.
	 */
	protected static synchronized void startQvm() throws Exception {
		if (qvm == null) {
			home = Files.createTempDirectory("qvm").toFile().getCanonicalFile();
			store = new File(home, "store");
			store.mkdirs();
			new File(home, "qvm").mkdirs();
			// The fake must be running first, because its url is passed to the app as the QVA url.
			startFake();
			// Port 0 picks a free port, and the line below reads back the one actually used.
			ctx = (ServletWebServerApplicationContext) new SpringApplicationBuilder(App.class).run("--server.port=0",
					"--server.address=127.0.0.1", "--cloud.devmode=true", "--cloud.start.home=" + home,
					"--cloud.qva.url=" + fake);
			qvm = "http://127.0.0.1:" + ctx.getWebServer().getPort();
		}

		// AppInitListener.run after LicenseCheck.check (again for each test class: other tests in
		// the JVM change these globals); its SyncExecMonitor, a poll every 30 seconds, is left out
		Consts.instance().beanFactory = ctx.getAutowireCapableBeanFactory();
		AutoConfig ac = ctx.getBean(AutoConfig.class);
		ac.setRoot(ac.getStartHome() + "/qvm/root/");
		ac.setBigfiletemp(ac.getStartHome() + "/qvm/root/bft/");
		ac.setRalbetixMainPath(ac.getStartHome() + "/qvm/esprocmain");
		// The main path is read back from AutoConfig and created before Env is pointed at it.
		main = new File(ac.getRalbetixMainPath());
		new File(ac.getBigfiletemp() + "sec/").mkdirs();
		main.mkdirs();
		Env.setMainPath(main.getAbsolutePath());
		new File(home, "temp").mkdirs();
		Env.setTempPath(new File(home, "temp").getAbsolutePath());
		Consts.instance().setQvaUrl(ac.getQvaurl());
		Consts.instance().setQvmPort(ac.getQvmport());
		Consts.instance().setInstanceId(ac.getQvmInstanceName());
		Consts.instance().setCurrentCacheConfig(new CacheConfig(ac.getStoreCachePath(), null, null));
		QVM.instance().setLocale(ac.getLocale());
		Consts.instance().setDevmode(Boolean.parseBoolean(ac.getDevmode()));
		// loadAcloudFunctions stops at its first class that is not written yet (ImFile)
		InitialUtil.loadClientAcloudFunctions();
		RemoteStoreManager.instance().setDefault(new RemoteStore());
		InitialUtil.loadQvmMaintainFunctions();
		// Marks this process's compute environment as a QVM rather than a QVS.
		ComputeEnv.instance().setIsQvs(false);
	}

	private static void startFake() throws Exception {
		// A fresh key pair on every start; only the public half is kept and handed out.
		String pubkey = Util.base64(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			Map<String, String> p = new HashMap<String, String>();
			String q = ex.getRequestURI().getRawQuery();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Query and body are joined with "&", so GET and form POST parameters are parsed
			// alike, and values are URL-decoded.
			for (String kv : ((q == null ? "" : q) + "&" + body).split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
				}
			}
			String answer = "{\"msg\":\"ok\"}";
			if (ex.getRequestURI().getPath().equals("/qva")) {
				synchronized (qvaCalls) {
					qvaCalls.add(p);
					qvaCalls.notifyAll();
				}
			} else if ("pubkey".equals(p.get("action"))) {
				answer = new JSONObject().put("pubkey", pubkey).toString();
			} else {
				// Any request that is neither a QVA call nor a pubkey request is taken as the
				// login, and gets the current token and this QVM's url.
				answer = new JSONObject().put("token", token).put("vmurl", qvm).toString();
			}
			byte[] b = answer.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		fake = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * What the QVA and the QVS do when they hand this QVM to a user: a new token and DES key,
	 * then the store option (type and JSON, "{}" for none) and the QVS's url, DES-encrypted.
	 */
	protected static void session(String type, String option) throws Exception {
		// nanoTime gives each session a token unlike the last.
		token = "tok" + System.nanoTime();
		assertOk(get("/env/createSecretKey?userId=u1&token=" + token));
		// The DES key comes back as the plain response body, and the next request encrypts its
		// values with it.
		String deskey = get("/env/getSecretKey?token=" + token);
		assertOk(post("/env/setStoreOption", "token=" + token + "&verify=" + DesUtil.encrypt("qvs-verify", deskey)
				+ "&type=" + type + "&option=" + DesUtil.encrypt(option, deskey) + "&qvsurl="
				+ DesUtil.encrypt(fake, deskey)));
	}

	protected static void assertOk(String json) {
		// On failure the whole JSON is the message.
		org.junit.Assert.assertEquals(json, "ok", new JSONObject(json).getString("status"));
	}

	/** The QVA call with that action and that value of the parameter that arrives within 10 seconds. */
	protected static Map<String, String> qvaCall(String action, String name, String value) throws Exception {
		// One 10-second deadline for the whole wait, however many wake-ups happen before it.
		long end = System.currentTimeMillis() + 10000;
		synchronized (qvaCalls) {
			while (true) {
				for (Map<String, String> c : qvaCalls) {
					if (action.equals(c.get("action")) && value.equals(c.get(name))) {
						return c;
					}
				}
				long wait = end - System.currentTimeMillis();
				if (wait <= 0) {
					throw new AssertionError("no " + action + " " + name + "=" + value + " in " + qvaCalls);
				}
				// wait releases the monitor so the fake's handler can add calls; after any wake-up
				// the loop searches the list again.
				qvaCalls.wait(wait);
			}
		}
	}

	protected static String get(String path) throws Exception {
		return send(path, null, null);
	}

	protected static String post(String path, String form) throws Exception {
		return send(path, form.getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
	}

	private static String send(String path, byte[] body, String type) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(qvm + path).openConnection();
		// A null body makes the request a GET; otherwise the form is written as a POST.
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", type);
			con.getOutputStream().write(body);
		}
		// Responses at 400 or above are read from the error stream, so the caller gets the error
		// body instead of an IOException.
		try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** POSTs the ServerAsk as the IDE and the QVS do and reads the ServerReply. */
	protected static ServerReply ask(String path, ServerAsk ask) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(qvm + path).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-java-serialized-object");
		try (OutputStream os = con.getOutputStream(); ObjectOutputStream oos = new ObjectOutputStream(os)) {
			// Closing the object stream finishes the request body before the reply is read; both
			// directions use Java serialization.
			oos.writeObject(ask);
		}
		try (ObjectInputStream ois = new ObjectInputStream(con.getInputStream())) {
			return (ServerReply) ois.readObject();
		}
	}
}
