// Stand-in for the host engine (not rebuilt): a grid of cells (1-based rows and columns).
package com.quatafen.cellset;

public interface ICellSet {
	INormalCell getCell(int row, int col);
}
