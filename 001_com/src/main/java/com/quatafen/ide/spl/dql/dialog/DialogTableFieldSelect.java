/*
 * Selection table that copies its row-selection events onto the table of its owning
 * DialogTableField, which it reaches through that class's static accessors. Each handler first
 * returns when isSkipEvents reports true for the owner. Checking a row marks the owner table's
 * current row as selected; toggling all rows sets that row to the new state and fires the row's
 * rowSelectedChanged.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.ide.spl.dql.base.TableSelectName;

import java.awt.Component;

class DialogTableFieldSelect extends TableSelectName{
	private static final long serialVersionUID = 1L;
	final DialogTableField owner;
	
	DialogTableFieldSelect(DialogTableField owner,Component parent, String title){
		super(parent, title);
		this.owner = owner;
	}

	@Override
	public void rowSelectedChanged(int row, boolean isSelected) {
		if (DialogTableField.isSkipEvents(owner))
			return;
		if(isSelected){
			int tableRow = DialogTableField.getTable(owner).getSelectedRow();
			// The row is set only if it is not selected yet, and unchecking a row here leaves the
			// owner's row unchanged.
			if(!DialogTableField.getTable(owner).isRowSelected(tableRow)){
				DialogTableField.getTable(owner).setRowSelected(tableRow, true);
			}			
		}
	}
	
	@Override
	public void allRowsSelected(boolean isSelected,boolean fromHeader){
		if (DialogTableField.isSkipEvents(owner))
			return;
			int row = DialogTableField.getTable(owner).getSelectedRow();
			DialogTableField.getTable(owner).setRowSelected(row, isSelected);
			DialogTableField.getTable(owner).rowSelectedChanged(row, isSelected);
	}
}
