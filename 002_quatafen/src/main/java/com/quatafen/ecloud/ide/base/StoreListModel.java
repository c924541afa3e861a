/*
 * List model of the configured remote stores, filled once at construction from
 * RemoteStoreManager's current list. Nothing in this class listens for later manager changes, so a
 * caller that adds, replaces or removes entries here must make the same change in the manager.
 * Lookups walk the elements in list order.
 */
package com.quatafen.ecloud.ide.base;

import com.quatafen.common.StringUtils;
import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.env.RemoteStoreManager;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;

public class StoreListModel extends DefaultListModel<RemoteStore> implements
		Serializable {
	private static final long serialVersionUID = 1L;

	public StoreListModel() {
		loadStoreConfigs();
	}

	public int size() {
		return super.getSize();
	}

	public RemoteStore getStoreConfig(int i) {
		return (RemoteStore) getElementAt(i);
	}

	/**
	 * Compares names ignoring case and returns the first match; a name failing
	 * StringUtils.isValidString, or one matching no element, gives null.
	 */
	public RemoteStore getRemoteStore(String name) {
		if (!StringUtils.isValidString(name))
			return null;
		Enumeration<RemoteStore> enu = super.elements();
		RemoteStore c = null;
		String cn;
		while (enu.hasMoreElements()) {
			c = (RemoteStore) enu.nextElement();
			cn = c.getName();
			if (name.equalsIgnoreCase(cn))
				return c;
		}
		return null;
	}

	public void addRemoteStore(RemoteStore rs) {
		super.addElement(rs);
	}

	public void setRemoteStore(int i, RemoteStore rs) {
		super.setElementAt(rs, i);
	}

	public void insertRemoteStore(int i, RemoteStore rs) {
		super.insertElementAt(rs, i);
	}

	public void removeRemoteStore(int i) {
		super.removeElementAt(i);
	}

	public void removeAll() {
		super.removeAllElements();
	}

	protected void loadStoreConfigs() {
		List<RemoteStore> list = RemoteStoreManager.instance().getAll();
		for (RemoteStore s : list) {
			addElement(s);
		}
	}

	/**
	 * True when getRemoteStore finds a store, so this check also ignores case.
	 */
	public boolean existName(String name) {
		RemoteStore sc = getRemoteStore(name);
		if (sc != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a new Vector with one name per element, in list order, which the caller may change
	 * freely.
	 */
	public Vector<String> listNames() {
		Enumeration<RemoteStore> enu = super.elements();
		Vector<String> names = new Vector<String>();
		RemoteStore c;
		while (enu.hasMoreElements()) {
			c = (RemoteStore) enu.nextElement();
			names.add(c.getName());
		}
		return names;
	}
}
