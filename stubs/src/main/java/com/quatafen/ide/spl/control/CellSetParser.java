// Stand-in for the host engine (not rebuilt): tells the kind of each cell of a script, for display.
package com.quatafen.ide.spl.control;

import com.quatafen.cellset.datamodel.PgmCellSet;

public class CellSetParser {
	private static final byte TYPE_BLANK = 0;
	private static final byte TYPE_CALC = 1;
	private static final byte TYPE_EXEC = 2;
	private static final byte TYPE_RETURN = 3;
	private static final byte TYPE_CONST = 4;

	/**
	 * One byte per cell, [row - 1][col - 1]: blank, calculation (=), execution (>), return, or
	 * constant.
	 */
	public static byte[][] getCellDispTypes(PgmCellSet cs) {
		int rows = cs.getRowCount();
		int cols = cs.getColCount();
		byte[][] types = new byte[rows][cols];
		for (int r = 1; r <= rows; r++) {
			for (int c = 1; c <= cols; c++) {
				String exp = cs.getCell(r, c).getExpString();
				byte type;
				if (exp == null || exp.trim().length() == 0) {
					type = TYPE_BLANK;
				} else {
					String t = exp.trim();
					if (t.startsWith("=")) {
						type = TYPE_CALC;
					} else if (t.startsWith(">")) {
						type = TYPE_EXEC;
					} else if (t.equals("return") || t.startsWith("return ")) {
						type = TYPE_RETURN;
					} else {
						type = TYPE_CONST;
					}
				}
				types[r - 1][c - 1] = type;
			}
		}
		return types;
	}
}
