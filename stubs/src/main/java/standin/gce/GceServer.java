// Stand-in for the Compute Engine API (no served emulator): a loopback HTTP server that answers the
// calls GceVMManager's VMs make through google-cloud-compute (the "endpoint" of the vm properties
// set to http://127.0.0.1:port): the OAuth token exchange of a service account (token_uri), and for
// one project and zone instances get, start and stop, and zone operations get. Start and stop are
// done at once (the operation is DONE). It keeps its instances (standin.vm.Machine) and their
// state; a running instance has a NAT (public) IP, a stopped one only its network IP.
package standin.gce;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.vm.Machine;

public class GceServer {
	private final HttpServer server;
	private final String zonePath; // /compute/v1/projects/P/zones/Z
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, Machine> instances = new LinkedHashMap<>();
	private final Map<String, String> operations = new HashMap<>();

	public GceServer(String project, String zone) throws IOException {
		zonePath = "/compute/v1/projects/" + project + "/zones/" + zone;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
	}

	public GceServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
		for (Machine m : instances.values()) m.close();
	}

	/** the vm properties' endpoint, e.g. http://127.0.0.1:40123 */
	public String getEndpoint() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** the token_uri to put in a service-account key */
	public String getTokenUri() {
		return getEndpoint() + "/token";
	}

	public synchronized Machine addInstance(String name, boolean running) throws IOException {
		Machine m = new Machine(name, running);
		instances.put(name, m);
		return m;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int code = 200;
		String json;
		synchronized (this) {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (path.equals("/token") && method.equals("POST")) {
				// Gives a token for any body with an assertion parameter, with no check of the JWT
				// as Google's token endpoint does; these tokens never expire, despite expires_in.
				if (body.contains("assertion=")) {
					String token = "ya29." + UUID.randomUUID();
					tokens.add(token);
					json = "{\"access_token\":\"" + token + "\",\"expires_in\":3600,\"token_type\":\"Bearer\"}";
				} else {
					code = 400;
					json = "{\"error\":\"invalid_grant\"}";
				}
			} else if (auth == null || !auth.startsWith("Bearer ") || !(tokens.contains(auth.substring(7)) || isJwt(auth.substring(7)))) {
				code = 401;
				json = error(401, "Request is missing required authentication credential.");
			} else if (path.startsWith(zonePath + "/operations/") && method.equals("GET")
					&& operations.containsKey(path.substring(path.lastIndexOf('/') + 1))) {
				json = operations.get(path.substring(path.lastIndexOf('/') + 1));
			} else if (path.startsWith(zonePath + "/instances/")) {
				String[] p = path.substring((zonePath + "/instances/").length()).split("/");
				Machine m = instances.get(p[0]);
				if (m == null) {
					code = 404;
					json = error(404, "The resource '" + path + "' was not found");
				} else if (p.length == 1 && method.equals("GET")) {
					json = instance(m);
				} else if (p.length == 2 && method.equals("POST") && (p[1].equals("start") || p[1].equals("stop"))) {
					// The instance changes state at once and the operation comes back DONE, where
					// Compute Engine returns an operation that is still pending or running.
					m.setRunning(p[1].equals("start"));
					String name = "operation-" + UUID.randomUUID();
					json = "{\"kind\":\"compute#operation\",\"id\":\"" + Math.abs(name.hashCode()) + "\",\"name\":\"" + name
							+ "\",\"operationType\":\"" + p[1] + "\",\"targetLink\":\"" + getEndpoint() + zonePath + "/instances/" + m.id
							+ "\",\"zone\":\"" + getEndpoint() + zonePath + "\",\"status\":\"DONE\",\"progress\":100}";
					operations.put(name, json);
				} else {
					code = 400;
					json = error(400, "Invalid request " + method + " " + path);
				}
			} else {
				code = 404;
				json = error(404, "The resource '" + path + "' was not found");
			}
		}
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/** a service account's self-signed JWT (what the client sends instead of a token) */
	private static boolean isJwt(String s) {
		// Only decodes the payload and looks for an iss claim, never checking the signature,
		// unlike Google, which verifies self-signed JWTs.
		String[] p = s.split("\\.");
		try {
			return p.length == 3 && new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8).contains("\"iss\"");
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static String instance(Machine m) {
		return "{\"kind\":\"compute#instance\",\"id\":\"" + Math.abs(m.id.hashCode()) + "\",\"name\":\"" + m.id + "\",\"status\":\""
				+ (m.isRunning() ? "RUNNING" : "TERMINATED") + "\",\"networkInterfaces\":[{\"name\":\"nic0\",\"networkIP\":\""
				+ m.getIp() + "\",\"accessConfigs\":[{\"name\":\"External NAT\",\"type\":\"ONE_TO_ONE_NAT\""
				+ (m.isRunning() ? ",\"natIP\":\"" + m.getIp() + "\"" : "") + "}]}]}";
	}

	private static String error(int code, String message) {
		return "{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\",\"errors\":[{\"message\":\"" + message + "\"}]}}";
	}
}
