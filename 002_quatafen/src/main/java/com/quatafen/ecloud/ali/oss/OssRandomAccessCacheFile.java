/*
 * Gives a disk-backed random-access view of a cloud object whose missing ranges are fetched on
 * demand. Each constructor takes the file name and length from the FileCache and fills in "rw" as
 * the default mode. The block map is built before the first read. Range reads go through one
 * lazily created CloudRangeData. Closing can pull the remaining blocks and delete the local copy
 * when caching is off.
 */
package com.quatafen.ecloud.ali.oss;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.util.RandomAccessCacheFile;

import java.io.IOException;
import java.io.InputStream;

public class OssRandomAccessCacheFile extends RandomAccessCacheFile {
	private OssFileCache fileCache;
	private CloudRangeData edata;

	public OssRandomAccessCacheFile(FileCache fc, InputStream remoteStream)
			throws Exception {
		this("rw", fc, remoteStream);
	}

	public OssRandomAccessCacheFile(String model, FileCache fc,
			InputStream remoteStream) throws Exception {
		this(fc.getFileName(), model, fc.getFileLength(), fc, remoteStream);
	}

	public OssRandomAccessCacheFile(String fileName, String model,
			long fileSize, FileCache fc, InputStream remoteStream)
			throws Exception {
		super(remoteStream, fileName, fileSize, model);
		// The cast fails for any FileCache that is not an OssFileCache, so only OSS caches can
		// back this file.
		fileCache = (OssFileCache) fc;
		// initBlockData must run before getBlockData, or setBlockMark would receive block data
		// that was never built for this file.
		fileCache.initBlockData(this);
		setBlockMark(fileCache.getBlockData());
	}

	@Override
	public void seek(long pos) {
		// Wraps every exception, runtime ones included, in a new RuntimeException so that callers
		// of seek see no checked exceptions.
		try {
			testPrint(pos);
			super.seek(pos);
		} catch (Exception e) {
			Logger.error("OssRaf seek: " + e.getMessage());
			throw new RuntimeException("OssRaf seek: " + e.getMessage(), e);
		}
	}

	@Override
	public void close() throws IOException {
		// Every failure during close is logged and swallowed, so close never throws.
		try {
			if (edata != null) {
				edata.close();
			}
			if (fileCache.getOption().getCachedEnabled()) {
				// With option "c" set, the blocks not yet fetched are downloaded before the cache
				// is marked finished, which leaves a complete local copy.
				if (fileCache.hasOptionVal("c")) {
					downloadSurplusBlock(fileCache.getBlockData());
					fileCache.downloadFinished();
				}
				fileCache.setCloudLastModified(fileCache.getCloudLastModified());
			}
			super.close();
			fileCache.close();
			// With caching disabled, the local data is deleted after both closes so that nothing
			// is left on disk.
			if (!fileCache.getOption().getCachedEnabled()) {
				fileCache.deleteCacheFile();
			}
		} catch (Exception e) {
			Logger.error("OssRandomAccessCacheFile::close: ", e);
		}
	}

	@Override
	public void saveBlockFlag() {
		// The record is saved only after five or more block writes, which keeps disk writes to the
		// record few, and the counter then starts again at zero.
		if (nBlockWrite >= 5) {
			fileCache.saveRecord(System.currentTimeMillis());
			nBlockWrite = 0;
		}
	}

	@Override
	public int previousReadData(long pos) {
		int nRead = -1;
		if (OssFileCache.bTestCtx) {
			// One CloudRangeData is created on the first read and reused afterwards; test mode
			// gives it a named test object and no client.
			if (edata == null) {
				String fileName = OssFileCache.getTestCloudObject(
						fileCache.getObjectName(), "CacheAccessFile200");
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
