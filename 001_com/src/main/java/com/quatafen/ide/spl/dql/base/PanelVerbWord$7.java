/*
 * Table tied to a PanelVerbWord. Cell edits are stored and reported through dataChanged unless the
 * panel is updating. Each focus change validates the row being left: if it fails, the selection is
 * moved back to it once the current event ends, and otherwise showRow displays the new row. Column
 * 1 double-clicks edit the getTable table in a dialog.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.GMDql;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class PanelVerbWord$7 extends JTableEx
{
  private static final long serialVersionUID = 1L;

  final PanelVerbWord word;

  PanelVerbWord$7(PanelVerbWord word, String[] columnNames)
  {
    super(columnNames);
    this.word = word;
  }

  public void setValueAt(Object aValue, int row, int column) {
    if (!isItemDataChanged(row, column, aValue))
      return;
    super.setValueAt(aValue, row, column);
    // Stored but unreported while the panel is updating.
    if (PanelVerbWord.isUpdating(this.word))
      return;
    this.word.dataChanged();
  }

  public void rowfocusChanged(final int oldRow, int newRow) {
    if (PanelVerbWord.isUpdating(this.word))
      return;
    // Example: leaving invalid row 2 for row 7 skips showing row 7 and later reselects row 2.
    if (!PanelVerbWord.isRowValid(this.word, oldRow)) {
      if (oldRow > -1) {
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run() {
            try {
              // Raising the flag first keeps the reselect from running validation or change
              // notices again; finally lowers it even on failure.
              PanelVerbWord.setUpdating(word, true);
              PanelVerbWord.getTable(word).acceptText();
              PanelVerbWord.getTable(word).selectRow(oldRow);
              GMDql.scrollTableRowToVisible(PanelVerbWord.getTable(word), oldRow);
            } finally {
              PanelVerbWord.setUpdating(word, false);
            }
          }
        });
      }
      return;
    }
    PanelVerbWord.showRow(this.word, newRow);
  }

  public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e)
  {
    switch (col)
    {
    case 1:
      // Only a true dialog result marks the panel changed.
      if (GMDql.dialogEditTableText(GV.appFrame, PanelVerbWord.getTable(this.word), row, col))
        this.word.dataChanged();
      break;
    }
  }
}
