// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Prints every message to stderr. setPropertyConfig and the file handlers of QuatafenLogger also
 * append the messages to the files that they name.
 */
public class Logger {
	static final int DEBUG = 0, INFO = 1, WARN = 2, ERROR = 3;
	private static final String[] NAMES = { "DEBUG", "INFO", "WARN", "ERROR" };

	/** A file that messages are appended to, with the lowest level that it takes. */
	static class FileTarget {
		final File file;
		final int level;

		FileTarget(File file, int level) {
			this.file = file;
			this.level = level;
		}
	}

	private static final List<FileTarget> files = new ArrayList<FileTarget>();

	public static void debug(Object msg) {
		log(DEBUG, msg, null);
	}

	public static void info(Object msg) {
		log(INFO, msg, null);
	}

	public static void info(Object msg, Throwable t) {
		log(INFO, msg, t);
	}

	public static void warn(Object msg) {
		log(WARN, msg, null);
	}

	public static void warning(Object msg) {
		log(WARN, msg, null);
	}

	public static void error(Object msg) {
		log(ERROR, msg, null);
	}

	public static void error(Object msg, Throwable t) {
		log(ERROR, msg, t);
	}

	/**
	 * Reads "Logger" = "LOG1,LOG2"; "LOGn" is "Console" or a file path, "LOGn.Level" the lowest
	 * level and "LOGn.Append" whether an existing file is kept. The console is stderr, which always
	 * gets every message.
	 */
	public static void setPropertyConfig(Properties p) {
		String names = p.getProperty("Logger");
		if (names == null) {
			return;
		}
		for (String name : names.split(",")) {
			name = name.trim();
			String target = p.getProperty(name);
			if (target == null || target.trim().length() == 0 || "Console".equalsIgnoreCase(target.trim())) {
				continue;
			}
			File f = new File(target.trim());
			boolean append = !"false".equalsIgnoreCase(p.getProperty(name + ".Append", "true").trim());
			try {
				if (f.getParentFile() != null) {
					f.getParentFile().mkdirs();
				}
				if (!append) {
					new FileOutputStream(f, false).close();
				}
			} catch (Exception e) {
				System.err.println("Logger: can not open " + f + ": " + e);
				continue;
			}
			addFile(f, parseLevel(p.getProperty(name + ".Level")));
		}
	}

	static void addFile(File f, int level) {
		synchronized (files) {
			files.add(new FileTarget(f, level));
		}
	}

	static int parseLevel(String s) {
		if (s == null) {
			return DEBUG;
		}
		s = s.trim().toUpperCase();
		if (s.startsWith("WARN")) {
			return WARN;
		}
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(s)) {
				return i;
			}
		}
		return DEBUG;
	}

	private static String text(Object msg) {
		if (msg instanceof Object[]) {
			return Arrays.toString((Object[]) msg);
		}
		return String.valueOf(msg);
	}

	private static void write(PrintStream ps, String head, Object msg, Throwable t) {
		if (msg instanceof Throwable) {
			ps.print(head);
			((Throwable) msg).printStackTrace(ps);
		} else {
			ps.println(head + text(msg));
		}
		if (t != null) {
			t.printStackTrace(ps);
		}
	}

	static void log(int level, Object msg, Throwable t) {
		String head = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [" + NAMES[level] + "] ";
		synchronized (files) {
			write(System.err, head, msg, t);
			for (FileTarget ft : files) {
				if (level < ft.level) {
					continue;
				}
				try (PrintStream ps = new PrintStream(new FileOutputStream(ft.file, true), true, "UTF-8")) {
					write(ps, head, msg, t);
				} catch (Exception e) {
					System.err.println("Logger: can not write " + ft.file + ": " + e);
				}
			}
		}
	}
}
