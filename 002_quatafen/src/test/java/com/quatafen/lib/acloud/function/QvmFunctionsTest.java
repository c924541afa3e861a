/*
 * Starts a QVM holding one script, fn/mul.splx, which multiplies its two parameters. Client
 * scripts then log in through the fake QVS with Qconnect and talk to that QVM. The first script
 * covers exec, a failing exec, an upload, a download and an exec@x that closes the link; the
 * second covers exec@r.
 */
package com.quatafen.lib.acloud.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.quatafen.lib.acloud.function.StoreFunctionsTest.run;
import static com.quatafen.lib.acloud.function.StoreFunctionsTest.value;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.ecloud.vm.QvmTestBase;

/**
 * A script connects to the QVM through the QVS's login (Qconnect),
 * runs scripts there (q.exec, also @r and @x), moves files (q.load) and closes.
 */
public class QvmFunctionsTest extends QvmTestBase {
	private static final String MUL = "#param a,b\nreturn a*b\n";

	@BeforeClass
	public static void start() throws Exception {
		startQvm();
		File f = new File(main, "fn/mul.splx");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), MUL.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void connectExecLoadClose() throws Exception {
		session("", "{}");
		File up = new File(home, "client/up.txt");
		up.getParentFile().mkdirs();
		Files.write(up.toPath(), "from the client".getBytes(StandardCharsets.UTF_8));
		File back = new File(home, "client/mul.back");
		// Each line is one cell, A1 to A6 in order, so A1 holds the connection the others use;
		// url, up and back are passed in as parameters.
		PgmCellSet cs = run("=Qconnect@ern(url:\"qvs-verify\",30,60)\n"
				+ "=A1.exec(\"fn/mul.splx\",6,7)\n"
				+ "=A1.exec(\"fn/none.splx\")\n"
				+ "=A1.load(up)\n"
				+ "=A1.load(back,\"fn/mul.splx\")\n"
				+ "=A1.exec@x(\"fn/mul.splx\",2,3)\n", "url", fake, "up", up.getAbsolutePath(), "back", back.getAbsolutePath());
		assertEquals(42, value(cs, "A2"));
		// A script that does not exist comes back as a value starting with "error:" instead of
		// stopping the run.
		assertTrue(String.valueOf(value(cs, "A3")), value(cs, "A3").toString().startsWith("error:"));
		assertEquals(true, value(cs, "A4"));
		// the QVM keeps the file under its main path, at the path it had on the client
		assertEquals("from the client", new String(Files.readAllBytes(new File(main, up.getPath()).toPath()), "UTF-8"));
		assertEquals(true, value(cs, "A5"));
		assertEquals(MUL, new String(Files.readAllBytes(back.toPath()), "UTF-8"));
		assertEquals(6, value(cs, "A6"));
		assertTrue(value(cs, "A1").toString().contains("\"connected\":\"no\"")); // @x closed it

		// @r: queued, the script gets null; the task runs on the QVM
		session("", "{}");
		cs = run("=Qconnect(url:\"qvs-verify\",30,60).exec@r(\"fn/mul.splx\",1,2)\n", "url", fake);
		assertEquals(null, value(cs, "A1"));
		// The taskLog comment for the token shows that the queued task finished on the QVM.
		assertEquals("finished", qvaCall("taskLog", "token", token).get("comment"));
	}
}
