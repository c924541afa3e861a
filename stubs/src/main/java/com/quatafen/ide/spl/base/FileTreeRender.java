// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.spl.base;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders a FileTreeNodeEE: its check box when it has one, then its icon and title.
 */
public class FileTreeRender extends DefaultTreeCellRenderer {
	private static final long serialVersionUID = 1L;

	private final JCheckBox checkBox = new JCheckBox();
	private final JPanel panel = new JPanel(new BorderLayout());

	public FileTreeRender() {
		checkBox.setOpaque(false);
		panel.setOpaque(false);
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		if (!(value instanceof FileTreeNodeEE)) {
			return this;
		}
		FileTreeNodeEE node = (FileTreeNodeEE) value;
		setText(node.getTitle());
		if (node.getDispIcon() != null) {
			setIcon(node.getDispIcon());
		}
		if (!node.isCheckNode()) {
			return this;
		}
		byte state = node.getSelectedState();
		checkBox.setSelected(state != 0);
		// partly checked: shown checked but greyed
		checkBox.setEnabled(state != 2 && tree.isEnabled());
		panel.removeAll();
		panel.add(checkBox, BorderLayout.WEST);
		panel.add(this, BorderLayout.CENTER);
		return panel;
	}
}
