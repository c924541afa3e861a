// Stand-in for the host engine (not rebuilt): script file reading/writing and small environment helpers.
package com.quatafen.app.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import com.quatafen.cellset.ICellSet;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.dm.Context;
import com.quatafen.dm.Env;
import com.quatafen.dm.JobSpaceManager;
import com.quatafen.util.CellSetUtil;

public class AppUtil {
	/**
	 * .spl and .splx share the stand-in's text format (see CellSetUtil).
	 */
	public static PgmCellSet readSPL(InputStream in) throws IOException {
		return CellSetUtil.readPgmCellSet(in);
	}

	public static void writeSPLFile(String fileName, PgmCellSet cs) throws IOException {
		File f = new File(fileName);
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		FileOutputStream out = new FileOutputStream(f);
		try {
			CellSetUtil.writePgmCellSet(out, cs);
		} finally {
			out.close();
		}
	}

	/**
	 * Reads a script file; a relative name is looked up under the main path. Gives null when the
	 * file does not exist.
	 */
	public static PgmCellSet readCellSet(String fileName) throws IOException {
		File f = new File(fileName);
		if (!f.exists() && !f.isAbsolute() && Env.getMainPath() != null) {
			f = new File(Env.getMainPath(), fileName);
		}
		if (!f.isFile()) {
			return null;
		}
		InputStream in = new FileInputStream(f);
		try {
			PgmCellSet cs = CellSetUtil.readPgmCellSet(in);
			cs.setName(f.getPath());
			return cs;
		} finally {
			in.close();
		}
	}

	public static boolean isSPLFile(String fileName) {
		if (fileName == null) {
			return false;
		}
		String lower = fileName.toLowerCase();
		return lower.endsWith(".spl") || lower.endsWith(".splx") || lower.endsWith(".dfx");
	}

	public static boolean isWindowsOS() {
		String os = System.getProperty("os.name");
		return os != null && os.toLowerCase().startsWith("windows");
	}

	/**
	 * Stops the thread (ThreadDeath in it), even one that waits on a socket.
	 */
	public static void destroyThread(Thread thread) {
		if (thread != null && thread.isAlive()) {
			thread.stop();
		}
	}

	/**
	 * A new context with its own job space.
	 */
	public static Context prepareEnv(ICellSet cs) {
		Context ctx = new Context();
		ctx.setJobSpace(JobSpaceManager.getSpace("appEnv_" + UUID.randomUUID()));
		return ctx;
	}
}
