/*
 * Runs the JDBC driver end to end against a QVS and a QVM on the loopback address, with a small
 * JDK HttpServer standing in as the QVA that a verify names. start brings the servers up in a
 * fixed order, points the "qva-verify" verify at the fake QVA and at the QVM's main path,
 * registers the pages and nap functions, writes the data and script files, and loads the driver
 * class. Each test opens connections through DriverManager and flattens result sets with rows into
 * one string to compare. The static pages list and the two latches are the channel between the
 * functions that run inside scripts and the test methods that check them.
 */
package com.quatafen.ecloud.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.server.QVSConfig;
import com.quatafen.ecloud.server.QvsTestBase;
import com.quatafen.ecloud.util.Util;
import com.quatafen.ecloud.vm.QvmTestBase;
import com.quatafen.expression.Function;
import com.quatafen.expression.FunctionLib;
import com.sun.net.httpserver.HttpServer;

/**
 * The driver as a program uses it (java.sql only), end to end over HTTP: the QVS's servlets
 * (QvsTestBase) and the QVM app (QvmTestBase) on 127.0.0.1, both behind their licence checks.
 * The verify "qva-verify" names a QVA (a fake below: its key, and a new session on the QVM for
 * each login) and, as its store, the QVM's main path (so that an in-process login reads a script's
 * parameter names from the file that the QVM runs); the shipped verify has no QVA, so the QVS
 * answers as the worker.
 */
public class CloudDriverTest extends QvmTestBase {
	static String host; // 127.0.0.1:port of the QVS
	static HttpServer qva;
	/**
	 * Filled by the Pages cursor with the row count asked for on each fetch; cursorInPages clears
	 * it first, because the list is static and any earlier use of pages() would leave entries in
	 * it.
	 */
	static final List<Integer> pages = new ArrayList<Integer>();
	/**
	 * Nap counts napping down once the script is running and then waits on wake; cancelAndClose
	 * creates new latches on each run because a CountDownLatch cannot be reset.
	 */
	static CountDownLatch napping, wake;

