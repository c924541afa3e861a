// Stand-in for the Amazon EC2 API (no served emulator): a loopback HTTP server that answers the
// EC2 query calls that EC2VMManager's VMs make through the AWS SDK (endpoint set by the
// aws.endpointUrlEc2 system property or AWS_ENDPOINT_URL): DescribeInstances (paged by
// MaxResults/NextToken), StartInstances and StopInstances, for the caller whose access key it was
// given. It keeps its instances (standin.vm.Machine) and their state; a running instance has a
// public IP, a stopped one only its private IP.
package standin.ec2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.vm.Machine;

public class Ec2Server {
	private static final String NS = "http://ec2.amazonaws.com/doc/2016-11-15/";
	private final HttpServer server;
	private final String accessKey;
	private final Map<String, Machine> instances = new LinkedHashMap<>();

	public Ec2Server(String accessKey) throws IOException {
		this.accessKey = accessKey;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
	}

	public Ec2Server start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
		for (Machine m : instances.values()) m.close();
	}

	/** the value for aws.endpointUrlEc2, e.g. http://127.0.0.1:40123 */
	public String getEndpoint() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public synchronized Machine addInstance(String id, boolean running) throws IOException {
		Machine m = new Machine(id, running);
		instances.put(id, m);
		return m;
	}

	private void handle(HttpExchange ex) throws IOException {
		String xml;
		int code = 200;
		try {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			Map<String, String> form = new LinkedHashMap<>();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String kv : body.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) form.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
			// Only checks that the Authorization header names the configured access key, with no
			// check of the signature, unlike EC2, which verifies the SigV4 signature.
			if (auth == null || !auth.contains("Credential=" + accessKey + "/")) {
				code = 401;
				xml = error("AuthFailure", "AWS was not able to validate the provided access credentials");
			} else {
				String action = form.get("Action");
				synchronized (this) {
					if ("DescribeInstances".equals(action)) {
						xml = describe(form);
					} else if ("StartInstances".equals(action) || "StopInstances".equals(action)) {
						xml = startStop(action, form);
					} else {
						code = 400;
						xml = error("InvalidAction", "The action " + action + " is not valid for this web service.");
					}
				}
			}
		} catch (IllegalArgumentException e) {
			code = 400;
			xml = error("InvalidInstanceID.NotFound", e.getMessage());
		}
		byte[] b = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/**
	 * Ignores InstanceId.N and Filter parameters and always lists every instance, and takes any
	 * MaxResults, where EC2 requires 5 to 1000; NextToken is just the index of the next instance.
	 */
	private String describe(Map<String, String> form) {
		List<Machine> all = new ArrayList<>(instances.values());
		int from = form.containsKey("NextToken") ? Integer.parseInt(form.get("NextToken")) : 0;
		int max = form.containsKey("MaxResults") ? Integer.parseInt(form.get("MaxResults")) : all.size();
		int to = Math.min(all.size(), from + max);
		StringBuilder sb = new StringBuilder("<DescribeInstancesResponse xmlns=\"" + NS + "\">" + requestId()
				+ "<reservationSet>");
		for (Machine m : all.subList(from, to)) {
			sb.append("<item><reservationId>r-").append(m.id).append("</reservationId><instancesSet><item>")
					.append("<instanceId>").append(m.id).append("</instanceId>").append(state("instanceState", m))
					.append("<privateIpAddress>").append(m.getIp()).append("</privateIpAddress>");
			// ipAddress is the same address as privateIpAddress, unlike EC2.
			if (m.isRunning()) sb.append("<ipAddress>").append(m.getIp()).append("</ipAddress>");
			sb.append("</item></instancesSet></item>");
		}
		sb.append("</reservationSet>");
		if (to < all.size()) sb.append("<nextToken>").append(to).append("</nextToken>");
		return sb.append("</DescribeInstancesResponse>").toString();
	}

	private String startStop(String action, Map<String, String> form) {
		StringBuilder sb = new StringBuilder("<" + action + "Response xmlns=\"" + NS + "\">" + requestId() + "<instancesSet>");
		for (int n = 1; form.containsKey("InstanceId." + n); n++) {
			String id = form.get("InstanceId." + n);
			Machine m = instances.get(id);
			if (m == null) throw new IllegalArgumentException("The instance ID '" + id + "' does not exist");
			String previous = state("previousState", m);
			// The state changes at once, so currentState is already running or stopped, where EC2
			// reports pending or stopping first.
			m.setRunning("StartInstances".equals(action));
			sb.append("<item><instanceId>").append(id).append("</instanceId>").append(state("currentState", m))
					.append(previous).append("</item>");
		}
		return sb.append("</instancesSet></").append(action).append("Response>").toString();
	}

	private static String state(String tag, Machine m) {
		return "<" + tag + "><code>" + (m.isRunning() ? "16" : "80") + "</code><name>" + (m.isRunning() ? "running" : "stopped")
				+ "</name></" + tag + ">";
	}

	private static String requestId() {
		return "<requestId>" + UUID.randomUUID() + "</requestId>";
	}

	private static String error(String code, String message) {
		return "<Response><Errors><Error><Code>" + code + "</Code><Message>" + message + "</Message></Error></Errors><RequestID>"
				+ UUID.randomUUID() + "</RequestID></Response>";
	}
}
