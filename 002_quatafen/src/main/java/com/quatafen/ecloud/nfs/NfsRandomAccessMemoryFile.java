/*
 * Serves a cached cloud object through the in-memory random-access base class. The constructor
 * passes the stream and the cache's data file to the base and keeps the cache as an NfsFileCache.
 * previousReadData fetches data at a position through one lazily built CloudRangeData. close
 * releases that reader, then the base file, then the cache.
 */
package com.quatafen.ecloud.nfs;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.util.RandomAccessMemoryFile;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 *这个类用于将NFS 存储文件通过内存IO传给客户端 
 */
public class NfsRandomAccessMemoryFile extends RandomAccessMemoryFile {
	private NfsFileCache fileCache;
	public NfsRandomAccessMemoryFile(InputStream s, FileCache fc, long size) throws Exception {
		super(s, fc.getDataFile(), size);
		fileCache = (NfsFileCache)fc;
	}

	private int testCur_;
	private void testPrint(long pos) {
		// The counter cycles through 0 to 50, so one seek in every 51 is printed, starting with
		// the tenth.
		testCur_ = (++testCur_) % 51;
		if (testCur_ == 10) {
			System.out.println("Memory S3Seek start:::" + pos);
		}
	}
	
	public void seek(long pos) {
		try {
			testPrint(pos);
			super.seek(pos);
		} catch (Exception e) {
			Logger.error("S3Raf seek: "+e.getMessage());
			// Unchecked exceptions pass through as they are; checked ones are wrapped because seek
			// declares none.
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new RuntimeException("S3Raf seek: " + e.getMessage(), e);
		}
	}

	public void close() throws IOException {
		try {
			if (edata != null)
				edata.close();

			super.close();
			fileCache.close();
		} catch (Exception e) {
			Logger.error("S3RandomAccessCacheFile::close: ", e);
		}
	}
	
	private CloudRangeData edata;
	@Override
	public int previousReadData(long pos) {
		int nRead = -1;
		if (NfsFileCache.bTestCtx) {
			if (edata == null) {
				String fileName = NfsFileCache.getTestCloudObject(fileCache.getObjectName(), "MemoryAccessFile200");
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
