/*
 * Starts one QVM for the whole class, registers a sleep function and a cursor member function in
 * the static FunctionLib, and writes scripts and a small table into the main path and the store.
 * Each test opens a session through its base class and then drives the QVM the way one caller
 * does: HTTP asks to /splx and /env, QvsObject.exec, the CloudClient, or a plain GET. The tests
 * check the results and also the task logs that the QVM sends back to the QVA, which qvaCall finds
 * by comment and which are judged by their status. ComputeEnv and QVM are singletons, so when a
 * test changes a setting such as the QVA address, it sets it back in a finally block.
 */
package com.quatafen.ecloud.vm.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quatafen.dm.Context;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.jdbc.CloudClient;
import com.quatafen.ecloud.mount.MountProvider;
import com.quatafen.ecloud.vm.QVM;
import com.quatafen.ecloud.vm.QvmTestBase;
import com.quatafen.ecloud.vm.util.ServerMessageUtil;
import com.quatafen.expression.Function;
import com.quatafen.expression.FunctionLib;
import com.quatafen.expression.MemberFunction;
import com.quatafen.ide.custom.server.ServerAsk;
import com.quatafen.ide.custom.server.ServerReply;
import com.quatafen.lib.acloud.function.QvsObject;
import com.quatafen.lib.acloud.function.QvsSession;
import com.ralbetix.jdbc.MultiResult;

/**
 * The QVM's jobs as its callers make them: the QVA and QVS setting up a session, q.exec
 * (QvsObject), the JDBC driver's CloudClient, the web run.
 */
public class QvmJobsTest extends QvmTestBase {
	@BeforeClass
	public static void start() throws Exception {
		startQvm();
		FunctionLib.addFunction("sleep", Sleep.class.getName());
		// With price 10 and count 3, A1 is 30, B1 is 30*0.9 = 27.0, and the script returns "total
		// 27.0"; with 2 and 5 it returns "total 9.0".
		write(main, "jobs/price.splx", "#param price,count\n=price*count\t=A1*0.9\nreturn \"total \" + B1\n");
		// Sleeps ms milliseconds before it returns, so a large value keeps the task running until
		// a timeout or a cancel ends it.
		write(main, "jobs/sleep.splx", "#param ms\n>sleep(ms)\nreturn \"woke\"\n");
		FunctionLib.addMemberFunction("cursor", ToCursor.class.getName());
		// Three rows under an id,name header; jdbcTasks reads the table with import@t and finds it
		// again through getTables and getColumns.
		String table = "id\tname\n1\ta\n2\tb\n3\tc\n";
		write(main, "data/t1.txt", table);
		write(store, "data/t1.txt", table);
		// Only the store gets this procedure; call procs/add, getProcedures and getSplParamNames
		// all find it there.
		write(store, "procs/add.splx", "#param a,b\nreturn a+b\n");
	}

	/** A.cursor(): a cursor over a sequence */
	public static class ToCursor extends MemberFunction {
		/**
		 * Set by setDotLeftObject before calculate runs, and read by calculate.
		 */
		private Sequence left;

		/**
		 * Only a sequence, such as the result of import@t(), takes .cursor().
		 */
		public boolean isLeftTypeMatch(Object obj) {
			return obj instanceof Sequence;
		}

		public void setDotLeftObject(Object obj) {
			left = (Sequence) obj;
		}

		public Object calculate(Context ctx) {
			return left.cursor();
		}
	}

	/** sleep(ms): a script that takes its time */
	public static class Sleep extends Function {
		public Object calculate(Context ctx) {
			try {
				// The single parameter is the time in milliseconds; an interrupt only cuts the
				// sleep short, and the function still returns null.
				Thread.sleep(((Number) param.getLeafExpression().calculate(ctx)).longValue());
			} catch (InterruptedException e) {
			}
			return null;
		}
	}

