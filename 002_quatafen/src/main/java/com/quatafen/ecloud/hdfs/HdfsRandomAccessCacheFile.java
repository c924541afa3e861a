/*
 * Keeps a local file cache of an HDFS object, filled in blocks on demand. The constructor hands
 * itself to HdfsFileCache.initBlockData and then takes that cache's block marks. previousReadData
 * fills missing data through a CloudRangeData created on first use, or through a test object when
 * bTestCtx is set. close finishes the remaining blocks when asked, then deletes the cache file if
 * caching is disabled.
 */
package com.quatafen.ecloud.hdfs;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.util.RandomAccessCacheFile;

import java.io.IOException;
import java.io.InputStream;

/**
 * Hdfs 本地缓存，采用分割缓存，需要时读文件Hdfs
 */
public class HdfsRandomAccessCacheFile extends RandomAccessCacheFile {

	private HdfsFileCache fileCache;
	/**
	 * Created on the first previousReadData call and closed in close.
	 */
	private CloudRangeData edata;

	public HdfsRandomAccessCacheFile(FileCache fc, InputStream remoteStream) throws Exception {
		this("rw", fc, remoteStream);
	}

	public HdfsRandomAccessCacheFile(String model, FileCache fc, InputStream remoteStream) throws Exception {
		// File name and length come from the file cache.
		this(fc.getFileName(), model, fc.getFileLength(), fc, remoteStream);
	}

	public HdfsRandomAccessCacheFile(String fileName, String model, long fileSize, FileCache fc, InputStream remoteStream) throws Exception {
		super(remoteStream, fileName, fileSize, model);
		this.fileCache = (HdfsFileCache)fc;
		// initBlockData must run before getBlockData so the block marks belong to this file.
		fileCache.initBlockData(this);
		setBlockMark(fileCache.getBlockData());
	}

	@Override
	public void seek(long pos) {
		try {
			testPrint(pos);
			super.seek(pos);
		} catch (Exception e) {
			// Errors are logged and rethrown wrapped in RuntimeException, because seek declares no
			// checked exception.
			Logger.error("seek: " + e.getMessage() );
			throw new RuntimeException("seek: " + e.getMessage(), e);
		}
	}

	@Override
	public void close() throws IOException {
		try {
			if(edata!=null)
				edata.close();
				
			// With caching on and option "c", all remaining blocks are downloaded and marked
			// finished, and the cloud modification time is written back. With caching off, the
			// cache file is deleted after closing.
			if( fileCache.getOption().getCachedEnabled() ){
				if( fileCache.hasOptionVal("c") ){
					downloadSurplusBlock(fileCache.getBlockData());
					fileCache.downloadFinished();
				}
				fileCache.setCloudLastModified(fileCache.getCloudLastModified());
			}
			
			super.close();
			fileCache.close();
			
			//单次使用，用后即删
			if( ! fileCache.getOption().getCachedEnabled() ){
				fileCache.deleteCacheFile();
			}
	
		} catch (Exception e) {
			Logger.error("BlobRandomAccessCacheFile::close: ", e);
		}
	}


	//记录块的更新次数，多次一起保存
	@Override
	public void saveBlockFlag(){
		// Once nBlockWrite reaches 5, the record is saved with the current time and the counter is
		// reset, so up to four updates can stay unsaved.
		if( nBlockWrite>=5 ){
			fileCache.saveRecord( System.currentTimeMillis() );
			nBlockWrite = 0;
		}
	}

	
	//测试模式下读测试对象，否则从云上下载数据
	@Override
	public int previousReadData( long pos ){
		int nRead = -1;

		// In test mode, the range source reads a named test object instead of downloading.
		if( HdfsFileCache.bTestCtx ){
			if( edata== null ){
				String fileName = HdfsFileCache.getTestCloudObject( fileCache.getObjectName(),"CacheAccessFile200");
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
