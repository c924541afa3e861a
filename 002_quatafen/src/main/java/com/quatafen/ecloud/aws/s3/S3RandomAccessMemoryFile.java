/*
 * Reads an S3 object through the in-memory RandomAccessMemoryFile parent, fetching data on demand
 * through one lazily created CloudRangeData. Unlike the cache-file variant, it sets no block marks
 * and never deletes a cache file on close. Seeks are passed to the parent, with an occasional
 * diagnostic print.
 */
package com.quatafen.ecloud.aws.s3;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.util.RandomAccessMemoryFile;

import java.io.IOException;
import java.io.InputStream;

/**
 * 用于读取S3云文件
 */
public class S3RandomAccessMemoryFile extends RandomAccessMemoryFile{
	private S3FileCache fileCache;
	private int testCur_;
	private CloudRangeData edata;
	
	public S3RandomAccessMemoryFile(InputStream remoteStream,FileCache fc,long fileSize) throws Exception{
		super(remoteStream,fc.getDataFile(),fileSize);
		fileCache = (S3FileCache)fc;
	}
	
	/**
	 * The counter wraps at 51 and prints when it equals 10, so the 10th, 61st and 112th seeks
	 * print.
	 */
	private void testPrint(long pos){
		testCur_++;
		testCur_ = testCur_%51;
		if (testCur_ == 10){
			System.out.println("Memory S3Seek start:::"+pos);
		}		
	}
	
	public void seek(long pos){
		try{
			testPrint(pos);
			super.seek(pos);
		}catch (Exception e) {
			Logger.error("S3Raf seek: " + e.getMessage());
			// RuntimeExceptions propagate unchanged; only checked exceptions are wrapped.
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new RuntimeException("S3Raf seek: " + e.getMessage(), e);
		}
	}
	
	/**关闭随机文件读取器
	 * @throws IOException
	 */
	public void close() throws IOException{
		try {
			if (edata!=null){
				edata.close();
			}
			super.close();
			fileCache.close();
		}catch(Exception e){
			// Close failures are logged, not rethrown.
			Logger.error("S3RandomAccessCacheFile::close: ",e);
		}
	}
	
	/**开始读取前先读取数据到缓存
	 * @param pos
	 */
	public int previousReadData(long pos){
		int nRead = -1;
		// Test mode uses a test object named with the "MemoryAccessFile200" suffix; the fetcher is
		// built once and reused.
		if (S3FileCache.bTestCtx){
			if (edata==null){
				String fileName = S3FileCache.getTestCloudObject(fileCache.getObjectName(),"MemoryAccessFile200");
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
