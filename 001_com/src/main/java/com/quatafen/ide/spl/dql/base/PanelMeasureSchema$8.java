/*
 * Table serving a PanelMeasureSchema that stores edited cells and notifies the panel through
 * dataChanged. A double-click in column 1 edits tableSchema in a dialog. Each focus change first
 * validates the row being left: if it fails, the selection is put back on it after the current
 * event.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.GMDql;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class PanelMeasureSchema$8 extends JTableEx {
	private static final long serialVersionUID = 1L;
	final PanelMeasureSchema schema;

	PanelMeasureSchema$8(PanelMeasureSchema paramMeasureWord, String[] paramArrayOfString) {
		super(paramArrayOfString);
		this.schema = paramMeasureWord;
	}

	public void setValueAt(Object paramObject, int paramInt1, int paramInt2) {
		// Skips both the store and the notice when the value did not change.
		if (!isItemDataChanged(paramInt1, paramInt2, paramObject)) {
			return;
		}
		super.setValueAt(paramObject, paramInt1, paramInt2);
		if (PanelMeasureSchema.isUpdating(this.schema)) {
			return;
		}
		this.schema.dataChanged();
	}

	public void doubleClicked(int paramInt1, int paramInt2, int paramInt3, int paramInt4, MouseEvent paramMouseEvent) {
		switch (paramInt4) {
		case 1:
			// dataChanged runs only when the dialog returns true.
			if (GMDql.dialogEditTableText(GV.appFrame, this.schema.tableSchema, paramInt3, paramInt4)) {
				this.schema.dataChanged();
			}
			break;
		}
	}

	public void rowfocusChanged(final int paramInt1, int paramInt2) {
		if (PanelMeasureSchema.isUpdating(this.schema)) {
			return;
		}
		// Example: leaving invalid row 3 for row 5 means row 5 is not shown and row 3 is selected
		// again.
		if (!PanelMeasureSchema.isRowValid(this.schema, paramInt1)) {
			if (paramInt1 > -1) {
				// Deferred so the reselect runs after the current selection change has finished.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try {
							// The flag is raised before acceptText and selectRow, so any focus
							// change or cell write they cause skips validation and change notices;
							// finally clears it even if a step throws.
							PanelMeasureSchema.setUpdating(schema, true);
							schema.tableSchema.acceptText();
							schema.tableSchema.selectRow(paramInt1);
							GMDql.scrollTableRowToVisible(schema.tableSchema, paramInt1);
						} finally {
							PanelMeasureSchema.setUpdating(schema, false);
						}
					}
				});
			}
			return;
		}
		PanelMeasureSchema.showRow(this.schema, paramInt2);
	}
}
