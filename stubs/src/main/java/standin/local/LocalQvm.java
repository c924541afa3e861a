// Stand-in for a QVM process on this machine (the real QVM ends at its licence check): a JVM of its
// own that answers /requestTest with "ok" on 127.0.0.1:port and, as the QVM does, keeps its pid in
// <start home>/qvm/start_qvm_in_pid.pid while it runs. launch() starts one as a child process
// and waits until it answers.
package standin.local;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LocalQvm {
	/** args: start home, port */
	public static void main(String[] args) throws Exception {
		File pid = new File(args[0], "qvm/start_qvm_in_pid.pid");
		pid.getParentFile().mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
		server.createContext("/requestTest", ex -> {
			byte[] b = "ok".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		Files.write(pid.toPath(), String.valueOf(ProcessHandle.current().pid()).getBytes(StandardCharsets.UTF_8));
		Runtime.getRuntime().addShutdownHook(new Thread(pid::delete));
		server.start();
	}

	/** a free port on 127.0.0.1 */
	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** starts a LocalQvm with that start home and port and waits (up to 30 s) until it answers */
	public static Process launch(File home, int port) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				LocalQvm.class.getName(), home.getPath(), String.valueOf(port)).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 300 && p.isAlive(); i++) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/requestTest").openConnection();
				if (c.getResponseCode() == 200) return p;
			} catch (IOException e) {
			}
			Thread.sleep(100);
		}
		p.destroyForcibly();
		throw new IOException("the local QVM did not start");
	}
}
