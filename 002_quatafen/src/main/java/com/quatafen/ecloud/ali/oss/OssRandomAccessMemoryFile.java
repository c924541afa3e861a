/*
 * Gives a memory-backed random-access view of a cloud object whose ranges are fetched on demand
 * through one lazily created CloudRangeData. Seeks are traced to the console now and then, and
 * failures are turned into unchecked exceptions. Closing releases the range reader, this file and
 * its cache, and keeps no block bookkeeping.
 */
package com.quatafen.ecloud.ali.oss;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.util.RandomAccessMemoryFile;

import java.io.IOException;
import java.io.InputStream;

public class OssRandomAccessMemoryFile extends RandomAccessMemoryFile {
	private OssFileCache fileCache;
	private int testCur_;
	private CloudRangeData edata;

	public OssRandomAccessMemoryFile(InputStream remoteStream, FileCache fc,
			long fileSize) throws Exception {
		super(remoteStream, fc.getDataFile(), fileSize);
		this.fileCache = (OssFileCache) fc;
	}

	private void testPrint(long pos) {
		// The counter wraps at 51 and prints when it reaches 10, so one seek in every 51 is
		// printed, first on the tenth.
		testCur_ = (testCur_ + 1) % 51;
		if (testCur_ == 10) {
			System.out.println("Memory S3Seek start:::" + pos);
		}
	}

	@Override
	public void seek(long pos) {
		try {
			testPrint(pos);
			super.seek(pos);
		} catch (Exception e) {
			Logger.error("S3Raf seek: " + e.getMessage());
			// Runtime exceptions are rethrown unchanged; only checked ones are wrapped, so callers
			// never see a checked exception from seek.
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new RuntimeException("S3Raf seek: " + e.getMessage(), e);
		}
	}

	@Override
	public void close() throws IOException {
		// Failures are logged and not rethrown, so close never throws.
		try {
			if (edata != null) {
				edata.close();
			}
			super.close();
			fileCache.close();
		} catch (Exception e) {
			Logger.error("S3RandomAccessCacheFile::close: ", e);
		}
	}

	@Override
	public int previousReadData(long pos) {
		int nRead = -1;
		if (OssFileCache.bTestCtx) {
			// One CloudRangeData is built on the first read; test mode gives it a named test
			// object and a null client.
			if (edata == null) {
				String fileName = OssFileCache.getTestCloudObject(
						fileCache.getObjectName(), "MemoryAccessFile200");
				edata = new CloudRangeData(null, fileName, conf.bufSize_,
						fileCache, this);
			}
			nRead = edata.testCloudObject(pos);
		} else {
			if (edata == null) {
				OssConnect c = fileCache.getOption().getConnect();
				edata = new CloudRangeData(c.getClient(), null, conf.bufSize_,
						fileCache, this);
			}
			nRead = edata.downloadCloudObject(pos);
		}
		return nRead;
	}
}
