/*
 * Renders each store cell by passing its display name to one shared DefaultListCellRenderer, then
 * replacing the font with a bold or plain variant of the list's own font according to the store's
 * connection state.
 */
package com.quatafen.ecloud.ide.base;

import com.quatafen.ecloud.env.RemoteStore;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Shows each remote store by its name; a connected store is drawn in bold.
 */
public class StoreRenderer implements ListCellRenderer<RemoteStore> {
	private DefaultListCellRenderer renderer = new DefaultListCellRenderer();

	public Component getListCellRendererComponent(JList<? extends RemoteStore> list, RemoteStore value, int index,
			boolean isSelected, boolean cellHasFocus) {
		// A null store and a store with a null name both become an empty label, so the delegate
		// never receives null text.
		String name = value == null ? "" : value.getName();
		Component c = renderer.getListCellRendererComponent(list, name == null ? "" : name, index, isSelected,
				cellHasFocus);
		Font font = list.getFont();
		if (font != null) {
			boolean connected = value != null && value.isConnected();
			c.setFont(font.deriveFont(connected ? Font.BOLD : Font.PLAIN));
		}
		return c;
	}
}
