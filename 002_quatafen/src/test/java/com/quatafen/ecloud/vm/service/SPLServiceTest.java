/*
 * Tests SPLService against scripts in a temporary main path. A script's returned value comes back
 * unchanged, a sequence of records becomes a JSON "value" array in order, and a script error
 * arrives as a RuntimeException whose cause is the engine's RQException.
 */
package com.quatafen.ecloud.vm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Env;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;

/** The servers run a script file from the main path with the caller's parameters. */
public class SPLServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String oldMainPath;

	/**
	 * The main path is global engine state, so it is saved here and put back in restoreMainPath,
	 * which keeps other tests in the JVM on their own path.
	 */
	@Before
	public void setMainPath() {
		// A server start sets the main path after the licence check.
		oldMainPath = Env.getMainPath();
		Env.setMainPath(tmp.getRoot().getAbsolutePath());
	}

	@After
	public void restoreMainPath() {
		Env.setMainPath(oldMainPath);
	}

	private void writeScript(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void executeSPLReturnsWhatTheScriptComputesFromItsParameters() throws Exception {
		// With 3 and 4, A1 is 7, B1 is 14, C1 is 10, and total is 14-10 = 4, so the return joins
		// them into "sum 7, total 4".
		writeScript("jobs/sum.splx", "#param a,b\n"
				+ "=a+b\t=A1*2\t10\n"
				+ ">total=B1-C1\n"
				+ "return \"sum \" + A1 + \", total \" + total\n");
		Object result = new SPLService().executeSPL("jobs/sum.splx", new Context(),
				new Sequence(new Object[] { 3, 4 }), null, null);
		assertEquals("sum 7, total 4", result);
	}

	@Test
	public void recordsKeepTheirOrderInTheJsonResult() throws Exception {
		DataStruct ds = new DataStruct(new String[] { "n" });
		Sequence records = new Sequence(new Object[] { new Record(ds, new Object[] { 1 }),
				new Record(ds, new Object[] { 2 }), new Record(ds, new Object[] { 3 }) });
		// Each record becomes one JSON object keyed by field name, and the array keeps the
		// sequence order 1, 2, 3.
		JSONArray rows = new SPLService().splResultToString(records).getJSONArray("value");
		assertEquals(3, rows.length());
		assertEquals(1, rows.getJSONObject(0).getInt("n"));
		assertEquals(3, rows.getJSONObject(2).getInt("n"));
	}

	@Test
	public void scriptErrorSurfacesAsTheServiceError() throws Exception {
		// missing is neither a parameter nor a cell, so evaluating A1 fails with a message that
		// names it.
		writeScript("bad.splx", "#param a\n=a+missing\n");
		try {
			new SPLService().executeSPL("bad.splx", new Context(), new Sequence(new Object[] { 1 }), null, null);
			fail("a script with an unknown name ran");
		} catch (RuntimeException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof RQException);
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("missing"));
		}
	}
}
