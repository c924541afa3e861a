package com.quatafen.ecloud.microsoft.blob;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quatafen.ecloud.env.StoreJobsTestBase;
import com.quatafen.ecloud.env.StoreOption;

/**
 * The store jobs through the "azure" provider against Azurite's blob service, started here on
 * 127.0.0.1 with in-memory persistence and stopped at the end. BlobConnect builds the host as
 * accountName.blob.endPoint, so devstoreaccount1.blob.localhost must resolve to 127.0.0.1 (an
 * /etc/hosts line). Azurite is taken from -Dazurite.bin, else $AZURITE_BIN, else
 * /opt/azurite/node_modules/.bin/azurite-blob; without it the test fails.
 */
public class BlobStoreTest extends StoreJobsTestBase {
	// Azurite's well-known development account
	static final String ACCOUNT = "devstoreaccount1";
	static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

	static Process azurite;
	static File workDir;
	static int port;

	@BeforeClass
	public static void startAzurite() throws Exception {
		String bin = System.getProperty("azurite.bin", System.getenv("AZURITE_BIN"));
		if (bin == null) bin = "/opt/azurite/node_modules/.bin/azurite-blob";
		if (!new File(bin).canExecute()) {
			throw new IllegalStateException("Azurite not installed: " + bin + " (npm install azurite@3.34.0 into /opt/azurite)");
		}
		String host = ACCOUNT + ".blob.localhost";
		InetAddress a = null;
		try {
			a = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
		}
		if (a == null || !a.isLoopbackAddress()) {
			throw new IllegalStateException(host + " must reach 127.0.0.1 (/etc/hosts: 127.0.0.1 " + host + ")");
		}
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		workDir = Files.createTempDirectory("azurite").toFile();
		azurite = new ProcessBuilder(bin, "--blobHost", "127.0.0.1", "--blobPort", String.valueOf(port),
				"--inMemoryPersistence", "--skipApiVersionCheck", "--loose", "--disableTelemetry", "--silent")
				.directory(workDir).redirectErrorStream(true).redirectOutput(new File(workDir, "azurite.log")).start();
		for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(200)) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", port), 500);
				break;
			} catch (Exception e) {
				if (!azurite.isAlive() || System.currentTimeMillis() > end) {
					throw new IllegalStateException("Azurite did not start, see " + workDir + "/azurite.log", e);
				}
			}
		}
	}

	@AfterClass
	public static void stopAzurite() throws Exception {
		if (azurite != null) {
			azurite.destroy();
			azurite.waitFor();
		}
	}

	/** With a data key, a write through the cache file's output stream keeps the blob. */
	@Test
	public void writeWithDataKey() throws Exception {
		open("blobKey1");
		createBucket();
		byte[] data = "small object, cache out stream.\n".getBytes(StandardCharsets.UTF_8); // 8-byte units
		sp.upload(so, Files.write(new File(tmp.getRoot(), SMALL).toPath(), data).toFile(), path(SMALL));
		OutputStream out = sp.getCacheFile(path(SMALL), null).getOutputStream(false);
		out.write(data);
		out.close();
		assertTrue(sp.has(path(SMALL)));
	}

	protected String storeType() {
		return "azure";
	}

	protected void fillOption(StoreOption so) throws Exception {
		so.set("accountName", ACCOUNT);
		so.set("accountKey", KEY);
		so.set("endPoint", "localhost:" + port);
		so.set("protocol", "http");
	}

	protected String bucket() {
		return "jobs";
	}

	protected String emptyOptionField() {
		return "accountName";
	}
}
