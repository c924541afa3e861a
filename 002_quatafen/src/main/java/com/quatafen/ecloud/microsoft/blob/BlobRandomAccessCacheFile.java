/*
 * Serves random-access reads of a blob through a local cache file, fetching missing ranges from
 * the cloud on demand. Construction hands itself to the BlobFileCache so the cache can set up its
 * block data, then adopts that block data as the mark of which blocks are already local. On a
 * cache miss, previousReadData lazily creates one CloudRangeData and reuses it for later misses.
 * That reader uses either a local test copy or the live blob. close releases it, optionally
 * finishes downloading the remaining blocks, then closes the file and the cache, and deletes the
 * cache file when caching is disabled.
 */
package com.quatafen.ecloud.microsoft.blob;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.util.RandomAccessCacheFile;

import java.io.IOException;
import java.io.InputStream;

/**
 * local cache file access
 *
 */
public class BlobRandomAccessCacheFile extends RandomAccessCacheFile {
	/**
	 * BlobFileCache instance
	 */
	private BlobFileCache fileCache;
	/**
	 * Range reader created on the first cache miss and closed in close; null until then.
	 */
	private CloudRangeData edata;

	/**
	 * construct function
	 * @param fc
	 * @param inputSteam
	 * @throws Exception
	 */
	public BlobRandomAccessCacheFile(FileCache fc, InputStream inputSteam)
			throws Exception {
		this("rw", fc, inputSteam);
	}

	/**
	 * construct function
	 * @param model
	 * @param fc
	 * @param inputSteam
	 * @throws Exception
	 */
	public BlobRandomAccessCacheFile(String model, FileCache fc,
			InputStream inputSteam) throws Exception {
		this(fc.getFileName(), model, fc.getFileLength(), fc, inputSteam);
	}

	/**
	 * construct function
	 * @param fileName
	 * @param model
	 * @param fileSize
	 * @param fc
	 * @param remoteStream
	 * @throws Exception
	 */
	public BlobRandomAccessCacheFile(String fileName, String model,
			long fileSize, FileCache fc, InputStream remoteStream)
			throws Exception {
		super(remoteStream, fileName, fileSize, model);

		// The cast assumes any FileCache passed here is a BlobFileCache; another type throws
		// ClassCastException.
		this.fileCache = (BlobFileCache) fc;

		// initBlockData must run before getBlockData is read below, so the block marks exist for
		// setBlockMark.
		fileCache.initBlockData(this);

		setBlockMark(fileCache.getBlockData());
	}

	/**
	 * seek pos in file
	 * 
	 * @param pos
	 */
	@Override
	public void seek(long pos) {
		try {
			testPrint(pos);
			super.seek(pos);
		} catch (Exception e) {
			Logger.error("cache seek: " + e.getMessage());
			// Wraps any failure as unchecked, since the overridden seek declares no checked
			// exception.
			throw new RuntimeException("cache seek: " + e.getMessage(), e);
		}
	}

	/**
	 * close read file
	 * 
	 */
	@Override
	public void close() throws IOException {
		try {
			try {
			if (edata != null) {
				edata.close();
			}
			if (fileCache.getOption().getCachedEnabled()) {
				// With option "c" set, the remaining blocks are fetched and the cache is marked
				// finished, so a later open finds the whole file local.
				if (fileCache.hasOptionVal("c")) {
					downloadSurplusBlock(fileCache.getBlockData());
					fileCache.downloadFinished();
				}
				fileCache.setCloudLastModified(fileCache.getCloudLastModified());
			}
			} finally {
				// Both closes run in finally, so they happen even if closing the range reader or
				// downloading fails.
				super.close();
				fileCache.close();
			}
			if (!fileCache.getOption().getCachedEnabled()) {
				// Deletion comes after both closes, so the file is no longer held open.
				fileCache.deleteCacheFile();
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, so close never throws despite its signature.
			Logger.error("BlobRandomAccessCacheFile::close: ", e);
		}
	}

	/**
	 * write block mark
	 */
	@Override
	public void saveBlockFlag() {
		// Persists the record only once nBlockWrite reaches five, then resets it, batching saves
		// across block writes.
		if (nBlockWrite >= 5) {
			fileCache.saveRecord(System.currentTimeMillis());
			nBlockWrite = 0;
		}
	}

	/**
	 * read data from the cloud object when it is not in the cache
	 * @param pos
	 * @return
	 */
	@Override
	public int previousReadData(long pos) {
		int nRead = -1;
		// In test mode, ranges come from a local file named by getTestCloudObject rather than from
		// the blob service.
		if (BlobFileCache.bTestCtx) {
			if (edata == null) {
				String fileName = BlobFileCache.getTestCloudObject(
						fileCache.getObjectName(), "CacheAccessFile200");
				edata = new CloudRangeData(null, fileName,
						conf.bufSize_, fileCache, this);
			}
			nRead = edata.testCloudObject(pos);
		} else {
			if (edata == null) {
				BlobConnect c = fileCache.getOption().getConnect();
				edata = new CloudRangeData(c.getClient(),
						null, conf.bufSize_, fileCache, this);
			}
			nRead = edata.downloadCloudObject(pos);
		}
		return nRead;
	}
}
