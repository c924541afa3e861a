/*
 * Runs a client script whose Qconnect reaches a QVS started in run mode 0, where the QVS itself
 * serves /asqvm as the worker. The test checks that a remote exec answers its result and that a
 * missing script or a bare request fails.
 */
package com.quatafen.ecloud.server.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.server.QvsTestBase;
import com.quatafen.ecloud.util.InitialUtil;
import com.quatafen.ecloud.vm.service.SPLService;

/** The QVS with no QVA acting as the worker (/asqvm exec, then customExec), reached from a script's Qconnect. */
public class QVMServletTest extends QvsTestBase {
	@BeforeClass
	public static void start() throws Exception {
		startQvs(0);
	}

	private Object client(String script) throws Exception {
		// The client functions, Qconnect among them, must be registered before the script is
		// parsed.
		InitialUtil.loadClientAcloudFunctions();
		// The script connects with the url and verify it is given, has the worker run the named
		// script with 6 and 7, closes the connection, and returns A2.
		Files.write(new File(main, "client.splx").toPath(), ("#param url,verify\n"
				+ "=Qconnect(url:verify,30,60)\n"
				+ "=A1.exec(\"" + script + "\",6,7)\n"
				+ ">A1.close()\n"
				+ "return A2\n").getBytes(StandardCharsets.UTF_8));
		return new SPLService().executeSPL("client.splx", new Context(), new Sequence(new Object[] { url, VERIFY }), null, null);
	}

	@Test
	public void execOnTheQvs() throws Exception {
		Files.write(new File(store, "calc.splx").toPath(), "#param a,b\nreturn a*b\n".getBytes(StandardCharsets.UTF_8));
		// calc.splx returns a*b, so 6*7 = 42.
		assertEquals(42, client("calc.splx"));
	}

	@Test
	public void refusals() throws Exception {
		try {
			client("none.splx"); // the worker reads scripts from the store
			fail("a missing script ran");
		} catch (RuntimeException e) { // the worker's error reaches the script as the client's message
			// The script's error wraps the client's error, so the worker's message is the cause's
			// message.
			assertEquals("qvm server exec error--", e.getCause().getMessage());
		}
		// no ServerAsk, no action: the servlet's own NullPointerException
		assertTrue(new String(http("/asqvm", "text/plain", new byte[0])).contains("java.lang.NullPointerException"));
	}
}
