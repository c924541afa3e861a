/*
 * Table for PanelFieldViewConfig that stores edits, reports column 1 changes as renames with old
 * and new text, and marks the owner changed unless it is loading. Double-clicking column 1 opens a
 * text dialog; column 2 opens an expression editor over the owner's field names, or the text
 * dialog when there are none.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.dialog.DialogExpEditor;

import java.awt.event.MouseEvent;

class PanelFieldViewConfigTable extends JTableEx{
	private static final long serialVersionUID = 1L;
	final PanelFieldViewConfig owner;

	PanelFieldViewConfigTable(PanelFieldViewConfig panel,String[] columnNames) {
		super(columnNames);
		owner = panel;
	}
	
	public void setValueAt(Object aValue, int row, int column) {
		// Captured before the write so itemRenamed receives the previous name.
		Object oldValue = data.getValueAt(row, column);		
		// Equal values stop here, so neither a rename nor a change is reported.
		if(!isItemDataChanged(row,column,aValue)){
			return;
		}
		super.setValueAt(aValue, row, column);
		// Loads write the value but skip the rename and change notices.
		if (owner.isDataLoading()) {
			return;
		}

		if (column == 1){
			owner.itemRenamed((String)oldValue,(String)aValue);
		}
		owner.dataChanged();
	}
	
	public void doubleClicked(int xpos,int ypos,int row,int col,MouseEvent e){
		switch(col){
		case 1:
			if(GMDql.dialogEditTableText(GV.appFrame, owner.getTable(), row, col)){
				owner.updateFieldRelations();
			}
			break;
		case 2:
			// An empty or null field-name list falls back to plain text editing.
			if (owner.getFieldNames() == null || owner.getFieldNames().isEmpty()) {
				if(GMDql.dialogEditTableText(GV.appFrame, owner.getTable(), row, col)){
					owner.updateFieldRelations();
				}
				return;
			}
			owner.getTable().acceptText();
			Object exp = owner.getTable().data.getValueAt(row, col);
			DialogExpEditor dee = new DialogExpEditor();
			dee.setExp(exp == null ? null : (String) exp);
			dee.setFields(owner.getFieldNames());
			dee.setVisible(true);
			// Only option 0 stores the edited expression and recomputes field relations.
			if (dee.getOption() == 0) { // 确定
				owner.getTable().data.setValueAt(dee.getExp(), row, col);
				owner.getTable().acceptText();
				owner.updateFieldRelations();
			}
			break;
		}
	}
}
