/*
 * Drives the DM maintenance servlet of a test QVS through HTTP posts and checks what it leaves
 * behind: table configurations as JSON in the store, data files written by table scripts, and the
 * live monitor threads. start() boots the server once and writes small scripts into both the store
 * and the main path; each script copies its table's buffer rows to a data file named after the
 * script, so that file's presence shows the script ran. add() writes the buffer before posting,
 * because adding a table runs its init script. The tests share the server and the DmManager, so
 * each one deletes the tables it made.
 */
package com.quatafen.maintain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quatafen.dm.Context;
import com.quatafen.dm.Record;
import com.quatafen.ecloud.server.QvsTestBase;
import com.quatafen.expression.Expression;
import com.quatafen.maintain.dm.DM;
import com.quatafen.maintain.monitor.thread.MonitorThread;

/**
 * The DM servlet at /maintain of the QVS (web.xml), over the QVS's store (a mount): the tables'
 * configurations lie in the store's dm/config, the scripts in dm/spl (start and hotStart run from
 * the main path's dm/spl), and each test script copies the table's rows from dm/buffer/<tbl>.txt
 * to a data file dm/data/<tbl>.<script>.txt under the main path.
 */
public class DMServletTest extends QvsTestBase {
	/**
	 * Header t and v, then two rows; every script copies these unchanged, so a data file equal to
	 * ROWS proves the script ran for that table.
	 */
	static final String ROWS = "t\tv\n1\ta\n2\tb\n";

	@BeforeClass
	public static void start() throws Exception {
		startQvs(0);
		scripts(store, main);
	}

	@AfterClass
	public static void stopThreads() {
		// Stops the manager's realtime threads so none keep running after the class.
		DmManager.getInstance().stop();
	}

	/** The scripts that the DM servlet and its threads run, in the store and the main path. */
	public static void scripts(File store, File main) throws Exception {
		// %s is the data file name expression; the script reads bufferPath + tbl + ".txt" and
		// exports it under dataPath, so for "3write" and table r3 it writes dm/data/r3.3write.txt.
		String copy = ">file(dmSystem(\"dataPath\")+%s).export@t(file(dmSystem(\"bufferPath\")+tbl+\".txt\").import@t())\n";
		for (String s : "init start 3write 3merge 4merge 5write 5merge".split(" ")) {
			spl(store, main, s, "#param tbl\n" + String.format(copy, "tbl+\"." + s + ".txt\""));
		}
		// The manual merge scripts also take a date, which goes into the file name, as in
		// s0.2manualMerge.<date>.txt.
		for (String s : new String[] { "2manualMerge", "4manualMerge" }) {
			spl(store, main, s, "#param tbl,date\n" + String.format(copy, "tbl+\"." + s + ".\"+date+\".txt\""));
		}
		// hotStart has no tbl parameter, so it reads the fixed buffer s0.txt and writes
		// hotStart.txt; it only works once table s0's buffer exists.
		spl(store, main, "hotStart", String.format(copy, "\"hotStart.txt\"").replace("tbl+\".txt\"", "\"s0.txt\""));
	}

	private static void spl(File store, File main, String name, String text) throws Exception {
		// Both copies are needed because start and hotStart run from the main path while the other
		// scripts run from the store.
		write(new File(store, "dm/spl/" + name + ".splx"), text);
		write(new File(main, "dm/spl/" + name + ".splx"), text);
	}

	public static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static String dm(String params) throws Exception {
		return post("/maintain", params);
	}

	static String add(String params) throws Exception {
		// The regex reduces the whole string to the table name, so "tableName=t3&type=3" gives
		// "t3"; params must begin with tableName=. The buffer is written first because the add
		// runs the init script, which reads it.
		write(new File(main, "dm/buffer/" + params.replaceAll("tableName=(\\w+).*", "$1") + ".txt"), ROWS);
		return dm("action=add&" + params);
	}

	static JSONObject config(String tbl) throws Exception {
		// Each configuration file holds a JSON array whose first element is the table's record.
		return new JSONArray(read(new File(store, "dm/config/" + tbl + ".json"))).getJSONObject(0);
	}

	static File data(String name) {
		return new File(main, "dm/data/" + name);
	}

