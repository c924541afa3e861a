// Stand-in for the host engine (not rebuilt): a cell at a row and column, holding a text and a value.
package com.quatafen.cellset.datamodel;

import com.quatafen.cellset.INormalCell;
import com.quatafen.common.CellLocation;

public class NormalCell implements INormalCell {
	protected int row;
	protected int col;
	protected String expStr;
	protected Object value;

	public NormalCell(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	void setLocation(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public String getCellId() {
		return CellLocation.getCellId(row, col);
	}

	public String getExpString() {
		return expStr;
	}

	public void setExpString(String exp) {
		this.expStr = exp;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String toString() {
		return getCellId() + ":" + (expStr == null ? "" : expStr);
	}
}
