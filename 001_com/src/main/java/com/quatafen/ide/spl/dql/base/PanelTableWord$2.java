/*
 * Table for a PanelTableWord that keeps changed cell values and reports them with dataChanged when
 * the panel is not updating. Column 1 double-clicks open a text-edit dialog on the table returned
 * by getTable.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.GMDql;

import java.awt.event.MouseEvent;

class PanelTableWord$2 extends JTableEx
{
  private static final long serialVersionUID = 1L;

  final PanelTableWord word;

  PanelTableWord$2(PanelTableWord paramTableCodeWord, String[] paramArrayOfString)
  {
    super(paramArrayOfString);
    this.word = paramTableCodeWord;
  }

  public void setValueAt(Object paramObject, int paramInt1, int paramInt2)
  {
    // A write of the same value returns without effect.
    if (!isItemDataChanged(paramInt1, paramInt2, paramObject)) {
      return;
    }
    super.setValueAt(paramObject, paramInt1, paramInt2);
    if (PanelTableWord.isUpdating(this.word)) {
      return;
    }
    this.word.dataChanged();
  }

  public void doubleClicked(int paramInt1, int paramInt2, int paramInt3, int paramInt4, MouseEvent paramMouseEvent)
  {
    switch (paramInt4) {
    case 1:
      // No change notice follows the dialog in this method.
      GMDql.dialogEditTableText(GV.appFrame, PanelTableWord.getTable(this.word), paramInt3, paramInt4);
    }
  }
}
