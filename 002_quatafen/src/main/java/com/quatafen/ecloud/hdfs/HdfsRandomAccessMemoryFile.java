/*
 * Random access over an HDFS object held in memory, with data filled on demand through a
 * CloudRangeData created on first read, or from a test object when bTestCtx is set. close only
 * closes that source, the superclass and the HdfsFileCache.
 */
package com.quatafen.ecloud.hdfs;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.util.RandomAccessMemoryFile;

import java.io.IOException;
import java.io.InputStream;

/**
 * Hdfs 内存中计算
 */
public class HdfsRandomAccessMemoryFile extends RandomAccessMemoryFile{
	private HdfsFileCache fileCache;
	/**
	 * Counter used by testPrint.
	 */
	private int testCur_ ;//测试参数
    private CloudRangeData edata ; 
	public HdfsRandomAccessMemoryFile(InputStream remoteStream, FileCache fc, long fileSize) throws Exception {
		super(remoteStream, fc.getDataFile(), fileSize );
		this.fileCache = (HdfsFileCache)fc;
	}
	
	//每51次seek打印一次位置
	private void testPrint( long pos ){
		// The counter runs 1 to 50, then resets to 0, giving a 51-seek cycle. It prints when the
		// count is 10, so the first print comes on the tenth seek and then once per 51 seeks.
		testCur_++;
		if( testCur_>=51){
			testCur_ = 0;
		}
		if( testCur_ == 10 ){
			System.out.println("Memory S3Seek start:::" + pos );
		}
	}
	
	@Override
	public void seek(long pos){
		try{
			testPrint( pos );
			super.seek( pos );
		}  catch (Exception e) {
			Logger.error("S3Raf seek: " + e.getMessage());
			// RuntimeExceptions are rethrown unchanged; other exceptions are wrapped.
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new RuntimeException("S3Raf seek: " + e.getMessage(), e);
		}
	}
	
	@Override
	public void close() throws IOException {
		try {
			if( edata!= null ){
				edata.close();
			}
			super.close();
			fileCache.close();
		} catch (Exception e) {
			Logger.error("S3RandomAccessCacheFile::close: ", e);
		}
	}

	@Override
	public int previousReadData( long pos ){
		int nRead = -1;

		// Test mode names the test object with "MemoryAccessFile200"; otherwise the source
		// downloads from the cloud.
		if( HdfsFileCache.bTestCtx ){
			if( edata== null ){
				String fileName = HdfsFileCache.getTestCloudObject( fileCache.getObjectName(),"MemoryAccessFile200");
				edata = new CloudRangeData( fileName, conf.bufSize_, fileCache, this );
			}
			nRead = edata.testCloudObject( pos );
		}else{
			if( edata== null ){			
				edata = new CloudRangeData( null, conf.bufSize_, fileCache, this );
			}
			nRead = edata.downloadCloudObject( pos );
		}
		return nRead;
	}	
}
