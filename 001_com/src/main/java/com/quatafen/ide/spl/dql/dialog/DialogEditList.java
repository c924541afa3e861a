/*
 * Modal dialog that lets the user edit a comma-separated list as rows of a table whose column 1
 * holds each item. A caller passes text to setList, shows the dialog, and after it closes reads
 * getOption and then getList. fillList splits text on commas into appended rows, and buildList
 * joins column 1 back with commas. The button handler reuses these two helpers for the clipboard,
 * so copy and paste use the same comma format as setList and getList.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.base.JTableEx;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class DialogEditList extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	private static final String title = IdeDqlMessage.get().getMessage(
			"dialogeditlist.labeltitle");
	private static final String alias = IdeDqlMessage.get().getMessage(
			"dialogeditlist.alias");
	private final String okText = IdeDqlMessage.get().getMessage("button.ok");
	private final String cancelText = IdeDqlMessage.get().getMessage(
			"dialogeditlist.cancel");
	private final String addText = IdeDqlMessage.get().getMessage("button.add");
	private final String deleteText = IdeDqlMessage.get().getMessage(
			"button.delete");
	private final String upText = IdeDqlMessage.get().getMessage("button.up");
	private final String downText = IdeDqlMessage.get().getMessage("button.down");
	private final String selectAllText = IdeDqlMessage.get().getMessage(
			"button.selectall");
	private final String copyText = IdeDqlMessage.get().getMessage("button.copy");
	private final String pasteText = IdeDqlMessage.get().getMessage(
			"button.paste");
	
	/**
	 * Index of the column that holds the items. buildList reads this field, but fillList and the
	 * OK check use the literal 1, so all three must change together.
	 */
	private final int nameColumn = 1;

	private JButton okButton = new JButton(), cancelButton = new JButton(),addButton = new JButton(),
			deleteButton = new JButton(), upButton = new JButton(), 
			downButton = new JButton(),selectAllButton = new JButton(),
			copyButton = new JButton(),pasteButton = new JButton();
	private JTableEx table = new JTableEx(IdeDqlMessage.get().getMessage(
			"tableselectname.index")
			+ "," + alias);
	/**
	 * Stays -1 unless the OK or Cancel branch of actionPerformed sets it.
	 */
	private int option = -1;

	public DialogEditList() {
		super(GVDql.appFrame, title, true);
		try {
			initComponents();
			setSize(500, 400);
			GMDql.setDialogDefaultButton(this, okButton, cancelButton);
		} catch (Exception ex) {
			GMDql.showException(this, ex);
		}
	}

	public int getOption() {
		return option;
	}

	/**
	 * Rows already in the table are kept; the items are appended without being selected, and then
	 * the first row is selected if any rows exist.
	 */
	public void setList(String listStr) {
		fillList(listStr, false);
		if (table.getRowCount() > 0)
			table.selectRow(0);
	}

	private void fillList(String strList,boolean selectList){
		table.clearSelection();
		int size = 0;
		if(strList!=null){
			// String.split drops trailing empty items, so "a,b," gives two rows, while "a,,b"
			// gives three rows with an empty middle one.
			String[] datas = strList.split(",");
			size = datas.length;
			for (int i = 0; i < size; i++) {
				if (datas[i] != null) {
					int r = table.addRow();
					table.data.setValueAt(datas[i], r, 1);
				}
			}
		}

		// Selects the last size rows of the table. With 3 rows already present and "x,y" pasted,
		// the count reaches 5, so endRow is 4 and startRow is 3.
		if(selectList){
			int endRow = table.getRowCount()-1;
			int startRow = endRow -size+1;
			if(startRow>=0 && endRow>=0){
				table.setRowSelectionInterval(startRow, endRow);
			}
		}
	}

	public String getList() {
		return buildList(false);
	}

	/**
	 * 编译序列
	 * 
	 * @param caseSelected:是否由选择的行生成
	 */
	private String buildList(boolean caseSelected) {
		table.acceptText();
		int rowCount = table.getRowCount();
		// When copying with a selection, rowCount becomes the number of selected rows, so the test
		// below keeps only those rows; with no selection it stays the full count and every row is
		// taken. For example, 4 rows with rows 1 and 3 selected gives rowCount 2, and the output
		// comes from those two rows only.
		if (caseSelected) {
			int[] rows = table.getSelectedRows();
			if (rows != null && rows.length > 0) {
				rowCount = rows.length;
			}
		}
		StringBuffer buf = new StringBuffer();
		for (int r = 0; r < table.getRowCount(); r++) {
			if (rowCount==table.getRowCount()|| table.isRowSelected(r)) {
				if (buf.length() > 0) {
					buf.append(",");
				}
				Object name = table.getValueAt(r, nameColumn);
				// A null cell becomes an empty item but still gets its comma, so "a", null, "c"
				// gives "a,,c".
				buf.append(name == null ? "" : ((String) name));
			}
		}
		return buf.toString();
	}

	private void initComponents() throws Exception {
		this.getContentPane().setLayout(new BorderLayout());

		initButton(okButton, okText, 'O');
		initButton(cancelButton, cancelText, 'N');
		initButton(addButton, addText, 'A');
		initButton(deleteButton, deleteText, 'D');
		initButton(upButton, upText, 'U');
		initButton(downButton, downText, 'W');
		initButton(selectAllButton, selectAllText, 'L');
		initButton(copyButton, copyText, 'C');
		initButton(pasteButton, pasteText, 'X');
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel panelEast = new JPanel(new VFlowLayout());
		panelEast.add(okButton);
		panelEast.add(cancelButton);
		// The empty panels act as spacers between the OK/Cancel group, the row-editing group and
		// the clipboard group.
		panelEast.add(new JPanel());
		panelEast.add(addButton);
		panelEast.add(deleteButton);
		panelEast.add(upButton);
		panelEast.add(downButton);
		panelEast.add(new JPanel());
		panelEast.add(selectAllButton);
		panelEast.add(copyButton);
		panelEast.add(pasteButton);
		this.getContentPane().add(panelEast, BorderLayout.EAST);
		GMDql.initTable(table);
	}

	private void initButton(JButton button, String text, char mnemonic) {
		button.setText(text);
		button.setMnemonic(mnemonic);
		button.addActionListener(this);
	}

	public void actionPerformed(ActionEvent e) {
		Object c = e.getSource();
		if (c == okButton) {
			// The dialog closes only when column 1 passes the table's check; otherwise it stays
			// open and option is unchanged.
			if(!table.verifyColumnData(1, alias, true, this)){
				return;
			}
			option = JOptionPane.OK_OPTION;
			dispose();
		} else if (c == cancelButton) {
			option = JOptionPane.CANCEL_OPTION;
			dispose();
		} else if (c == addButton) {
			table.addRow();
		} else if (c == deleteButton) {
			table.deleteSelectedRows();
		} else if (c == upButton) {
			table.shiftUp();
		} else if (c == downButton) {
			table.shiftDown();
		} else if (c == selectAllButton) {
			table.setRowSelectionInterval(0, table.getRowCount()-1);
		} else if (c == copyButton){
			int[] rows = table.getSelectedRows();
			if (rows == null || rows.length == 0){
				int count = table.getRowCount();
				rows = new int[count];
				for (int i=0; i<count; i++){
					rows[i] = i;
				}
			}
			// Copies the selected rows as one comma-joined string, or all rows when none are
			// selected.
			String listStr = buildList(true);
			GMDql.clipBoard(listStr);
		} else if (c == pasteButton){
			String listStr = GMDql.clipBoard();
			// Only text that StringUtils.isValidString accepts is pasted; it is appended and
			// selected, and the existing rows stay in place.
			if(StringUtils.isValidString(listStr)){
				fillList(listStr,true);
			}
		}
	}
}
