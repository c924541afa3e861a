package com.quatafen.ecloud.aws.s3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.filesystem.FilesystemApiMetadata;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import com.quatafen.common.RQException;
import com.quatafen.ecloud.env.StoreJobsTestBase;
import com.quatafen.ecloud.env.StoreOption;

import ch.qos.logback.classic.Level;

/**
 * The store jobs through the "S3" provider against S3Proxy (org.gaul:s3proxy), started in this
 * JVM on 127.0.0.1 over jclouds' file-system blob store in a temp folder; the option's endPoint
 * points at it (an IP endpoint, so the AWS SDK addresses buckets path-style).
 */
public class S3StoreTest extends StoreJobsTestBase {
	protected static final String ACCESS_KEY = "ecloudAccessKey1";
	protected static final String SECRET_KEY = "ecloudSecretKey1";
	protected static File root;
	protected static BlobStoreContext store;
	protected static S3Proxy proxy;
	private static int runs;
	private int run;

	@BeforeClass
	public static void startS3Proxy() throws Exception {
		for (String name : new String[] { "org.gaul", "org.jclouds", "software.amazon.awssdk", "org.apache.http" }) {
			((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(name)).setLevel(Level.WARN);
		}
		// S3Proxy does not check the CRC trailers that the AWS SDK adds to uploads by default;
		// the SDK's own setting asks for checksums only where an operation requires them
		System.setProperty("aws.requestChecksumCalculation", "when_required");
		System.setProperty("aws.responseChecksumValidation", "when_required");
		root = Files.createTempDirectory("s3proxy").toFile();
		Properties props = new Properties();
		props.setProperty("jclouds.filesystem.basedir", root.getAbsolutePath());
		// by its API metadata, not its name: the name lookup loads every provider S3Proxy lists,
		// also the cloud back ends that are left out of the test classpath
		store = ContextBuilder.newBuilder(new FilesystemApiMetadata()).overrides(props).buildView(BlobStoreContext.class);
		proxy = S3Proxy.builder().blobStore(store.getBlobStore())
				.endpoint(URI.create("http://127.0.0.1:0"))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ACCESS_KEY, SECRET_KEY)
				// S3Connect creates buckets with object lock on, which S3Proxy does not implement
				.ignoreUnknownHeaders(true).build();
		proxy.start();
		while (!"STARTED".equals(proxy.getState())) {
			Thread.sleep(10);
		}
		System.out.println("s3: S3Proxy over " + root + " at " + endPoint());
	}

	@AfterClass
	public static void stopS3Proxy() throws Exception {
		if (proxy != null) {
			proxy.stop();
		}
		if (store != null) {
			store.close();
		}
		System.clearProperty("aws.requestChecksumCalculation");
		System.clearProperty("aws.responseChecksumValidation");
	}

	protected static String endPoint() {
		return "http://127.0.0.1:" + proxy.getPort();
	}

	/** A file over 5 MB goes up in parts (S3Connect.upload: multipart upload). */
	@Test
	public void multipartUpload() throws Exception {
		open(null);
		createBucket();
		byte[] data = new byte[5 * 1024 * 1024 + 4321];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i % 251);
		}
		File in = tmp.newFile("multi.ctx");
		Files.write(in.toPath(), data);
		sp.upload(so, in, path("multi.ctx"));
		assertEquals(Boolean.TRUE, so.get("_upload"));
		File out = new File(tmp.getRoot(), "multi.back");
		sp.download(so, path("multi.ctx"), out);
		byte[] back = Files.readAllBytes(out.toPath());
		System.out.println(storeType() + " multipart upload of " + data.length + " bytes, downloaded " + back.length
				+ "; bucket holds " + content());
		assertArrayEquals(data, back);
		assertEquals(Arrays.asList("multi.ctx"), content());
	}

	/** A bucket holding more keys than one listing answer gives (S3 gives at most 1000). */
	@Test
	public void listingPastOnePage() throws Exception {
		open(null);
		createBucket();
		for (int i = 0; i < 1001; i++) {
			sp.upload(so, path("k" + i), new byte[] { 1 }, false);
		}
		assertEquals(1001, sp.listFiles(so, bucket()).size());
		assertEquals(1001, sp.listObjects(bucket() + "/", null).size());
	}

	/** Without the cache, blocks read before the last one are read again in full after it, the last one up to the end. */
	@Test
	public void rereadBeforeEndWithoutCache() throws Exception {
		open(null);
		so.setCacheEnabled(false);
		createBucket();
		byte[] data = new byte[blockSize() * 3 + 5];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i % 253);
		}
		File in = tmp.newFile("three.ctx");
		Files.write(in.toPath(), data);
		sp.upload(so, in, path("three.ctx"));
		RandomAccessFile raf = sp.getCacheFile(path("three.ctx"), null).getRandomAccessFile();
		raf.readFully(new byte[data.length]);
		byte[] again = new byte[blockSize() * 2];
		raf.seek(0);
		raf.readFully(again);
		raf.seek(data.length - 5);
		int tail = raf.read(new byte[10]);
		raf.close();
		assertArrayEquals(Arrays.copyOf(data, again.length), again);
		assertEquals(5, tail); // the last block's bytes, no filler after them
	}

	/** With the data key and the cache off, blocks whose memory pages were reused are read again by range in plain text. */
	@Test
	public void encryptedRereadWithoutCache() throws Exception {
		open(dataKey());
		so.setCacheEnabled(false);
		createBucket();
		byte[] big = new byte[blockSize() * 13 + 123];
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) (i * 31 + i / blockSize());
		}
		File in = tmp.newFile(BIG);
		Files.write(in.toPath(), big);
		sp.upload(so, in, path(BIG));
		RandomAccessFile raf = sp.getCacheFile(path(BIG), null).getRandomAccessFile();
		raf.readFully(new byte[big.length]); // to the end; 11 memory pages: block 0's page is reused for block 11
		int from = blockSize() - 100, len = blockSize() + 200; // crosses two block boundaries
		byte[] range = new byte[len];
		raf.seek(from);
		raf.readFully(range);
		raf.close();
		assertArrayEquals(Arrays.copyOfRange(big, from, from + len), range);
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

	/** A write into a bucket that does not exist fails on close, where the upload happens. */
	@Test
	public void writeIntoMissingBucketFailsOnClose() throws Exception {
		open(null);
		OutputStream out = sp.getCacheFile("no-such-bucket/" + SMALL, null).getOutputStream(false);
		out.write(1);
		assertThrows(RuntimeException.class, out::close);
	}

	@Override
	protected String storeType() {
		return "S3";
	}

	@Override
	protected void fillOption(StoreOption so) throws Exception {
		run = ++runs; // each run in a bucket of its own
		S3Option opt = (S3Option) so;
		opt.setAccessKey(ACCESS_KEY);
		opt.setSecretKey(SECRET_KEY);
		opt.setEndpoint(endPoint());
		opt.setRegion("us-east-1");
	}

	@Override
	protected String bucket() {
		return storeType().toLowerCase() + "-bucket" + run;
	}

	@Override
	protected String dataKey() {
		return "s3DataKey";
	}

	@Override
	protected byte[] storedBytes(String name) throws Exception {
		return Files.readAllBytes(new File(root, bucket() + "/" + name).toPath());
	}

	@Override
	protected String emptyOptionField() {
		return "accessKey";
	}
}
