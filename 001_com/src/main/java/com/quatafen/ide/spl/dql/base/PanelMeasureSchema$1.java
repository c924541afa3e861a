/*
 * Table bound to one PanelMeasureSchema that reports user edits to it. Cell writes and column-1
 * dialog edits call dataChanged unless the panel's updating flag is set. Each row focus move is
 * first checked with isRowValid on the row being left: an invalid row pulls the selection back to
 * itself, and a valid one lets showRow display the new row.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.GMDql;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class PanelMeasureSchema$1 extends JTableEx {
	private static final long serialVersionUID = 1L;
	final PanelMeasureSchema schema;

	PanelMeasureSchema$1(PanelMeasureSchema schema, String[] columnNames) {
		super(columnNames);
		this.schema = schema;
	}

	public void setValueAt(Object aValue, int row, int column) {
		// An unchanged value stops here, so neither the cell nor the panel is touched.
		if (!isItemDataChanged(row, column, aValue)) {
			return;
		}
		super.setValueAt(aValue, row, column);
		// While the panel is updating, the value is stored but no change is reported.
		if (PanelMeasureSchema.isUpdating(schema)) {
			return;
		}
		schema.dataChanged();
	}

	public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
		switch (col) {
		case 1:
			if (GMDql.dialogEditTableText(GV.appFrame, schema.tableSchema,
					row, col))
				schema.dataChanged();
			break;
		}
	}

	public void rowfocusChanged(final int oldRow, int newRow) {
		if (PanelMeasureSchema.isUpdating(schema))
			return;
		// When the row being left fails validation, the new row is never shown; only a real index
		// (above -1) gets the selection restored.
		if (!PanelMeasureSchema.isRowValid(schema, oldRow)) {
			if (oldRow > -1) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try {
							PanelMeasureSchema.setUpdating(schema, true);
							schema.tableSchema.acceptText();
							schema.tableSchema.selectRow(oldRow);
							GMDql.scrollTableRowToVisible(schema.tableSchema,
									oldRow);
						} finally {
							PanelMeasureSchema.setUpdating(schema, false);
						}
					}
				});
			}
			return;
		}
		// Reached only when the old row passed validation.
		PanelMeasureSchema.showRow(schema, newRow);
	}
}
