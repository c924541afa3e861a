// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.common;

import com.quatafen.app.config.RaqsoftConfig;

/**
 * IDE global variables.
 */
public class GV {
	/**
	 * The configuration the IDE started with.
	 */
	public static RaqsoftConfig config = null;

	/**
	 * The directory last chosen in a file dialog.
	 */
	public static String lastDirectory = System.getProperty("user.home");
}
