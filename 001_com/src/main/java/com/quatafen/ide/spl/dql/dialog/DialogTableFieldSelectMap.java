/*
 * Selection table whose events keep the owning DialogTableField's selected map in step with its
 * source map. Both maps are keyed by the table name read from column 1 of the owner's table.
 * Moving between rows saves the row being left before updateRow loads the new one. Checking one
 * row copies its source entry, and checking all rows replaces the selected map with a clone of the
 * source map.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.ide.spl.dql.base.TableSelectName;

import java.awt.Component;
import java.util.Map;

class DialogTableFieldSelectMap extends TableSelectName{
	private static final long serialVersionUID = 1L;
	final DialogTableField owner;
	
	DialogTableFieldSelectMap(DialogTableField owner,Component parent, String title){
		super(parent, title);
		this.owner = owner;
	}

	@Override
	public void rowChanged(int lastSelectedRow, int newSelectedRow) {
		if (DialogTableField.isSkipEvents(owner))
			return;
		DialogTableField.saveRow(owner, lastSelectedRow);
		DialogTableField.updateRow(owner,newSelectedRow);
	}

	@Override
	public void rowSelectedChanged(int row, boolean isSelected) {
		if (DialogTableField.isSkipEvents(owner))
			return;
		String tableName = (String) DialogTableField.getTable(owner).getValueAt(row, 1);
		if (isSelected) {
			DialogTableField.getSelectedMap(owner).put(tableName,
					DialogTableField.getSourceMap(owner).get(tableName));
		} else {
			// Unchecking one row keeps the key with a null value, whereas unchecking all rows
			// clears the map entirely.
			DialogTableField.getSelectedMap(owner).put(tableName, null);
		}
		// Reloads through updateRow only when the toggled row equals the inherited
		// lastSelectedRow.
		if (lastSelectedRow == row) {
			DialogTableField.updateRow(owner,row);
		}
	}

	@Override
	public void allRowsSelected(boolean isSelected, boolean fromHeader) {
		if (DialogTableField.isSkipEvents(owner))
			return;
		if (isSelected) {
			DialogTableField.setSelectedMap(owner, (Map) DialogTableField.getSourceMap(owner).clone());
		} else {
			DialogTableField.getSelectedMap(owner).clear();
		}
		// The current row is reloaded only for toggles that come from the header.
		if (fromHeader) {
			DialogTableField.updateRow(owner,DialogTableField.getTable(owner).getSelectedRow());
		}
	}
}
