// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.common;

public class StringUtils {
	/** True for a String holding something other than white space. */
	public static boolean isValidString(Object o) {
		return o instanceof String && ((String) o).trim().length() > 0;
	}

	/** True for null, an empty string or a string of white space only. */
	public static boolean isSpaceString(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** Replaces every occurrence of find; null or empty src/find give src unchanged. */
	public static String replace(String src, String find, String rep) {
		if (src == null || find == null || find.length() == 0) {
			return src;
		}
		return src.replace(find, rep == null ? "" : rep);
	}
}
