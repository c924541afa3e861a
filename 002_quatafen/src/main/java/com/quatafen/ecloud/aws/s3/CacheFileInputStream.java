/*
 * Reads a file by merging two sources: the inherited stream over the local cache file, and a
 * second InputStreamCache over the remote stream backed by a temporary file. Each read checks the
 * shared S3FileCache block marks at the current position. It takes marked bytes from the local
 * side and unmarked bytes from the remote side, then skips the other stream by the same count so
 * both stay aligned with current. The constructor takes two references on the file cache and close
 * releases both.
 */
package com.quatafen.ecloud.aws.s3;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.CacheFile;
import com.quatafen.ecloud.util.InputStreamCache;

import java.io.File;
import java.io.IOException;

/**
 * S3文件流
 *
 */
public class CacheFileInputStream extends InputStreamCache {
	//当前读取位置
	private long current;
	//远端数据流
	private InputStreamCache s3Inst;
	
	private S3FileCache fileCache;
	
	public CacheFileInputStream(CacheFile cacheFile) throws Exception {
		 super(cacheFile.getFileName());
		 // Counts the references taken so far so a failure releases exactly those; e.g. an
		 // exception while creating the temp file leaves refs at 1 and makes one dec call.
		 int refs = 0;
		 try {
			 current = 0;
			 fileCache =(S3FileCache) cacheFile.getFileCache();
			 //初始化
			 fileCache.initBlockData(new File(cacheFile.getFileName()));
			 //增加引用
			 fileCache.inc();
			 refs++;
			 //临时文件用于存储远端数据流
			 File tmp = File.createTempFile("s3tmp", ".tmp");
			 tmp.deleteOnExit();
			 s3Inst = new InputStreamCache(cacheFile.getInputStream(), cacheFile.size(), tmp);
			 //设置块标记
			 s3Inst.setBlockMark(fileCache.getBlockData());
			 fileCache.inc();
			 refs++;
		 }catch (Exception e) {
			 Logger.error("S3InputStreamCache: ", e);
			 while (refs-- > 0) {
				 fileCache.dec();
			 }
			 if (s3Inst != null) {
				 s3Inst.close();
			 }
			 super.close();
			 throw e;
		 }
	}
	
	public long skip(long n) {
		long len = 0;
		try {
			len = super.skip(n);
			// Both streams must move together, since every later read uses the same position in
			// each.
			s3Inst.skip(n);
			current += len;
		} catch (Exception e) {
			Logger.error("skip: "+e.getMessage());
		}
		return len;
	}
	public int read()  throws IOException {
		int len = 0;
		if(fileCache.getBlockData().hasBlockMark(current)) {
			len = super.read();
			s3Inst.skip(1);
		}else {
			len =  s3Inst.read();
			super.skip(1);
		}
		current ++;
		return len;
	}
	
	public int read(byte[] bytes) throws IOException {
		return read(bytes, 0, bytes.length);
	}
	
	public int read(byte[] bytes, int off, int len) throws IOException {
		try {
			int nLen = readByte(bytes, off, len);
			current += nLen;
			return nLen;
		} catch (Exception e) {
			Logger.error("read: "+e.getMessage());
			throw e;
		}
	}
	
	private int readByte(byte[] bytes, long off, long len) throws IOException {
		try {			
			int nRead = 1;
			boolean cached = fileCache.getBlockData().hasBlockMark(current);
			long n = 0;
			// Extends the run only while the mark state matches the first byte, so one call never
			// crosses a cached/uncached boundary; e.g. len 10 with current+0..3 marked and
			// current+4 not gives n = 4, so at most 4 bytes are returned.
			while (n < len && fileCache.getBlockData().hasBlockMark(current + n) == cached) {
				n++;
			}
			len = n;
			if (cached) {
				nRead = super.read(bytes, (int)off, (int)len);
				s3Inst.skip(nRead);
			}else {
				nRead = s3Inst.read(bytes, (int)off, (int)len);
				super.skip(nRead);
			}
			return nRead;
		} catch (Exception e) {
			Logger.error("S3CacheFile readByte: " + e.getMessage());
			throw e;
		}
	}
	@Override
	public void close() throws IOException {
		try {
			if(fileCache != null) {
				// Two dec calls match the two inc calls made in the constructor.
				s3Inst.close();
				fileCache.dec();		
				fileCache.dec();
				
				fileCache.close();				
				fileCache = null;
				
				super.close();
			}
		}catch (Exception e) {
			Logger.error("S3InputStream close: " + e.getMessage());
		}
	}
}