	/**
	 * Starts the QVS through startQvs(0) and returns the url it ends up on, which start then uses
	 * as the driver's host.
	 */
	static class Qvs extends QvsTestBase {
		static String start() throws Exception {
			startQvs(0);
			return url;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		host = Qvs.start().substring("http://".length()); // first: the QVM's start sets the globals it runs on
		startQvm();
		// For action=pubkey the fake QVA answers with this base64 RSA public key; the private half
		// is not kept anywhere.
		String pubkey = Util.base64(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
		// Port 0 takes any free port; the real port is read back from getAddress when the verify
		// is configured.
		qva = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		qva.createContext("/qva", ex -> {
			String answer = pubkey;
			if (!"action=pubkey".equals(ex.getRequestURI().getRawQuery())) { // xpwdLogin
				// Any other query counts as a login: each one makes a new token, creates a
				// secret-key session for user u1 on the QVM, and returns that token with the QVM's
				// url as JSON.
				token = "tok" + System.nanoTime();
				try {
					assertOk(get("/env/createSecretKey?userId=u1&token=" + token));
				} catch (Exception e) {
					// The handler may throw only IOException, so a failure of the session call is
					// rethrown unchecked.
					throw new RuntimeException(e);
				}
				answer = new JSONObject().put("token", token).put("vmurl", qvm).toString();
			}
			// The Content-Length sent must be the UTF-8 byte count, not the string's character
			// count.
			byte[] b = answer.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		qva.start();
		// Backslashes in the main path are turned into slashes because inside the store's JSON a
		// backslash would start an escape sequence.
		config("<verifies><verify code=\"qva-verify\"><qva url=\"http://127.0.0.1:" + qva.getAddress().getPort()
				+ "\" user=\"u\" xpwd=\"p\"/><store type=\"mount\">{\"rootPath\":\"" + main.getAbsolutePath().replace('\\', '/')
				+ "\"}</store></verify></verifies>");
		FunctionLib.addFunction("pages", Pages.class.getName());
		FunctionLib.addFunction("nap", Nap.class.getName());
		// A tab-separated file with a header row and three rows (id 1 to 3); the later tests and
		// the metadata checks rely on exactly these rows.
		write(main, "demo/t1.txt", "id\tname\n1\ta\n2\tb\n3\tc\n");
		// A script with parameters price and count that returns "total " followed by their
		// product, so price 2.5 and count 3 give "total 7.5".
		write(main, "demo/price.splx", "#param price,count\n=price*count\nreturn \"total \" + A1\n");
		write(main, "d/pick.splx", "return file(\"demo/t1.txt\").import@t().select(id>1)\n");
		// Loads and initialises the driver class before any test calls
		// DriverManager.getConnection.
		Class.forName("com.quatafen.ecloud.jdbc.CloudDriver");
	}

	@AfterClass
	public static void stop() throws Exception {
		qva.stop(0);
		QvsTestBase.stopQvs();
	}

	/**
	 * Wraps the fragment in a qvsConfig root and reads it as the QVS configuration.
	 */
	private static void config(String xml) throws Exception {
		QVSConfig.readConfig(new ByteArrayInputStream(("<qvsConfig>" + xml + "</qvsConfig>").getBytes(StandardCharsets.UTF_8)));
	}

	static void write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		// Makes the parent folders so that nested names such as demo/t1.txt can be written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** pages(A): a cursor over A that notes the size of each page asked of it */
	public static class Pages extends Function {
		public Object calculate(Context ctx) {
			// The single argument is evaluated and must give a Sequence; anything else fails the
			// cast.
			Sequence s = (Sequence) param.getLeafExpression().calculate(ctx);
			return new ICursor() {
				int at = 1;

				// at is the 1-based position of the next row and the end passed to s.get is
				// exclusive. With 3 rows and n=2: rows 1–2 come back and at becomes 3, then row 3
				// alone (end min(5,4)=4) and at becomes 4, then null. That makes three requests,
				// which is why pages reads [2, 2, 2].
				protected Sequence get(int n) {
					pages.add(n);
					if (at > s.length()) {
						return null;
					}
					Sequence page = s.get(at, Math.min(at + n, s.length() + 1));
					at += page.length();
					return page;
				}
			};
		}
	}

	/** nap(): waits for the test to wake it (at most 10 seconds) */
	public static class Nap extends Function {
		public Object calculate(Context ctx) {
			napping.countDown();
			try {
				// The wait is capped at 10 seconds so a wake that never comes cannot hang the
				// test; an interrupt ends the wait early and the function still returns "woke".
				wake.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			return "woke";
		}
	}

	private static Connection connect(String params) throws SQLException {
		// params is added after the verify, so it has to begin with "&", as in "&fetchsize=2".
		return DriverManager.getConnection("jdbc:quatafen:ecloud://" + host + "?verify=qva-verify" + params);
	}

	private static String rows(ResultSet rs) throws SQLException {
		StringBuilder sb = new StringBuilder();
		int n = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			for (int i = 1; i <= n; i++) {
				// A comma comes before every column after the first; a semicolon comes before the
				// first column of each row after the first, giving strings like "1,a;2,b;3,c".
				sb.append(i > 1 ? "," : sb.length() > 0 ? ";" : "").append(rs.getObject(i));
			}
		}
		return sb.toString();
	}

	@Test
	public void connectAndClose() throws Exception {
		Connection con = connect("");
		String session = token; // the fake QVA's
		con.close();
		assertTrue(con.isClosed());
		assertEquals(session, qvaCall("xlogout", "token", session).get("token"));
		try {
			// A verify code with no QVA configured must fail with the qvsconfig.noqva message that
			// names the code.
			DriverManager.getConnection("jdbc:quatafen:ecloud://" + host + "?verify=wrong");
			fail("a wrong verify connected");
		} catch (SQLException e) {
			assertEquals(EcloudMessage.get().getMessage("qvsconfig.noqva", "wrong"), e.getMessage());
		}

		// the shipped verify has no QVA: the QVS answers as the worker (its url), with no token
		config("<url>" + qvm + "</url>");
		try {
			assertOk(get("/env/createSecretKey?userId=u1&token=qvsAsQvm")); // that worker's session
			DriverManager.getConnection("jdbc:quatafen:ecloud://" + host + "?verify=" + QvsTestBase.VERIFY).close();
			assertEquals("qvsAsQvm", qvaCall("xlogout", "token", "qvsAsQvm").get("token"));
		} finally {
			// Clears the url again so the worker url set above does not stay in the shared
			// configuration for the other tests.
			config("<url></url>");
		}
	}

	@Test
	public void readmeExample() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JdbcExample.run("jdbc:quatafen:ecloud://" + host + "?verify=qva-verify", new PrintStream(out, true, "UTF-8"));
		assertEquals("1\ta\n2\tb\n3\tc\n42\ntotal 38.0\n", out.toString("UTF-8"));
	}

	@Test
	public void callableStatementWithNames() throws Exception {
		try (Connection con = connect(""); CallableStatement cs = con.prepareCall("{call demo/price(?,?)}")) {
			cs.setInt("count", 3);
			// The upper-case "PRICE" still binds to the script's price parameter: 2.5 times 3
			// gives 7.5.
			cs.setDouble("PRICE", 2.5);
			assertEquals("total 7.5", rows(cs.executeQuery()));
		}
	}

	@Test
	public void metaData() throws Exception {
		try (Connection con = connect("")) {
			DatabaseMetaData md = con.getMetaData();
			assertEquals("demo/t1.txt", rows(md.getTables(null, null, "demo/%", null)));
			assertEquals("demo/t1.txt,id,1;demo/t1.txt,name,5", rows(md.getColumns(null, null, "demo/%", "%")));
			assertEquals("demo/price.splx,demo/price.splx", rows(md.getProcedures(null, null, "demo/%")));
			assertEquals("price.splx,count,1", rows(md.getProcedureColumns(null, null, "demo/%", "count")));
		}
	}

	@Test
	public void cursorInPages() throws Exception {
		pages.clear();
		// With fetchsize=2, each page the driver asks of the cursor is for two rows.
		try (Connection con = connect("&fetchsize=2"); Statement st = con.createStatement()) {
			assertEquals("1,a;2,b;3,c", rows(st.executeQuery("=pages(file(\"demo/t1.txt\").import@t())")));
			assertEquals("[2, 2, 2]", pages.toString()); // the last page, empty, closes the cursor
		}
	}

	@Test
	public void cancelAndClose() throws Exception {
		napping = new CountDownLatch(1);
		wake = new CountDownLatch(1);
		try (Connection con = connect("")) {
			Statement st = con.createStatement();
			new Thread(() -> {
				try {
					napping.await();
					// The cancel is issued only after nap has counted napping down, so it reaches
					// a task that is already running.
					st.cancel();
				} catch (Exception e) {
				} finally {
					wake.countDown(); // the VM lets a cancelled script run out
				}
			}).start();
			assertNull(st.executeQuery("=nap()")); // stopped: no result
			assertEquals("-3", qvaCall("taskLog", "comment", "cancel").get("status"));
			st.close(); // the task is gone: nothing to release

			// a statement holds the worker until it closes
			Statement st2 = con.createStatement();
			// st2 stays open here, and while it is open the worker is held, so the next statement
			// on the connection is refused.
			assertEquals("1", rows(st2.executeQuery("=1")));
			try {
				con.createStatement().executeQuery("=2");
				fail("ran beside an open statement");
			} catch (SQLException e) {
				assertEquals("Last task haven't end yet. Concurrent task is not allowed.", e.getMessage());
			}
			st2.close();
			assertEquals("2", rows(con.createStatement().executeQuery("=2")));
		}
	}

	@Test
	public void selection() throws Exception {
		try (Connection con = connect("")) {
			try (Statement st = con.createStatement()) {
				assertEquals("2,b;3,c", rows(st.executeQuery("=file(\"demo/t1.txt\").import@t().select(id>1)")));
			}
			try (Statement st = con.createStatement()) {
				assertEquals("2,b;3,c", rows(st.executeQuery("call d/pick()")));
			}
		}
	}

	@Test
	public void runAgain() throws Exception {
		try (Connection con = connect(""); PreparedStatement ps = con.prepareStatement("=?1*?2")) {
			ps.setInt(1, 6);
			ps.setInt(2, 7);
			assertEquals("42", rows(ps.executeQuery()));
			ps.setInt(2, 2);
			assertEquals("12", rows(ps.executeQuery()));
		}
		try (Connection con = connect(""); CallableStatement cs = con.prepareCall("call demo/price(?,?)")) {
			cs.setInt("count", 3);
			cs.setInt("price", 2);
			assertEquals("total 6", rows(cs.executeQuery()));
			cs.setInt("count", 4);
			assertEquals("total 8", rows(cs.executeQuery()));
		}
	}

	@Test
	public void resultsAfterUpdate() throws Exception {
		try (Connection con = connect(""); Statement st = con.createStatement()) {
			st.executeUpdate("=2+3");
			List<String> results = new ArrayList<String>(); // the usual loop over a statement's results, cut at 3
			// The loop stops once there is no result set and the update count is -1; the assertion
			// shows that execute("=1") yields exactly one result set and nothing after it.
			for (boolean rs = st.execute("=1"); (rs || st.getUpdateCount() != -1) && results.size() < 3;
					rs = st.getMoreResults()) {
				results.add(rs ? rows(st.getResultSet()) : "count " + st.getUpdateCount());
			}
			assertEquals("[1]", results.toString());
		}
	}

	@Test
	public void inProcess() throws Exception {
		// With no host in the url the driver works in-process and reads the script's parameter
		// names from the file under the main path.
		try (Connection con = DriverManager.getConnection("jdbc:quatafen:ecloud://?verify=qva-verify");
				CallableStatement cs = con.prepareCall("call demo/price.splx(?,?)")) {
			cs.setInt("count", 2);
			cs.setInt("price", 8);
			assertEquals("total 16", rows(cs.executeQuery()));
		}
	}

	@Test
	public void refusals() throws Exception {
		try (Connection con = connect(""); CallableStatement cs = con.prepareCall("call demo/price(?,?)");
				Statement st = con.createStatement()) {
			try {
				// A name that is not among the script's parameters is refused at bind time, before
				// anything runs.
				cs.setInt("amount", 1);
				fail("bound a name the script does not have");
			} catch (SQLException e) {
				assertEquals("Parameter not found: amount", e.getMessage());
			}
			try {
				st.executeQuery("=1/");
				fail("ran a wrong expression");
			} catch (SQLException e) {
				// Only the end of the message is compared; the text before "error:" is left
				// unchecked.
				assertTrue(e.getMessage(), e.getMessage().endsWith("error:Expression 1/: value expected at position 3"));
			}
		}
	}
}
