/*
 * Starts a QVS, loads the cloud functions, then acts as a client: Qenv sets and reads global
 * variables held by the QVS's manager, and Qlock takes, waits on and releases a named lock.
 */
package com.quatafen.lib.acloud.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quatafen.dm.Context;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.server.QVS;
import com.quatafen.ecloud.server.QvsTestBase;
import com.quatafen.ecloud.util.InitialUtil;
import com.quatafen.expression.Expression;

/** Qenv and Qlock against the QVS, from a client over HTTP. */
public class QvsFunctionsTest extends QvsTestBase {
	@BeforeClass
	public static void start() throws Exception {
		startQvs(0);
		InitialUtil.loadAcloudFunctions();
	}

	/**
	 * ComputeEnv is global and the test turns QVS mode off, so this puts it back so that later
	 * tests see a QVS.
	 */
	@After
	public void onQvs() {
		ComputeEnv.instance().setIsQvs(true);
	}

	private static Object calc(String exp) {
		return new Expression(exp).calculate(new Context());
	}

	@Test
	public void globalVariablesAndLocks() throws Exception {
		ComputeEnv env = ComputeEnv.instance();
		// Cleaning the environment and then setting isQvs false with the QVS url and verify makes
		// the functions go over HTTP instead of running in-process.
		env.clean();
		env.setIsQvs(false);
		env.setQvs(url);
		env.setQvsVerify(VERIFY);
		assertEquals(42, calc("Qenv(\"g\", 6*7)"));
		assertEquals(42, QVS.getGVarManager().getVar("g"));
		QVS.getGVarManager().setVar("h", "from qvs");
		assertEquals("from qvs", calc("Qenv(\"h\")"));

		assertEquals(true, calc("Qlock(\"L\", 1)"));
		long t = System.currentTimeMillis();
		// A held lock makes the second call wait its 1-second limit and return false; the 900 ms
		// floor allows for timer slack.
		assertEquals(false, calc("Qlock(\"L\", 1)")); // held: waits a second
		assertTrue(System.currentTimeMillis() - t >= 900);
		assertEquals(true, calc("Qlock@u(\"L\")"));
		// Unlocking a lock that is no longer held returns false.
		assertEquals(false, calc("Qlock@u(\"L\")"));
	}
}
