// Stand-in for the host engine (not rebuilt): a cell position (1-based row and column), sent over the wire.
package com.quatafen.common;

import java.io.Serializable;

public class CellLocation implements Serializable {
	private static final long serialVersionUID = 1L;

	private int row;
	private int col;

	public CellLocation() {
	}

	public CellLocation(int row, int col) {
		this.row = row;
		this.col = col;
	}

	/**
	 * Parses a cell name such as "B3": letters give the column (A=1), digits the row.
	 */
	public CellLocation(String cellId) {
		if (cellId == null) {
			throw new IllegalArgumentException("cell id is null");
		}
		String id = cellId.trim().toUpperCase();
		int i = 0;
		int c = 0;
		while (i < id.length() && id.charAt(i) >= 'A' && id.charAt(i) <= 'Z') {
			c = c * 26 + (id.charAt(i) - 'A' + 1);
			i++;
		}
		if (i == 0 || i == id.length()) {
			throw new IllegalArgumentException("invalid cell id: " + cellId);
		}
		this.col = c;
		try {
			this.row = Integer.parseInt(id.substring(i));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("invalid cell id: " + cellId);
		}
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	/**
	 * Column letters for a 1-based column: 1 is A, 26 is Z, 27 is AA.
	 */
	private static String toCol(int col) {
		StringBuilder sb = new StringBuilder();
		int c = col;
		while (c > 0) {
			int m = (c - 1) % 26;
			sb.insert(0, (char) ('A' + m));
			c = (c - 1) / 26;
		}
		return sb.toString();
	}

	public static String getCellId(int row, int col) {
		return toCol(col) + row;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof CellLocation)) {
			return false;
		}
		CellLocation other = (CellLocation) obj;
		return row == other.row && col == other.col;
	}

	public int hashCode() {
		return row * 31 + col;
	}

	public String toString() {
		return getCellId(row, col);
	}
}
