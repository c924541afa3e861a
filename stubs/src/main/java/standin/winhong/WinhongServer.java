// Stand-in for a Winhong management host's API (no served emulator): a loopback HTTPS server, with
// a self-signed certificate made by the JDK's keytool, that answers the calls WinhongVMManager's
// VMs make (manageIp set to 127.0.0.1:port; the caller trusts it through HttpsSupport): POST
// /api/login with the manager's user and password gives a session id, and PATCH
// /api/compute/domains/{id}/act/start or /act/shutdown with that session (cookie SESSION) starts
// or stops the domain. It keeps its domains (standin.vm.Machine) and their state.
package standin.winhong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.vm.Machine;

public class WinhongServer {
	private static final String DOMAINS = "/api/compute/domains/";
	private final HttpsServer server;
	private final String user, pwd;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, Machine> domains = new LinkedHashMap<>();

	public WinhongServer(String user, String pwd) throws Exception {
		this.user = user;
		this.pwd = pwd;
		File ks = File.createTempFile("winhong", ".p12");
		ks.delete();
		try {
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "winhong",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-keystore",
					ks.getPath(), "-storetype", "PKCS12", "-storepass", "standin").redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			if (p.waitFor() != 0) throw new IOException("keytool failed");
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(ks)) {
				store.load(in, "standin".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, "standin".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		} finally {
			ks.delete();
		}
		server.createContext("/api/", this::handle);
	}

	public WinhongServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
		for (Machine m : domains.values()) m.close();
	}

	/** the vm properties' manageIp: 127.0.0.1:port */
	public String getManageIp() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public synchronized Machine addDomain(String id, boolean running) throws IOException {
		Machine m = new Machine(id, running);
		domains.put(id, m);
		return m;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
		int code = 200;
		String json;
		synchronized (this) {
			if (path.equals("/api/login") && method.equals("POST")) {
				if (user.equals(field(body, "user")) && pwd.equals(field(body, "pwd"))) {
					String id = UUID.randomUUID().toString();
					sessions.add(id);
					json = "{\"sessionId\":\"" + id + "\"}";
				} else {
					code = 401;
					json = "{\"error\":\"wrong user or password\"}";
				}
			} else if (!cookie.startsWith("SESSION=") || !sessions.contains(cookie.substring(8))) {
				code = 401;
				json = "{\"error\":\"not logged in\"}";
			} else if (path.startsWith(DOMAINS) && method.equals("PATCH")) {
				String[] p = path.substring(DOMAINS.length()).split("/");
				Machine m = domains.get(p[0]);
				if (m != null && p.length == 3 && p[1].equals("act") && (p[2].equals("start") || p[2].equals("shutdown"))) {
					m.setRunning(p[2].equals("start"));
					json = "{\"id\":\"" + m.id + "\",\"status\":\"" + (m.isRunning() ? "running" : "shutoff") + "\"}";
				} else {
					code = 404;
					json = "{\"error\":\"no such domain or action: " + path + "\"}";
				}
			} else {
				code = 404;
				json = "{\"error\":\"no such call: " + method + " " + path + "\"}";
			}
		}
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/** a string field of a flat JSON object */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}
}
