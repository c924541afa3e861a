/*
 * Starts a QVS and records its default store, then starts a QVM in the same JVM. It writes the DM
 * scripts plus a test script, q.splx, that updates, writes, merges and queries a table. The test
 * first runs q.splx in-process for table q3 with the QVS flag on. It then switches the flag off,
 * opens a QVM session that hands over the QVS store and url, and runs the script for v3 through
 * q.exec. Each step is checked by the data files the table scripts export under the main path and
 * by the table's isNew flag in its store config.
 */
package com.quatafen.lib.acloud.function;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quatafen.dm.Context;
import com.quatafen.dm.Env;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.server.QVS;
import com.quatafen.ecloud.server.QvsTestBase;
import com.quatafen.ecloud.util.DesUtil;
import com.quatafen.ecloud.vm.QvmTestBase;
import com.quatafen.expression.Expression;
import com.quatafen.maintain.DMSplFileUtil;
import com.quatafen.maintain.DMServletTest;
import com.quatafen.maintain.DmManager;

/**
 * Qopen, Qupdate, Qwrite and Qmerge in a script that the DM runs on the QVS (in-process),
 * and in the same script run by a QVM, whose functions reach the QVS's /maintain. QVS and QVM
 * share the JVM (and the engine's main path); the QVM mounts the QVS's store.
 */
public class DmFunctionsTest extends QvmTestBase {
	static final String NEW = "t\tv\n1\ta\n2\tb\n3\tc\n4\td\n";
	/**
	 * The store is kept here because startQvm replaces the default store; the test sets it back
	 * before the in-process run.
	 */
	static RemoteStore qvsStore; // the QVS's default store (startQvm sets the QVM's)

	/** The QVS with its web.xml's /maintain. */
	static class Qvs extends QvsTestBase {
		/**
		 * Wraps QvsTestBase's members so that this class, which extends QvmTestBase, can reach
		 * them.
		 */
		static void begin() throws Exception {
			startQvs(0);
		}

		static String maintain(String params) throws Exception {
			return post("/maintain", params);
		}

		static File store() {
			return store;
		}

		static String url() {
			return url;
		}
	}

	static File main() {
		return new File(Env.getMainPath());
	}

	@BeforeClass
	public static void start() throws Exception {
		Qvs.begin();
		qvsStore = RemoteStoreManager.instance().getDefault();
		startQvm();
		DMServletTest.scripts(Qvs.store(), main());
		// This 3append writes the update to the buffer file and to a data file whose name includes
		// d, so the d argument shows up in the file name.
		DMServletTest.write(new File(Qvs.store(), "dm/spl/3append.splx"), "#param tbl,u,d\n"
				+ ">file(dmSystem(\"bufferPath\")+tbl+\".txt\").export@t(u)\t>file(dmSystem(\"dataPath\")+tbl+\".3append\"+d+\".txt\").export@t(u)\n");
		// QueryTime keeps the rows with t from d1 to d2, or all rows when d1 is null, exports them
		// to a file named with r, and returns them.
		DMServletTest.write(new File(Qvs.store(), "dm/spl/QueryTime.splx"), "#param tbl,d1,d2,r\n"
				+ "=file(dmSystem(\"dataPath\")+tbl+\".3write.txt\").import@t().select(d1==null||t>=d1&&t<=d2)\n"
				+ ">file(dmSystem(\"dataPath\")+tbl+\".query\"+r+\".txt\").export@t(A1)\nreturn A1\n");
		// q.splx reads new.txt, runs Qupdate, Qwrite, Qmerge and Qopen on the table, and returns
		// Qopen@r over 2:3, which for t from 1 to 4 gives rows 2 and 3.
		DMServletTest.write(new File(Qvs.store(), "q.splx"), "#param tbl,d\n"
				+ "=file(\"new.txt\").import@t()\t>Qupdate(tbl,A1:d)\t>Qwrite(tbl)\t>Qmerge(tbl)\t=Qopen()\n"
				+ "return Qopen@r(tbl,2:3)\n");
		DMServletTest.write(new File(main(), "new.txt"), NEW);
	}

