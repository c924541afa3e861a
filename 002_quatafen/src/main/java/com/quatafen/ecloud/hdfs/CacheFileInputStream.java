/*
 * Merges two copies of one object into a single stream: the local cache file read by the base
 * class, and a temp-file-backed cache of the remote stream. The block marks in the shared HDFS
 * file cache decide, per position, which copy serves a byte. The other copy is skipped by the same
 * amount so both stay aligned with current. The cache's use count is raised twice on open and
 * lowered twice on close.
 */
package com.quatafen.ecloud.hdfs;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.CacheFile;
import com.quatafen.ecloud.util.InputStreamCache;

import java.io.File;
import java.io.IOException;

public class CacheFileInputStream extends InputStreamCache {
	private long current;
	private InputStreamCache blobInst;
	private HdfsFileCache fileCache;

	public CacheFileInputStream(CacheFile cf) throws Exception {
		super(cf.getFileName());
		try {
			current = 0L; // 当前坐标
			fileCache = (HdfsFileCache) cf.getFileCache();
			fileCache.initBlockData(new File(cf.getFileName()));
			fileCache.inc();

			File tmp = File.createTempFile("blobtmp", ".tmp");
			tmp.deleteOnExit();
			blobInst = new InputStreamCache(cf.getInputStream(), cf.size(), tmp);
			// Both streams consult the same block-data object.
			blobInst.setBlockMark(fileCache.getBlockData());
			fileCache.inc();
		} catch (Exception e) {
			Logger.error("BlobInputStreamCache: ", e);
			throw e;
		}
	}

	public long skip(long l) {
		long len = 0;
		try {
			len = super.skip(l);
			blobInst.skip(l);
			current += len;
		} catch (Exception e) {
			Logger.error("skip: " + e.getMessage());
		}
		return len;
	}

	public int read() throws IOException {
		int len = 0;

		// Marked positions come from the local file and unmarked ones from the remote copy.
		if (fileCache.getBlockData().hasBlockMark(current)) {
			len = super.read();
			blobInst.skip(1);
		} else {
			len = blobInst.read();
			super.skip(1);
		}
		++current;
		return len;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		try {
			int nLen = readByte(b, off, len);
			current += nLen;
			return nLen;
		} catch (Exception e) {
			Logger.error("read: " + e.getMessage());
			throw e;
		}
	}

	private int readByte(byte[] b, long start, long len) throws IOException {
		try {
			int nRead = 1;

			// Each call reads only the run of bytes sharing the starting position's mark, so all
			// bytes of one call come from one stream.
			boolean marked = fileCache.getBlockData().hasBlockMark(current);
			long run = 0;
			while (run < len && fileCache.getBlockData().hasBlockMark(current + run) == marked) {
				run++;
			}
			len = run;
			if (marked) {
				nRead = super.read(b, (int) start, (int) len);
				blobInst.skip(nRead);
			} else {
				nRead = blobInst.read(b, (int) start, (int) len);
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
			// The null check makes a second close a no-op.
			if (fileCache != null) {
				blobInst.close();
				fileCache.dec();
				fileCache.dec();
				fileCache.close();
				fileCache = null;
				super.close();
			}
		} catch (Exception e) {
			Logger.error("BlobInputStream close: " + e.getMessage());
		}
	}
}
