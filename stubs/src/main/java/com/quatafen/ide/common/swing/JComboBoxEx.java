// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.common.swing;

import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box that can show display texts for a list of codes (x_setData / x_getSelectedItem).
 */
public class JComboBoxEx extends JComboBox<Object> {
	private static final long serialVersionUID = 1L;

	/**
	 * Codes at the same indexes as the shown items.
	 */
	private Vector<Object> codes = new Vector<Object>();

	public JComboBoxEx() {
		super();
	}

	/**
	 * Shows disps; x_getSelectedItem gives the code at the selected index.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void x_setData(Vector codeData, Vector dispData) {
		codes = new Vector<Object>(codeData);
		setModel(new DefaultComboBoxModel<Object>(new Vector<Object>(dispData)));
	}

	/**
	 * The code of the selected item, or null when nothing is selected.
	 */
	public Object x_getSelectedItem() {
		int index = getSelectedIndex();
		if (index < 0 || index >= codes.size()) {
			return null;
		}
		return codes.get(index);
	}

	/**
	 * Shows the items; each item is its own code.
	 */
	public void setListData(Vector<?> data) {
		codes = new Vector<Object>(data);
		setModel(new DefaultComboBoxModel<Object>(new Vector<Object>(data)));
	}
}
