/*
 * Local random-access file that fills its contents from a remote NFS stream and tracks cached
 * blocks through an NfsFileCache. Missing ranges are fetched by a lazily created CloudRangeData,
 * and close either finishes and keeps the local copy or deletes it, depending on whether caching
 * is enabled.
 */
package com.quatafen.ecloud.nfs;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.util.RandomAccessCacheFile;

import java.io.IOException;
import java.io.InputStream;

/**
 * NFS本地缓存文件
 *
 */
public class NfsRandomAccessCacheFile extends RandomAccessCacheFile {
	/**缓存数据块*/
	private NfsFileCache fileCache;
	/**云端数据块*/
	private CloudRangeData edata;
	
	/**
	 * 构造方法
	 * @param fc 缓存文件
	 * @param remoteStream 远程文件流
	 * @throws Exception IO异常
	 */
	public NfsRandomAccessCacheFile(FileCache fc, InputStream remoteStream) throws Exception {
		this("rw", fc, remoteStream);
	}
	
	/**
	 * 构造方法
	 * @param model 文件模式
	 * @param fc 缓存文件
	 * @param remoteStream 远程文件流
	 * @throws Exception IO异常
	 */
	public NfsRandomAccessCacheFile(String model, FileCache fc, InputStream remoteStream) throws Exception {
		this(fc.getFileName(), model, fc.getFileLength(), fc, remoteStream);
	}
	/**
	 * 构造方法
	 * @param fileName 文件名称
	 * @param model 文件模式
	 * @param fileSize 文件大小
	 * @param fc 缓存文件
	 * @param remoteStream 远程文件流
	 * @throws Exception IO异常
	 */
	public NfsRandomAccessCacheFile(String fileName, String model, long fileSize, FileCache fc, InputStream remoteStream) throws Exception {
		// fc must be an NfsFileCache; its block data is set up with this file before being used as
		// the block marks.
		super(remoteStream, fileName, fileSize, model);
		this.fileCache = (NfsFileCache)fc;
		fileCache.initBlockData(this);
		setBlockMark(fileCache.getBlockData());
	}
	
	public void seek(long pos) {
		try {
			testPrint(pos);
			super.seek(pos);
		} catch(Exception e) {
			Logger.error("seek: " + e.getMessage());
			// Errors are logged and rethrown unchecked, since this seek declares no checked
			// exception.
			throw new RuntimeException("seek: " + e.getMessage(), e);
		}
	}
	
	public void close() throws IOException {
		try {
			try {
			if (edata != null) {
				edata.close();
			}
			// With caching on and option c set, the remaining blocks are downloaded and the
			// download marked finished; the remote modified time is stored either way.
			if (fileCache.getOption().getCachedEnabled()) {
				if (fileCache.hasOptionVal("c")) {
					downloadSurplusBlock(fileCache.getBlockData());
					fileCache.downloadFinished();
				}
				fileCache.setCloudLastModified(fileCache.getCloudLastModified());
			}
			} finally {
				// Runs even if the steps above fail; afterwards, with caching off, the local cache
				// file is deleted, and any error is only logged.
				super.close();
				fileCache.close();
			}
			if (fileCache.getOption().getCachedEnabled() == false) {
				fileCache.deleteCacheFile();
			}
		} catch(Exception e) {
			Logger.error("BlobRandomAccessCacheFile::close: ", e);
		}
	}
	/**
	 * 远端缓存块位标保存
	 */
	public void saveBlockFlag() {
		// Block flags are saved once five or more block writes have built up, then the counter
		// restarts.
		if (nBlockWrite >= 5) {
			fileCache.saveRecord(System.currentTimeMillis());
			nBlockWrite = 0;
		}
	}
	
	public int previousReadData(long pos) {
		int nRead = -1;
		if (NfsFileCache.bTestCtx) {
			// The range reader is made once and reused; in test mode it reads a named test object
			// instead of the real one.
			if (edata == null) {
				String fileName = NfsFileCache.getTestCloudObject(fileCache.getObjectName(), "CacheAccessFile200");
				edata = new CloudRangeData(fileName, conf.bufSize_, fileCache, this);
			}
			nRead = edata.testCloudObject(pos);
		} else {
			if (edata == null) {
				edata = new CloudRangeData(null, conf.bufSize_, fileCache, this);
			}
			nRead = edata.downloadCloudObject(pos);
		}
		return nRead;
	}
}
