/*
 * Checks the manager that keeps one record table per upload key under the bigfiletemp folder. init
 * creates the record, insert appends a part, read loads the rows back, deleteOneAndWrite drops one
 * part and rewrites the file, and listAllUploadingFiles reports progress. Each test gets a fresh
 * temporary folder through manager().
 */
package com.quatafen.ecloud.vm.common.multipart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quatafen.dm.Table;
import com.quatafen.ecloud.vm.config.AutoConfig;

/** Part records go to a tab text file and come back through the manager's own cellsets. */
public class PartRecordManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The sec subfolder is created by hand so the record files have a folder to go in, and the
	 * config is set straight on the server field.
	 */
	private PartRecordManager manager() {
		// AppInitListener sets bigfiletemp at start; the records live in its "sec" folder.
		AutoConfig config = new AutoConfig();
		config.setBigfiletemp(tmp.getRoot().getAbsolutePath() + "/");
		new File(tmp.getRoot(), "sec").mkdirs();
		PartRecordManager m = new PartRecordManager();
		m.server = config;
		return m;
	}

	private static Part part(int i) {
		// Every part claims a total of 4, so two recorded parts read as 50% in the status check
		// below.
		Part p = new Part(i, "hash" + i, "zip", "dir/a.zip", "a.zip", "/parts/a.zip." + i);
		p.total = 4;
		return p;
	}

	@Test
	public void writesReadsAndDeletesPartRecords() throws Exception {
		PartRecordManager m = manager();
		String key = "dir/a.zip";
		assertNull(m.read(key));
		m.init(key, 4096, "/save/a.zip");
		for (int i = 0; i < 3; i++) {
			m.insert(key, part(i));
		}

		Table t = m.read(key);
		// Records are numbered from 1, so record 2 holds part 1 and record 3 holds part 2.
		assertEquals(3, t.length());
		assertEquals(1, t.getRecord(2).getFieldValue("part"));
		assertEquals("hash2", t.getRecord(3).getFieldValue("hash"));
		assertEquals("/parts/a.zip.1", t.getRecord(2).getFieldValue("partFilePath"));
		assertEquals(4, t.getRecord(1).getFieldValue("total"));

		// Deleting part 1 leaves parts 0 and 2 in their order, and the rewritten file reads back
		// the same.
		Table left = m.deleteOneAndWrite(key, 1);
		assertEquals(2, left.length());
		Table again = m.read(key);
		assertEquals(2, again.length());
		assertEquals(0, again.getRecord(1).getFieldValue("part"));
		assertEquals(2, again.getRecord(2).getFieldValue("part"));
		assertEquals("dir/a.zip", again.getRecord(2).getFieldValue("path_file"));

		// 2 of 4 parts recorded; no merge task runs for the key, so it is on hold.
		org.json.JSONObject status = m.listAllUploadingFiles().getJSONObject(0);
		assertEquals(key, status.getString("key"));
		assertEquals("50%", status.getString("percent"));
		assertEquals("hold", status.getString("status"));
	}

	@Test
	public void partBeforeInitKeepsTheHeader() throws Exception {
		PartRecordManager m = manager();
		String key = "dir/a.zip";
		// the first part arrives before the upload's record file exists, and waits for init
		Thread first = new Thread(() -> {
			try {
				m.insert(key, part(0));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The half-second sleep lets the insert start first and wait; join then makes sure it has
		// finished before the table is read, and the table must hold exactly that one part under
		// the header that init wrote.
		first.start();
		Thread.sleep(500);
		m.init(key, 4096, "/save/a.zip");
		first.join();

		Table t = m.read(key);
		assertEquals(1, t.length());
		assertEquals("hash0", t.getRecord(1).getFieldValue("hash"));
	}
}
