// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.vdb.commonvdb;

import java.io.File;

public class GM {
	/**
	 * An absolute path is returned unchanged; a relative one is resolved against the start
	 * directory.
	 */
	public static String getAbsolutePath(String path) {
		if (path == null) {
			return null;
		}
		File f = new File(path);
		if (f.isAbsolute()) {
			return f.getPath();
		}
		return new File(System.getProperty("user.dir"), path).getAbsolutePath();
	}
}
