/*
 * Random-access view of a mounted file that fills a local cache file block by block from a remote
 * stream. The constructors chain to the five-argument one, which binds a MountFileCache and hands
 * its block data to the base class. Missing ranges are fetched on demand through one lazily
 * created CloudRangeData. Closing may finish the remaining blocks, records the cloud modification
 * time and drops the cache file when caching is off.
 */
package com.quatafen.ecloud.mount;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.util.RandomAccessCacheFile;

import java.io.IOException;
import java.io.InputStream;

public class MountRandomAccessCacheFile extends RandomAccessCacheFile {
	private MountFileCache fileCache; //云文件缓存对象
	private CloudRangeData edata;
	
	/**
	 * 本地文件存储缓存方式
	 * 打开模式:"rw" - 读写模式，"r"-只读模式
	 * @param fc
	 * @param remoteStream
	 * @throws Exception
	 */
	public MountRandomAccessCacheFile(FileCache fc, InputStream remoteStream) throws Exception {
		// Defaults to read-write mode.
		this("rw", fc, remoteStream);
	}
	
	/**
	 * 本地文件存储缓存方式
	 * 打开模式:"rw" - 读写模式，"r"-只读模式
	 * @param model
	 * @param fc
	 * @param remoteStream
	 * @throws Exception
	 */
	public MountRandomAccessCacheFile(String model, FileCache fc, InputStream remoteStream) throws Exception {
		this(fc.getFileName(), model, fc.getFileLength(), fc, remoteStream);
	}
	
	/**
	 * 本地文件存储缓存方式
	 * 打开模式:"rw" - 读写模式，"r"-只读模式
	 * @param fileName
	 * @param model
	 * @param fileSize
	 * @param fc
	 * @param remoteStream
	 * @throws Exception
	 */
	public MountRandomAccessCacheFile(String fileName, String model, long fileSize, FileCache fc, InputStream remoteStream) throws Exception {
		super(remoteStream, fileName, fileSize, model);
		fileCache = (MountFileCache)fc;
		// initBlockData must run first, since setBlockMark takes the block data it prepares.
		fileCache.initBlockData(this);
		setBlockMark(fileCache.getBlockData());
	}
	
	@Override
	public void seek(long pos) {
		try {
			testPrint(pos);
			super.seek(pos);
		}catch(Exception ex) {
			Logger.error("seek: " + ex.getMessage());
			// seek declares no checked exceptions, so failures are wrapped in RuntimeException.
			throw new RuntimeException("seek: " + ex.getMessage(), ex);
		}
	}
	
	@Override
	public void close() throws IOException {
		try {
			// The inner finally closes the base file and the cache even if finishing the blocks
			// fails; the cache file is deleted only after both are closed, and errors are logged,
			// not rethrown.
			try {
			if(edata != null)edata.close();
			if(fileCache.getOption().getCachedEnabled()) {
				if(fileCache.hasOptionVal("c")) {
					//将余下的分块下载完成。
					downloadSurplusBlock(fileCache.getBlockData());
					fileCache.downloadFinished();
				}
				fileCache.setCloudLastModified(fileCache.getCloudLastModified());
			}
			} finally {
				super.close();
				fileCache.close();
			}
			if(!fileCache.getOption().getCachedEnabled())fileCache.deleteCacheFile();
		}catch(Exception ex) {
			Logger.error("BlobRandomAccessCacheFile::close: ", ex);
		}
	}

	@Override
	public void saveBlockFlag() {
		// Block flags are saved in batches, e.g. writes one to four save nothing and the fifth
		// saves with the current time and resets the counter.
		if(nBlockWrite >= 5) {
			fileCache.saveRecord(System.currentTimeMillis());
			nBlockWrite = 0;
		}
	}

	@Override
	public int previousReadData(long pos) {
		int nRead = -1;
		// Test mode serves ranges from a named test object; otherwise the range at pos is
		// downloaded. Either way the CloudRangeData is created once with the configured buffer
		// size.
		if (MountFileCache.bTestCtx) {
			if(edata == null) {
				String fileName = MountFileCache.getTestCloudObject(fileCache.getObjectName(), "CacheAccessFile200");
				edata = new CloudRangeData(fileName, conf.bufSize_, fileCache, this);
			}
			nRead = edata.testCloudObject(pos);
		}else {
			if(edata == null)edata = new CloudRangeData(null, conf.bufSize_, fileCache, this);
			nRead = edata.downloadCloudObject(pos);
		}
		return nRead;
	}
}
