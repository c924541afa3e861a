package com.quatafen.ecloud.ali.oss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quatafen.common.RQException;
import com.quatafen.ecloud.env.StoreJobsTestBase;
import com.quatafen.ecloud.env.StoreOption;

import standin.oss.OssServer;

/**
 * The store jobs through the "oss" provider against the stand-in of the OSS REST API
 * (standin.oss.OssServer), started here on 127.0.0.1; the option's endPoint is that IP address,
 * so aliyun-sdk-oss addresses buckets path-style. The second run sets a data key (files are
 * stored encrypted).
 */
public class OssStoreTest extends StoreJobsTestBase {
	static OssServer server;
	private static int runs;
	private int run;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new OssServer();
		System.out.println("oss: stand-in server at " + server.getEndpoint());
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void failedMove() throws Exception {
		failedMoveKeepsSource();
	}

	/** Without an access key no client is built, and connecting says so. */
	@Test(expected = RQException.class)
	public void connectWithoutAccessKeyFails() throws Exception {
		connectWithEmpty("accessKey");
	}

	/** More objects than one listing page (the server's default max-keys is 100): every listing names all. */
	@Test
	public void listingBeyondOnePage() throws Exception {
		open(null);
		createBucket();
		for (int i = 0; i < 101; i++) {
			sp.upload(so, path("o" + i), new byte[] { (byte) i }, true);
		}
		assertEquals(101, content().size());
		assertEquals(101, sp.listObjects(bucket() + "/", null).size());
		assertEquals(101, sp.listObjects(bucket() + "/", "s").size());
	}

	/** With the data key and the cache off, a range in the middle of an encrypted object is read in plain text. */
	@Test
	public void encryptedRandomReadWithoutCache() throws Exception {
		open(dataKey());
		createBucket();
		byte[] big = new byte[blockSize() * 5 + 123];
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) (i * 31 + i / blockSize());
		}
		File f = tmp.newFile(BIG);
		Files.write(f.toPath(), big);
		sp.upload(so, f, path(BIG));
		so.setCacheEnabled(false);
		RandomAccessFile raf = sp.getCacheFile(path(BIG), null).getRandomAccessFile();
		int from = blockSize() * 2 - 100, len = blockSize() + 200; // crosses two block boundaries
		byte[] range = new byte[len];
		raf.seek(from);
		raf.readFully(range);
		raf.close();
		assertArrayEquals(Arrays.copyOfRange(big, from, from + len), range);
	}

	/** A file over 50 MB goes up in parts of 50 MB, encrypted with the data key, and comes back whole. */
	@Test
	public void encryptedMultipartUpload() throws Exception {
		open(dataKey());
		createBucket();
		byte[] data = new byte[50 * 1024 * 1024 + 8 * 1000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i / 1000 + i);
		}
		File f = tmp.newFile("multipart.txt");
		Files.write(f.toPath(), data);
		sp.upload(so, f, path("multipart.txt"));
		byte[] got;
		try (InputStream in = sp.getCacheFile(path("multipart.txt"), null).getInputStream()) {
			got = in.readAllBytes();
		}
		assertEquals(data.length, got.length);
		assertArrayEquals(data, got);
	}

	@Override
	protected String storeType() {
		return "oss";
	}

	@Override
	protected void fillOption(StoreOption so) throws Exception {
		run = ++runs; // each run in a bucket of its own
		OssOption opt = (OssOption) so;
		opt.setAccessKey("ossTestAccessKey");
		opt.setSecretKey("ossTestSecretKey");
		opt.setEndpoint(server.getEndpoint());
	}

	@Override
	protected String bucket() {
		return "oss-bucket" + run;
	}

	@Override
	protected String dataKey() {
		return "ossDataKey";
	}

	@Override
	protected byte[] storedBytes(String name) throws Exception {
		return server.getBytes(bucket(), name);
	}

	@Override
	protected String emptyOptionField() {
		return "accessKey";
	}
}
