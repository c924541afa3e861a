/*
 * Table belonging to a PanelSortWord. A changed cell value is stored, then reported with
 * dataChanged unless the panel is updating. A column-1 double-click edits word.tableSort in a
 * dialog.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.GMDql;

import java.awt.event.MouseEvent;

class PanelSortWord$2 extends JTableEx {
	private static final long serialVersionUID = 1L;
	final PanelSortWord word;

	PanelSortWord$2(PanelSortWord word, String[] columnNames) {
		super(columnNames);
		this.word = word;
	}

	public void setValueAt(Object aValue, int row, int column) {
		// An edit that leaves the value the same does nothing.
		if (!isItemDataChanged(row, column, aValue)) {
			return;
		}
		super.setValueAt(aValue, row, column);
		if (PanelSortWord.isUpdating(word)) {
			return;
		}
		word.dataChanged();
	}

	public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
		switch (col) {
		case 1:
			// A false return from the dialog leaves the panel unnotified.
			if (GMDql.dialogEditTableText(GV.appFrame, word.tableSort, row, col))
				word.dataChanged();
			break;
		}
	}

	public void rowfocusChanged(final int oldRow, int newRow) {
		if (PanelSortWord.isUpdating(word))
			return;
	}
}
