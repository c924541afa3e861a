package com.quatafen.ide.spl.dql.base;

import java.awt.Component;

/**
 * 字段集
 *
 */
class PanelFieldClusterSelector extends TableSelectName {
	private static final long serialVersionUID = 1L;
	/**
	 * 字段集面板
	 */
	final PanelFieldCluster owner;

	/**
	 * 字段集
	 * @param panel 字段集面板
	 * @param parent 父组件
	 * @param title 标题
	 */
	PanelFieldClusterSelector(PanelFieldCluster panel, Component parent,
			String title) {
		super(parent, title);
		owner = panel;
	}

	/**
	 * 设置数据已变更
	 */
	public void setDataChanged() {
		// Changes caused by programmatic refresh during loading do not mark the data changed.
		if (owner.isDataLoading()) {
			return;
		}
		owner.setDataChanged();
	}
}
