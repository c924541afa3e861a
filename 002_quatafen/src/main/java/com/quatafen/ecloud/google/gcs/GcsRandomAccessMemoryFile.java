/*
 * Serves a remote object through the in-memory random-access base class, filling missing ranges on
 * demand via previousReadData, which lazily builds one CloudRangeData and either reads a local
 * test copy or downloads from the cloud depending on the static test flag. The range helper, the
 * base buffers and the file cache are released together in close.
 */
package com.quatafen.ecloud.google.gcs;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.util.RandomAccessMemoryFile;

import java.io.IOException;
import java.io.InputStream;

public class GcsRandomAccessMemoryFile extends RandomAccessMemoryFile {
	private GcsFileCache fileCache;
	private int testCur_;
	private CloudRangeData edata;

	public GcsRandomAccessMemoryFile(InputStream remoteStream,
			FileCache fc, long fileSize) throws Exception {
		super(remoteStream, fc.getDataFile(), fileSize);
		fileCache = (GcsFileCache) fc;
	}

	private void testPrint(long pos) {
		// The counter cycles 1 to 50 and then 0, so the message prints on the tenth seek and every
		// 51st seek after.
		testCur_ = ++testCur_ % 51;
		if (testCur_ == 10)
			System.out.println("Memory BlobSeek start:::" + pos);
	}

	public void seek(long pos) {
		try {
			testPrint(pos);
			super.seek(pos);
		} catch (Exception e) {
			// Seek failures are logged and passed on to the caller unchecked.
			Logger.error("BlobRaf seek: " + e.getMessage());
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new RuntimeException("BlobRaf seek: " + e.getMessage(), e);
		}
	}

	public void close() throws IOException {
		try {
			// A failure in any step is logged and swallowed, which skips the steps after it.
			if (edata != null)
				edata.close();
			super.close();
			fileCache.close();
		} catch (Exception e) {
			Logger.error("BlobRandomAccessCacheFile::close: ", e);
		}
	}

	public int previousReadData(long pos) {
		int nRead = -1;
		if (GcsFileCache.bTestCtx) {
			if (edata == null) {
				String fileName = GcsFileCache.getTestCloudObject(fileCache.getObjectName(), "MemoryAccessFile200");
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
