/*
 * Drives the server's remote debugger through ECloudClient against a QVS started in run mode 1,
 * covering grid edits, stepping and cell values, parameter scopes, and the interrupt, stop, reset
 * and close lifecycle. One shared client, c, is built once with its token already set, so no test
 * logs in, and each test creates its own debugger id from a script it writes into the store or the
 * main path. Pause, registered as the script function pause(), holds a cell on two latches so a
 * test can act while a run is still going. Those blocking runs go to a cached pool that is shut
 * down after the class.
 */
package com.quatafen.ecloud.server.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quatafen.common.Area;
import com.quatafen.common.CellLocation;
import com.quatafen.dm.Context;
import com.quatafen.dm.Env;
import com.quatafen.dm.JobSpaceManager;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.MemoryCursor;
import com.quatafen.ecloud.ide.ECloudClient;
import com.quatafen.ecloud.server.QVS;
import com.quatafen.ecloud.server.QvsTestBase;
import com.quatafen.expression.Function;
import com.quatafen.expression.FunctionLib;
import com.quatafen.ide.custom.server.ServerAsk;
import com.quatafen.ide.custom.server.ServerReply;
import com.quatafen.ide.spl.CloudValue;
import com.quatafen.ide.spl.StepInfo;

/** The remote debugger (/spl/debug, actions 1-33) driven by the IDE's own client, ECloudClient. */
public class DebuggerServletTest extends QvsTestBase {
	/**
	 * Cached, so each blocking run gets its own thread; shutdownNow in end interrupts any run
	 * still waiting in Pause.
	 */
	private static final ExecutorService pool = Executors.newCachedThreadPool();
	private static ECloudClient c;

	/** pause(): a cell that runs until the test releases it. */
	public static class Pause extends Function {
		/**
		 * Static and shared by every run, so a test must set fresh latches before each run that
		 * reaches pause(). entered tells the test the cell has started, and release lets the cell
		 * finish.
		 */
		static CountDownLatch entered, release;

