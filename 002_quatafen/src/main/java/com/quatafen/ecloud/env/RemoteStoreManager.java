/*
 * Keeps one process-wide registry of remote stores built from the RaqsoftConfig store list, plus
 * an optional default store. init rebuilds the list, creating each store through newRemoteStore,
 * which asks ComputeEnv for a provider of the configured type and attaches the provider's option
 * and cache system. save writes the list and the default's name back into a config. Lookups by
 * name fall back to the default when the name is not a valid string, and closeAll closes every
 * registered store.
 */
package com.quatafen.ecloud.env;

import com.quatafen.app.config.RaqsoftConfig;
import com.quatafen.app.config.RemoteStoreConfig;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class RemoteStoreManager {
	private RemoteStoreManager() {
	}

	private List<RemoteStore> remoteStoreList = new ArrayList<RemoteStore>(); // 远程存储库列表
	private RemoteStore defaultRemoteStore = null; // 默认存储库

	private static RemoteStoreManager manager = null;

	/**
	 * Lazily creates the single manager; the second null check inside the lock stops two threads
	 * that both saw null from each creating an instance.
	 */
	public static RemoteStoreManager instance() {
		if (manager == null) {
			synchronized (RemoteStoreManager.class) {
				if (manager == null) {
					manager = new RemoteStoreManager();
				}
			}
		}
		return manager;
	}

	/**
	 * 用配置RemoteStoreConfig配置远程存储库
	 */
	public void init(RaqsoftConfig config) throws Exception {
		List<RemoteStoreConfig> configList = config.getRemoteStoreList();
		// A config without a store list returns before clear, so the current stores and default
		// stay as they were.
		if (configList == null) {
			return;
		}
		String defaultName = config.getDefaultRemoteStore();
		// After clearing, the default is replaced only when a store's name equals defaultName; if
		// none matches, the earlier default object stays set.
		remoteStoreList.clear();
		for (RemoteStoreConfig rsc : configList) {
			// newRemoteStore builds the provider, option and cache first; setRemoteStoreConfig
			// then attaches this entry's settings.
			RemoteStore rs = newRemoteStore(rsc.getType());
			rs.setRemoteStoreConfig(rsc);
			remoteStoreList.add(rs);
			if (defaultName != null && defaultName.equals(rs.getName())) {
				setDefault(rs);
			}
		}
	}

	/**
	 * 获取所有远程存储库
	 * 
	 * @return
	 */
	public List<RemoteStore> getAll() {
		// Returns the live list, so changes made by callers alter the registry itself.
		return remoteStoreList;
	}

	public void setDefault(RemoteStore remoteStore) {
		this.defaultRemoteStore = remoteStore;
	}

	public RemoteStore getDefault() {
		return this.defaultRemoteStore;
	}

	/**
	 * 根据名称取远程存储库
	 * 
	 * @param name        远程存储库名称
	 * @return
	 */
	public RemoteStore getRemoteStore(String name) {
		// A name that StringUtils.isValidString rejects selects the default store, while a valid
		// name with no match returns null rather than the default.
		if (!StringUtils.isValidString(name)) {
			return defaultRemoteStore;
		}
		for (RemoteStore rs : remoteStoreList) {
			if (name.equals(rs.getName())) {
				return rs;
			}
		}
		return null;
	}

	/**
	 * 关闭所有存储库
	 */
	public void closeAll() {
		for (RemoteStore rs : remoteStoreList) {
			rs.close();
		}
	}

	public void addRemoteStore(RemoteStore rs) {
		remoteStoreList.add(rs);
	}

	public void removeRemoteStore(RemoteStore rs) {
		this.remoteStoreList.remove(rs);
	}

	/**
	 * The index must already exist in the list; List.set throws IndexOutOfBoundsException
	 * otherwise.
	 */
	public void setRemoteStore(int index, RemoteStore rs) {
		this.remoteStoreList.set(index, rs);
	}

	/**
	 * 保存RaqsoftConfig
	 * 
	 * @param config
	 */
	public void save(RaqsoftConfig config) {
		List<RemoteStoreConfig> list = new ArrayList<RemoteStoreConfig>();
		for (RemoteStore rs : this.remoteStoreList) {
			list.add(rs.getRemoteStoreConfig());
		}
		config.setRemoteStoreList(list);
		// Only the default's name is saved, so a later init finds it again by matching store
		// names.
		config.setDefaultRemoteStore(this.defaultRemoteStore == null ? null : defaultRemoteStore.getName());
	}

	/**
	 * The option is applied with false as the second argument; if that throws, the error is logged
	 * and the store is still returned with its provider and cache system set.
	 */
	public static RemoteStore newRemoteStore(String type) {
		RemoteStore rs = new RemoteStore();
		rs.getRemoteStoreConfig().setType(type);
		StoreProvider sp = ComputeEnv.createStoreProvider(type);
		StoreOption storeOption = sp.createOption();
		rs.setStoreProvider(sp);
		try {
			rs.setStoreOption(storeOption, false);
		} catch (Exception e) {
			Logger.error(e);
		}
		rs.setCacheSystem(sp.createCacheSystem());
		return rs;
	}

}
