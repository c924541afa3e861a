package com.quatafen.ecloud.server.debug.file.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quatafen.ecloud.ide.ECloudClient;
import com.quatafen.ecloud.ide.ResumableUpload;
import com.quatafen.ecloud.server.QvsTestBase;
import com.quatafen.ecloud.server.debug.file.multipart.MultiPartMergeTask;
import com.quatafen.ecloud.server.debug.file.multipart.MultiPartUploadMonitor;
import com.quatafen.ide.custom.server.ServerAsk;

/** Resumable transfers of /file/resumable (0 download, 1 upload control, 2 data parts, 18 merge). */
public class StreamServletTest extends QvsTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		startQvs(1);
	}

	private void transfers(byte area, File root) throws Exception {
		ECloudClient client = new ECloudClient("qvs", url);
		assertTrue(client.login(VERIFY));
		byte sa = area == 1 ? (byte) 2 : (byte) 1; // the server's area: 1 store, 2 main path
		String name = "r/f" + area + ".bin";
		byte[] data = new byte[7 * 1024 * 1024 + 17]; // 4 parts of 2 MB
		new Random(area).nextBytes(data);
		File local = tmp.newFile();
		Files.write(local.toPath(), data);

		// an upload broken off after parts 0 and 2, as the client's upload and DataSendThread ask
		ServerAsk up = new ServerAsk();
		assertEquals((byte) 1, ask("/file/resumable?action=1&area=" + sa + "&paramstr=1::" + name + "::u::" + data.length, up).getAttr("status"));
		ResumableUpload.setInfoUrl(url + "/file/resumable");
		for (int p : new int[] { 2, 0 }) {
			assertFalse(new ResumableUpload().isContinueUpload(name, "u", data.length, sa)); // no part 0 yet
			byte[] part = Arrays.copyOfRange(data, p << 21, (p + 1) << 21);
			up.setAttr("data", part);
			up.setAttr("partid", (long) p);
			up.setAttr("totalparts", 4);
			up.setAttr("hash", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(part))));
			up.setAttr("path_file", name);
			up.setAttr("userid", "u");
			assertEquals((byte) 1, ask("/file/resumable?action=2", up).getAttr("status"));
		}
		assertEquals(50, new ResumableUpload().getPercent(name, "u", sa));
		// the IDE's client compares, continues with parts 1 and 3, and has the parts merged
		client.resumableUpload(name, local, true, area);
		assertArrayEquals(data, Files.readAllBytes(new File(root, name).toPath()));

		// a file comes back in zipped parts; a directory as one zip, from an offset on
		File down = new File(tmp.newFolder(), "f.bin");
		client.resumableDownloadFile(name, down, area);
		assertArrayEquals(data, Files.readAllBytes(down.toPath()));
		String info = (String) ask("/file/resumable?action=0&area=" + sa + "&paramstr=1::r::2", new ServerAsk()).getAttr("info");
		int zipLength = Integer.parseInt(info.split("::")[1]);
		assertEquals(zipLength - 1000, http("/file/resumable?action=0&area=" + sa + "&paramstr=2::r::2::1000", "text/plain", new byte[0]).length);
	}

	@Test
	public void storeTransfers() throws Exception {
		transfers((byte) 0, store);
	}

	@Test
	public void mainPathTransfers() throws Exception {
		transfers((byte) 1, main);
	}

	@Test
	public void aReplacedMergeTaskLeavesItsSuccessorRegistered() throws Exception {
		MultiPartMergeTask old = new MultiPartMergeTask(null, "r/again.bin", 2);
		MultiPartUploadMonitor.startTask(old);
		Thread waiting = new Thread(old);
		waiting.start();
		MultiPartMergeTask task = new MultiPartMergeTask(null, "r/again.bin", 2);
		MultiPartUploadMonitor.startTask(task); // a new upload of the file interrupts the old task
		waiting.join(); // the old task wakes within ten seconds and ends
		assertSame(task, MultiPartUploadMonitor.getTask("r/again.bin"));
		MultiPartUploadMonitor.remove("r/again.bin");
	}

	@Test
	public void missingFile() throws Exception {
		ECloudClient client = new ECloudClient("qvs", url);
		assertTrue(client.login(VERIFY));
		try {
			client.resumableDownloadFile("none.bin", new File(tmp.getRoot(), "none.bin"), (byte) 0);
			fail();
		} catch (RuntimeException e) {
			assertEquals("File not exists:none.bin", e.getMessage());
		}
	}

	@Test
	public void missingAction() throws Exception { // the file servlets' own error: no action number to parse
		for (String path : new String[] { "/file/resumable", "/file/ide" })
			assertTrue(path, new String(http(path, "text/plain", new byte[0])).contains("java.lang.NumberFormatException"));
	}
}
