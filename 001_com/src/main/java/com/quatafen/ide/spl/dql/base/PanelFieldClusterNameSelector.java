package com.quatafen.ide.spl.dql.base;

import java.awt.Component;

/**
 * 字段集选择
 *
 */
class PanelFieldClusterNameSelector extends TableSelectName {
	private static final long serialVersionUID = 1L;
	/**
	 * 字段集面板
	 */
	final PanelFieldCluster owner;

	/**
	 * 字段集选择
	 * @param fieldCluster 字段集
	 * @param parent 父组件
	 * @param title 标题
	 */
	PanelFieldClusterNameSelector(PanelFieldCluster fieldCluster,
			Component parent, String title) {
		super(parent, title);
		owner = fieldCluster;
	}

	/**
	 * 设置数据已变更
	 */
	public void setDataChanged() {
		// Selector changes made while the panel is loading data are not reported, so loading does
		// not mark the data changed.
		if (owner.isDataLoading()) {
			return;
		}
		owner.setDataChanged();
	}
}
