// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/**
 * Value conversions.
 */
public class Variant {
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "HH:mm:ss" };

	/** formats a date or time with the pattern; other values with toString */
	public static String format(Object value, String format) {
		if (value == null) return null;
		if (value instanceof java.util.Date) {
			return new SimpleDateFormat(format).format((java.util.Date) value);
		}
		return value.toString();
	}

	/**
	 * Parses a date-time (java.sql.Timestamp), date (java.sql.Date) or time (java.sql.Time);
	 * a text that is none of those is returned as it is.
	 */
	public static Object parseDate(String text) {
		if (text == null) return null;
		String s = text.trim();
		for (String f : DATE_FORMATS) {
			SimpleDateFormat sdf = new SimpleDateFormat(f);
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			java.util.Date d = sdf.parse(s, pos);
			if (d != null && pos.getIndex() == s.length()) {
				if (f.equals("yyyy-MM-dd") || f.equals("yyyy/MM/dd")) {
					return new java.sql.Date(d.getTime());
				} else if (f.equals("HH:mm:ss")) {
					return new java.sql.Time(d.getTime());
				}
				return new java.sql.Timestamp(d.getTime());
			}
		}
		return text;
	}
}
