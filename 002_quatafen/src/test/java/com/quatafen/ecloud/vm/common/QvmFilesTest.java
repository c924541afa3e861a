/*
 * Runs one QVM for the class and drives its file endpoints the way clients do. First comes a
 * resumable upload and download through the main path, checked byte for byte against the source.
 * Then come the IDE's single-file calls against the business folder qvm/root/work, and last the
 * file manager's page and its JSON listing. The single test depends on order, because later
 * listings count on which files earlier steps created and removed.
 */
package com.quatafen.ecloud.vm.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quatafen.ecloud.ide.ResumableDownload;
import com.quatafen.ecloud.ide.ResumableUpload;
import com.quatafen.ecloud.vm.QvmTestBase;
import com.quatafen.ide.custom.FileInfo;
import com.quatafen.ide.custom.server.ServerAsk;
import com.quatafen.ide.custom.server.ServerReply;

/**
 * The QVM's files: resumable transfers through the IDE's own ResumableUpload/ResumableDownload
 * (actions 1, 2, 18 and 0 of /resumable/servlet), the IDE's single-file calls (/file/ide/*) and
 * the dev-mode file manager (/file/*).
 */
public class QvmFilesTest extends QvmTestBase {
	@BeforeClass
	public static void start() throws Exception {
		startQvm();
	}

	@Test
	public void transfersAndFileCalls() throws Exception {
		session("", "{}");
		// resumable transfers as the IDE makes them, into the main path (area 2): 5 MB in 2 MB parts
		byte[] data = new byte[5 * 1024 * 1024 + 7];
		new Random(1).nextBytes(data);
		File local = new File(home, "local.bin");
		Files.write(local.toPath(), data);
		// Both transfer classes take their servlet address from a static setter, so each one is
		// pointed at this QVM before its call.
		ResumableUpload.setInfoUrl(qvm + "/resumable/servlet");
		new ResumableUpload().upload(local.getAbsolutePath(), "up/big.bin", "u1", (byte) 2);
		assertArrayEquals(data, Files.readAllBytes(new File(main, "up/big.bin").toPath()));
		File back = new File(home, "back.bin");
		ResumableDownload.setUrl(qvm + "/resumable/servlet");
		new ResumableDownload().down("up/big.bin", back.getAbsolutePath(), (byte) 1, (byte) 2);
		assertArrayEquals(data, Files.readAllBytes(back.toPath()));
	
		// the IDE's single files, in the business area (1)
		assertTrue(ide("upload/false/note.txt", "hello").getAttr("result").toString().contains("ok"));
		// An upload to a name that already exists is refused, so note.txt keeps "hello", which the
		// open call below checks.
		assertTrue(ide("upload/false/note.txt", "again").getThrowable().getMessage().contains("already exists"));
		ide("upload/false/s.splx", "=1");
		assertEquals(null, ide("save/s.splx", "#param a\n=a+1\treturn A1\n").getThrowable());
		File busi = new File(home, "qvm/root/work");
		assertEquals("#param a\n=a+1\treturn A1\n", new String(Files.readAllBytes(new File(busi, "s.splx").toPath()), "UTF-8"));
		// At this point the folder holds only note.txt and s.splx, because m.glmd is uploaded
		// later; that is why the count is 2.
		List<?> files = (List<?>) ide("list/root", null).getAttr("files");
		assertEquals(2, files.size());
		assertTrue(files.get(0) instanceof FileInfo);
		assertEquals("hello", new String((byte[]) ide("open/note.txt", null).getAttr("file"), "UTF-8"));
		// a save whose data cannot be read fails and leaves the stored file as it was
		ide("upload/false/m.glmd", "hello");
		assertTrue(ide("save/m.glmd", "x").getThrowable() != null);
		assertEquals("hello", new String((byte[]) ide("open/m.glmd", null).getAttr("file"), "UTF-8"));
		ide("remove/m.glmd", null);
		ide("remove/note.txt", null);
		assertTrue(!new File(busi, "note.txt").exists());

		// dev mode: the file manager's page and the folder it lists
		assertTrue(get("/file/filefolder/1").contains("getWebFolder"));
		// After the removals only s.splx is left in area 1, so it is the first entry.
		JSONObject folder = new JSONObject(get("/file/getWebFolder?area=1&vm=false"));
		assertEquals("s.splx", folder.getJSONArray("files").getJSONObject(0).getString("name"));
	}

	/**
	 * Sends one /file/ide call for area 1 and text as its UTF-8 bytes; a null data sends no data
	 * attribute, which is what list, open and remove use.
	 */
	private static ServerReply ide(String path, String data) throws Exception {
		ServerAsk a = new ServerAsk();
		a.setAttr("area", (byte) 1);
		if (data != null) {
			a.setAttr("data", data.getBytes(StandardCharsets.UTF_8));
		}
		return ask("/file/ide/" + path, a);
	}
}
