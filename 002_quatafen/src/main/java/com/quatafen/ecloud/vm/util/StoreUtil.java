/*
 * Creates store providers from a store type and builds StoreOption objects from JSON connection
 * text. createEnvStoreOption also sets up a cache system from the current CacheConfig and installs
 * the option and cache system as the default in RemoteStoreManager.
 */
package com.quatafen.ecloud.vm.util;

import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.vm.config.CacheConfig;
import com.quatafen.ecloud.vm.config.Consts;

import java.io.File;

public class StoreUtil {

	/**
	 * Uses the store type configured in Consts; any failure is logged and gives null, so callers
	 * must check for null.
	 */
	public static StoreProvider createStoreProvider() {
		try {
			return createStoreProvider(Consts.instance().getStoreType());
		} catch (Exception e) {
			Logger.info(e);
			return null;
		}
	}
	

	/**
	 * 解析并创建存储配置，sopt无效时返回null
	 * 
	 * @param storeProvider 存储提供者
	 * @param sopt 存储连接参数
	 */
	public static StoreOption createStoreOption(StoreProvider storeProvider, String sopt) {
		if (!StringUtils.isValidString(sopt)) {
			return null;
		}
		// storeProvider must be non-null. If fromJson fails, the error is only logged and the
		// option is returned without the parsed settings.
		StoreOption storeOption = storeProvider.createOption();
		try {
			storeOption.fromJson(sopt);
		} catch (Exception e) {
			Logger.info(e);
		}
		// The option is attached to a cache system obtained from the provider, which this method
		// does not return.
		CacheSystem createCacheSystem = storeProvider.createCacheSystem();
		createCacheSystem.setStoreOption(storeOption);
		return storeOption;
	}


	public static void createEnvStoreOption(StoreProvider storeProvider, String sopt) {

		StoreOption storeOption = storeProvider.createOption(); // 生成storeOption
		RemoteStoreManager rm = RemoteStoreManager.instance();
		try {
			// 解析config字符串中的数据源信息
			storeOption.fromJson(sopt);
		} catch (Exception e) {
			Logger.info(e);
		}
		CacheConfig currentCacheConfig = Consts.instance().getCurrentCacheConfig();
		CacheSystem createCacheSystem = storeProvider.createCacheSystem();
		createCacheSystem.setStoreOption(storeOption);

		// The type always comes from Consts, overriding any type parsed from sopt.
		storeOption.setType(Consts.instance().getStoreType());

		// createCacheSystem is called again; the object returned here is the one given the cache
		// settings and installed as the default below.
		createCacheSystem = storeProvider.createCacheSystem();// 生成缓存体系,初始化缓存相关参数
		createCacheSystem.setBlockBufferSize(currentCacheConfig.getBlockSize());
		createCacheSystem.setMinFreeSpace(currentCacheConfig.getMinFreeSpace());
		try {
			String cacheDir = currentCacheConfig.getCachePath();
			File file2 = new File(cacheDir);
			// The cache directory is created when missing. A failure here or in clear() is logged
			// with the init.error1 message, and setup continues.
			if (!file2.exists()) {
				file2.mkdirs();
			}
			createCacheSystem.setCachePath(currentCacheConfig.getCachePath());// 设置本地文件缓存路径
			storeProvider.clear(); // 清空之前可能缓存的数据
		} catch (Exception e) {
			Logger.info(e);
			Logger.info(ServerMessageUtil.get().getMessage("init.error1"));
		}

		try {
			rm.getDefault().setStoreOption(storeOption);
			rm.getDefault().setCacheSystem(createCacheSystem);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public static StoreProvider createStoreProvider(String storeType) {
		return ComputeEnv.createStoreProvider(storeType);
	}
	
	

}
