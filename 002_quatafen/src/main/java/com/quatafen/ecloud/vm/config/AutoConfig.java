/*
 * Holds QVM settings bound from Spring properties, each with the default written after the colon.
 * It also holds paths that AppInitListener derives at startup and writes back through the setters.
 * The getters for working subdirectories all append to root, so they return usable paths only
 * after root is set.
 */
package com.quatafen.ecloud.vm.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AutoConfig {
	
	//System at .yml
	@Value("${cloud.start.home:none}")
	private String startHome;
	/**
	 * Kept as text; AppInitListener parses it with Boolean.parseBoolean, so any value except
	 * "true" in any letter case means false.
	 */
	@Value("${cloud.devmode:false}")
	public String devmode;
	@Value("${cloud.raqsoft.config:none}")
	public String configFile;
	@Value("${cloud.qvs.url:none}")
	private String qvsurl;
	@Value("${cloud.qva.url:none}")
	private String qvaurl;
	/**
	 * Has no default, so the server.port property must resolve or the bean cannot be created.
	 */
	@Value("${server.port}")
	private String qvmport;
	/**
	 * Holds the key-store setting, which stays "none" when no SSL key store is configured.
	 */
	@Value("${server.ssl.key-store:none}")
	private String qvmProtocal;
	@Value("${cloud.qvm.instance.name:none}")
	private String qvmInstanceName;
	@Value("${cloud.qvm.locale:zh}")
	private String locale;
	@Value("${cloud.qvm.store.cachepath:cache}")
	private String storeCachePath;
	/**
	 * "default" is not a number, so AppInitListener's parse fails and CacheConfig keeps its
	 * 1048576 block size; minfreespace falls back the same way to 2 GiB.
	 */
	@Value("${cloud.qvm.store.blocksize:default}")
	private String storeBlockSize;
	@Value("${cloud.qvm.store.minfreespace:default}")
	private String storeMinFreeSpace;
	@Value("${cloud.qvm.maintain-splx-home:maintain/splx/}")
	private String maintainSplxHome;
	
	/**
	 * These are set at runtime rather than bound from properties.
	 */
	public String cacheDir;
	public String ralbetixMainPath;
	public String bigfiletemp;
	/**
	 * Set with a trailing "/", for example start/qvm/root/, so the getters append subdirectory
	 * names directly.
	 */
	public String root;
	
	
	public String getQvmInstanceName() {
		return qvmInstanceName;
	}

	public String getBigfiletemp() {
		return bigfiletemp;
	}

	public String getCacheDir() {
		return cacheDir;
	}

	public String getConfigFile() {
		return configFile;
	}

	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}

	/**
	 * This getter and the next two return the same directory under root.
	 */
	public String getExtlibsPath() {
		return getSYS_ROOT() + "unknown/";
	}

	public String getRalbetixLib() {
		return getSYS_ROOT() + "unknown/";
	}

	public String getDriverLib() {
		return getSYS_ROOT() + "unknown/";
	}

	public String getBusiParent() {
		return getSYS_ROOT() + "work/";
	}

	public String getTaskRecordPath() {
		return getSYS_ROOT() + "task/";
	}

	/**
	 * Null until AppInitListener calls setRoot, so derived getters called earlier yield paths
	 * beginning with "null".
	 */
	public String getSYS_ROOT() {
		return root;
	}

	public String getDevmode() {
		return devmode;
	}

	public void setDevmode(String devmode) {
		this.devmode = devmode;
	}

	public String getBufferPath() {
		return getSYS_ROOT() + "buffer/";
	}

	public String getRalbetixMainPath() {
		return ralbetixMainPath;
	}

	protected String getQvsurl() {
		return qvsurl;
	}

	protected void setQvsurl(String qvsurl) {
		this.qvsurl = qvsurl;
	}

	/**
	 * Maps both an unset value and the "none" default to an empty string, which AppInitListener
	 * uses as its signal to adopt start.home.
	 */
	public String getStartHome() {
		if (startHome == null || "none".equals(startHome)) {
			return "";
		} else {
			return startHome;
		}
	}

	public void setStartHome(String startHome) {
		this.startHome = startHome;
	}

	public void setCacheDir(String cacheDir) {
		this.cacheDir = cacheDir;
	}

	public void setRalbetixMainPath(String ralbetixMainPath) {
		this.ralbetixMainPath = ralbetixMainPath;
	}

	public void setBigfiletemp(String bigfiletemp) {
		this.bigfiletemp = bigfiletemp;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public String getQvaurl() {
		return qvaurl;
	}

	public void setQvaurl(String qvaurl) {
		this.qvaurl = qvaurl;
	}

	public String getQvmport() {
		return qvmport;
	}

	public String getQvmProtocal() {
		return qvmProtocal;
	}

	public String getLocale() {
		return locale;
	}

	public String getMaintainSplxHome() {
		return maintainSplxHome;
	}

	public void setMaintainSplxHome(String maintainSplxHome) {
		this.maintainSplxHome = maintainSplxHome;
	}

	public String getStoreCachePath() {
		// A null or empty value falls back to "cache", which CacheConfig resolves to
		// startHome/qvm/cache.
		if ("".equals(storeCachePath) || storeCachePath == null) {
			return "cache";
		} else {
			return storeCachePath;
		}
	}

	public void setStoreCachePath(String storeCachePath) {
		// Normalizes on write in the same way, so the stored value and the getter fallback agree.
		if ("".equals(storeCachePath) || storeCachePath == null) {
			storeCachePath = "cache";
		}
		this.storeCachePath = storeCachePath;
	}

	public String getStoreBlockSize() {
		return storeBlockSize;
	}

	public void setStoreBlockSize(String storeBlockSize) {
		this.storeBlockSize = storeBlockSize;
	}

	public String getStoreMinFreeSpace() {
		return storeMinFreeSpace;
	}

	public void setStoreMinFreeSpace(String storeMinFreeSpace) {
		this.storeMinFreeSpace = storeMinFreeSpace;
	}
	
}
