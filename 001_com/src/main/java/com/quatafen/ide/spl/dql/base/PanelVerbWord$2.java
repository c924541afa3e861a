/*
 * Table serving a PanelVerbWord. It writes changed cell values, calls dataChanged outside updates,
 * and opens a dialog on the detail table for a column-1 double-click.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.GMDql;

import java.awt.event.MouseEvent;

class PanelVerbWord$2 extends JTableEx
{
  private static final long serialVersionUID = 1L;

  final PanelVerbWord word;

  PanelVerbWord$2(PanelVerbWord word, String[] columnNames)
  {
    super(columnNames);
    this.word = word;
  }

  public void setValueAt(Object aValue, int row, int column)
  {
    // Identical values return without storing.
    if (!isItemDataChanged(row, column, aValue)) {
      return;
    }
    super.setValueAt(aValue, row, column);
    if (PanelVerbWord.isUpdating(this.word)) {
      return;
    }
    this.word.dataChanged();
  }

  public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e)
  {
    switch (col)
    {
    case 1:
      // No change notice is sent after the dialog.
      GMDql.dialogEditTableText(GV.appFrame, PanelVerbWord.getDetailTable(this.word), row, col);
    }
  }
}
