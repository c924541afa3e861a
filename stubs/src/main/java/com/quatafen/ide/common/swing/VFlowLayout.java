// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.common.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the visible components out top to bottom, each at its preferred height and at the
 * container's width.
 */
public class VFlowLayout implements LayoutManager {
	private int hgap = 5;
	private int vgap = 5;

	public VFlowLayout() {
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, false);
	}

	private Dimension layoutSize(Container parent, boolean preferred) {
		synchronized (parent.getTreeLock()) {
			int w = 0, h = 0, n = 0;
			for (Component c : parent.getComponents()) {
				if (!c.isVisible()) {
					continue;
				}
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				w = Math.max(w, d.width);
				h += d.height;
				n++;
			}
			if (n > 1) {
				h += (n - 1) * vgap;
			}
			Insets in = parent.getInsets();
			return new Dimension(w + in.left + in.right + 2 * hgap, h + in.top + in.bottom + 2 * vgap);
		}
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets in = parent.getInsets();
			int x = in.left + hgap;
			int y = in.top + vgap;
			int w = Math.max(0, parent.getWidth() - in.left - in.right - 2 * hgap);
			for (Component c : parent.getComponents()) {
				if (!c.isVisible()) {
					continue;
				}
				Dimension d = c.getPreferredSize();
				c.setBounds(x, y, w, d.height);
				y += d.height + vgap;
			}
		}
	}
}