	@AfterClass
	public static void stop() throws Exception {
		DmManager.getInstance().stop(); // the threads of q3 and v3
		Qvs.stopQvs();
	}

	static String data(String name) throws Exception {
		return DMServletTest.read(new File(main(), "dm/data/" + name));
	}

	/**
	 * Reads the isNew flag of the first config entry in the table's JSON file in the QVS store.
	 */
	static Object isNew(String tbl) throws Exception {
		return new JSONArray(DMServletTest.read(new File(Qvs.store(), "dm/config/" + tbl + ".json"))).getJSONObject(0).get("isNew");
	}

	@Test
	public void inProcessAndFromAQvm() throws Exception {
		ComputeEnv.instance().setIsQvs(true);
		RemoteStoreManager.instance().setDefault(qvsStore);
		for (String t : new String[] { "q3", "v3" }) {
			DMServletTest.write(new File(main(), "dm/buffer/" + t + ".txt"), "t\tv\n");
			// Each table gets an empty buffer holding only the header before the add, and starts
			// with isNew true.
			assertEquals("ok", Qvs.maintain("action=add&type=3&timeField=t&choasPeriod=86400&level=4,4&interval=1&tableName=" + t));
			assertEquals(true, isNew(t));
		}

		// in-process: the DM's own runner runs the script, whose functions run the table's scripts
		Sequence r = (Sequence) DMSplFileUtil.executeSpl(new File(Qvs.store(), "q.splx").getAbsolutePath(),
				new ArrayList<Object>(Arrays.asList("q3", null)));
		assertEquals("[2, 3]", r.fieldValues("t").toString());
		assertEquals(NEW, data("q3.3append.txt")); // Qupdate(tbl, u)
		assertEquals(false, isNew("q3")); // and setOld
		assertEquals(NEW, data("q3.3write.txt")); // Qwrite
		assertEquals(NEW, data("q3.3merge.txt")); // Qmerge
		assertEquals("t\tv\n2\tb\n3\tc\n", data("q3.queryoptionR.txt")); // Qopen@r(tbl, d1:d2)
		assertEquals(2, DmManager.getInstance().getDMConfig("q3").getStatus()); // Qopen(): reloaded from the store, still running
		// Qopen with only a name returns the whole table, which is the four rows of NEW.
		assertEquals(4, ((Sequence) new Expression("Qopen(\"q3\")").calculate(new Context())).length());

		// from a QVM: the QVS hands it a session with its store and url
		ComputeEnv.instance().setIsQvs(false);
		// A fresh token is made for each run; the secret key fetched for it encrypts the verify
		// string, the store option and the QVS url, while the public key is sent unencrypted.
		token = "tok" + System.nanoTime();
		assertOk(get("/env/createSecretKey?userId=u1&token=" + token));
		String key = get("/env/getSecretKey?token=" + token);
		assertOk(post("/env/setStoreOption", "token=" + token + "&type=mount&verify=" + enc(DesUtil.encrypt(QvsTestBase.VERIFY, key))
				+ "&option=" + enc(DesUtil.encrypt("{\"rootPath\":\"" + Qvs.store() + "\"}", key)) + "&qvsurl="
				+ enc(DesUtil.encrypt(Qvs.url(), key)) + "&pubkey=" + enc(QVS.getKeyManager().getCurrent().encodePublicKey())));
		QvsObject q = new QvsObject(new QvsSession(fake, token, qvm, 10), null, new Context(), true);
		// A d of "-d" makes 3append write v3.3append-d.txt, whereas the null d used for q3 gave
		// q3.3append.txt.
		r = (Sequence) q.exec("q.splx", null, new Sequence(new Object[] { "v3", "-d" }), 30);
		assertEquals("[2, 3]", r.fieldValues("t").toString());
		assertEquals(NEW, data("v3.3append-d.txt")); // Qupdate(tbl, u:d)
		assertEquals(false, isNew("v3"));
		assertEquals(NEW, data("v3.3write.txt"));
		assertEquals(NEW, data("v3.3merge.txt"));
		assertEquals("t\tv\n2\tb\n3\tc\n", data("v3.queryoptionR.txt"));
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}
}