	@Test
	public void tableConfiguration() throws Exception {
		assertEquals("dm/data/,dm/buffer/,dm/spl/,dm/config/," + VERIFY + ",3,true", dm("action=getSystemConfig"));
		// "tableName=" is 10 characters, so substring(10, 12) below gives the two-character names
		// t0 to t5.
		String[] adds = { "tableName=t0&type=0&backup=b", "tableName=t1&type=1&addOnly=false&deleteField=del",
				"tableName=t2&type=2&addOnly=true&timeField=t&interval=month",
				"tableName=t3&type=3&timeField=t&choasPeriod=86400&queryPeriod=7&level=4,4&interval=1&monthCumulate=true&blockSize=1024,2048",
				"tableName=t4&type=4&deleteField=del&queryPeriod=7&level=4,4&interval=1&blockSize=1024",
				"tableName=t5&type=5&timeField=t&queryPeriod=7&level=4,4&interval=1&monthCumulate=false&blockSize=1024" };
		for (String a : adds) {
			assertEquals("ok", add(a + "&sortKey=t&otherFields=v"));
			JSONObject c = config(a.substring(10, 12));
			for (String kv : a.split("&")) { // each field as given; the table's init script has run
				// Brackets are stripped so that list values compare as sent: level=4,4 is stored
				// as [4,4] and becomes "4,4" again.
				assertEquals(kv, kv.substring(kv.indexOf('=') + 1), c.get(kv.substring(0, kv.indexOf('='))).toString().replaceAll("[\\[\\]]", ""));
			}
			// Every new table gets name + ".ctx" as its data file, is marked new, and has already
			// run init, which copied ROWS.
			assertEquals(a.substring(10, 12) + ".ctx", c.get("dataFilename"));
			assertEquals(true, c.get("isNew"));
			assertEquals(ROWS, read(data(a.substring(10, 12) + ".init.txt")));
		}
		assertEquals("4", dm("action=getDMType&tbl=t4"));
		JSONObject t0 = new JSONArray(dm("action=getDMConfig&tbl=t0")).getJSONObject(0);
		assertEquals("b", t0.get("backup"));
		// Round trip: the record read through getDMConfig is changed and sent back, wrapped in a
		// JSON array, to setDMConfig.
		t0.put("updateTimes", 5);
		assertEquals("{\"msg\":\"ok\"}", dm("action=setDMConfig&tbl=t0&record=" + new JSONArray().put(t0)));
		assertEquals(5, config("t0").get("updateTimes"));
		// setOld clears isNew in the stored configuration.
		assertEquals("{\"msg\":\"ok\"}", dm("action=setOld&tbl=t0"));
		assertEquals(false, config("t0").get("isNew"));

		// modify: the table is added again with the new fields (addOnly drops deleteField)
		assertEquals("ok", dm("action=modify&tableName=t1&type=1&addOnly=true"));
		assertEquals(true, config("t1").get("addOnly"));
		assertTrue(config("t1").isNull("deleteField"));

		// the same in a script: dmConfig(tbl), dmConfig(tbl, rec), dmSystem(name)
		Context ctx = new Context();
		Record r = (Record) new Expression("dmConfig(\"t0\")").calculate(ctx);
		assertEquals(5, r.getFieldValue("updateTimes"));
		r.set("backup", "c");
		ctx.setParamValue("r", r);
		new Expression("dmConfig(\"t0\",r)").calculate(ctx);
		assertEquals("c", config("t0").get("backup"));
		assertEquals("dm/spl/", new Expression("dmSystem(\"splPath\")").calculate(ctx));
		assertEquals(true, new Expression("dmSystem(\"isRemoteStore\")").calculate(ctx));

		// delete: the configuration goes; with clearFiles also the data of the table's zones
		for (int z = 1; z <= 2; z++) {
			write(new File(main, z + "/dm/data/t5.ctx"), ROWS);
			write(new File(store, "dm/data/" + z + ".t5.ctx"), ROWS);
		}
		JSONObject t5 = config("t5").put("zones", new JSONArray("[1,2]"));
		assertEquals("{\"msg\":\"ok\"}", dm("action=setDMConfig&tbl=t5&record=" + new JSONArray().put(t5)));
		// t1 is deleted without clearFiles, so its init data file remains (checked below).
		for (String t : "t1 t2 t3 t4".split(" ")) { // t2 to t4 have no zones
			assertEquals("ok", dm("action=delete&tbl=" + t + (t.equals("t1") ? "" : "&clearFiles=true")));
			assertFalse(new File(store, "dm/config/" + t + ".json").exists());
		}
		assertEquals("ok", dm("action=delete&tbl=t5&clearFiles=true"));
		for (int z = 1; z <= 2; z++) {
			assertFalse(new File(main, z + "/dm/data/t5.ctx").exists());
			assertFalse(new File(store, "dm/data/" + z + ".t5.ctx").exists());
		}
		assertTrue(data("t1.init.txt").exists());

		// syncAllDm: the tables whose configuration is in the store
		write(new File(store, "dm/config/t9.json"), new JSONArray().put(config("t0").put("tableName", "t9")).toString());
		assertEquals("", dm("action=syncAllDm"));
		assertEquals("0", dm("action=getDMType&tbl=t9"));
		assertEquals("{\"error\":\"Table named t1 does not exists!\"}", dm("action=getDMType&tbl=t1"));
		dm("action=delete&tbl=t0");
		dm("action=delete&tbl=t9");
	}

