/*
 * Adds cloud-backed block loading to the cached random-access file. The full constructor binds the
 * file to its GcsFileCache's block data. previousReadData lazily creates one CloudRangeData and
 * fetches the block holding a position, from the cloud or, in test mode, from a local file. close
 * can first fill the blocks not yet downloaded, then releases both the file and the shared cache.
 */
package com.quatafen.ecloud.google.gcs;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.BlockData;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ecloud.util.RandomAccessCacheFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;

public class GcsRandomAccessCacheFile extends RandomAccessCacheFile {
	private GcsFileCache fileCache;
	private CloudRangeData edata;

	public GcsRandomAccessCacheFile(FileCache fc, InputStream remoteStream) throws Exception {
		this("rw", fc, remoteStream);
	}

	public GcsRandomAccessCacheFile(String model, FileCache fc, InputStream remoteStream) throws Exception {
		this(fc.getFileName(), model, fc.getFileLength(), fc, remoteStream);
	}

	public GcsRandomAccessCacheFile(String fileName, String model, long fileSize, FileCache fc, 
			InputStream remoteStream) throws Exception {
		super(remoteStream, fileName, fileSize, model);
		fileCache = (GcsFileCache)fc;
		// initBlockData must run before the block mark is read from the cache.
		fileCache.initBlockData(this);
		//initial BlockMark
		setBlockMark(fileCache.getBlockData());
	}
	
	/**
	 * Checked errors from the base seek are logged and rethrown as unchecked.
	 */
	public void seek(long pos) {
		try {
			testPrint(pos);
			super.seek(pos);
		} catch (Exception e) {
			Logger.error(new StringBuilder("GcsRaf seek: ").
					append(e.getMessage()).toString());
			throw new RuntimeException("GcsRaf seek: " + e.getMessage(), e);
		}
	}
		
	//下载剩下block，完成当前文件缓存
	public void downloadSurplusBlock() {
		BlockData block = fileCache.getBlockData();
		if (block==null) return;
		BitSet downMark = block.getDownMark();
		if (downMark==null) return;
		int nLen = downMark.length();
		int unitBlockSize = ImUtils.getCacheSystem().getBlockBufferSize();
		// BitSet.length() ends at the highest downloaded block, so only gaps below it are visited.
		// Each missing block is reached by seeking to its start, and a failing seek is ignored so
		// the remaining blocks are still tried.
		for (int i=0; i<nLen; i++) {
			if (downMark.get(i)==false) {
				try {
					seek((long)i*unitBlockSize);
				} catch (RuntimeException e) {
				}
			}
		}
	}
	
	public void close() throws IOException {
		// finish downloading all data and save cache file
		try {
			if (edata!=null) {
				edata.close();
			}
			// Remaining blocks are fetched only when caching is on and the "c" option is set. When
			// caching is off, the cache file is deleted after close.
			if (fileCache.getOption().getCachedEnabled()) {
				if (fileCache.hasOptionVal("c")) {
					downloadSurplusBlock();
					fileCache.downloadFinished();
				}
				fileCache.setCloudLastModified(fileCache.getCloudLastModified());
			}
			super.close();
			fileCache.close();
			if (!fileCache.getOption().getCachedEnabled()) {
				fileCache.deleteCacheFile();
			}
		} catch (Exception e) {
			Logger.error("GcsRandomAccessCacheFile::close: ", e);
		}
	}
	
	
	public void saveBlockFlag() {
		// The record is saved only after five or more block writes, then the counter restarts.
		if (nBlockWrite < 5) {
			return;
		}
		fileCache.saveRecord(System.currentTimeMillis());
		nBlockWrite = 0;
	}

	/**
	 * Returns the CloudRangeData result: bytes read, or 0 (cloud) or -1 (test mode) at end of file
	 * or on failure.
	 */
	public int previousReadData(long pos) {
		int nRead = -1;
		if (GcsFileCache.bTestCtx) {
			if (edata == null) {
				String fileName = GcsFileCache.getTestCloudObject(fileCache.getObjectName(), "CacheAccessFile200");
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
