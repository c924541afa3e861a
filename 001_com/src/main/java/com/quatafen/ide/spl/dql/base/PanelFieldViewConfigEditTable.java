/*
 * Reports edits in the field-view configuration table back to its owning PanelFieldViewConfig. A
 * changed value in column 1 is reported as a rename with old and new text, and any stored change
 * marks the owner changed unless it is loading. Double-clicking column 1 opens a text dialog;
 * column 2 opens an expression editor listing the owner's field names, or the text dialog when
 * there are none. Accepted edits make the owner recompute field relations.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.dialog.DialogExpEditor;

import java.awt.event.MouseEvent;

/**
 * 单字段或计算表达式
 *
 */
class PanelFieldViewConfigEditTable extends JTableEx {
	private static final long serialVersionUID = 1L;
	/**
	 * 字段视图配置
	 */
	final PanelFieldViewConfig owner;

	/**
	 * 单字段或计算表达式
	 * @param panel 字段视图
	 * @param columnNames 字段名称集
	 */
	PanelFieldViewConfigEditTable(PanelFieldViewConfig panel, String[] columnNames) {
		super(columnNames);
		owner = panel;
	}

	/**
	 * 设置元素值
	 */
	public void setValueAt(Object aValue, int row, int column) {
		// Read before the write so a rename can pass both the old and the new name.
		Object oldValue = data.getValueAt(row, column);
		// An unchanged value returns here, so no rename or change notice is sent.
		if (!isItemDataChanged(row, column, aValue)) {
			return;
		}
		super.setValueAt(aValue, row, column);
		// Writes made while the owner loads are stored but not reported.
		if (owner.isDataLoading()) {
			return;
		}

		if (column == 1) {
			owner.itemRenamed((String) oldValue, // 改名
					(String) aValue);
		}
		owner.dataChanged();
	}

	/**
	 * 双击触发的事件
	 */
	public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
		switch (col) {
		case 1:
			if (GMDql.dialogEditTableText(GV.appFrame, owner.getTable(), row,
					col)) {
				owner.updateFieldRelations();
			}
			break;
		case 2:
			// With no field names there is nothing for the expression editor to list, so the plain
			// text dialog is used.
			if (owner.getFieldNames() == null
					|| owner.getFieldNames().isEmpty()) {
				if (GMDql.dialogEditTableText(GV.appFrame, owner.getTable(),
						row, col)) {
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
			// Option 0 is taken as confirm; any other result leaves the cell unchanged.
			if (dee.getOption() == 0) { // 确定
				owner.getTable().data.setValueAt(dee.getExp(), row, col);
				owner.getTable().acceptText();
				owner.updateFieldRelations();
			}
			break;
		}
	}
}
