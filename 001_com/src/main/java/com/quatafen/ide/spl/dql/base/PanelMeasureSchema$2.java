/*
 * Table for a PanelMeasureSchema: each changed cell value is stored and then reported through
 * dataChanged, except while the panel's updating flag is set.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.GMDql;

import java.awt.event.MouseEvent;

class PanelMeasureSchema$2 extends JTableEx {
	private static final long serialVersionUID = 1L;
	final PanelMeasureSchema schema;

	PanelMeasureSchema$2(PanelMeasureSchema schema, String[] columnNames) {
		super(columnNames);
		this.schema = schema;
	}

	public void setValueAt(Object aValue, int row, int column) {
		// Equal values return at once.
		if (!isItemDataChanged(row, column, aValue)) {
			return;
		}
		super.setValueAt(aValue, row, column);
		if (PanelMeasureSchema.isUpdating(schema)) {
			return;
		}
		schema.dataChanged();
	}

	public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
		switch (col) {
		case 1:
		case 2:
			// Columns 1 and 2 open the edit dialog on the table from getTable, and other columns
			// do nothing.
			GMDql.dialogEditTableText(GV.appFrame,
					PanelMeasureSchema.getTable(schema), row, col);
			break;
		}
	}
}
