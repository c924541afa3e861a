/*
 * Table owned by a PanelVerbWord that stores changed cells and reports them through dataChanged
 * outside of updates. When row focus moves, isRowValid checks the row being left. A failing row
 * gets the selection restored to it in a later event, while a passing one lets showRow display the
 * new row. A double-click in column 1 edits the getTable table in a dialog.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.GMDql;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class PanelVerbWord$1 extends JTableEx
{
  private static final long serialVersionUID = 1L;

  final PanelVerbWord word;

  PanelVerbWord$1(PanelVerbWord paramVerbWord, String[] paramArrayOfString)
  {
    super(paramArrayOfString);
    this.word = paramVerbWord;
  }

  public void setValueAt(Object paramObject, int paramInt1, int paramInt2)
  {
    // An unchanged value stops here.
    if (!isItemDataChanged(paramInt1, paramInt2, paramObject)) {
      return;
    }
    super.setValueAt(paramObject, paramInt1, paramInt2);
    if (PanelVerbWord.isUpdating(this.word)) {
      return;
    }
    this.word.dataChanged();
  }

  public void rowfocusChanged(final int paramInt1, int paramInt2)
  {
    if (PanelVerbWord.isUpdating(this.word)) {
      return;
    }
    // When validation fails, the new row is not shown; an index of -1 means there is no row to go
    // back to.
    if (!PanelVerbWord.isRowValid(this.word, paramInt1)) {
      if (paramInt1 > -1) {
        // Run later so the restore follows the selection change now in progress.
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run() {
            try {
              // With the flag set, the focus change that selectRow fires returns at once instead
              // of validating again, and finally clears the flag on every path.
              PanelVerbWord.setUpdating(word, true);
              PanelVerbWord.getTable(word).acceptText();
              PanelVerbWord.getTable(word).selectRow(paramInt1);
              GMDql.scrollTableRowToVisible(PanelVerbWord.getTable(word), paramInt1);
            } finally {
              PanelVerbWord.setUpdating(word, false);
            }
          }
        });
      }
      return;
    }
    // Only reached when the old row is valid.
    PanelVerbWord.showRow(this.word, paramInt2);
  }

  public void doubleClicked(int paramInt1, int paramInt2, int paramInt3, int paramInt4, MouseEvent paramMouseEvent)
  {
    switch (paramInt4)
    {
    case 1:
      // dataChanged follows only a true dialog result.
      if (GMDql.dialogEditTableText(GV.appFrame, PanelVerbWord.getTable(this.word), paramInt3, paramInt4))
        this.word.dataChanged();
      break;
    }
  }
}
