/*
 * Random access over a cached NFS object, backed by the local cache file of a NfsFileCache. The
 * constructors default the mode to "rw" and take the file name and size from the cache, then bind
 * the cache's BlockData as the block mark. previousReadData fills a block through a CloudRangeData
 * that is created once, either remote or local-test depending on NfsFileCache.bTestCtx. close
 * finishes outstanding blocks when required, then closes the parent and the cache.
 */
package com.quatafen.ecloud.nfs;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.BlockData;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ecloud.util.RandomAccessCacheFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;

public class NfsRandomAccessCacheFile extends RandomAccessCacheFile {
	
	private NfsFileCache fileCache;
	private CloudRangeData edata;

	public NfsRandomAccessCacheFile(FileCache fc, InputStream remoteStream) throws Exception {
		this("rw", fc, remoteStream);
	}

	public NfsRandomAccessCacheFile(String model, FileCache fc, InputStream remoteStream) throws Exception {
		this(fc.getFileName(), model, fc.getFileLength(), fc, remoteStream);
	}

	public NfsRandomAccessCacheFile(String fileName, String model, long fileSize, FileCache fc, InputStream remoteStream) throws Exception {
		super(remoteStream, fileName, fileSize, model);
		fileCache = (NfsFileCache) fc;
		fileCache.initBlockData(this);
		this.setBlockMark(fileCache.getBlockData());
	}

	/**
	 * Seek failures are logged, not thrown, so callers cannot tell a failed seek from a good one.
	 */
	public void seek(long pos){
		try {
			this.testPrint(pos); // TEST
			super.seek(pos);
		} catch (Exception e) {
			Logger.error("seek: " + e.getMessage());
		}
	}
	
	/**
	 * The sentinel bit that BlockData keeps at the block count makes length() reach every
	 * block up to the end of the file.
	 */
	public void downloadSurplusBlock() {
		BlockData block = fileCache.getBlockData();
		if(block==null) return;
		BitSet downMark = block.getDownMark();
		if(downMark==null) return;
		int nLen = downMark.length();
		int unitBlockSize = ImUtils.getCacheSystem().getBlockBufferSize();
		// Seeks to the start of each block whose bit is still clear: with 65536-byte blocks, block
		// 3 maps to offset 196608.
		for (int i = 0; i < nLen; i++) {
			if (!downMark.get(i)) {
				seek((long) i * unitBlockSize);
			}
		}
	}
	
	public void close() throws IOException {
		try {
			if(edata!=null) edata.close();
			// The remaining blocks are completed only when caching is on and the cache has option
			// "c"; with caching off, the local file is deleted after closing.
			if(fileCache.getOption().getCachedEnabled()) {
				if(fileCache.hasOptionVal("c")) {
					downloadSurplusBlock();
					fileCache.downloadFinished();
				}
				fileCache.setCloudLastModified(fileCache.getCloudLastModified());
			}
			super.close();
			fileCache.close();
			if(!fileCache.getOption().getCachedEnabled()) {
				fileCache.deleteCacheFile();
			}
		} catch (Exception e) {
			Logger.error("BlobRandomAccessCacheFile::close: ", e);
		}
	}
	
	/**
	 * Persists the block record only after at least 5 block writes, then restarts the count.
	 */
	public void saveBlockFlag() {
		if (nBlockWrite >= 5) {
			fileCache.saveRecord(System.currentTimeMillis());			
			nBlockWrite = 0;
		}				
	}
	/**
	 * The CloudRangeData is built on first use with this object as its buffer and reused
	 * afterwards; the result is the byte count it reports, or -1 when the test path fails.
	 */
	public int previousReadData(long pos) {
		int nRead=-1;
		if(NfsFileCache.bTestCtx ) {
			if(edata==null) {
				String fileName=NfsFileCache.getTestCloudObject(fileCache.getObjectName(), "CacheAccessFile200");
				edata = new CloudRangeData(fileName, conf.bufSize_, fileCache, this);			
			}
			nRead = edata.testCloudObject(pos);	
		}else {
			if(edata==null) {
				edata = new CloudRangeData(null, conf.bufSize_, fileCache, this);			
			}
			nRead = edata.downloadCloudObject(pos);		
		}
		return nRead;
	}

}
