/*
 * Represents a local cached copy of one remote object, with its block-level download state held in
 * a BlockData. It persists the download mark and access time into ImCacheManager records keyed by
 * bucket and object name. Subclasses supply the file length and the actual read. initBlockData
 * frees cache space before preparing the local file. When a download finishes, the remote
 * modification time is copied onto the local file, and the saved mark is cleared once the file is
 * fully cached. The block mark operations are synchronized on this object.
 */
package com.quatafen.ecloud.env;

import com.quatafen.common.Logger;
import com.quatafen.dm.BaseRecord;
import com.quatafen.ecloud.util.ImCacheManager;
import com.quatafen.ecloud.util.ImUtils;

import java.io.File;

public abstract class FileCache {

	protected String storeType;
	protected String bucketName;
	protected String objectName;
	protected String fileName;

	protected String option;

	protected long cloudLastModified;

	protected File localFile;

	protected boolean bTypeCtx;
	protected BlockData blockData;
	
	protected ImCacheManager cacheMgr = ImCacheManager.getInstance();
	
	public FileCache() {
	}
	
	public String getStoreType() {
		return storeType;
	}
	
	public String getBucketName() {
		return bucketName;
	}
	
	public String getObjectName() {
		return objectName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setOptionVal(String option) {
		this.option = option;
	}

	public String getOptionVal() {
		return option;
	}

	/**
	 * This is a plain substring test, so the key "ab" also matches the option "xabc".
	 */
	public boolean hasOptionVal(String key) {
		if (option != null && option.contains(key)) {
			return true;
		}
		return false;
	}

	public void setLocalFile(File file) {
		this.localFile = file;
	}

	/**
	 * Compares only fileName, and fileName must be non-null on this object.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (!(o instanceof FileCache)) {
			return false;
		}
		return fileName.equals(((FileCache) o).fileName);
	}

	public boolean isCtx() {
		return bTypeCtx;
	}

	public boolean isExisted() {
		if (localFile == null) {
			return false;
		}
		return localFile.exists();
	}

	public abstract long getFileLength();
	
	public BlockData getBlockData() {
		return blockData;
	}
	
	public void resetBlockData() {
		if (blockData!=null) {
			blockData.reset();
		}
	}
	
	/**
	 * With no block data the current time is reported, so such an entry always looks freshly used.
	 */
	public long lastAccessed() {
		if (blockData!=null) {
			return blockData.getLastAccssed();
		}
		
		return System.currentTimeMillis();
	}

	public void setLastAccessed(long lastAccssed) {
		if (blockData!=null) {
			blockData.setAccessTime(lastAccssed);
			return;
		}
	}

	public long getCloudLastModified() {
		return cloudLastModified;
	}

	/**
	 * localFile must already be set. The local file's modification time is set to match the remote
	 * one.
	 */
	public void setCloudLastModified(long lastModified) {
		this.cloudLastModified = lastModified;
		localFile.setLastModified(lastModified); // 保持与云端一致
	}

	public synchronized void setDown(int fromIndex, int count) {
		blockData.setDown(fromIndex, count);
	}

	public synchronized boolean getDown(int index) {
		return blockData.hasBlockMark(index);
	}

	public synchronized byte[] downToBytes() {
		return blockData.downToBytes();
	}

	public File getDataFile() {
		return localFile;
	}

	/**
	 * Objects ending in .splx, .spl or .dfx, in any letter case, never reuse an existing mark.
	 */
	public boolean hasExistedWithMark() {
		String obj = objectName.toLowerCase();
		if (blockData == null || obj.endsWith(".splx") || obj.endsWith(".spl") || obj.endsWith(".dfx")) {
			return false;
		}
		return blockData.hasExistedWithMark(storeType, fileName, getCloudLastModified());
	}
	
	public abstract void realyRead(long pos, int size);

	/**
	 * Space is requested before the local file is initialised, so the cache has room for the full
	 * length.
	 */
	public void initBlockData(Object clArg) {
		checkFreeSpace();
		blockData.initLocalFile(clArg, getFileLength());
	}
	
	public void checkFreeSpace() {
		CacheSystem sys = ImUtils.getCacheSystem();
		sys.setNeedFreeSpace(getFileLength());
		sys.ensureSpace();
	}
	
	/**
	 * Paths are normalised to forward slashes before the containment test. A file outside the
	 * cache path is left alone and reported as deleted.
	 */
	public boolean deleteLocalFile() {
		boolean bRet = false;
		String tmp = localFile.getAbsolutePath().replaceAll("\\\\", "/");
		if (!tmp.contains(ImUtils.getCachePath())) {
			return true;
		}
		cacheMgr.delRecord(bucketName, objectName);
		bRet = deleteCacheFile();
		return bRet;
	}
	
	public boolean deleteCacheFile() {
		boolean bRet = false;
		if (localFile.exists()) {
			bRet = localFile.delete();
			if (!bRet) {
				Logger.error("deleteLocalFile false.");
			}
		}
		return bRet;
	}
	
	/**
	 * Only updates a record that already exists, and saves the whole table on every call.
	 * blockData must be non-null.
	 */
	public void saveRecord(long nAccessTime) {
		BaseRecord r = cacheMgr.getRecord(bucketName, objectName);
		if (r != null) {
			byte[] data = blockData.downToBytes();
			r.set("accessDate", nAccessTime);
			r.set("binData", data);
			cacheMgr.setRecord(r);
			cacheMgr.saveTable();
		}
	}
	
	public void updateFileAccessTime() {
		if (blockData!=null) {
			blockData.setAccessTime(System.currentTimeMillis());
			return;
		}
	}
	
	/**
	 * Reloads only for the ctx type and only when no down mark is loaded.
	 */
	public void checkDownMark() {
		if (blockData!=null && bTypeCtx) {
			if (blockData.getDownMark()==null) {
				blockData.reload();
			}
		}
	}
	
	public void reload() {
		blockData.reload();
	}
	
	public boolean close() {
		saveRecord(System.currentTimeMillis());
		blockData.close();
		return true;
	}
	
	/**
	 * A ctx file counts as full only when every block is cached, while any other file counts as
	 * full as soon as it finishes. For a full file the stored block mark is set to null, but the
	 * table is not saved again here.
	 */
	public void downloadFinished(boolean bCacheEnabled) {
		if (!bCacheEnabled) return; //无缓存目录
		long nS3Time = getCloudLastModified(); 
		saveRecord(System.currentTimeMillis());
		boolean bFull = false;
		if (blockData!=null) {
			if (bTypeCtx) {
				if (blockData.isFullCached()) {
					//如果下载完毕，清除掉脏数据mark
					setCloudLastModified(nS3Time);
					bFull = true;
				}
			} else {
				setCloudLastModified(nS3Time);
				bFull = true;
			}
			if (bFull) {
				BaseRecord r = cacheMgr.getRecord(bucketName, objectName);
				if (r!=null) {
					r.set("binData", null);
					cacheMgr.setRecord(r);
				}					
			}
		} else {
			setCloudLastModified(nS3Time);
		}
	}
}
