/*
 * Reads an S3 object through a local cache file managed by RandomAccessCacheFile, with block
 * bookkeeping held by the S3FileCache. Construction registers this file with the cache to build
 * block data, then hands that data to the parent as block marks. previousReadData lazily creates
 * one CloudRangeData that fetches ranges for the parent, using a test object when the test flag is
 * on. Closing releases the range fetcher and, when caching is on with option c, downloads the
 * remaining blocks. The cache file is deleted when caching is off.
 */
package com.quatafen.ecloud.aws.s3;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.util.RandomAccessCacheFile;

import java.io.IOException;
import java.io.InputStream;

public class S3RandomAccessCacheFile extends RandomAccessCacheFile{
	private S3FileCache fileCache;
	private CloudRangeData edata;
	
	public S3RandomAccessCacheFile(FileCache fc,InputStream remoteStream) throws Exception{
		// The default mode is read-write.
		this("rw",fc,remoteStream);
	}
	
	public S3RandomAccessCacheFile(String model,FileCache fc,InputStream remoteStream) throws Exception{
		// The name and length both come from the cache.
		this(fc.getFileName(),model,fc.getFileLength(),fc,remoteStream);
	}

	public S3RandomAccessCacheFile(String fileName, String model, long fileSize, FileCache fc, InputStream remoteStream) throws Exception{
		super(remoteStream,fileName,fileSize,model);
		fileCache = (S3FileCache)fc;
		// initBlockData must run before getBlockData, or setBlockMark would receive data not built
		// for this file.
		fileCache.initBlockData(this);
		setBlockMark(fileCache.getBlockData());
	}

	/**Reset the offset position for this random access file
	 * @param pos
	 */
	public void seek(long pos){
		try{
			testPrint(pos);
			super.seek(pos);
		}catch (Exception e) {
			Logger.error("S3Raf seek: " + e.getMessage());
			// The message is logged first, then every failure is rethrown as a RuntimeException.
			throw new RuntimeException("S3Raf seek: " + e.getMessage(), e);
		}
	}

	/**Close this random access file
	 * @throws IOException
	 */
	public void close() throws IOException{
		try {
			// edata exists only after previousReadData has run at least once.
			if (edata!=null){
				edata.close();
			}
			if (fileCache.getOption().getCachedEnabled()){
				//With option c, download the remaining blocks before closing.
				if (fileCache.hasOptionVal("c")){
					downloadSurplusBlock(fileCache.getBlockData());
					fileCache.downloadFinished();
				}
				fileCache.setCloudLastModified(fileCache.getCloudLastModified());
			}
			// The parent and the cache are both closed before the cache file is deleted, which
			// happens only when caching is disabled.
			super.close();
			fileCache.close();
			if (!fileCache.getOption().getCachedEnabled()){
				fileCache.deleteCacheFile();
			}
		}catch(Exception e){
			// Failures are logged and swallowed, so close never throws to the caller despite its
			// signature.
			Logger.error("S3RandomAccessCacheFile::close: ",e);
		}
	}
	
	public void saveBlockFlag(){
		// Persists a record with the current time once at least 5 block writes have accumulated,
		// then restarts the inherited counter; the fifth write triggers it.
		if (nBlockWrite>=5){
			fileCache.saveRecord(System.currentTimeMillis());
			nBlockWrite = 0;
		}
	}

	/**Read data before reading
	 * @param pos
	 */
	public int previousReadData(long pos){
		int nRead = -1;
		// In test mode the fetcher reads a test object named with the "CacheAccessFile200" suffix
		// through testCloudObject; otherwise it downloads the real object.
		if (S3FileCache.bTestCtx){
			// One fetcher is created per file, sized by conf.bufSize_, and reused on later calls.
			if (edata==null){
				String fileName = S3FileCache.getTestCloudObject(fileCache.getObjectName(),"CacheAccessFile200");
				edata = new CloudRangeData(fileName,conf.bufSize_,fileCache,this);
			}
			nRead = edata.testCloudObject(pos);
		}else{
			if (edata==null){
				edata = new CloudRangeData(null,conf.bufSize_,fileCache,this);
			}
			nRead = edata.downloadCloudObject(pos);
		}
		return nRead;
	}
}
