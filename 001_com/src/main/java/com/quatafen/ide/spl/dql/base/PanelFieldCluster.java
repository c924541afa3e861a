/*
 * Edits an ordered list of field clusters in a two-part Swing panel: the left half is a table with
 * one row per cluster (index, editable ID, and hidden columns for the field-ID list and the ID the
 * row was loaded with), and the right half is a name selector showing the fields of the selected
 * row. setFieldClusterList fills the table, and getFieldClusterList reads it back while rebuilding
 * the old-to-new ID map that getFieldClusterIDChangedMap returns. The dataLoading flag is raised
 * while the panel itself writes to the table or selector, so the selector's change callback does
 * not report those writes through setDataChanged. applyRowFields copies the selector's choice into
 * the selected row before a row is added, during validation and when the field-ID list is
 * replaced.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.search.FieldCluster;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;
import com.quatafen.ide.vdb.commonvdb.GM;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 字段集表设置面板
 *
 */
public abstract class PanelFieldCluster extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * 多语言资源管理
	 */
	private MessageManager messages = IdeDqlMessage.get(); 
	/**
	 * 是否正在加载数据
	 */
	private boolean dataLoading = false;
	/**
	 * 字段集ID与修改后的ID映射
	 */
	private Map<String, String> changedIdMap;
	/**
	 * 所有字段ID名称
	 */
	private Vector<String> fieldViewIDs; 
	/**
	 * 字段集列表标题
	 */
	private JLabel titleLabel = new JLabel(GCDql.TITLE_FIELD_CLUSTER);
	/**
	 * 增加字段集按钮
	 */
	private JButton addButton = GMDql.getIconButton((byte) 1);
	/**
	 * 删除字段集按钮
	 */
	private JButton deleteButton = GMDql.getIconButton((byte) 2);
	/**
	 * 上移字段集按钮
	 */
	private JButton upButton = GMDql.getIconButton((byte) 3);
	/**
	 * 下移字段集按钮
	 */
	private JButton downButton = GMDql.getIconButton((byte) 4);
	
	
	/**
	 * 静态值1
	 */
	private final int valueOne = 1;
	/**
	 * 静态值2
	 */
	private final int valueTwo = 2;
	/**
	 * 静态值3
	 */
	private final int valueThree = 3;
	
	/**
	 * 序号
	 */
	private final String indexColumnName = messages.getMessage("tableselectname.index");
	/**
	 * 字段集ID
	 */
	private final String idColumnName = messages.getMessage("paneltableconfig.id");
	/**
	 * 字段列表
	 */
	private final String fieldListColumnName = "TITLE_FIELD_LIST";
	/**
	 * 旧的字段集ID
	 */
	private final String oldIdColumnName = "TITLE_OLD_ID";
	/**
	 * 字段集表
	 */
	private JTableEx table = new PanelFieldClusterTable(this, new String[] {
			indexColumnName, idColumnName, fieldListColumnName, oldIdColumnName });
	
	
	/**
	 * 字段列表缩进
	 */
	private JLabel viewLabel = new JLabel(GCDql.TITLE_FIELD_VIEW);
	/**
	 * 字段列表ID标题
	 */
	private final String nameSelectTitle = messages.getMessage("paneltableconfig.id");
	/**
	 * 字段列表缩进下拉选择框
	 */
	private TableSelectName fieldViewSelector = new PanelFieldClusterNameSelector(
			this, GV.appFrame, nameSelectTitle);

	/**
	 * 构造函数
	 */
	public PanelFieldCluster() {
		// One row and two equal columns hold the table panel and the selector panel, added in that
		// order by initComponents.
		super(new GridLayout(1, 2));
		initComponents();
	}

	/**
	 * 设置数据是否变化
	 */
	public abstract void setDataChanged();

	/**
	 * 是否正在加载数据
	 * 
	 * @return true正在加载
	 */
	boolean isDataLoading() {
		// Read by the selector's setDataChanged, which drops change notices while this flag is
		// true.
		return dataLoading;
	}

	/**
	 * 设置字段集列表
	 * 
	 * @param fcList 字段集
	 */
	public void setFieldClusterList(List<FieldCluster> fcList) {
		try {
			// Raised before any table change so programmatic loads are not reported as user edits;
			// the finally block lowers it even if a call throws.
			dataLoading = true;
			
			table.acceptText();
			table.removeAllRows();
			table.clearSelection();
			if (fcList != null) {
				for (FieldCluster fc : fcList) {
					int r = table.addRow();
					// Column indices follow the column-name array: 1 is the cluster ID, 2 the
					// hidden field-ID list, 3 the hidden original ID. The ID goes into both 1 and
					// 3 so a later edit of column 1 shows up as a rename in getFieldClusterList.
					table.data.setValueAt(fc.getId(), r, valueOne);
					table.data.setValueAt(fc.getId(), r, valueThree);
					table.data.setValueAt(fc.getFieldIDList(), r, valueTwo);
				}
			}
			// With no rows nothing is selected, so updateFieldViewSelection gets a negative row
			// and clears the selector.
			if (table.getRowCount() > 0) {
				table.selectRow(0);
			}
			
			updateFieldViewSelection(table.getSelectedRow());
			// Enables the selector only when a row is selected.
			updateButtonState();
		} finally {
			dataLoading = false;
		}
	}

	/**
	 * 获得字段集列表
	 * 
	 * @return 字段集列表
	 */
	public List<FieldCluster> getFieldClusterList() {
		List<FieldCluster> fcList = new ArrayList<FieldCluster>();
		// A new map is built on every call, so the map returned by getFieldClusterIDChangedMap
		// only describes the most recent read; before the first read it is null.
		changedIdMap = new HashMap<String, String>();
		Object tmp;
		int rc = table.getRowCount();
		for (int r = 0; r < rc; r++) { 
			tmp = table.data.getValueAt(r, valueOne);
			FieldCluster fc = new FieldCluster();
			fc.setId(GMDql.trimName(tmp));
			
			// id变化
			tmp = table.data.getValueAt(r, valueThree);
			// Only rows with a non-empty original ID that differs from the current ID are
			// recorded, as original to current; for example, a row loaded as "A" and edited to "B"
			// adds A→B. Rows made by the add button have no original ID and are skipped.
			if (StringUtils.isValidString(tmp) && !tmp.equals(fc.getId())) {
				changedIdMap.put((String) tmp, fc.getId());
			}
			
			tmp = table.data.getValueAt(r, valueTwo);
			fc.setFieldIDList((List<String>) tmp);
			fcList.add(fc);
		}
		return fcList;
	}

	/**
	 * 获得字段集ID变化映射
	 * 
	 * @return 映射
	 */
	public Map<String, String> getFieldClusterIDChangedMap() {
		// Null until getFieldClusterList has run at least once.
		return changedIdMap;
	}

	/**
	 * 判断是否合法数据
	 * 
	 * @return true合法；false非法
	 */
	public boolean isValidData() {
		table.acceptText();
		String message;
		// Errors in the ID column are reported before the field list of the selected row is
		// checked.
		message = table.getVerifyColumnMessage(valueOne, idColumnName, true);
		if(message != null){
			table.showErrorMessage(message);
			return false;
		}
		// validateRow also writes a valid selector choice into the selected row, so this check
		// changes the table.
		if(!validateRow(table.getSelectedRow())) {
			return false;
		}
		return true;
	}

	/**
	 * 设置所有字段ID列表
	 * 
	 * @param fieldViewIDs 所有字段ID列表
	 */
	public void setFieldViewIDs(Vector<String> fieldViewIDs,String oldName,String newName) {
		// Stored even when the selector is disabled, so the next updateFieldViewSelection shows
		// the new list.
		this.fieldViewIDs = fieldViewIDs;
		// In this panel the selector is enabled only while a row is selected, so a disabled
		// selector means there is no row to refresh.
		if (!fieldViewSelector.isComEnabled()) {
			return;
		}
		try {
			dataLoading = true;
			// Saves the selector's current choice into the selected row first, without dialogs; an
			// invalid choice is simply not saved.
			applyRowFields(table.getSelectedRow(), false);
			
			// A renamed field ID is replaced in every row's stored list in place; for example,
			// with oldName "f1" and newName "f2", a row list [f1, f3] becomes [f2, f3].
			if(oldName != null && newName != null){
				for(int i=0;i<table.getRowCount();i++){
					List<String> list = (List<String>) table.data.getValueAt(i, valueTwo);
					if(list != null){
						for(int j=0;j<list.size();j++){
							if(oldName.equals(list.get(j))){
								list.set(j, newName);
							}
						}
					}
				}
			}
			
			updateFieldViewSelection(table.getSelectedRow());
		} finally {
			dataLoading = false;
		}
	}
	
	/**
	 * 检查行是否合法
	 * 
	 * @param row 行索引
	 * @return true合法；false：非法
	 */
	private boolean validateRow(int row) {
		// Same as applyRowFields with dialogs shown, so a valid selection is also stored into the
		// row.
		return applyRowFields(row, true);
	}

	/**
	 * 设置行字段列表
	 * 
	 * @param row 行
	 * @param showException 是否显示异常
	 */
	private boolean applyRowFields(int row, boolean showException) {
		// A negative row means no selection, which counts as valid.
		if (row < 0) {
			return true;
		}
		
		// 字段选择改变
		if (!fieldViewSelector.isValidData()) {
			return false;
		}
		String names[] = fieldViewSelector.getSelectedNames();
		// An empty selection is always rejected; the message appears only when showException is
		// true.
		if (names == null || names.length == 0) {
			if (showException) {
				JOptionPane.showMessageDialog(GVDql.appFrame,
						messages.getMessage("panelfieldcluster.emptyfieldlist")); // 字段列表为空
			}
			return false;
		}
		
		// 判断字段ID是否在其它字段集中
		for (String name : names) {
			// For each chosen field, the other rows are scanned, and the first row whose list
			// holds the field supplies the cluster ID for the message.
			String fcName = null;
			for (int i = 0; i < table.getRowCount(); i++) {
				if (i == row) {
					continue;
				}
				Object tmp = table.data.getValueAt(i, valueTwo); 
				if (tmp == null) {
					continue;
				}
				List<String> fieldNames = (List<String>) tmp;
				if (fieldNames.contains(name)) {
					fcName = (String) table.data.getValueAt(i, valueOne);
					break;
				}
			}
			// A field already held by another cluster stops the method only when showException is
			// true; otherwise the names are still stored below.
			if (fcName != null && showException) {
				JOptionPane.showMessageDialog(GVDql.appFrame,messages.getMessage("panelfieldcluster.existfvid",name,fcName)); 
				return false;
			}
		}
		
		// A fresh list replaces the row's list rather than changing the old one.
		List<String> list = new ArrayList<String>();
		for (String name : names) {
			list.add(name);
		}
		table.data.setValueAt(list, row, valueTwo);
		
		return true;
	}

	/**
	 * 更新字段选择列表
	 * 
	 * @param row 行
	 */
	private void updateFieldViewSelection(int row) {
		// With no selected row, the selector's current, already-selected and full name lists are
		// all cleared.
		if (row < 0) {
			fieldViewSelector.setExistNames(null);
			fieldViewSelector.setAlreadySelectedNames(null);
			fieldViewSelector.setNames(null, false, false);
			return;
		}
		
		List<String> list = (List<String>) table.data.getValueAt(row, valueTwo); 
		if (list != null) {
			// The row's fields are copied into a new Vector before being handed to the selector.
			Vector<String> existNames = new Vector<String>();
			existNames.addAll(list);
			fieldViewSelector.setExistNames(existNames);
		} else {
			fieldViewSelector.setExistNames(null);
		}

		// Gathers the fields held by every other row and passes them as already-selected names.
		Vector<String> alreadyExistNames = new Vector<String>();
		for (int i = 0; i < table.getRowCount(); i++) {
			if (i == row) {
				continue;
			}
			Object tmp = table.data.getValueAt(i, valueTwo);
			if (tmp == null) {
				continue;
			}
			List<String> fieldNames = (List<String>) tmp;
			alreadyExistNames.addAll(fieldNames);
		}
		fieldViewSelector.setAlreadySelectedNames(alreadyExistNames);
		// The full field-ID list is set last, after the row's own names and the other rows' names.
		fieldViewSelector.setNames(fieldViewIDs, false, true);
	}

	/**
	 * 更新按钮状态
	 */
	private void updateButtonState() {
		int row = table.getSelectedRow();
		// Only the selector follows the selection here; the four buttons are left as they are.
		boolean enabled = (row > -1);
		fieldViewSelector.setComEnabled(enabled);
	}

	/**
	 * 初始化组件
	 */
	private void initComponents() {
		final int column0 = 0; 
		final int column1 = 1;
		final int column2 = 2;
		final int column3 = 3;
		final int column4 = 4;
		final int column5 = 5;
		final int column8 = 8;
		final int row0 = 0;
		final int row1 = 1; 
		JPanel panelLeft = new JPanel(new GridBagLayout());
		JPanel panelRight = new JPanel(new GridBagLayout());
		
		add(panelLeft);
		add(panelRight);

		// 字段集列表
		panelLeft.add(titleLabel, GM.getGBC(row0, column0, true));
		GridBagConstraints gbc;
		gbc = GMDql.getGBC(row0, column1);
		// column3 and column8 also serve as pixel sizes: 3 on each side of a button, with 8 on the
		// right of the last button.
		gbc.insets = new Insets(column3, column3, column3, column3);
		panelLeft.add(addButton, gbc);
		gbc = GMDql.getGBC(row0, column2);
		gbc.insets = new Insets(column3, column3, column3, column3);
		panelLeft.add(deleteButton, gbc);
		gbc = GMDql.getGBC(row0, column3);
		gbc.insets = new Insets(column3, column3, column3, column3);
		panelLeft.add(upButton, gbc);
		gbc = GMDql.getGBC(row0, column4);
		gbc.insets = new Insets(column3, column3, column3, column8);
		panelLeft.add(downButton, gbc);
		gbc = GM.getGBC(row1, column0, true, true);
		// The scroll pane on row 1 spans five grid columns, under the title and the four buttons.
		gbc.gridwidth = column5;
		panelLeft.add(new JScrollPane(table), gbc);

		// 字段列表缩进
		panelRight.add(viewLabel, GM.getGBC(row0, column0, true));
		gbc = GM.getGBC(row1, column0, true, true);
		gbc.gridwidth = column5;
		panelRight.add(fieldViewSelector, gbc);

		// The field-list and original-ID columns stay in the data model but are not shown.
		table.setColumnVisible(fieldListColumnName, false); // 隐藏字段列表
		table.setColumnVisible(oldIdColumnName, false); // 隐藏旧的字段集ID列表

		// 增加字段集
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The selected row's choice must be valid and is saved before a new row is added;
				// otherwise the add stops after applyRowFields has shown its message.
				if(!validateRow(table.getSelectedRow())) {
					return;
				}

				try {
					dataLoading = true;
					table.acceptText();
					table.requestFocusInWindow();
					int row = table.addRow();
					// The new row gets an ID generated from the cluster title and the IDs already
					// in column 1; its original-ID and field-list cells stay empty, so no rename
					// is recorded for it.
					String newName = GMDql.getTableUniqueName(table, valueOne,
							GMDql.trimNameBlank(GCDql.TITLE_FIELD_CLUSTER)); // 字段集
					table.data.setValueAt(newName, row, valueOne);
					GMDql.scrollTableRowToVisible(table, row);
					updateFieldViewSelection(row);
					setDataChanged();
					updateButtonState();
				} finally {
					dataLoading = false;
				}
			}
		});

		// 删除字段集
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Any answer other than Yes, including closing the dialog, leaves the table
				// unchanged.
				int option = JOptionPane.showOptionDialog(GVDql.appFrame,
						messages.getMessage("panelfieldcluster.querydeletefieldcluster"), messages.getMessage("public.delete"),  //是否删除该字段集 删除
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
						null, null, null);
				if (option != JOptionPane.YES_OPTION) {
					return;
				}
				table.requestFocusInWindow();
				// A change is reported only when rows were actually removed, but the selector and
				// its enabled state are refreshed either way.
				if(table.deleteSelectedRows()){
					setDataChanged();	
				}
				updateFieldViewSelection(table.getSelectedRow());
				updateButtonState();
			}
		});

		// 上移字段集
		upButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				table.requestFocusInWindow();
				// A result of -1 means no row moved, so no change is reported.
				if(table.shiftUp() > -1){
					setDataChanged();	
				}
			}
		});

		// 下移字段集
		downButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				table.requestFocusInWindow();
				if(table.shiftDown() > -1){
					setDataChanged();
				}
			}
		});

		// Runs after the columns are hidden and the listeners added; the following
		// updateButtonState disables the selector because the table starts empty.
		GMDql.initTable(table);
		updateButtonState();
	}
}