	@Test
	public void scriptActions() throws Exception {
		assertEquals("ok", add("tableName=s0&type=0&backup=b"));
		// dostart runs the start script for the named table.
		assertEquals("ok", dm("action=dostart&tableName=s0"));
		assertEquals(ROWS, read(data("s0.start.txt")));
		assertEquals("ok", dm("action=hotstart"));
		assertEquals(ROWS, read(data("hotStart.txt")));
		// Manual merges use today's ISO date (such as 2-digit month and day after the year), so
		// the file names below match only if the run stays within one day.
		String today = LocalDate.now().toString();
		for (String m : new String[] { "2", "4" }) {
			// Both manual merge actions reply with an empty body.
			assertEquals("", dm("action=manuallymerge" + m + "&tableName=s0"));
			assertEquals(ROWS, read(data("s0." + m + "manualMerge." + today + ".txt")));
		}
		// Replaces init: A1 is the buffer file, B1 its rows, C1 exports B1 to the init data file
		// and D1 writes the buffer back without its first row, so each run leaves one row fewer
		// for the next.
		spl(store, main, "init", "#param tbl\n=file(dmSystem(\"bufferPath\")+tbl+\".txt\")\t=A1.import@t()\t" // takes a row each run
				+ ">file(dmSystem(\"dataPath\")+tbl+\".init.txt\").export@t(B1)\t>A1.export@t(B1.delete(1))\n");
		// The init data still equals ROWS, so doinit ran the new script exactly once; a second run
		// would have exported one row fewer.
		assertEquals("ok", dm("action=doinit&tableName=s0"));
		// Restores the original scripts for the tests that follow.
		scripts(store, main);
		assertEquals(ROWS, read(data("s0.init.txt")));
		dm("action=delete&tbl=s0");
	}

	/** The live realtime threads of the table. */
	private static List<Thread> threads(String tbl) throws Exception {
		// Scans every thread in the JVM; getDm is looked up on the runtime class by reflection,
		// and only MonitorThreads of the given table are kept.
		List<Thread> l = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof MonitorThread && ((DM) t.getClass().getMethod("getDm").invoke(t)).getTableName().equals(tbl)) {
				l.add(t);
			}
		}
		return l;
	}

	@Test
	public void realtimeThreads() throws Exception {
		// every second: r3 writes (choasPeriod) and merges, r4 merges, r5 writes then merges
		String[] adds = { "tableName=r3&type=3&timeField=t&choasPeriod=1&level=1,1&interval=1",
				"tableName=r4&type=4&level=1,1&interval=1", "tableName=r5&type=5&timeField=t&level=1,1&interval=1" };
		// The data files that each table's threads write, in the order of adds.
		String[][] files = { { "3write", "3merge" }, { "4merge" }, { "5write", "5merge" } };
		for (int i = 0; i < 3; i++) {
			String t = adds[i].substring(10, 12);
			assertEquals("ok", add(adds[i]));
			List<Thread> l = threads(t);
			// r3 has two threads, one writing and one merging; r4 and r5 have one each.
			assertEquals(i == 0 ? 2 : 1, l.size());
			for (String f : files[i]) { // each run rewrites the file: read until a whole one is seen
				File d = data(t + "." + f + ".txt");
				String got = "";
				// Polls every 100 ms, up to 150 times (15 s), because a file read mid-rewrite may
				// hold only part of ROWS.
				for (int n = 0; n < 150 && !got.equals(ROWS); n++) {
					Thread.sleep(100);
					got = d.exists() ? read(d) : "";
				}
				assertEquals(f, ROWS, got);
			}
			// Deleting a table must stop its threads; ended() checks that they finish.
			assertEquals("ok", dm("action=delete&tbl=" + t));
			ended(l);
		}
	}

	private static void ended(List<Thread> l) throws Exception {
		for (Thread th : l) {
			// Waits up to 10 s per thread; a thread still alive afterwards fails the test.
			th.join(10000);
			assertFalse(th.isAlive());
		}
	}

	@Test
	public void startStopAndDeleteAfterSync() throws Exception {
		assertEquals("ok", add("tableName=r6&type=4&level=1,1&interval=1"));
		List<Thread> l = threads("r6");
		// stop ends the threads but keeps the configuration in the store, so syncAllDm below
		// reloads r6 without starting it.
		dm("action=stop&tbl=r6");
		ended(l);
		assertEquals("", dm("action=syncAllDm")); // r6 loaded from the store, stopped
		dm("action=start&tbl=r6");
		// start makes new threads, so the list is collected again.
		l = threads("r6");
		assertEquals(1, l.size());
		assertEquals("", dm("action=syncAllDm"));
		assertEquals("ok", dm("action=delete&tbl=r6")); // the reloaded r6 runs: its threads end
		ended(l);
	}

	@Test
	public void badTableNames() throws Exception {
		assertEquals("ok", add("tableName=b0&type=0&backup=b"));
		// Adding the same name twice is refused.
		assertEquals("{\"error\":\"Table name exists!\"}", add("tableName=b0&type=0&backup=b"));
		// A name containing a path would resolve dm/config/../b1.json to dm/b1.json; the check
		// below confirms that no such file was written.
		assertEquals("{\"error\":\"Invalid table name: ../b1\"}", dm("action=add&tableName=../b1&type=0"));
		assertFalse(new File(main, "dm/b1.json").exists());
		dm("action=delete&tbl=b0");
	}
}
