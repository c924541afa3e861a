// Stand-in for a cloud's virtual machine (no cloud here): one instance that the VM API stand-ins
// (standin.ec2, standin.gce, standin.winhong) start and stop. Its QVM is a loopback HTTP server,
// bound while the machine exists, that answers /requestTest with "ok" while the machine runs and
// with 503 while it is stopped; its address 127.0.0.1:port is the machine's IP, so a QVA whose
// accessUrl is http://{ip} reaches it.
package standin.vm;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Machine {
	public final String id;
	private volatile boolean running;
	private final HttpServer qvm;

	public Machine(String id, boolean running) throws IOException {
		this.id = id;
		this.running = running;
		qvm = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		qvm.createContext("/requestTest", ex -> {
			byte[] b = "ok".getBytes(StandardCharsets.UTF_8);
			if (this.running) {
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
			} else {
				ex.sendResponseHeaders(503, -1);
			}
			ex.close();
		});
		qvm.start();
	}

	/** 127.0.0.1:port of the machine's QVM */
	public String getIp() {
		return "127.0.0.1:" + qvm.getAddress().getPort();
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public void close() {
		qvm.stop(0);
	}
}
