// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.pdm;

import com.quatafen.array.IArray;

/**
 * A table kept as columns.
 */
public class PureTable {
	private IArray[] colDatas;

	public IArray[] getColDatas() {
		return colDatas;
	}

	public void setColDatas(IArray[] colDatas) {
		this.colDatas = colDatas;
	}
}
