package com.quatafen.ecloud.env;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs every store provider offers, run through the provider that
 * ComputeEnv.createStoreProvider makes for storeType(): upload two objects (a small one and one
 * spanning several cache blocks), list them, read them back through the cache (a range in the
 * middle of the multi-block one through its random-access cache file), move one, delete one,
 * printing and checking the store's content after each step. A subclass supplies the type, the
 * option pointing at its local server and the bucket/container/directory; it overrides a hook
 * where its provider differs.
 */
public abstract class StoreJobsTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected static final String SMALL = "small.txt";
	protected static final String BIG = "big.ctx"; // .ctx: read at random through the block cache
	protected static final String MOVED = "moved.txt";

	protected StoreProvider sp;
	protected StoreOption so;

	/** Type given to ComputeEnv.createStoreProvider. */
	protected abstract String storeType();

	/** Fills the option made by the provider so that it reaches the local server. */
	protected abstract void fillOption(StoreOption so) throws Exception;

	/** Bucket, container or directory holding the test objects. */
	protected abstract String bucket();

	/** A data key for the encrypted round trip; null leaves that test out. */
	protected String dataKey() {
		return null;
	}

	/** Bytes the server holds for an object (to see they are encrypted); null: not checked. */
	protected byte[] storedBytes(String name) throws Exception {
		return null;
	}

	/** Whether the stream, bytes and cache-file output stream uploads also run (encrypted) with the data key. */
	protected boolean encryptsStreamsAndBytes() {
		return false;
	}

	/** An option field that the code checks; set empty, it must give a message, not a crash. */
	protected String emptyOptionField() {
		return null;
	}

	/** The job run with that empty field; it must throw an exception carrying the message. */
	protected void emptyOptionJob(StoreProvider sp, StoreOption so, File local) throws Exception {
		sp.setStoreOption(so);
		sp.createCacheSystem();
		sp.upload(so, local, path(SMALL));
	}

	protected int blockSize() {
		return 4096;
	}

	/** Store path of an object in the bucket. */
	protected String path(String name) {
		return bucket() + "/" + name;
	}

	protected void createBucket() throws Exception {
		sp.createBucket(bucket(), null);
	}

	/** Names of the objects in the bucket, sorted. */
	protected List<String> content() throws Exception {
		List<String> names = new ArrayList<String>();
		for (String s : sp.listFiles(so, bucket())) {
			names.add(s.substring(s.lastIndexOf('/') + 1));
		}
		Collections.sort(names);
		return names;
	}

	/** The other listings (listObjects, getFiles/getTableMap); each must name both objects. */
	protected List<Object> listings() throws Exception {
		return Arrays.<Object>asList(sp.listObjects(bucket() + "/", null), sp.getTableMap(so, bucket() + "/*"));
	}

	/** Provider, option and cache system as a RemoteStore set as the default. */
	protected void open(String dataKey) throws Exception {
		sp = ComputeEnv.createStoreProvider(storeType());
		assertNotNull("no provider for " + storeType(), sp);
		so = sp.createOption();
		fillOption(so);
		so.setCacheEnabled(true);
		if (dataKey != null) {
			so.setDataKey(dataKey);
		}
		RemoteStore rs = new RemoteStore();
		rs.setStoreProvider(sp);
		rs.setStoreOption(so, false);
		CacheSystem cs = sp.createCacheSystem();
		cs.setCachePath(tmp.newFolder("cache").getAbsolutePath());
		cs.setBlockBufferSize(blockSize());
		cs.setMinFreeSpace(0);
		rs.setCacheSystem(cs);
		RemoteStoreManager.instance().setDefault(rs);
		sp.setStoreOption(so);
	}

	private List<String> show(String step) throws Exception {
		List<String> names = content();
		System.out.println(storeType() + " [" + bucket() + "] after " + step + ": " + names);
		return names;
	}

	private File local(String name, byte[] data) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	protected void runJobs(String dataKey) throws Exception {
		open(dataKey);
		int bs = blockSize();
		byte[] small = "small object, first upload\n".getBytes(StandardCharsets.UTF_8);
		byte[] big = new byte[bs * 5 + 10]; // its last 10 bytes make a block of their own
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) (i * 31 + i / bs);
		}
		createBucket();

		sp.upload(so, local(SMALL, small), path(SMALL));
		sp.upload(so, local(BIG, big), path(BIG));
		assertEquals(Arrays.asList(BIG, SMALL), show("upload (file)"));

		if (dataKey == null || encryptsStreamsAndBytes()) { // these uploads replace the small object
			small = "small object, through a stream.\n".getBytes(StandardCharsets.UTF_8);
			sp.upload(so, new ByteArrayInputStream(small), small.length, path(SMALL));
			assertEquals(Arrays.asList(BIG, SMALL), show("upload (stream)"));
			small = "small object, from bytes (32 B)\n".getBytes(StandardCharsets.UTF_8); // bytes are encrypted in 8-byte units
			sp.upload(so, path(SMALL), small, true);
			assertEquals(Arrays.asList(BIG, SMALL), show("upload (bytes)"));
			small = "small object, cache out stream.\n".getBytes(StandardCharsets.UTF_8); // as f.create/f.write
			OutputStream out = sp.getCacheFile(path(SMALL), null).getOutputStream(false);
			out.write(small[0]);
			out.write(small, 1, small.length - 1);
			out.close();
			assertEquals(Arrays.asList(BIG, SMALL), show("write through the cache file's output stream"));
		}
		byte[] raw = dataKey == null ? null : storedBytes(SMALL);
		if (raw != null) {
			System.out.println(storeType() + " stored " + SMALL + ": " + raw.length + " bytes, encrypted");
			assertFalse("stored in plain text", new String(raw, StandardCharsets.ISO_8859_1)
					.contains(new String(small, 0, 12, StandardCharsets.ISO_8859_1)));
		}

		for (Object o : listings()) {
			System.out.println(storeType() + " listing: " + o);
			assertTrue(o + " lacks " + SMALL, String.valueOf(o).contains(SMALL));
			assertTrue(o + " lacks " + BIG, String.valueOf(o).contains(BIG));
		}

		CacheFile cf = sp.getCacheFile(path(SMALL), null);
		assertNotNull("no cache file for " + SMALL, cf);
		byte[] got = readAll(cf.getInputStream());
		System.out.println(storeType() + " read " + SMALL + " through the cache: " + new String(got, StandardCharsets.UTF_8).trim());
		assertArrayEquals(small, got);

		cf = sp.getCacheFile(path(BIG), null);
		assertNotNull("no cache file for " + BIG, cf);
		RandomAccessFile raf = cf.getRandomAccessFile();
		assertNotNull("no random-access cache file for " + BIG, raf);
		int from = bs * 2 - 100, len = bs + 200; // crosses two block boundaries
		byte[] range = new byte[len];
		raf.seek(from);
		raf.readFully(range);
		byte[] tail = new byte[10];
		raf.seek(big.length - 10);
		raf.readFully(tail);
		raf.close();
		assertArrayEquals(Arrays.copyOfRange(big, big.length - 10, big.length), tail);
		System.out.println(storeType() + " read " + BIG + " [" + from + ", " + (from + len) + ") of " + big.length + " through " + raf.getClass().getSimpleName());
		assertArrayEquals(Arrays.copyOfRange(big, from, from + len), range);

		assertTrue("move failed", sp.move(so, path(SMALL), path(MOVED), null));
		assertEquals(Arrays.asList(BIG, MOVED), show("move " + SMALL + " to " + MOVED));

		assertTrue("delete failed", sp.delete(so, path(BIG)));
		assertEquals(Arrays.asList(MOVED), show("delete " + BIG));
	}

	/** A move into a bucket that does not exist, or of a missing object, answers false and keeps the source. */
	protected void failedMoveKeepsSource() throws Exception {
		open(null);
		createBucket();
		sp.upload(so, local(SMALL, new byte[] { 1, 2, 3 }), path(SMALL));
		assertFalse(sp.move(so, path(SMALL), "no-such-bucket/" + MOVED, null));
		assertFalse(sp.move(so, path(BIG), path(MOVED), null));
		assertEquals(Arrays.asList(SMALL), show("moves into a missing bucket and of a missing object"));
	}

	/** Connecting with that option field empty, where no client can then be built. */
	protected void connectWithEmpty(String field) throws Exception {
		open(null);
		so.set(field, "");
		so.connect();
	}

	@Test
	public void jobs() throws Exception {
		runJobs(null);
	}

	@Test
	public void jobsWithDataKey() throws Exception {
		if (dataKey() != null) {
			runJobs(dataKey());
		}
	}

	@Test
	public void emptyOptionFieldGivesMessage() throws Exception {
		String field = emptyOptionField();
		if (field == null) {
			return;
		}
		sp = ComputeEnv.createStoreProvider(storeType());
		so = sp.createOption();
		fillOption(so);
		so.set(field, "");
		Throwable t = null;
		try {
			emptyOptionJob(sp, so, local(SMALL, new byte[] { 1 }));
		} catch (Throwable e) {
			t = e;
		}
		System.out.println(storeType() + " with empty " + field + ": " + t);
		assertNotNull("no message for an empty " + field, t);
		assertFalse("crash: " + t, t instanceof NullPointerException || t instanceof ClassCastException
				|| t instanceof IndexOutOfBoundsException || t instanceof Error);
		assertNotNull(t.getMessage());
	}
}
