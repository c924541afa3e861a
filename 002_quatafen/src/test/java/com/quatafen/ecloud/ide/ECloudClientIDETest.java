package com.quatafen.ecloud.ide;

import static com.quatafen.ecloud.ide.IdeUi.closeMessage;
import static com.quatafen.ecloud.ide.IdeUi.edt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.server.QVS;
import com.quatafen.ecloud.server.QvsTestBase;
import com.quatafen.ide.custom.FileInfo;
import com.quatafen.ide.spl.CloudValue;
import com.quatafen.ide.spl.ICloudClientIDE;

/**
 * The IDE's cloud client as the host makes it (ECloudClientIDE through ICloudClientIDE) against a
 * QVS in run mode 1: the README's example, and the transfers that the IDE shows in its progress
 * dialog. The plain client calls and the debugger are FileServletTest's, StreamServletTest's and
 * DebuggerServletTest's.
 */
public class ECloudClientIDETest extends QvsTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		startQvs(1);
		IdeUi.needDisplay();
	}

	@After
	public void closeWindows() throws Exception {
		IdeUi.disposeAll();
	}

	@Test
	public void readmeExample() throws Exception {
		File local = tmp.newFile("calc.splx"), copy = new File(tmp.getRoot(), "copy.splx");
		Files.writeString(local.toPath(), "=1\t=A1*2\n"); // A1 and B1
		// the README's lines
		ICloudClientIDE client = new ECloudClientIDE("qvs", url);
		client.login("qvs-verify");
		client.upload("calc.splx", local, true, (byte) 1);
		List<FileInfo> files = client.listFiles("", (byte) 1);
		InputStream in = client.open("calc.splx", (byte) 1);
		client.downloadFile("calc.splx", copy, (byte) 1);
		Integer id = client.createDebugger("calc.splx", (byte) 1);
		client.setExp(id, 1, 1, "=21");
		client.run(id);
		Object b1 = ((CloudValue) client.getValue(id, 1, 2)).getValue();
		client.close(id);
		client.logout();

		assertTrue(files.stream().anyMatch(f -> f.getFilename().equals("calc.splx") && f.isFile()));
		assertEquals("=1\t=A1*2\n", new String(in.readAllBytes()));
		assertEquals("=1\t=A1*2\n", Files.readString(copy.toPath()));
		assertEquals(42, b1);
		assertEquals("Logged out successfully.", closeMessage());
	}

	@Test
	public void transferDialogs() throws Exception {
		ICloudClientIDE client = new ECloudClientIDE("qvs", url);
		assertTrue(client.login(VERIFY));
		JFrame ide = edt(JFrame::new);
		File a = tmp.newFile("a.txt"), b = tmp.newFile("b.bin");
		Files.writeString(a.toPath(), "hello");
		Files.write(b.toPath(), new byte[3 * 1024 * 1024 + 5]); // two parts
		String[] names = { "up/a.txt", "up/sub/b.bin" };
		File[] locals = { a, b };
		assertEquals(2, (int) edt(() -> client.dialogResumableUpload(ide, names, locals, true, (byte) 0)));
		assertEquals(1, (int) edt(() -> client.dialogResumableUpload(ide, new String[] { "up/m.txt" }, new File[] { a }, true, (byte) 1)));
		assertEquals("hello", Files.readString(new File(store, "up/a.txt").toPath()));
		assertEquals(b.length(), new File(store, "up/sub/b.bin").length());
		assertEquals("hello", Files.readString(new File(main, "up/m.txt").toPath()));

		File one = new File(tmp.getRoot(), "one.txt"), all = tmp.newFolder("all");
		IdeUi.run(() -> {
			client.dialogDownloadFile(ide, "up/a.txt", one, (byte) 0);
			client.dialogDownloadDir(ide, "up", all, true, 0, (byte) 0); // 0: the store and the main path
		});
		assertEquals("hello", Files.readString(one.toPath()));
		try (Stream<java.nio.file.Path> s = Files.walk(all.toPath())) {
			assertEquals("[main/m.txt, store/a.txt, store/sub/b.bin]", s.filter(Files::isRegularFile)
					.map(p -> all.toPath().relativize(p).toString()).collect(Collectors.toCollection(TreeSet::new)).toString());
		}
		assertEquals(b.length(), new File(all, "store/sub/b.bin").length());
	}

	@Test
	public void refusals() throws Exception {
		ICloudClientIDE client = new ECloudClientIDE("qvs", url);
		JFrame ide = edt(JFrame::new);
		QVS.setRunMode(0);
		try {
			assertFalse(client.login(VERIFY));
			assertEquals("Server qvs is not in debug mode (run mode 1).", closeMessage());
		} finally {
			QVS.setRunMode(1);
		}
		try {
			client.login("nobody");
			fail();
		} catch (RuntimeException e) {
			assertEquals(EcloudMessage.get().getMessage("qvsconfig.noqva", "nobody"), e.getMessage());
		}
		assertTrue(client.login(VERIFY));
		File none = new File(tmp.getRoot(), "none.txt");
		// the progress dialog shows the transfer's failure in a message box and closes
		SwingUtilities.invokeLater(() -> client.dialogDownloadFile(ide, "missing.txt", none, (byte) 0));
		closeMessage();
		assertFalse(none.exists());
	}
}
