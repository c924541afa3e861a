package com.quatafen.ecloud.nfs;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.slf4j.LoggerFactory;

import com.emc.ecs.nfsclient.nfs.nfs3.Nfs3;
import com.emc.ecs.nfsclient.rpc.CredentialUnix;
import com.quatafen.ecloud.env.StoreJobsTestBase;
import com.quatafen.ecloud.env.StoreOption;

import ch.qos.logback.classic.Level;

/**
 * The store jobs through the "nfs" provider against a real NFS v3 server: NFS-Ganesha (Debian's
 * nfs-ganesha with its VFS FSAL, nfs-ganesha-vfs) exporting a temp folder on 127.0.0.1, with
 * rpcbind as the portmapper; both run in userspace and are started and stopped here (rpcbind
 * only when none is listening yet). Ganesha's MEM FSAL keeps no file data, so VFS is used.
 */
public class NfsStoreTest extends StoreJobsTestBase {
	private static File base;
	private static File export;
	private static Process rpcbind;
	private static Process ganesha;
	private static int runs;
	private int run;

	@BeforeClass
	public static void startNfs() throws Exception {
		((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.emc.ecs.nfsclient")).setLevel(Level.WARN);
		base = Files.createTempDirectory("ganesha").toFile();
		export = new File(base, "export");
		assertTrue(export.mkdirs());
		if (!listening(111)) {
			rpcbind = start("rpcbind", "rpcbind", "-w", "-f");
			await(111, rpcbind, "rpcbind");
		}
		File conf = new File(base, "ganesha.conf");
		Files.write(conf.toPath(), ("NFS_CORE_PARAM {\n Protocols = 3;\n NFS_Port = 2049;\n MNT_Port = 20048;\n"
				+ " Bind_addr = 127.0.0.1;\n Enable_NLM = false;\n Enable_RQUOTA = false;\n}\n"
				+ "NFSV4 { Graceless = true; }\n"
				+ "EXPORT {\n Export_Id = 1;\n Path = " + export.getAbsolutePath() + ";\n Pseudo = /ecloud;\n"
				+ " Protocols = 3;\n Transports = TCP;\n Access_Type = RW;\n Squash = No_Root_Squash;\n SecType = sys;\n"
				+ " FSAL { Name = VFS; }\n}\n"
				+ "LOG { Default_Log_Level = EVENT; }\n").getBytes(StandardCharsets.UTF_8));
		ganesha = start("ganesha", "ganesha.nfsd", "-F", "-f", conf.getAbsolutePath(),
				"-L", new File(base, "ganesha.log").getAbsolutePath(), "-p", new File(base, "ganesha.pid").getAbsolutePath());
		long t = System.currentTimeMillis();
		for (;;) { // up once its export can be mounted through the portmapper
			try {
				new Nfs3("127.0.0.1", export.getAbsolutePath(), new CredentialUnix(0, 0, null), 1).getNfsFsInfo();
				break;
			} catch (Exception e) {
				if (!ganesha.isAlive() || System.currentTimeMillis() - t > 60000) {
					fail("ganesha.nfsd not serving " + export + ": " + e + "\n" + log("ganesha.log") + log("ganesha.out"));
				}
				Thread.sleep(500);
			}
		}
		System.out.println("nfs: ganesha.nfsd exports " + export + " on 127.0.0.1:2049, up in " + (System.currentTimeMillis() - t) + " ms");
	}

	@AfterClass
	public static void stopNfs() throws Exception {
		for (Process p : new Process[] { ganesha, rpcbind }) {
			if (p != null) {
				p.destroy();
				p.waitFor();
			}
		}
	}

	private static Process start(String name, String... cmd) throws Exception {
		File out = new File(base, name + ".out");
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 1000);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void await(int port, Process p, String name) throws Exception {
		for (int i = 0; i < 100 && !listening(port); i++) {
			if (!p.isAlive()) {
				fail(name + " ended: " + log(name + ".out"));
			}
			Thread.sleep(100);
		}
	}

	private static String log(String name) throws Exception {
		File f = new File(base, name);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	@Override
	protected String storeType() {
		return "nfs";
	}

	@Override
	protected void fillOption(StoreOption so) throws Exception {
		run = ++runs; // each test its own directory
		((NfsOption) so).setHost("127.0.0.1");
		((NfsOption) so).setPath(export.getAbsolutePath());
	}

	@Override
	protected String bucket() {
		return "data" + run;
	}

	@Override
	protected String dataKey() {
		return "nfsKey77";
	}

	@Override
	protected boolean encryptsStreamsAndBytes() {
		return true;
	}

	@Override
	protected byte[] storedBytes(String name) throws Exception {
		return Files.readAllBytes(new File(export, bucket() + "/" + name).toPath());
	}

	@Override
	protected String emptyOptionField() {
		return "rootPath";
	}
}
