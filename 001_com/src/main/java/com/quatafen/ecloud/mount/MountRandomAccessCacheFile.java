/*
 * Exposes a mount cache file as a random-access file whose missing blocks are fetched on demand.
 * Construction binds the MountFileCache's block data before the block marks are set. Reads of
 * uncached data go through previousReadData, which lazily creates one CloudRangeData. On close,
 * any remaining blocks are filled when caching is on and option "c" is set, and then the parent,
 * the cache and, if uncached, the cache file are closed or removed.
 */
package com.quatafen.ecloud.mount;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.BlockData;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ecloud.util.RandomAccessCacheFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;

/**
 * 对外提供类似操作本地文件的接口
 *
 */
public class MountRandomAccessCacheFile extends RandomAccessCacheFile {
	private MountFileCache fileCache;
	private CloudRangeData edata;

	public MountRandomAccessCacheFile(FileCache fc,  InputStream remoteStream) throws Exception {
		// Defaults to read-write mode.
		this("rw", fc, remoteStream);
	}

	public MountRandomAccessCacheFile(String model, FileCache fc, InputStream remoteStream) throws Exception {
		// Name and length come from the cache object.
		this(fc.getFileName(), model, fc.getFileLength(), fc, remoteStream);
	}

	public MountRandomAccessCacheFile(String fileName, String model, long fileSize, FileCache fc, InputStream remoteStream) throws Exception {
		super(remoteStream, fileName, fileSize, model);

		fileCache = (MountFileCache)fc;
		// Block data must be initialised for this file before its marks can be taken.
		fileCache.initBlockData(this);
		setBlockMark(fileCache.getBlockData());
	}
	
	@Override
	public void seek(long pos) {
		try {
			testPrint(pos);
			super.seek(pos);
		} catch (Exception e) {
			Logger.error("seek: " + e.getMessage());
		}
	}

	/**
	 * 下载剩余的块
	 */
	public void downloadSurplusBlock() {
		BlockData block = fileCache.getBlockData();
		if (block == null) return;
		
		BitSet downMark = block.getDownMark();
		if (downMark == null) return;
		
		// The sentinel bit that BlockData keeps at the block count makes length() reach every
		// block up to the end of the file.
		int nLen = downMark.length();
		int unitBlockSize = ImUtils.getCacheSystem().getBlockBufferSize();
		// A clear bit marks a block not yet cached; with a block size of 1024, block 3 is sought
		// at offset 3072.
		for (int i = 0; i < nLen; ++i) {
            if (!downMark.get(i)) {
            	seek((long) i * unitBlockSize);
            }
		}
	}

	/**
	 * 关闭文件
	 */
	@Override
	public void close() throws IOException {
		try {
			// The range reader is closed first, before the remaining blocks are filled.
			if (edata != null) edata.close();

			if (fileCache.getOption().getCachedEnabled()) {
				if (fileCache.hasOptionVal("c")) {
					downloadSurplusBlock();
					fileCache.downloadFinished();
				}
				
				fileCache.setCloudLastModified(fileCache.getCloudLastModified());
			}

			super.close();
			fileCache.close();
			if (!fileCache.getOption().getCachedEnabled()) fileCache.deleteCacheFile();
		} catch (Exception e) {
			Logger.error("BlobRandomAccessCacheFile::close: ", e);
		}
	}

	/**
	 * 每写入5个块，就保存
	 */
	@Override
	public void saveBlockFlag() {
		// The record is saved only after 5 blocks have been written, and the counter then
		// restarts.
		if (nBlockWrite >= 5) {
			fileCache.saveRecord(System.currentTimeMillis());
			nBlockWrite = 0;
		}
	}
	
	@Override
	public int previousReadData(long pos) {
		int nRead = -1;
		if (MountFileCache.bTestCtx) {
			String fileName;
			if (edata == null) {
				fileName = MountFileCache.getTestCloudObject(fileCache.getObjectName(), "CacheAccessFile200");
				edata = new CloudRangeData(fileName, conf.bufSize_, fileCache, this);
			}
			
			nRead = edata.testCloudObject(pos);
		} else {
				// One CloudRangeData is created on first use and reused for every later read.
				if (edata == null) edata = new CloudRangeData(null, conf.bufSize_, fileCache, this);
				nRead = edata.downloadCloudObject(pos);
		}

		return nRead;
	}
}
