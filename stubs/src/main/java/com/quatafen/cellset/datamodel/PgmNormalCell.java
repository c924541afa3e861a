// Stand-in for the host engine (not rebuilt): a cell of a script (PgmCellSet).
package com.quatafen.cellset.datamodel;

import java.util.regex.Pattern;

import com.quatafen.cellset.INormalCell;

public class PgmNormalCell extends NormalCell implements INormalCell {
	private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");
	private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+\\.\\d*|\\.\\d+|\\d+)([eE][+-]?\\d+)?");

	public PgmNormalCell(int row, int col) {
		super(row, col);
	}

	/**
	 * The value of a constant cell text: an Integer (a Long when too big for int), a Double for a
	 * decimal, else the text itself.
	 */
	public static Object parseConstValue(String text) {
		if (text == null) {
			return null;
		}
		if (INTEGER.matcher(text).matches()) {
			try {
				return Integer.valueOf(text);
			} catch (NumberFormatException e) {
			}
			try {
				return Long.valueOf(text);
			} catch (NumberFormatException e) {
			}
			return Double.valueOf(text);
		}
		if (DECIMAL.matcher(text).matches()) {
			return Double.valueOf(text);
		}
		return text;
	}
}
