// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.common;

/**
 * IDE options. Only the QVS configuration file is read by the built files.
 */
public class ConfigOptions {
	/**
	 * QVS configuration file, relative to the start directory or absolute. Null means none.
	 */
	public static String sQvsConfigFile = null;
}
