/*
 * Base for a cloud-stored file read through a local cache copy. The stream getters hand out the
 * local file only when checkCacheFileExisted finds it complete and stamped with the cloud object's
 * modification time. Otherwise they return null, and the subclass reads from the cloud. Each
 * successful check refreshes the cache's access time, and getFileObject wraps this object under
 * the cloud store path.
 */
package com.quatafen.ecloud.env;

import com.quatafen.common.Logger;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.IFile;
import com.quatafen.ecloud.util.ImUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.BitSet;

/**
 * 云存储上的文件，数据经FileCache缓存到本地文件。
 * 子类负责从云端读取；本类只在本地缓存文件完整时直接使用本地文件。
 */
public abstract class CacheFile implements IFile {
	protected FileCache fileCache;
	protected String charset;

	protected InputStream inputStream;
	protected RandomAccessFile randomAccessFile;

	public CacheFile(FileCache fc, String charset) {
		this.fileCache = fc;
		this.charset = charset;
	}

	public FileCache getFileCache() {
		return fileCache;
	}

	public FileCache getCache() {
		return fileCache;
	}

	/**
	 * 以当前文件为存储生成文件对象，文件名为云上存储路径
	 * @param opt 选项
	 * @return FileObject
	 */
	public FileObject getFileObject(String opt) {
		String storePath = ImUtils.getStorePath(fileCache.getBucketName(), fileCache.getObjectName());
		return new FileObject(this, storePath, opt);
	}

	/**
	 * 本地缓存文件名
	 * @return String
	 */
	public String getFileName() {
		return fileCache.getFileName();
	}

	/**
	 * 本地缓存文件完整时返回其输入流，否则返回null，由子类从云端读取
	 * @return InputStream
	 */
	public InputStream getInputStream() {
		File f = fileCache.getDataFile();
		// Null here is the signal for the caller to fall back to the cloud.
		if (!checkCacheFileExisted(f)) {
			return null;
		}
		try {
			// The access time is updated before opening, so it changes even if the open then
			// fails.
			fileCache.updateFileAccessTime();
			return new FileInputStream(f);
		} catch (Exception e) {
			Logger.error("CacheFile.getInputStream: " + e.getMessage());
			return null;
		}
	}

	/**
	 * 本地缓存文件完整时返回其随机读文件，否则返回null，由子类从云端读取
	 * @return RandomAccessFile
	 */
	public RandomAccessFile getRandomAccessFile() {
		File f = fileCache.getDataFile();
		if (!checkCacheFileExisted(f)) {
			return null;
		}
		try {
			fileCache.updateFileAccessTime();
			return new RandomAccessFile(f, "r");
		} catch (Exception e) {
			Logger.error("CacheFile.getRandomAccessFile: " + e.getMessage());
			return null;
		}
	}

	/**
	 * 检查本地文件是否为当前云对象的完整缓存：文件存在，修改时间与云端一致，
	 * ctx文件还需文件头有效且分块全部下载
	 * @param localFile 本地文件
	 * @return boolean
	 */
	protected boolean checkCacheFileExisted(File localFile) {
		// An empty local file never counts as a cache hit.
		if (localFile == null || !localFile.exists() || localFile.length() == 0) {
			return false;
		}
		long nCloudTime = fileCache.getCloudLastModified();
		// The local modification time must equal the cloud time exactly, and an unknown cloud time
		// (0 or less) always rejects the cache.
		if (nCloudTime <= 0 || localFile.lastModified() != nCloudTime) {
			return false;
		}
		if (fileCache.isCtx()) {
			if (!ImUtils.isCtxFileByHeader(localFile)) {
				return false;
			}
			BlockData bd = fileCache.getBlockData();
			BitSet mark = (bd == null) ? null : bd.getDownMark();
			// BitSet.length is the highest set bit plus one, so cardinality equals length only
			// when every bit below it is set, e.g. bits {0,1,2} give 3 == 3 (complete) and {0,2}
			// give 2 != 3; no block data or no mark passes.
			if (mark != null && mark.cardinality() != mark.length()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 移动云对象前处理本地信息：原对象的本地缓存文件及其缓存记录不再有效，删除之
	 * @param path 目标路径，为null时不处理
	 * @param opt 选项
	 * @return boolean
	 */
	public boolean move(String path, String opt) {
		// Only the local cache copy and its record are removed here; the result is whether
		// deleteLocalFile succeeded.
		if (path == null || fileCache.getDataFile() == null) {
			return false;
		}
		return fileCache.deleteLocalFile();
	}
}
