// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.common;

import java.io.File;
import java.io.IOException;

/** The file handlers that Logger also appends to. */
public class QuatafenLogger {

	/** Appends every message to its file. */
	public static class FileHandler {
		private final File file;

		FileHandler(File file) {
			this.file = file;
		}
	}

	/** Makes the file's folder; the messages are appended to the file named by path. */
	public static FileHandler newFileHandler(String path) throws IOException {
		File f = new File(path);
		File dir = f.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.exists() && !dir.mkdirs()) {
			throw new IOException("can not create " + dir);
		}
		return new FileHandler(f);
	}

	public static void addFileHandler(FileHandler fh) {
		Logger.addFile(fh.file, Logger.DEBUG);
	}
}