	static void write(File dir, String name, String text) throws Exception {
		// Creates any missing parent folders first, so names like jobs/price.splx can be written
		// into an empty root.
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void sessionSetUp() throws Exception {
		// A mount store whose rootPath is the store folder; the checks below read back what the
		// session put into ComputeEnv and RemoteStoreManager.
		session("mount", "{\"rootPath\":\"" + store.getAbsolutePath() + "\"}");
		assertEquals(fake, ComputeEnv.instance().getQvs());
		assertEquals("qvs-verify", ComputeEnv.instance().getQvsVerify());
		assertTrue(RemoteStoreManager.instance().getDefault().getStoreProvider() instanceof MountProvider);
		assertEquals(store.getAbsolutePath(), ComputeEnv.instance().getStoreOption().getString("rootPath"));
		// An unknown token is answered with the localized token-expired message.
		JSONObject wrong = new JSONObject(get("/env/getSecretKey?token=wrong"));
		assertEquals(ServerMessageUtil.get().getMessage("server.error.tokenexpired"), wrong.getString("error"));
		try (Socket other = new Socket()) { // a caller at another address than the QVA's gets no session
			other.bind(new InetSocketAddress("127.0.0.2", 0));
			other.connect(new InetSocketAddress("127.0.0.1", new URL(qvm).getPort()));
			other.getOutputStream().write("GET /env/createSecretKey?userId=u9&token=t9 HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			String reply = new String(other.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(reply, reply.contains("Invalid qva request!"));
		}
		// The refused request leaves the session's token unchanged.
		assertEquals(token, ComputeEnv.instance().getQvaToken());
	}

	@Test
	public void scriptRunForTheQvs() throws Exception {
		session("", "{}");
		QvsObject q = new QvsObject(new QvsSession(fake, token, qvm, 10), null, new Context(), true);
		// 10*3 = 30, and 30 times 0.9 is 27.0.
		assertEquals("total 27.0", q.exec("jobs/price.splx", null, new Sequence(new Object[] { 10, 3 }), 30));
		assertEquals("0", qvaCall("taskLog", "comment", "returned").get("status"));

		// @r: queued, run on its own thread; the QVA hears "finished" and the session ends
		assertEquals(null, q.exec("jobs/price.splx", "r", new Sequence(new Object[] { 1, 2 }), 30));
		assertEquals("0", qvaCall("taskLog", "comment", "finished").get("status"));
		assertEquals(token, qvaCall("xlogout", "token", token).get("token"));

		// a task that outlives its timeout (seconds) is stopped by its monitor
		session("", "{}");
		ServerAsk a = new ServerAsk();
		a.setAttr("splx", "jobs/sleep.splx");
		a.setAttr("token", token);
		a.setAttr("params", new Sequence(new Object[] { 60000 }));
		// A one-second timeout against a 60000 ms sleep, so the monitor has to kill the task.
		a.setAttr("timeout", 1);
		// /splx/exec answers with a taskSeq; /splx/customExec with that sequence runs the task and
		// returns its outcome.
		String seq = new JSONObject((String) ask("/splx/exec", a).getAttr("result")).getString("taskSeq");
		ServerReply r = ask("/splx/customExec?token=" + token + "&taskSeq=" + seq, new ServerAsk());
		assertTrue(String.valueOf(r.getThrowable()), r.getThrowable() != null);
		// Status -1 and a comment naming the sequence mark the kill.
		assertEquals("-1", qvaCall("taskLog", "comment", "Timeout, killed by monitor " + seq).get("status"));
	}

	/**
	 * Runs one statement, closes it, and returns its first result, or null when there is none.
	 */
	private static Object statement(CloudClient cc, String sql, Object... params) throws Exception {
		String seq = cc.execute(sql, new ArrayList<Object>(Arrays.asList(params)));
		MultiResult mr = (MultiResult) cc.getResult(seq);
		Object o = mr.hasNext() ? mr.next() : null;
		// A cursor is read into a sequence: fetch(1) has to give exactly one row, and then up to
		// ten more rows are appended, so t1.txt's three rows come back as one plus two.
		if (o instanceof ICursor) {
			Sequence first = ((ICursor) o).fetch(1);
			assertEquals(1, first.length());
			first.append(((ICursor) o).fetch(10));
			((ICursor) o).close();
			o = first;
		}
		cc.closeStatement(seq);
		return o;
	}

	@Test
	public void jdbcTasks() throws Exception {
		session("mount", "{\"rootPath\":\"" + store.getAbsolutePath() + "\"}");
		CloudClient cc = new CloudClient();
		cc.login(fake.substring("http://".length()), "qvs-verify", null, null);
		// ?1 and ?2 are the first and second values of the list: 6*7 = 42.
		assertEquals(42, statement(cc, "=?1*?2", 6, 7));
		// A1 holds 12, and the tab starts B1, which returns 12*2 = 24.
		assertEquals(24, statement(cc, "12\treturn A1*?1", 2));
		assertEquals(5, statement(cc, "call procs/add(?1,?2)", 2, 3));
		Sequence rows = (Sequence) statement(cc, "=file(?1).import@t().cursor()", "data/t1.txt");
		assertEquals("[1, 2, 3]", rows.fieldValues("id").toString());
		assertEquals("[data/t1.txt]", cc.getTables("%").fieldValues("TABLE_NAME").toString());
		assertEquals("[id, name]", cc.getColumns("data/%", "%").fieldValues("COLUMN_NAME").toString());
		assertEquals("[procs/add.splx]", cc.getProcedures("%").fieldValues("PROCEDURE_NAME").toString());
		// With "b" as the column pattern, only the parameter b of add is kept.
		ParamList pl = (ParamList) cc.getProcedureColumns("%", "b").getRecord(1).getFieldValue("PARAM_LIST");
		assertEquals("b", pl.get(0).getName());
		assertEquals(1, pl.count());
		assertEquals(Arrays.asList("a", "b"), cc.getSplParamNames("procs/add.splx"));
		// The list is locked while its text is read.
		synchronized (qvaCalls) { // the monitor of a task that ended neither kills nor reports
			assertTrue(qvaCalls.toString(), !qvaCalls.toString().contains("killed by monitor null"));
		}
	}

	@Test
	public void taskControl() throws Exception {
		session("", "{}");
		CloudClient cc = new CloudClient();
		cc.login(fake.substring("http://".length()), "qvs-verify", null, null);
		// Two seconds of sleep, long enough to cancel the task while it runs.
		String seq = cc.execute("=sleep(?1)", new ArrayList<Object>(Arrays.asList(2000)));
		// getResult blocks until the task ends, so it waits on its own thread.
		Thread running = new Thread(() -> {
			try {
				cc.getResult(seq);
			} catch (Exception e) {
			}
		});
		running.start();
		// Polls up to 100 times at 10 ms, about one second in all, for the task's thread to start
		// before cancelling.
		for (int i = 0; i < 100 && QVM.instance().getCurrentTaskThread(seq) == null; i++) {
			Thread.sleep(10);
		}
		assertTrue(cc.cancelStatement(seq));
		// Status -3 marks the cancel.
		assertEquals("-3", qvaCall("taskLog", "comment", "cancel").get("status"));
		running.join();
		// After the cancel, neither list holds a task.
		assertEquals("[]", get("/task/recordlist"));
		assertEquals("[]", get("/task/historylist"));
		assertEquals(null, statement(cc, ">1")); // released by closeStatement (/task/release)
		cc.close();
		assertEquals(token, qvaCall("xlogout", "token", token).get("token"));
		// After close and xlogout the token is gone, so the driver reports the token-expired
		// message as an SQLException.
		try {
			statement(cc, "=1");
			fail("a closed session ran a statement");
		} catch (SQLException e) {
			assertEquals(ServerMessageUtil.get().getMessage("server.error.tokenexpired"), e.getMessage());
		}
	}

	@Test
	public void webRunAndRequestTest() throws Exception {
		// params is the URL-encoded array [10,3]; the reply is a JSON array of the script's
		// results.
		assertEquals("[\"total 27.0\"]", get("/splx/run?splx=jobs/price.splx&params=%5B10,3%5D"));
		assertEquals("ok", get("/requestTest"));
	}

	@Test
	public void aQvaThatDoesNotAnswerIsOnlyLogged() throws Exception {
		session("", "{}");
		ServerAsk a = new ServerAsk();
		a.setAttr("splx", "jobs/price.splx");
		a.setAttr("token", token);
		a.setAttr("params", new Sequence(new Object[] { 2, 5 }));
		String qva = ComputeEnv.instance().getQva();
		// Nothing listens on port 1 on loopback, so every call to the QVA fails.
		ComputeEnv.instance().setQva("http://127.0.0.1:1/qva"); // nothing listens there
		try { // a task that can't be made the QVA's current one is refused, and leaves the QVM free
			assertTrue(ask("/splx/exec", a).getThrowable() != null);
		} finally {
			ComputeEnv.instance().setQva(qva);
		}
		// The task is queued while the QVA still answers; the QVA is cut off only for the run.
		String seq = new JSONObject((String) ask("/splx/exec", a).getAttr("result")).getString("taskSeq");
		ComputeEnv.instance().setQva("http://127.0.0.1:1/qva");
		try {
			ServerReply r = ask("/splx/customExec?token=" + token + "&taskSeq=" + seq, new ServerAsk());
			// 2*5 = 10, and 10 times 0.9 is 9.0; the failing task logs do not stop the result.
			assertEquals("total 9.0", r.getAttr("result"));
		} finally {
			ComputeEnv.instance().setQva(qva);
		}
	}
}
