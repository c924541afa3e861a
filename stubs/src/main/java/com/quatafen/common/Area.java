// Stand-in for the host engine (not rebuilt): a rectangle of cells (1-based, inclusive), sent over the wire.
package com.quatafen.common;

import java.io.Serializable;

public class Area implements Serializable {
	private static final long serialVersionUID = 1L;

	private int beginRow;
	private int beginCol;
	private int endRow;
	private int endCol;

	public Area() {
	}

	public Area(int beginRow, int beginCol, int endRow, int endCol) {
		this.beginRow = beginRow;
		this.beginCol = beginCol;
		this.endRow = endRow;
		this.endCol = endCol;
	}

	public int getBeginRow() {
		return beginRow;
	}

	public int getBeginCol() {
		return beginCol;
	}

	public int getEndRow() {
		return endRow;
	}

	public int getEndCol() {
		return endCol;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Area)) {
			return false;
		}
		Area a = (Area) obj;
		return beginRow == a.beginRow && beginCol == a.beginCol && endRow == a.endRow && endCol == a.endCol;
	}

	public int hashCode() {
		return ((beginRow * 31 + beginCol) * 31 + endRow) * 31 + endCol;
	}

	public String toString() {
		return CellLocation.getCellId(beginRow, beginCol) + ":" + CellLocation.getCellId(endRow, endCol);
	}
}
