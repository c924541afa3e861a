/*
 * Wraps a cached random-access file around one cloud object so that reads can be served from a
 * local file that is filled in block by block. The constructor sizes the local file and binds the
 * block mask through the file cache. Reads that miss the cache go through previousReadData, which
 * lazily creates a CloudRangeData for the object. On close, any blocks still missing can be
 * fetched, the mask and access time are persisted, and the local copy is either kept as cache or
 * deleted.
 */
package com.quatafen.ecloud.aws.s3;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.BlockData;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ecloud.util.RandomAccessCacheFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;

public class S3RandomAccessCacheFile extends RandomAccessCacheFile {
	private S3FileCache fileCache;
	private CloudRangeData edata;

	public S3RandomAccessCacheFile(FileCache fc, InputStream remoteStream) throws Exception {
		this("rw", fc, remoteStream);
	}

	public S3RandomAccessCacheFile(String model, FileCache fc, InputStream remoteStream) throws Exception {
		this(fc.getFileName(), model, fc.getFileLength(), fc, remoteStream);
	}

	/**
	 * The cast requires fc to be an S3FileCache. initBlockData checks free space and sizes the
	 * local file with this object before setBlockMark reads the shared BlockData.
	 */
	public S3RandomAccessCacheFile(String fileName, String model, long fileSize, FileCache fc, InputStream remoteStream)
			throws Exception {
		super(remoteStream, fileName, fileSize, model);
		fileCache = (S3FileCache) fc;
		fileCache.initBlockData(this);
		setBlockMark(fileCache.getBlockData());
	}

	@Override
	public void seek(long pos) {
		try {
			testPrint(pos);
			super.seek(pos);
		} catch (Exception e) {
			Logger.error("S3Raf seek: " + e.getMessage());
			throw new RuntimeException("S3Raf seek: " + e.getMessage(), e);
		}
	}

	/**
	 * Only clear bits below downMark.length() are visited, and the set end-marker bit bounds that
	 * range. Each missing block is reached by seeking to its start offset; with a 1,048,576-byte
	 * unit, block 3 seeks to 3,145,728.
	 */
	public void downloadSurplusBlock() {
		BlockData block = fileCache.getBlockData();
		if (block == null){
			return;
		}
		BitSet downMark = block.getDownMark();
		if (downMark == null) {
			return;
		}
		int nLen = downMark.length();
		int unitBlockSize = ImUtils.getCacheSystem().getBlockBufferSize();
		for (int i = 0; i < nLen; i++) {
			if (!downMark.get(i)) {
				// Widened before multiplying so large block numbers cannot overflow int. A failed
				// block is logged by seek and skipped, so close still closes.
				try {
					this.seek((long) i * unitBlockSize);
				} catch (RuntimeException e) {
				}
			}
		}
	}

	@Override
	public void close() throws IOException {
		try {
			if (edata != null) 
				edata.close();
			
			if (fileCache.getOption().getCachedEnabled()) { // 使用的是本地缓存
				if (fileCache.hasOptionVal("c")) {
					downloadSurplusBlock();
					fileCache.downloadFinished();
				}
				// Writing to the local file changes its modification time, so the cloud time is
				// re-applied here; BlockData.hasExistedWithMark only accepts a local file whose
				// time equals it.
				fileCache.setCloudLastModified(fileCache.getCloudLastModified());
			}
			
			super.close();
			fileCache.close();
			// When caching is off, the local file is removed only after both this file and the
			// file cache have closed.
			if (!fileCache.getOption().getCachedEnabled()) {
				fileCache.deleteCacheFile();
			}
			
		} catch (Exception e) {
			Logger.error("S3RandomAccessCacheFile::close: ", e);
		}
	}

	@Override
	public void saveBlockFlag() {
		// The mask is persisted only after five block writes. Each saveRecord rewrites the whole
		// cache table, so the counter batches those saves.
		if (nBlockWrite >= 5) {
			fileCache.saveRecord(System.currentTimeMillis());
			nBlockWrite = 0;
		}
	}
	
	@Override
	public int previousReadData(long pos) {
		int nRead = -1;
		// One CloudRangeData is created on the first miss and reused for every later read. Its
		// source is a test object in test mode and the real object otherwise.
		if(S3FileCache.bTestCtx) {
			if(edata == null) {
				String fileName = S3FileCache.getTestCloudObject(fileCache.getObjectName(),"CacheAccessFile200");
				edata = new CloudRangeData(fileName, conf.bufSize_, fileCache, this);
			}
			nRead = edata.testCloudObject(pos);
		}else {
			if(edata == null) {
				edata = new CloudRangeData(null, conf.bufSize_, fileCache, this);
			}
			nRead = edata.downloadCloudObject(pos);
		}
		return nRead;
	}
}
