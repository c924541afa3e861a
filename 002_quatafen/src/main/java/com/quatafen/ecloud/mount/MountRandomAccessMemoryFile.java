/*
 * In-memory random-access view of a mounted file, backed by the cache's data file and a remote
 * stream. Reads of missing ranges go through one lazily created CloudRangeData, as in the
 * cached-file variant, but there is no block bookkeeping, and closing only releases the range
 * reader, the base file and the cache.
 */
package com.quatafen.ecloud.mount;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.util.RandomAccessMemoryFile;

import java.io.IOException;
import java.io.InputStream;

public class MountRandomAccessMemoryFile extends RandomAccessMemoryFile {
	private MountFileCache fileCache; //云文件缓存对象
	private int testCur_;
	private CloudRangeData edata;
	
	/**
	 * 内存文件存储缓存方式
	 * @param remoteStream
	 * @param fc
	 * @param fileSize
	 * @throws Exception
	 */
	public MountRandomAccessMemoryFile(InputStream remoteStream, FileCache fc, long fileSize) throws Exception {
		super(remoteStream, fc.getDataFile(), fileSize);
		fileCache = (MountFileCache)fc;
	}
	
	private void testPrint(long pos) {
		// The counter cycles from 0 to 50, so a trace line is printed on the 10th seek and then on
		// every 51st one after it.
		testCur_ = ++testCur_ % 51;
		if(testCur_ == 10)System.out.println("Memory S3Seek start:::" + pos);
	}
	
	@Override
	public void seek(long pos) {
		try {
			testPrint(pos);
			super.seek(pos);
		}catch(Exception ex) {
			Logger.error("S3Raf seek: " + ex.getMessage());
			// Runtime exceptions pass through unchanged; checked ones are wrapped because seek
			// declares none.
			if (ex instanceof RuntimeException)
				throw (RuntimeException) ex;
			throw new RuntimeException("S3Raf seek: " + ex.getMessage(), ex);
		}
	}

	
	@Override
	public void close() throws IOException {
		// Range reader, base file, then cache; any failure is logged and stops the remaining
		// closes.
		try {
			if(edata != null)edata.close();
			super.close();  
			fileCache.close();
		}catch(Exception ex) {
			Logger.error("S3RandomAccessCacheFile::close: ", ex);
		}
	}

	@Override
	public int previousReadData(long pos) {
		int nRead = -1;
		// Test mode reads a named test object; otherwise the range at pos is downloaded, and -1
		// stays the result if neither path sets it.
		if (MountFileCache.bTestCtx) {
			if(edata == null) {
				String fileName = MountFileCache.getTestCloudObject(fileCache.getObjectName(), "MemoryAccessFile200");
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
