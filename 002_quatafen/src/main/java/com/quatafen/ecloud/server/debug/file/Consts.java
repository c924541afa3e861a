/*
 * Resolves the directories the file service works in and creates them when they are missing.
 * getAreaRoot maps an area code to an absolute path ending in "/". The store area is the remote
 * store's cache path plus a subfolder named by the store type. The local area is Env's main path.
 * The big-file temp helpers build on getTempPath, which prefers Env's temp path and otherwise uses
 * the JVM temp directory; two of them add a fixed subfolder and create it.
 */
package com.quatafen.ecloud.server.debug.file;

import com.quatafen.common.Logger;
import com.quatafen.dm.Env;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.env.StoreOption;

import java.io.File;

public class Consts {
	/**
	 * The permission values are distinct powers of two, so they can be combined as bit flags, e.g.
	 * READ|WRITE = 3.
	 */
	public static final int FILE_CHMOD_READ = 1;
	public static final int FILE_CHMOD_WRITE = 2;
	public static final int FILE_CHMOD_DELETE = 4;

	public static final byte AREA_STORE = 1;
	public static final byte AREA_LOCAL = 2;
	/**
	 * Returns null for an unknown area code, or when the store chain fails before the cache path
	 * is obtained. If it fails after that, the cache path itself is returned without the type
	 * subfolder.
	 */
	public static String getAreaRoot(byte area) {
		File dir = null;

		switch (area) {

		case AREA_STORE:
			try {
				RemoteStore remoteStore = RemoteStoreManager.instance().getDefault();
				CacheSystem cacheSystem = remoteStore.getCacheSystem();
				dir = cacheSystem.getCachePath();
				StoreOption storeOption = ComputeEnv.instance().getStoreOption();
				dir = new File(dir, storeOption.getType());
			} catch (Exception e) {
				Logger.debug(e);
			}
			if (dir == null) {
				return null;
			}
			if (!dir.exists()) {
				dir.mkdirs();
			}
			return dir.getAbsoluteFile() + "/";

		case AREA_LOCAL:
			dir = new File(Env.getMainPath());
			if (!dir.exists()) {
				dir.mkdirs();
			}
			return dir.getAbsoluteFile() + "/";

		default:
			return null;
		}

	}
	
	/**
	 * Only normalises the trailing slash, e.g. "/tmp" becomes "/tmp/"; unlike the two helpers
	 * below, it creates no directory.
	 */
	public static String getBigfileTemp() {
		String path = getTempPath();
		if (!path.endsWith("/")) {
			path += "/";
		}
		return path;
	}
	
	public static String getBigfileTemp_sections() {
		String path = getTempPath();
		if (!path.endsWith("/")) {
			path += "/";
		}
		path += "sec/";

		// The mkdirs result is only logged, so the path is returned even if the directory could
		// not be created.
		File dir = new File(path);
		if (!dir.exists()) {
			boolean f = dir.mkdirs();
			Logger.info("Consts mkdirs : " + f);
		}
		return path;
	}
	
	public static String getBigfileTemp_multipartUpload() {
		String path = getTempPath();
		if (!path.endsWith("/")) {
			path += "/";
		}
		path += "multipartUpload/";

		File dir = new File(path);
		if (!dir.exists()) {
			boolean f = dir.mkdirs();
			Logger.info("Consts mkdirs : " + f);
		}
		return path;
	}
	
	/**
	 * Env.getTempPath is called twice, so a value that changed between the calls would go
	 * unnoticed.
	 */
	public static String getTempPath() {
		if (Env.getTempPath() == null) {
			return System.getProperty("java.io.tmpdir");

		} else {
			return Env.getTempPath();
		}
	}

}
