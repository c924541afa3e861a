/*
 * Swing list of RemoteStore entries backed by a StoreListModel and drawn by a StoreRenderer; a
 * failure creating the renderer is shown to the user instead of being thrown.
 */
package com.quatafen.ecloud.ide.base;

import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ide.common.GM;

import java.awt.Component;

import javax.swing.JList;

public class ListStore extends JList<RemoteStore> {
	/**
	 * id
	 */
	private static final long serialVersionUID = 1L;
	
	public ListStore(Component parent, StoreListModel model) {
		setModel(model);
		
		try{
			setCellRenderer(new StoreRenderer());
		}catch (Exception e) {
			GM.showException(parent, e);
		}
	}
}