		public Object calculate(Context ctx) {
			entered.countDown();
			try {
				// The wait is capped at 20 seconds, so a test that never releases the cell cannot
				// hold a run forever. An interrupt is swallowed, and the cell still yields 1.
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			return 1;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		startQvs(1);
		// Must come before any script that calls pause() is run.
		FunctionLib.addFunction("pause", Pause.class.getName());
		// The instance initializer sets the client's ask field directly with user, id and token,
		// so every call carries the token the server expects and no login request is sent.
		c = new ECloudClient("qvs", url) {
			{ // as login leaves it (the login is QvsLoginTest's)
				ask = new ServerAsk();
				ask.setUser("ide");
				ask.setUserId("ide");
				ask.setToken("tok-debug");
			}
		};
	}

	@AfterClass
	public static void end() {
		pool.shutdownNow();
	}

	private static void write(File dir, String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static Object value(int id, int row, int col) {
		// Unwraps the CloudValue the client answers. Any other reply type fails the cast.
		return ((CloudValue) c.getValue(id, row, col)).getValue();
	}

	@Test
	public void createAndEditGrid() throws Exception {
		write(store, "grid.spl", "1\t2\n3\t4\n");
		int id = c.createDebugger("grid.spl", (byte) 2); // the IDE's area 2 is the server's store
		c.setExp(id, 1, 1, "=5");
		c.setExps(id, Collections.singletonMap("B2", "=A1*2"));
		// Inserting one row before row 1 of the two-column grid moves A1 and B1, and the call
		// answers those two cells.
		assertEquals(Arrays.asList("A1", "B1"), c.insertRow(id, 1, 1));
		c.addRow(id, 1);
		c.addCol(id, 1);
		// After insertRow, addRow and addCol the grid is 4 rows by 3 columns, so inserting a
		// column before column 1 touches A1 to A4. Removing that column and then row 4 leaves
		// three columns, hence A4, B4 and C4, and a 3×3 grid for getCellDispTypes.
		assertEquals(Arrays.asList("A1", "A2", "A3", "A4"), c.insertCol(id, 1, 1));
		assertEquals(4, c.removeCol(id, 1, 1).size());
		assertEquals(Arrays.asList("A4", "B4", "C4"), c.removeRow(id, 4, 1));
		assertTrue(c.cut(id, new Area(2, 1, 2, 2), new Area(1, 2, 1, 3)).contains("B1"));
		// blank 0, calculation 1, constant 4
		assertEquals("[[0, 1, 4], [0, 0, 0], [4, 1, 0]]", Arrays.deepToString(c.getCellDispTypes(id)));
	}

	@Test
	public void runStepAndValues() throws Exception {
		write(main, "run.spl", "#param a,b\n=a*b\t=A1+1\n>c=B1*2\t=c+1\nreturn B2\n");
		ServerAsk create = new ServerAsk();
		create.setToken("tok-debug");
		create.setAttr("area", (byte) 2); // main path
		create.setAttr("params", new Object[] { "3", "4" });
		// The request is built by hand so the script's parameters 3 and 4 can be sent. Action 8
		// creates the debugger and answers its id under debuggerId.
		int id = (Integer) ask("/spl/debug?action=8&spl=run.spl", create).getAttr("debuggerId");

		assertEquals(new CellLocation(1, 1), c.runNext(id));
		// A1 is a*b with a=3 and b=4, so 12.
		assertEquals(12, value(id, 1, 1));
		assertEquals(new CellLocation(2, 1), c.runTo(id, 2, 1, null));
		// calcExp evaluates c in the debugger's context: B1 = 12+1 = 13, and A2 set c to 13*2 =
		// 26.
		assertEquals(26, c.calcExp(id, "c"));
		StepInfo step = c.stepInto(id, 2, 2);
		assertEquals(new CellLocation(2, 2), step.exeLocation);
		// endRow 3 is the last row of the stepped cell's block.
		assertEquals(3, step.endRow);
		assertEquals("run.spl", step.filePath);
		assertFalse(c.hasReturn(id));
		// run goes to the end and answers null. Only after that does hasReturn turn true.
		assertNull(c.run(id));
		assertTrue(c.hasReturn(id));
		// A3 returns B2 = c+1 = 27.
		assertEquals(27, value(id, 3, 1));
		c.setExp(id, 1, 2, "=A1*10");
		// runCell recomputes only B1 with its new expression: 12*10 = 120.
		c.runCell(id, 1, 2);
		assertEquals(120, value(id, 1, 2));
	}

	@Test
	public void paramsAndContext() throws Exception {
		write(main, "params.spl", "#param a\n=a\t=s\n=cur\n");
		int id = c.createDebugger("params.spl", (byte) 1); // the IDE's area 1 is the server's main path
		ParamList pl = new ParamList();
		pl.add(new Param("a", 5));
		pl.add(new Param("s", new Sequence(new Object[] { 1, 2, 3, 4, 5 })));
		// a and s are sent to the debugger's context. The cursor cur below cannot be sent this
		// way.
		c.setContextParams(id, pl);
		assertEquals(5, c.getContextParamList(id).get("a").getValue());
		// a cursor cannot travel: the server's own context gets it
		DebuggerManager.getInstance().getDebugger(id).getCellSet().getContext().setParamValue("cur",
				new MemoryCursor(new Sequence(new Object[] { "x", "y", "z" })));
		c.runNext(id);
		c.runNext(id);
		c.runNext(id);
		assertEquals(5, value(id, 1, 1));
		// Reads two members of the sequence in B1, starting from the second, so [2, 3].
		assertEquals("[2, 3]", c.getSegmentValue(id, 1, 2, 2, 2).toString());
		// peek reads ahead two rows of the cursor that A2 evaluated to.
		assertEquals("[x, y]", c.peek(id, 2, 1, 2).toString());

		// Env's list and job spaces are process globals, so these values are seen by the debugger
		// without being sent.
		Env.getParamList().add(new Param("e", 7));
		JobSpaceManager.getSpace("js-test").getParamList().add(new Param("v", 9));
		assertEquals(7, c.getEnvParamList(id).get("e").getValue());
		for (int i = 0; i < 2; i++) // listing leaves the space's values as they are
			assertEquals(9, c.getSpaceParams(id).get("js-test")[0].getValue());
		Object[] all = c.bindParamsGet(id);
		// The three entries the binding answers; the second is a map keyed by job-space name.
		assertEquals(3, all.length);
		assertTrue(((HashMap<?, ?>) all[1]).containsKey("js-test"));
		c.resetGlobal(id);
		// resetGlobal empties Env's list, so e is gone and the count is 0.
		assertEquals(0, c.getEnvParamList(id).count());
	}

	@Test
	public void interruptStopResetClose() throws Exception {
		// A DebuggerMonitor thread must already be running once the server has started.
		assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof DebuggerMonitor));
		write(main, "life.spl", "=pause()\t=2\n=3\n");
		int id = c.createDebugger("life.spl", (byte) 1);
		Pause.entered = new CountDownLatch(1);
		Pause.release = new CountDownLatch(1);
		// The run blocks in A1's pause(), so it goes to the pool while the test goes on.
		Future<CellLocation> run = pool.submit(() -> c.run(id));
		assertTrue(Pause.entered.await(10, TimeUnit.SECONDS));
		try { // one motion at a time
			c.runNext(id);
			fail();
		} catch (RuntimeException e) {
			// A second motion on the same debugger is refused with the id of the running motion in
			// the message.
			assertTrue(e.getMessage(), e.getMessage().startsWith("running thread : [" + id + "_onemotion]"));
		}
		// The interrupt is set before the cell is released. The run then stops at the next cell,
		// B1, instead of going on.
		c.interrupt(id);
		Pause.release.countDown();
		assertEquals(new CellLocation(1, 2), run.get(10, TimeUnit.SECONDS)); // stopped after A1

		c.resetCellSet(id);
		// Resetting the cell set clears values that were already computed, so A1 is null again.
		assertNull(value(id, 1, 1));
		Pause.entered = new CountDownLatch(1);
		Pause.release = new CountDownLatch(1);
		Future<CellLocation> killed = pool.submit(() -> c.run(id));
		assertTrue(Pause.entered.await(10, TimeUnit.SECONDS));
		c.stopRun(id);
		try {
			killed.get(10, TimeUnit.SECONDS);
			fail();
		} catch (ExecutionException e) { // the stopped run answers with its error
			// The client wraps the server's error, so the ThreadDeath from stopRun is two causes
			// deep.
			assertTrue(e.getCause().getCause() instanceof ThreadDeath);
		}
		assertEquals(new CellLocation(1, 2), c.runNext(id)); // the stopped run no longer holds the debugger

		c.closeSpace(id);
		// closeSpace, closeDebugger and close each free part of the debugger's state. After all
		// three the id is unknown, and the next call fails on the server with a
		// NullPointerException.
		c.closeDebugger();
		c.close(id);
		try {
			c.runNext(id);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof NullPointerException);
		}
	}

	@Test
	public void errors() throws Exception {
		ServerAsk a = new ServerAsk();
		a.setToken("tok-debug");
		ServerReply r = ask("/spl/debug?action=13&id=9999&row=1&col=1", a);
		// Action 13 with an id no debugger has.
		assertTrue(r.getThrowable() instanceof NullPointerException); // the unknown id
		// The server also answers a JSON result carrying code 300.
		assertTrue(((String) r.getAttr("result")).contains("\"code\":300"));
		a.setAttr("area", (byte) 2);
		// Action 8 for a script that does not exist answers a JSON status of error, not a thrown
		// error.
		r = ask("/spl/debug?action=8&spl=missing.spl", a);
		assertTrue(((String) r.getAttr("result")).contains("\"status\":\"error\""));
		// The run mode is global to the server, so the finally block restores mode 1 for every
		// later test in the JVM.
		QVS.setRunMode(0);
		try {
			assertEquals("You are debugging in an invalid server mode.", ask("/spl/debug?action=18&id=0", a).getError());
			assertNull(ask("/spl/debug?action=31", a).getError()); // closing by token still answers
		} finally {
			QVS.setRunMode(1);
		}
	}
}
