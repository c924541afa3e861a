/*
 * Reads a cached cloud object by combining two aligned streams: the superclass stream over the
 * local cache file, and eInst, which reads the object's own input stream through a temp-file
 * buffer. At each position, the file cache's block marks choose which stream supplies the bytes.
 * The other stream is skipped by the same count, so both stay at the shared position held in
 * current. Construction increments the file cache's counter twice, and close decrements it twice
 * before closing it.
 */
package com.quatafen.ecloud.ali.oss;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.CacheFile;
import com.quatafen.ecloud.util.InputStreamCache;

import java.io.File;
import java.io.IOException;

/**
 * 直接流访问接口
 *
 */
public class CacheFileInputStream extends InputStreamCache {
	/**
	 * Shared position in both streams; every read and skip advances it, and it is the index
	 * checked against the block marks.
	 */
	private long current;
	private OssFileCache fileCache;
	private InputStreamCache eInst;//对象缓存数据流
	private File tmpFile;

	/**
	 * Failures are logged and then rethrown, so no half-built stream is returned.
	 */
	public CacheFileInputStream(CacheFile cacheFile) throws Exception {
		super(cacheFile.getFileName());
		int incs = 0;
		try {
			
			current = 0;
			this.fileCache = (OssFileCache)cacheFile.getFileCache();
			
			//获取缓存文件标记位
			fileCache.initBlockData(new File(cacheFile.getFileName()));
			
			fileCache.inc();
			incs++;
			
			//getInputStream是Buffer_缓存流，若不存在则为null，若存在恒不为null
			File tmp = File.createTempFile("osstmp", ".tmp"); 
			// The temp file backs eInst's buffer and is removed on close, or at the latest when the JVM exits.
			tmp.deleteOnExit();
			tmpFile = tmp;
			
			//实例化Buffer缓存流
			eInst = new InputStreamCache(cacheFile.getInputStream(), cacheFile.size(), tmp);
			//设置缓存块对象
			eInst.setBlockMark(fileCache.getBlockData());
			
			fileCache.inc();
			incs++;
			
		} catch(Exception e) {
			Logger.error("CacheFileInputStream: ", e);
			// Undoes only the increments already made, so a failure between the two inc calls
			// leaves the counter as it was.
			while(incs-- > 0) {
				fileCache.dec();
			}
			throw e;
		}
	}

	public long skip(long count) {
		long len = 0;
		try {
			// current follows what the superclass actually skipped, while eInst is always asked to
			// skip the full count.
			len = super.skip(count);
			eInst.skip(count);
			current += len;
		} catch(Exception e) {
			Logger.error("skip: " + e.getMessage());
		}
		return len;
	}
	
	public int read() throws IOException {
		int len = 0;
		// A marked position is read from the local cache stream; an unmarked one is read from
		// eInst.
		if(fileCache.getBlockData().hasBlockMark(this.current)) {
			len = super.read();
			eInst.skip(1);
		} else {
			len = eInst.read();
			super.skip(1);
		}
		current++;
		return len;
	}

	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}
	
	/*
	 * 根据缓存标记的位置判断缓存的读取文件是否为复合文件
	 * 若直接读取，若非则读取Oss对象的
	 */
	
	public int read(byte[] buffer, int offset, int length) throws IOException {
		try {
			int nLen = readByte(buffer, offset, length);
			current += nLen;
			return nLen;
		} catch(Exception e) {
			Logger.error("read: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Reads one run of positions that all share current's mark state, capped at length. Example:
	 * if positions 0, 1 and 2 are marked, 3 is not, and length is 10, then run is 3 and all three
	 * bytes come from the superclass stream.
	 */
	private int readByte(byte[] buffer, long start, long length) throws IOException {
		try {
			int nRead = 1; 
			boolean cached = fileCache.getBlockData().hasBlockMark(this.current);
			long run = 1;
			while(run < length && fileCache.getBlockData().hasBlockMark(this.current + run) == cached) {
				run++;
			}
			//是否为缓存标记队列
			if(cached) {
				//读设置缓存文件流
				nRead = super.read(buffer, (int)start, (int)run);
				//对象文件流下标跳读
				eInst.skip(nRead);
			} else {
				//读对象文件流缓存
				nRead = eInst.read(buffer, (int)start, (int)run);
				//设置缓存文件下标跳读
				super.skip(nRead);
			}
			
			return nRead;
		} catch(Exception e) {
			Logger.error("readByte: " + e.getMessage());
			throw e;
		}

	}

	public void close() throws IOException {
		try {
			if(fileCache != null) {
				eInst.close();
				// The temp file backing eInst is removed once that stream is closed.
				tmpFile.delete();
				fileCache.dec();
				fileCache.dec();
				fileCache.close();
				// Setting fileCache to null makes a second close do nothing, so the counter is not
				// decremented again.
				fileCache = null;
				
				super.close();
			}
		} catch(Exception e) {
			Logger.error("CloundInputStream close: " + e.getMessage());
		}
	}
}
