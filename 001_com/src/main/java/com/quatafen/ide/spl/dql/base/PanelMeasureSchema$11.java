/*
 * Table tied to a PanelMeasureSchema that stores changed cell values and forwards them to
 * dataChanged unless the panel is updating. A double-click in column 1 or 2 opens a text-edit
 * dialog on the table from getTable.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.GMDql;

import java.awt.event.MouseEvent;

class PanelMeasureSchema$11 extends JTableEx
{
	private static final long serialVersionUID = 1L;
	
	final PanelMeasureSchema schema;

	PanelMeasureSchema$11(PanelMeasureSchema paramMeasureWord, String[] paramArrayOfString) {
		super(paramArrayOfString);
		this.schema = paramMeasureWord;
	}

	public void setValueAt(Object paramObject, int paramInt1, int paramInt2)
	{
		if (!isItemDataChanged(paramInt1, paramInt2, paramObject)) {
			return;
		}
		super.setValueAt(paramObject, paramInt1, paramInt2);
		// Values written during a panel update are kept but not reported.
		if (PanelMeasureSchema.isUpdating(this.schema)) {
			return;
		}
		this.schema.dataChanged();
	}

	public void doubleClicked(int paramInt1, int paramInt2, int paramInt3, int paramInt4, MouseEvent paramMouseEvent)
	{
		switch (paramInt4) {
		case 1:
		case 2:
			// The dialog's boolean result is not checked here, so no dataChanged call follows from
			// it directly.
			GMDql.dialogEditTableText(GV.appFrame, 
					PanelMeasureSchema.getTable(this.schema), paramInt3, paramInt4);
			break;
		}
	}
}
