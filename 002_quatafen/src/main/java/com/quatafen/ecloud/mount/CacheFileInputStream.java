/*
 * Serves a cached file's bytes by switching, run by run, between two streams kept at the same
 * offset. Positions marked in the file cache's block data are read from the local file through the
 * superclass, and the rest come from the source input stream, spooled through a temp file. Each
 * read or skip on one stream skips the same bytes on the other, and `current` tracks the shared
 * offset. The constructor increments the cache counter twice and `close` decrements it twice
 * before closing the cache.
 */
package com.quatafen.ecloud.mount;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.CacheFile;
import com.quatafen.ecloud.util.InputStreamCache;

import java.io.File;
import java.io.IOException;

public class CacheFileInputStream extends InputStreamCache {
	private InputStreamCache blobInst;
	private MountFileCache fileCache;
	/**
	 * Offset of the next byte in both streams; the block-mark lookups key on it, so every read and
	 * skip advances it.
	 */
	private long current;

	public CacheFileInputStream(CacheFile cf) throws Exception {
		super(cf.getFileName());
		try {
			current = 0;

			fileCache = (MountFileCache) cf.getFileCache();
			fileCache.initBlockData(new File(cf.getFileName()));
			fileCache.inc();
			File tmp = File.createTempFile("blobtmp", ".tmp");
			tmp.deleteOnExit();
			blobInst = new InputStreamCache(cf.getInputStream(), cf.size(), tmp);
			// The blob stream gets the same block data object the file cache uses, so both see the
			// same marks.
			blobInst.setBlockMark(fileCache.getBlockData());
			// This second increment pairs with the second decrement in close.
			fileCache.inc();
		} catch (Exception e) {
			Logger.error("BlobInputStreamCache: ", e);
			throw e;
		}
	}

	@Override
	public long skip(long n) {
		long len = 0;
		try {
			len = super.skip(n);
			blobInst.skip(n);
			current += len;
		} catch (Exception e) {
			Logger.error("skip: " + e.getMessage());
		}
		return len;
	}

	@Override
	public int read() throws IOException {
		int len = 0;
		// A marked position is read from the local file and the blob stream skips one byte;
		// otherwise the reverse, so the two offsets stay equal.
		if (fileCache.getBlockData().hasBlockMark(current)) {
			len = super.read();
			blobInst.skip(1);
		} else {
			len = blobInst.read();
			super.skip(1);
		}
		current += 1;
		return len;
	}

	@Override
	public int read(byte[] bytes) throws IOException {
		return read(bytes, 0, bytes.length);
	}

	@Override
	public int read(byte[] bytes, int off, int len) throws IOException {
		int nLen = -1;
		try {
			nLen = readByte(bytes, off, len);
			current += nLen;
		} catch (Exception e) {
			Logger.error("read: " + e.getMessage());
			throw e;
		}
		return nLen;
	}

	private int readByte(byte b[], long off, long len) throws IOException {
		int nRead = -1;
		try {
			nRead = 1;
			boolean cached = fileCache.getBlockData().hasBlockMark(current);
			long n = 0;
			// Counts the leading positions that share the first position's mark state, so one call
			// never mixes sources; e.g. marks at current..current+2 only, with len 10, gives n =
			// 3.
			while (n < len && fileCache.getBlockData().hasBlockMark(current + n) == cached) {
				n++;
			}
			if (cached) {
				nRead = super.read(b, (int) off, (int) n);
				blobInst.skip(nRead);
			} else {
				nRead = blobInst.read(b, (int) off, (int) n);
				super.skip((int) nRead);
			}
		} catch (Exception e) {
			Logger.error("readByte: " + e.getMessage());
			throw e;
		}
		return nRead;
	}

	@Override
	public void close() throws IOException {
		try {
			// A null fileCache means the stream is already closed, so a repeated close does
			// nothing.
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
