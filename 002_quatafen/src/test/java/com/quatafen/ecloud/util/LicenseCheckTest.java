/*
 * Checks that LicenseCheck.check, given a config that holds a serial number, writes the refusal
 * message to standard error and asks the JVM to exit with status 0. A temporary SecurityManager
 * turns System.exit into an ExitCalled exception so the test survives to read the status. Standard
 * error is captured in a buffer, and both the manager and the stream are restored in finally.
 */
package com.quatafen.ecloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Permission;

import org.junit.Test;

import com.quatafen.app.config.ConfigUtil;
import com.quatafen.app.config.RaqsoftConfig;
import com.quatafen.ecloud.resources.EcloudMessage;

/** The licence check refuses every serial number and ends the start. */
public class LicenseCheckTest {

	/**
	 * Thrown from checkExit. As a SecurityException it vetoes the exit, and it carries the status
	 * the check asked for.
	 */
	static class ExitCalled extends SecurityException {
		final int status;

		ExitCalled(int status) {
			this.status = status;
		}
	}

	@Test
	@SuppressWarnings("removal")
	public void refusesEverySerialNumber() throws Exception {
		String xml = "<raqsoftConfig><serialNo>ABCD-1234-EFGH-5678</serialNo></raqsoftConfig>";
		RaqsoftConfig config = ConfigUtil.load(new ByteArrayInputStream(xml.getBytes("UTF-8")), true);
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		SecurityManager sm = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// An empty check allows every other permission, including setting the old manager back
			// in finally.
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new ExitCalled(status);
			}
		});
		// Autoflush, so the message is in the buffer before the buffer is read.
		System.setErr(new PrintStream(log, true, "UTF-8"));
		try {
			LicenseCheck.check(config, System.getProperty("java.io.tmpdir"));
			fail("the licence check let the start pass");
		} catch (ExitCalled e) {
			assertEquals(0, e.status);
		} finally {
			System.setSecurityManager(sm);
			System.setErr(err);
		}
		String refusal = EcloudMessage.get().getMessage("cloud.licence.nosn");
		assertTrue(log.toString("UTF-8"), log.toString("UTF-8").contains(refusal));
	}
}
