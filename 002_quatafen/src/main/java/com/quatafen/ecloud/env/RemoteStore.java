/*
 * Holds one named remote store: its option, its provider and its cache system. Connecting, closing
 * and the connected state are all delegated to the option. setRemoteStoreConfig needs the option
 * and cache system to be set beforehand, then pushes the config into both.
 */
package com.quatafen.ecloud.env;

import com.quatafen.app.config.RemoteStoreConfig;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;

public class RemoteStore {

	private String name;
	
	private StoreOption storeOption;
	private StoreProvider storeProvider;
	private CacheSystem cacheSystem;
	
	private RemoteStoreConfig remoteStoreConfig = new RemoteStoreConfig();
	
	public void connect() throws Exception {
		if (storeOption == null) {
			throw new RQException("The store option is null.");
		}
		storeOption.connect();
	}
	
	/**
	 * Any exception from the option is reported as not connected.
	 */
	public boolean isConnected() {
		if (storeOption != null) {
			try {
				return storeOption.isConnected();
			} catch(Exception e) {
				return false;
			}
		}
		return false;
	}
	
	public void close() {
		if (storeOption != null) {
			storeOption.close();
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public StoreOption getStoreOption() {
		return storeOption;
	}

	public void setStoreOption(StoreOption storeOption) throws Exception {
		setStoreOption(storeOption, true);
	}
	
	/**
	 * Passing false replaces the option without pushing it into the provider. The push is also
	 * skipped when no provider is set.
	 */
	public void setStoreOption(StoreOption storeOption, boolean setProvider) throws Exception {
		this.storeOption = storeOption;
		if (setProvider && storeProvider != null) {
			storeProvider.setStoreOption(storeOption);
		}
	}

	public StoreProvider getStoreProvider() {
		return storeProvider;
	}

	public void setStoreProvider(StoreProvider storeProvider) {
		this.storeProvider = storeProvider;
	}
	
	public CacheSystem getCacheSystem() {
		return cacheSystem;
	}
	
	public void setCacheSystem(CacheSystem sys) {
		this.cacheSystem = sys;
	}

	public RemoteStoreConfig getRemoteStoreConfig() {
		return remoteStoreConfig;
	}

	/**
	 * The config's JSON option is loaded into the existing option. The cache path is changed only
	 * when it is a valid string, while the minimum free space and block buffer size are always
	 * overwritten.
	 */
	public void setRemoteStoreConfig(RemoteStoreConfig remoteStoreConfig) throws Exception {
		this.remoteStoreConfig = remoteStoreConfig;
		this.setName(remoteStoreConfig.getName());
		this.storeOption.fromJson(remoteStoreConfig.getOption());
		if (StringUtils.isValidString(remoteStoreConfig.getCachePath())) {
			cacheSystem.setCachePath(remoteStoreConfig.getCachePath());
		}
		cacheSystem.setMinFreeSpace(remoteStoreConfig.getMinFreeSpace());
		cacheSystem.setBlockBufferSize(remoteStoreConfig.getBlockBufferSize());
	}
}
