/*
 * Reads a cloud object through two streams kept at the same offset: the superclass reads the local
 * cache file, and `blobInst` reads the cloud stream, buffered through a temporary file. The block
 * marks of the shared `GcsFileCache` decide, for each position, which stream supplies bytes. The
 * other stream is skipped by the same count. The constructor raises the file cache's counter
 * twice, and `close` lowers it twice before closing the cache.
 */
package com.quatafen.ecloud.google.gcs;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.CacheFile;
import com.quatafen.ecloud.util.InputStreamCache;

import java.io.File;
import java.io.IOException;

public class CacheFileInputStream extends InputStreamCache {
	/**
	 * Absolute offset of the next byte, used to look up block marks; both streams are expected to
	 * sit here.
	 */
	private long current;
	private InputStreamCache blobInst;
	private GcsFileCache fileCache;
	
	public CacheFileInputStream(CacheFile cf) throws Exception {
		super(cf.getFileName());
		try {
			current = 0;
			// The file cache must be a `GcsFileCache`; any failure is logged and rethrown.
			fileCache = (GcsFileCache)cf.getFileCache();
			fileCache.initBlockData(new File(cf.getFileName()));
			File tmp = File.createTempFile("blobtmp", ".tmp");
			tmp.deleteOnExit();
			blobInst = new InputStreamCache(cf.getInputStream(), cf.size(), tmp);
			blobInst.setBlockMark(fileCache.getBlockData());
			// Paired with the two `dec` calls in `close`.
			fileCache.inc();
			fileCache.inc();
		} catch(Exception e) {
			Logger.error("GcsInputStreamCache: ", e);
			throw e;
		}
	}

	public long skip(long n) {
		long len = 0;
		try {
			len = super.skip(n);
			// Both streams move together so the next `read` finds them at the same offset;
			// `current` advances by what the cache stream reports.
			blobInst.skip(n);
			current += len;
		} catch(Exception e) {
			Logger.error("skip: " + e.getMessage());
		}
		return len;
	}

	public int read() throws IOException {
		int len = 0;
		if(fileCache.getBlockData().hasBlockMark(current)) {
			len = super.read();
			blobInst.skip(1);
		} else {
			len = blobInst.read();
			super.skip(1);
		}
		current++;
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
		} catch(Exception e) {
			Logger.error("read: " + e.getMessage());
			throw e;
		}
	}

	//当前位置的块已缓存到本地时从本地读取，否则从云端流读取，另一个流同步跳过相同长度
	private int readByte(byte[] bytes, long start, long len) throws IOException {
		try {
			int nRead = 1;
			boolean cached = fileCache.getBlockData().hasBlockMark(current);
			long n = 0;
			// Counts how many positions from `current` share its cached state, up to `len`. For
			// example, with `len` 10, positions 0 to 3 cached and 4 onward not, `n` is 4, so one
			// call never crosses a cached/uncached boundary and may return fewer than `len` bytes.
			while(n < len && fileCache.getBlockData().hasBlockMark(current + n) == cached) {
				n++;
			}
			if(cached) {
				nRead = super.read(bytes, (int)start, (int)n);
				blobInst.skip(nRead);
			} else {
				nRead = blobInst.read(bytes, (int)start, (int)n);
				super.skip(nRead);
			}
			return nRead;
		} catch (Exception e) {
			Logger.error("readByte: " + e.getMessage());
			throw e;
		}
	}

	public void close() throws IOException {
		try {
			// Clearing `fileCache` makes a second `close` do nothing.
			if(fileCache != null) {
				blobInst.close();
				fileCache.dec();
				fileCache.dec();
				fileCache.close();
				fileCache = null;
				super.close();
			}
		} catch(Exception e) {
			Logger.error("GcsInputStream close: " + e.getMessage());
		}
	}
}
