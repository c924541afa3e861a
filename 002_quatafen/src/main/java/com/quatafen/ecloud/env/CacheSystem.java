/*
 * Per-store-area settings and registry: block size, a free-space floor, the cache directory, the
 * store option and provider, optional DES ciphers, and a map from store path to FileCache. Callers
 * set needFreeSpace and then call ensureSpace, which asks ImCacheManager to evict the
 * earliest-accessed files when the disk is short. One ensureSpace call uses up needFreeSpace. Map
 * access is synchronized on this object; reset snapshots and clears the map under the lock and
 * closes the caches outside it.
 */
package com.quatafen.ecloud.env;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.util.ImCacheManager;
import com.quatafen.ecloud.util.ImUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 存储区的本地缓存管理：缓存目录、分块大小、最小剩余空间、数据加密，以及按存储路径登记的FileCache。
 */
public class CacheSystem {
	/**
	 * 1 MiB, i.e. 1,048,576 bytes.
	 */
	private int blockBufferSize = 1024 * 1024; // 分块大小，单位字节
	/**
	 * The L suffix keeps the product long: 2,147,483,648 bytes.
	 */
	private long minFreeSpace = 2L * 1024 * 1024 * 1024; // 缓存盘最少保留的剩余空间，单位字节
	/**
	 * Set back to 0 by ensureSpace and clear, so each reservation applies once.
	 */
	private long needFreeSpace = 0; // 即将写入缓存的数据需要的空间
	private String cachePath; // 本地缓存目录

	private StoreOption storeOption;
	private StoreProvider storeProvider;

	// [0]用于加密(上传), [1]用于解密(下载)；没有dataKey时为null
	private Cipher[] ciphers;

	private Map<String, FileCache> fileCaches = new HashMap<String, FileCache>();

	public CacheSystem() {
	}

	public int getBlockBufferSize() {
		return blockBufferSize;
	}

	/**
	 * 设置分块大小，不大于0时保留原值
	 * @param size 字节数
	 */
	public void setBlockBufferSize(int size) {
		if (size > 0) {
			blockBufferSize = size;
		}
	}

	public void setMinFreeSpace(long space) {
		minFreeSpace = space;
	}

	public void setNeedFreeSpace(long space) {
		needFreeSpace = space;
	}

	/**
	 * 取缓存目录，未设置时为ImUtils的缓存目录
	 * @return File
	 */
	public File getCachePath() {
		// The default is read again on each call, so it follows later ImUtils.setCachePath
		// changes.
		if (cachePath == null) {
			return new File(ImUtils.getCachePath());
		}
		return new File(cachePath);
	}

	public void setCachePath(String path) {
		cachePath = path;
		// Also passed to ImUtils, so the shared utility uses the same directory.
		ImUtils.setCachePath(path);
	}

	public StoreOption getStoreOption() {
		return storeOption;
	}

	public void setStoreOption(StoreOption so) {
		storeOption = so;
	}

	public StoreProvider getStoreProvider() {
		return storeProvider;
	}

	public void setStoreProvider(StoreProvider sp) {
		storeProvider = sp;
	}

	/**
	 * 确保缓存盘的剩余空间不少于最小剩余空间加上需要的空间，不够时按访问时间从早到晚删除缓存文件
	 */
	public void ensureSpace() {
		try {
			File dir = getCachePath();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			long freeSpace = dir.getUsableSpace();
			// E.g. a 2 GiB floor, 100 MiB needed and 1.5 GiB usable give lack = 2048 + 100 - 1536
			// = 612 MiB to evict.
			long lack = minFreeSpace + needFreeSpace - freeSpace;
			if (lack > 0) {
				Logger.info("CacheSystem.ensureSpace: free=" + freeSpace + "; need=" + needFreeSpace + "; lack=" + lack);
				ImCacheManager.getInstance().deleteEarliestFileBySpace(lack);
			}
		} catch (Exception e) {
			Logger.error("CacheSystem.ensureSpace: " + e.getMessage());
		}
		// Cleared even when the check failed, so the next call only enforces minFreeSpace unless a
		// new need is set.
		needFreeSpace = 0;
	}

	/**
	 * 以dataKey生成DES加密与解密器，dataKey为空时不加密
	 * @param dataKey 数据密钥
	 * @throws Exception
	 */
	public void initCipher(String dataKey) throws Exception {
		// A blank key also drops ciphers made by an earlier call.
		if (dataKey == null || dataKey.trim().length() == 0) {
			ciphers = null;
			return;
		}
		SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
		// DESKeySpec takes the first 8 bytes of the UTF-8 key and throws when there are fewer.
		DESKeySpec spec = new DESKeySpec(dataKey.getBytes("utf-8"));
		SecretKey sk = skf.generateSecret(spec);
		Cipher encCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		encCipher.init(Cipher.ENCRYPT_MODE, sk);
		Cipher decCipher = Cipher.getInstance("DES/ECB/NoPadding"); // 文件是一个ECB流，中间分块不带补齐，逐块解密
		decCipher.init(Cipher.DECRYPT_MODE, sk);
		// Both Cipher instances are shared by every caller of getCiphers, and Cipher objects keep
		// state between calls.
		ciphers = new Cipher[] { encCipher, decCipher };
	}

	public Cipher[] getCiphers() {
		return ciphers;
	}

	public synchronized boolean hasFileCache(String storePath) {
		return fileCaches.containsKey(storePath);
	}

	public synchronized FileCache getFileCache(String storePath) {
		return fileCaches.get(storePath);
	}

	public synchronized void setFileCache(String storePath, FileCache fc) {
		fileCaches.put(storePath, fc);
	}

	public synchronized void removeFileCache(String storePath) {
		fileCaches.remove(storePath);
	}

	/**
	 * 存储选项变化后，关闭并移除所有FileCache，下次访问时按新选项重建
	 */
	public void reset() {
		List<FileCache> fcs;
		synchronized (this) {
			// Copying and clearing under the lock lets new lookups start fresh while the old
			// caches close outside it.
			fcs = new ArrayList<FileCache>(fileCaches.values());
			fileCaches.clear();
		}
		for (FileCache fc : fcs) {
			try {
				// Only caches that have block data are closed.
				if (fc.getBlockData() != null) {
					fc.close();
				}
			} catch (Exception e) {
				Logger.error("CacheSystem.reset: " + e.getMessage());
			}
		}
	}

	/**
	 * 清空缓存区：关闭所有FileCache（加密器保留，同一存储区仍可继续使用）
	 */
	public void clear() {
		reset();
		needFreeSpace = 0;
	}
}
