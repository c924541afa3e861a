/*
 * Shows a list of names in a scrollable table, one row each, with a row index, the name and any
 * extra given columns, and a final check-box column for picking rows. setNames fills the rows,
 * optionally filtering by regex and restoring earlier picks from selectedMap. The getters then
 * read the ticked rows back. Edits to the check-box column pass through the table's setValueAt
 * override, which keeps selectedMap and the header's select-all flag in step. The header check box
 * and selectAll tick or clear every row at once. The empty protected and public methods are hooks
 * that subclasses override to react to focus, tick and double-click events.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.app.common.Section;
import com.quatafen.common.IntArrayList;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.swing.CheckBoxRenderer;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.plaf.metal.MetalBorders;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class TableSelectName extends JScrollPane {
	private static final long serialVersionUID = 1L;

	public static final int COL_NAME = 1;
	/**
	 * Held per instance and set by the constructor to the column of the last given name.
	 */
	private int titleCol = 2;
	/**
	 * Index of the check-box column, always the last column; the constructor sets it to the number
	 * of given names plus one.
	 */
	private int selectCol = 2;

	private static MessageManager messageManager = IdeDqlMessage.get();
	private static final String indexColName = messageManager
			.getMessage("tableselectname.index");
	private static final String nameColName = messageManager
			.getMessage("tableselectname.name");
	private static final String selectColName = messageManager
			.getMessage("tableselectname.select");
	/**
	 * Header text of the title column, passed to verifyColumnData when validating.
	 */
	private String titleColName = null;

	private JTableEx table;
	/**
	 * True while every row is ticked; drives the header check box and flips on each header click.
	 */
	private boolean allSelected = false;

	private Vector<String> existNames;
	/**
	 * Set only while setNames rebuilds the rows, so the setValueAt override skips its hooks and
	 * bookkeeping during that time.
	 */
	private boolean settingNames = false;
	private String filter = null;
	protected int lastSelectedRow = -1;

	private Component parent;
	private boolean existColor = true;
	private Vector<String> titles;

	/**
	 * Remembers each name's tick state by name, so setNames(names, true) can restore picks after
	 * the rows are rebuilt or refiltered.
	 */
	private Map<String, Boolean> selectedMap = new HashMap<String, Boolean>();
	private Vector<String> alreadySelectedNames;

	public TableSelectName(Component parent) {
		this(parent, nameColName);
	}

	public TableSelectName(Component parent, String dispName) {
		this(parent, new String[] { dispName == null ? nameColName : dispName });
	}

	/**
	 * Lays out the columns as index, the given names, then select. For example, {"Name","Title"}
	 * gives {index, Name, Title, select}, with selectCol 3, titleCol 2 and titleColName "Title".
	 * One given name makes titleCol equal COL_NAME.
	 */
	public TableSelectName(Component parent, String[] colNames) {
		super();
		this.parent = parent;
		String[] tableColNames = new String[colNames.length + 2];
		System.arraycopy(colNames, 0, tableColNames, 1, colNames.length);
		tableColNames[0] = indexColName;
		tableColNames[colNames.length + 1] = selectColName;
		selectCol = colNames.length + 1;
		titleColName = colNames[colNames.length - 1];
		titleCol = colNames.length;
		table = new JTableEx(tableColNames) {
			private static final long serialVersionUID = 1L;

			// Stores the value and, unless setNames is running, reports the change. For a tick it
			// records the name in selectedMap, then scans every row: one row differing from the
			// new value clears allSelected, while all rows matching makes allSelected equal the
			// new value and fires allRowsSelected with isHeaderClicked false.
			public void setValueAt(Object aValue, int row, int column) {
				if (!isItemDataChanged(row, column, aValue))
					return;
				super.setValueAt(aValue, row, column);

				if (settingNames)
					return;
				setDataChanged();
				if (column == selectCol) {
					boolean selected = aValue != null && (Boolean) aValue;
					rowSelectedChanged(row, selected);
					Object name = data.getValueAt(row, COL_NAME);
					selectedMap.put((String) name, new Boolean(selected));
					for (int i = 0; i < getRowCount(); i++) {
						Object tmp = data.getValueAt(i, selectCol);
						boolean rSelected = tmp != null && ((Boolean) tmp).booleanValue();
						if (selected != rSelected) {
							allSelected = false;
							table.getTableHeader().repaint();
							return;
						}
					}
					allSelected = selected;
					allRowsSelected(allSelected, false);
					table.getTableHeader().repaint();
				}
			}

			public void rowfocusChanged(int oldRow, int newRow) {
				TableSelectName.this.lastSelectedRow = newRow;
				TableSelectName.this.rowChanged(oldRow, newRow);
			}

			// Only double-clicks on a real row of the name column reach selectName.
			public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
				if (col != COL_NAME || row <= -1) {
					return;
				}
				selectName(row, col);
			}
		};
		initTable();
	}

	/**
	 * 双击选择项时调用
	 * @param row 行
	 * @param col 列
	 */
	protected void selectName(int row, int col) {
	}

	public void setExistColor(boolean existColor) {
		this.existColor = existColor;
	}

	public int getSelectedRow() {
		return table.getSelectedRow();
	}

	public void rowChanged(int oldRow, int newRow) {
	}

	public void rowSelectedChanged(int row, boolean selected) {
	}

	public void allRowsSelected(boolean allSelected, boolean isHeaderClicked) {
	}

	public int getRowCount() {
		return table.getRowCount();
	}

	public Object getValueAt(int row, int col) {
		return table.data.getValueAt(row, col);
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public void setTitles(Vector<String> titles) {
		this.titles = titles;
	}

	/**
	 * Validation is delegated to the table for the title column alone.
	 */
	public boolean isValidData() {
		if (!table.verifyColumnData(titleCol, titleColName, true, parent)) {
			return false;
		}
		return true;
	}

	/**
	 * Collects the title column of every row in row order, which is the name column itself when
	 * only one name column was given.
	 */
	public Vector<String> getNewNames() {
		table.acceptText();
		Vector<String> newNames = new Vector<String>();
		for (int i = 0; i < table.getRowCount(); i++) {
			newNames.add((String) table.data.getValueAt(i, titleCol));
		}
		return newNames;
	}

	public synchronized void setNames(Vector<String> names) {
		setNames(names, false, false);
	}

	public synchronized void setNames(Vector<String> names, boolean remenberSelected) {
		setNames(names, remenberSelected, false);
	}

	/**
	 * Rebuilds every row from names. An invalid filter regex is silently ignored, leaving the rows
	 * unfiltered. A null list leaves the table empty, and finally still clears settingNames.
	 */
	public synchronized void setNames(Vector<String> names, boolean remenberSelected,
			boolean selectExist) {
		try {
			settingNames = true;
			table.acceptText();
			table.removeAllRows();
			table.clearSelection();
			allSelected = false;
			if (!remenberSelected) {
				selectedMap.clear();
			}
			if (names == null) {
				return;
			}
			int size = names.size();
			Pattern p = null;
			if (StringUtils.isValidString(filter)) {
				try {
					p = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
				} catch (Throwable t) {
				}
			}
			// Starts true for a non-empty list and drops to false at the first unticked row that
			// is inserted.
			boolean isAllSelected = size > 0 ? true : false;
			for (int i = 0; i < size; i++) {
				String name = (String) names.get(i);
				Matcher m;
				// Unmatched names are skipped, but i still counts them. So names {"a","b","c"}
				// with filter "^b" inserts one row with index 2 and titles.get(1), before
				// resetIndex runs.
				if (p != null && !(m = p.matcher(name)).find()) {
					continue;
				}
				Boolean selected = Boolean.FALSE;
				// When remembering, a name with no entry in selectedMap starts unticked. The map
				// is not updated here, so earlier entries survive.
				if (remenberSelected) {
					Object tmp = selectedMap.get(name);
					if (tmp != null && (tmp instanceof Boolean)) {
						selected = (Boolean) tmp;
					}
				} else {
					// Without remembering, a name is pre-ticked only when selectExist is true and
					// existNames contains it.
					if (selectExist && existNames != null)
						selected = new Boolean(existNames.contains(name));
				}
				if (titles != null) {
					// titles is indexed by the position in names, so it needs at least as many
					// entries as names.
					table.insertRow(-1, new Object[] { new Integer(i + 1), name,
							titles.get(i), selected }, false);
				} else {
					table.insertRow(-1, new Object[] { new Integer(i + 1),
							name, selected }, false);
				}
				if (!selected)
					isAllSelected = false;
				if (!remenberSelected) {
					selectedMap.put(name, selected);
				}
			}
			table.resetIndex();
			if (table.getRowCount() > 0)
				table.selectRow(0);
			if (isAllSelected) {
				allSelected = true;
				table.getTableHeader().repaint();
			}
			repaint();
		} finally {
			settingNames = false;
		}
	}

	public String[] getSelectedNames() {
		return getSelectedValues(COL_NAME);
	}

	public String[] getSelectedTitles() {
		return getSelectedValues(titleCol);
	}

	/**
	 * Returns the values in col of ticked rows, skipping any that fail isValidString, or null when
	 * none remain.
	 */
	private String[] getSelectedValues(int col) {
		table.acceptText();
		int count = table.getRowCount();
		Section sec = new Section();
		for (int i = 0; i < count; i++) {
			Object tmp = table.data.getValueAt(i, selectCol);
			if (tmp != null && ((Boolean) tmp).booleanValue()) {
				tmp = table.data.getValueAt(i, col);
				if (!StringUtils.isValidString(tmp)) {
					continue;
				}
				String name = (String) tmp;
				sec.addSection(name);
			}
		}
		String[] names = sec.toStringArray();
		if (names == null || names.length == 0)
			return null;
		return names;
	}

	/**
	 * Row numbers of ticked rows in ascending order, or null for an empty table or when nothing is
	 * ticked.
	 */
	public int[] getSelectedIndexes() {
		table.acceptText();
		int count = table.getRowCount();
		if (count == 0)
			return null;
		IntArrayList list = new IntArrayList();
		for (int i = 0; i < count; i++) {
			if (isRowSelected(i)) {
				list.addInt(i);
			}
		}
		if (list.isEmpty())
			return null;
		return list.toIntArray();
	}

	public boolean isRowSelected(int row) {
		Object s = table.data.getValueAt(row, selectCol);
		return s != null && (Boolean) s;
	}

	/**
	 * Writes to data directly rather than through the setValueAt override above.
	 */
	public void setRowSelected(int row, boolean selected) {
		table.data.setValueAt(new Boolean(selected), row, selectCol);
		table.acceptText();
	}

	public void setExistNames(Vector<String> existNames) {
		this.existNames = existNames;
	}

	public void setAlreadySelectedNames(Vector<String> names) {
		this.alreadySelectedNames = names;
	}

	public void setComEnabled(boolean enabled) {
		table.setEnabled(enabled);
	}

	public boolean isComEnabled() {
		return table.isEnabled();
	}

	private void initTable() {
		this.getViewport().add(table);
		GMDql.initTable(table);
		table.setColumnEditable(COL_NAME, false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JTableHeader header = table.getTableHeader();
		// A press on the select column's header toggles every row; presses are ignored while the
		// table is disabled.
		header.addMouseListener(new MouseAdapter() {

			public void mousePressed(MouseEvent e) {
				if (!table.isEnabled()) {
					return;
				}
				int col = table.columnAtPoint(e.getPoint());
				if (col == selectCol) {
					selectAll(!allSelected);
					setDataChanged();
				}
			}
		});

		int selectWidth = 75;
		// Each paint builds a fresh check box mirroring allSelected, so repainting the header is
		// enough to update it.
		table.getColumn(selectCol).setHeaderRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				JCheckBox cb = new JCheckBox(messageManager.getMessage("tableselectname.select"));
				cb.setSelected(allSelected);
				JPanel p = new JPanel(new BorderLayout());
				p.add(cb, BorderLayout.CENTER);
				p.setFont(table.getFont());
				p.setBorder(new MetalBorders.TableHeaderBorder());
				p.setPreferredSize(new Dimension(selectWidth, 20));
				return p;
			}
		});

		table.setColumnFixedWidth(selectCol, selectWidth);
		initCheckColumn(selectColName);
		table.getColumn(COL_NAME)
				.setCellRenderer(new DefaultTableCellRenderer() {
					private static final long serialVersionUID = 1L;

					public Component getTableCellRendererComponent(
							JTable table, Object value, boolean isSelected,
							boolean hasFocus, int row, int column) {
						Component c = super.getTableCellRendererComponent(
								table, value, isSelected, hasFocus, row, column);
						c.setForeground(Color.BLACK);
						// 已选
						if (existColor) {
							if (alreadySelectedNames != null) {
								if (alreadySelectedNames.contains(value)) {
									c.setForeground(Color.BLUE);
								}
							} else {
								if (existNames != null
										&& existNames.contains(value)) {
									c.setForeground(Color.BLUE);
								}
							}
						}
						return c;
					}
				});

		// Dragging offers the ticked names, not the focused row, as a copy; nothing starts when no
		// row is ticked.
		DragGestureListener dgl = new DragGestureListener() {
			public void dragGestureRecognized(DragGestureEvent dge) {
				try {
					String[] names = getSelectedNames();
					if (names == null) {
						return;
					}
					Transferable tf = new TransferableObject(names);
					if (tf != null) {
						dge.startDrag(Cursor
								.getPredefinedCursor(Cursor.HAND_CURSOR), tf);
					}
				} catch (Exception x) {
					GMDql.showException(parent, x);
				}
			}
		};
		DragSource ds = DragSource.getDefaultDragSource();
		ds.createDefaultDragGestureRecognizer(table, DnDConstants.ACTION_COPY,
				dgl);
	}

	private void initCheckColumn(String columnName) {
		JCheckBox checkBoxEditor = new JCheckBox();
		// Each click on the editor check box is forwarded to the table's stateChanged.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				table.stateChanged(new ChangeEvent(e.getSource()));
			}
		};
		checkBoxEditor.addActionListener(al);
		checkBoxEditor.setHorizontalAlignment(JLabel.CENTER);
		DefaultCellEditor cellEditor = new DefaultCellEditor(checkBoxEditor) {
			private static final long serialVersionUID = 1L;

			// Returning true for any event lets a single click start editing the check box.
			public boolean isCellEditable(EventObject anEvent) {
				return true;
			}

			public Component getTableCellEditorComponent(JTable table,
					Object value, boolean isSelected, int row, int column) {
				Component c = super.getTableCellEditorComponent(table, value,
						isSelected, row, column);
				if (isSelected) {
					c.setForeground(table.getSelectionForeground());
					c.setBackground(table.getSelectionBackground());
				} else {
					c.setForeground(table.getForeground());
					c.setBackground(table.getBackground());
				}
				c.setEnabled(true);
				// The parameter table shadows the field here, hence TableSelectName.this.table. A
				// name in alreadySelectedNames gets a disabled check box so it cannot be toggled
				// again.
				if (alreadySelectedNames != null) {
					// 已经选择的不允许再次选择
					String name = (String) TableSelectName.this.table.data.getValueAt(row, COL_NAME);
					if (alreadySelectedNames.contains(name)) {
						c.setEnabled(false);
					}
				}
				return c;
			}
		};
		TableCellRenderer cellRenderer = new CheckBoxRenderer();
		TableColumn col = table.getColumn(columnName);
		col.setCellEditor(cellEditor);
		col.setCellRenderer(cellRenderer);
	}

	/**
	 * Writes every row's tick straight to data and records each name in selectedMap, then repaints
	 * the header and fires allRowsSelected with isHeaderClicked true. The header click calls
	 * setDataChanged itself afterwards.
	 */
	public void selectAll(boolean selected) {
		allSelected = selected;
		int count = table.getRowCount();
		for (int r = 0; r < count; r++) {
			table.data.setValueAt(new Boolean(allSelected), r, selectCol);
			selectedMap.put((String) table.data.getValueAt(r, COL_NAME), new Boolean(
					allSelected));
		}
		table.getTableHeader().repaint();
		allRowsSelected(this.allSelected, true);
	}

	protected void setDataChanged() {
	}


}
