/*
 * Tests the global variables and global locks of a QVS started once for the class, reached through
 * the shared ComputeEnv singleton either over HTTP or in-process. Each test first calls remote(),
 * and then switches setIsQvs back and forth. The assertions cross the two sides: a value set
 * through env is read from QVS's managers, and a value set there is read back through env. After
 * each test the env is cleaned and set back to in-process, because the singleton outlives the
 * test.
 */
package com.quatafen.ecloud.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.server.GLockMonitor;
import com.quatafen.ecloud.server.QVS;
import com.quatafen.ecloud.server.QvsTestBase;

/** Global variables and global locks of /qvs, from ComputeEnv over HTTP and in-process. */
public class ComputeEnvQvsTest extends QvsTestBase {
	/**
	 * The singleton is shared by all tests, so settings one test makes stay in place until onQvs
	 * resets them.
	 */
	private final ComputeEnv env = ComputeEnv.instance();

	@BeforeClass
	public static void start() throws Exception {
		startQvs(0);
	}

	/**
	 * Runs after every test, so the next test starts from a cleaned, in-process env whatever
	 * remote() changed.
	 */
	@After
	public void onQvs() {
		env.clean();
		env.setIsQvs(true);
	}

	/**
	 * Cleans first, then points env at the test QVS url with the right verify code, so the
	 * settings it makes are the last ones applied.
	 */
	private void remote() {
		env.clean();
		env.setIsQvs(false);
		env.setQvs(url);
		env.setQvsVerify(VERIFY);
	}

	@Test
	public void globalVariables() throws Exception {
		remote();
		Sequence seq = new Sequence(new Object[] { 1, "two" });
		env.setGVar("g", seq);
		assertEquals("two", ((Sequence) QVS.getGVarManager().getVar("g")).get(2));
		QVS.getGVarManager().setVar("h", 42);
		assertEquals(42, env.getGVar("h"));
		assertNull(env.getGVar("none"));
		env.setQvsVerify("wrong"); // a wrong verify code neither sets nor gets a variable
		env.setGVar("w", 1);
		assertNull(QVS.getGVarManager().getVar("w"));
		assertNull(env.getGVar("h"));
		// Read in-process, g still holds the Sequence that was set over HTTP, while the verify
		// code is still wrong.
		env.setIsQvs(true);
		assertEquals("two", ((Sequence) env.getGVar("g")).get(2));
	}

	@Test
	public void globalLocks() throws Exception {
		remote();
		assertTrue(env.lock("L", 1));
		long t = System.currentTimeMillis();
		assertFalse(env.lock("L", 1)); // held: waits one second, over HTTP ...
		env.setIsQvs(true);
		assertFalse(env.lock("L", 1)); // ... and in-process
		// Two failed one-second waits, one remote and one in-process, add up to about 2000 ms;
		// 1900 leaves room for timer granularity.
		assertTrue(System.currentTimeMillis() - t >= 1900);
		env.setIsQvs(false);
		assertTrue(env.unlock("L"));
		// L is already released, so a second unlock answers false.
		assertFalse(env.unlock("L"));

		assertTrue(env.lock("M", 1));
		GLockMonitor monitor = new GLockMonitor(20, 0); // purges every lock every 20 ms
		monitor.start();
		try {
			Thread.sleep(200);
			// After 200 ms the monitor has purged M, so unlocking it finds nothing held.
			assertFalse(env.unlock("M"));
		} finally {
			monitor.stopMe();
		}

		env.setQvsVerify("unknown"); // the QVS refuses an unknown verify
		assertFalse(env.lock("N", 1));
		// The in-process manager can still take N, which shows the refused remote call did not
		// lock it.
		assertTrue(QVS.getGLockManager().lock("N", 1));
	}
}
