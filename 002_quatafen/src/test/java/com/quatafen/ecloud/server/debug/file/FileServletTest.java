/*
 * Exercises the IDE's remote file calls through ECloudClient against a QVS in run mode 1, on both
 * the store and the main path. The shared routine files uploads, saves, opens, lists, downloads
 * and removes files under d/, checking each answer against the files on disk; storeFiles and
 * mainPathFiles run it for area 0 and area 1. Other tests cover files put into the store directly,
 * a missing file, and the main path vanishing in run mode 0.
 */
package com.quatafen.ecloud.server.debug.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quatafen.ecloud.ide.ECloudClient;
import com.quatafen.ecloud.server.QVS;
import com.quatafen.ecloud.server.QvsTestBase;
import com.quatafen.ide.custom.FileInfo;
import com.quatafen.ide.custom.server.ServerAsk;

/** Remote files of /file/ide as the IDE's client asks them: 0-9 on the store, 10-19 on the main path (run mode 1). */
public class FileServletTest extends QvsTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		startQvs(1);
	}

	/** Names (under d/ when a path) in what a list answered (FileInfos or paths), directories ending in "/". */
	private static TreeSet<String> names(Object files) {
		TreeSet<String> s = new TreeSet<String>();
		for (Object o : (List<?>) files) {
			String n = o instanceof FileInfo ? ((FileInfo) o).getFilename() : (String) o;
			// When "/d/" occurs, everything up to and including it is cut, so "x/d/e/b.txt" gives
			// "e/b.txt". When it does not occur, lastIndexOf answers -1, the test -1+1 > 0 fails,
			// and the whole name is kept. FileInfo directories get a trailing "/".
			s.add(n.substring(n.lastIndexOf("/d/") + 1 > 0 ? n.lastIndexOf("/d/") + 3 : 0) + (o instanceof FileInfo && ((FileInfo) o).isDirectory() ? "/" : ""));
		}
		return s;
	}

	private TreeSet<String> tree(File dir) throws Exception {
		TreeSet<String> s = new TreeSet<String>();
		try (Stream<Path> w = Files.walk(dir.toPath())) {
			// Only regular files are kept, relative to dir, with backslashes turned into "/" so
			// the sets compare the same on every platform.
			w.filter(Files::isRegularFile).forEach(p -> s.add(dir.toPath().relativize(p).toString().replace('\\', '/')));
		}
		return s;
	}

	private ECloudClient files(byte area, File root) throws Exception {
		ECloudClient client = new ECloudClient("qvs", url);
		assertTrue(client.login(VERIFY));
		File local = tmp.newFile();
		Files.write(local.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		client.upload("d/a.txt", local, true, area);
		client.upload("d/e/b.txt", local, true, area);
		client.upload("d/s.splx", local, true, area);
		// save overwrites the uploaded "hello", so s.splx must then hold the script text.
		client.save("d/s.splx", "=1+2\n".getBytes(StandardCharsets.UTF_8), area);
		// The whole root is walked, so no other test may leave files in it; storePackages deletes
		// its p directory for this reason.
		assertEquals("[d/a.txt, d/e/b.txt, d/s.splx]", tree(root).toString());
		assertEquals("=1+2", new String(Files.readAllBytes(new File(root, "d/s.splx").toPath())).trim());
		assertEquals("hello", new String(client.open("d/a.txt", area).readAllBytes()));

		assertEquals("[a.txt, e/, s.splx]", names(client.listFiles("d", area)).toString());
		// The list action is 7 on the store and 17 on the main path. One above it answers the
		// whole tree, and two above it answers only directories.
		int list = area == 1 ? 17 : 7;
		// The raw request carries no area: the action number alone selects store or main path.
		assertTrue(names(ask("/file/ide?action=" + (list + 1) + "&relativePath=d", new ServerAsk()).getAttr("files"))
				.containsAll(Arrays.asList("a.txt", "e/b.txt", "s.splx")));
		assertEquals("[e]", names(ask("/file/ide?action=" + (list + 2) + "&relativePath=d", new ServerAsk()).getAttr("files")).toString());

		File down = tmp.newFolder();
		client.downloadFile("d/a.txt", new File(down, "a.txt"), area);
		new File(down, "one").mkdir();
		new File(down, "all").mkdir();
		// false downloads only the top-level files of d, so e/b.txt is missing from "one"; true
		// also descends into e.
		client.downloadDir("d", new File(down, "one"), false, false, area);
		client.downloadDir("d", new File(down, "all"), true, false, area);
		assertEquals("[a.txt, all/d/a.txt, all/d/e/b.txt, all/d/s.splx, one/d/a.txt, one/d/s.splx]", tree(down).toString());

		client.remove("d/a.txt", area);
		assertFalse(new File(root, "d/a.txt").exists());
		// The logged-in client is returned so mainPathFiles can reuse it after switching the run
		// mode.
		return client;
	}

	@Test
	public void storeFiles() throws Exception {
		files((byte) 0, store);
	}

	@Test
	public void storePackages() throws Exception { // files that reached the store not through the QVS
		ECloudClient client = new ECloudClient("qvs", url);
		assertTrue(client.login(VERIFY));
		byte[] data = new byte[70000];
		// Random bytes, so any byte lost or changed in transfer shows in the array compare.
		new Random().nextBytes(data);
		new File(store, "p/q").mkdirs();
		Files.write(new File(store, "p/a.bin").toPath(), data);
		Files.write(new File(store, "p/q/b.bin").toPath(), data);
		File down = tmp.newFolder();
		new File(down, "one").mkdir();
		new File(down, "all").mkdir();
		client.downloadDir("p", new File(down, "one"), false, false, (byte) 0);
		client.downloadDir("p", new File(down, "all"), true, false, (byte) 0);
		assertEquals("[all/p/a.bin, all/p/q/b.bin, one/p/a.bin]", tree(down).toString());
		for (String f : tree(down))
			assertArrayEquals(data, Files.readAllBytes(new File(down, f).toPath()));
		FileUtils.deleteDirectory(new File(store, "p")); // storeFiles lists the whole store
	}

	@Test
	public void openMissing() throws Exception {
		ECloudClient client = new ECloudClient("qvs", url);
		assertTrue(client.login(VERIFY));
		try {
			client.open("none.txt", (byte) 0);
			fail();
		} catch (RuntimeException e) {
			assertEquals("File none.txt is not found.", e.getMessage());
		}
	}

	@Test
	public void mainPathFiles() throws Exception {
		ECloudClient client = files((byte) 1, new File(home, "main")); // the home's raqsoftConfig.xml names it
		QVS.setRunMode(0); // the main path is reached in run mode 1 only
		try {
			// With the main path unreachable, listFiles answers null rather than throwing.
			assertNull(client.listFiles("d", (byte) 1));
		} finally {
			QVS.setRunMode(1);
		}
	}
}
