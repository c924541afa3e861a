// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.spl;

import java.awt.Component;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;

import com.quatafen.cellset.datamodel.NormalCell;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.Area;

/**
 * SPL IDE utilities.
 */
public class GMSpl {

	/**
	 * The icon at a class-path resource path, or null when there is none.
	 */
	public static ImageIcon getImageIcon(Component parent, String path) {
		if (path == null) {
			return null;
		}
		URL url = GMSpl.class.getResource(path);
		if (url == null) {
			return null;
		}
		return new ImageIcon(url);
	}

	/**
	 * Moves the expressions of the cells in area from to the same-sized area whose top left cell
	 * is the top left of to (cut and paste), adding rows and columns when the target passes the
	 * grid. Source cells outside the target are emptied. Returns the cells that changed.
	 */
	public static List<NormalCell> moveArea(PgmCellSet cellSet, Area from, Area to) {
		if (cellSet == null || from == null || to == null) {
			return null;
		}
		int rows = from.getEndRow() - from.getBeginRow() + 1;
		int cols = from.getEndCol() - from.getBeginCol() + 1;
		int dr = to.getBeginRow() - from.getBeginRow();
		int dc = to.getBeginCol() - from.getBeginCol();
		if (rows <= 0 || cols <= 0 || to.getBeginRow() < 1 || to.getBeginCol() < 1) {
			return null;
		}
		int lastRow = to.getBeginRow() + rows - 1;
		int lastCol = to.getBeginCol() + cols - 1;
		if (lastRow > cellSet.getRowCount()) {
			cellSet.addRow(lastRow - cellSet.getRowCount());
		}
		if (lastCol > cellSet.getColCount()) {
			cellSet.addCol(lastCol - cellSet.getColCount());
		}
		// read all first, so overlapping areas move correctly
		String[][] exps = new String[rows][cols];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				NormalCell cell = (NormalCell) cellSet.getCell(from.getBeginRow() + r, from.getBeginCol() + c);
				exps[r][c] = cell.getExpString();
			}
		}
		Set<NormalCell> changed = new LinkedHashSet<NormalCell>();
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				int row = from.getBeginRow() + r;
				int col = from.getBeginCol() + c;
				boolean inTarget = row >= to.getBeginRow() && row <= lastRow && col >= to.getBeginCol()
						&& col <= lastCol;
				if (!inTarget) {
					NormalCell cell = (NormalCell) cellSet.getCell(row, col);
					cell.setExpString(null);
					changed.add(cell);
				}
			}
		}
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				NormalCell cell = (NormalCell) cellSet.getCell(from.getBeginRow() + r + dr,
						from.getBeginCol() + c + dc);
				cell.setExpString(exps[r][c]);
				changed.add(cell);
			}
		}
		return new ArrayList<NormalCell>(changed);
	}
}
