package com.quatafen.ecloud.microsoft.blob;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.CacheFile;
import com.quatafen.ecloud.util.InputStreamCache;

import java.io.File;
import java.io.IOException;

/**
 * InputStream for local cache file
 *
 */
public class CacheFileInputStream extends InputStreamCache {

	/**
	 * current position
	 */
	private long current;

	private InputStreamCache blobInst;

	private BlobFileCache fileCache;

	/**
	 * get InputStream from azure blob cache 
	 * @param cf 
	 * @throws Exception
	 */
	public CacheFileInputStream(CacheFile cf) throws Exception {
		super(cf.getFileName());
		try {
			current = 0;
			fileCache = (BlobFileCache) cf.getFileCache();
			fileCache.initBlockData(new File(cf.getFileName()));
			fileCache.inc();
			
			File tmp = File.createTempFile("blobtmp", ".tmp");
			tmp.deleteOnExit(); // set deleting tmp file when process terminate
			blobInst = new InputStreamCache(cf.getInputStream(), cf.size(), tmp);
			blobInst.setBlockMark(fileCache.getBlockData());
			fileCache.inc();

		} catch (Exception e) {
			Logger.error("BlobInputStreamCache: ", e);
			throw e;
		}
	}

	/**
	 * skip n bytes
	 */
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

	/**
	 * read a byte
	 */
	@Override
	public int read() throws IOException {
		int len = 0;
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

	/**
	 * read the buffer size data
	 */
	@Override
	public int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	/**
	 * read length data
	 */
	@Override
	public int read(byte[] bytes, int off, int len) throws IOException {
		try {
			int nLen = readByte(bytes, off, len);
			current += nLen;
			return nLen;
		} catch (Exception e) {
			Logger.error("read: " + e.getMessage());
			throw e;
		}
	}
	
	/**
	 * read length data from CacheFile's InputStream
	 * @param bs
	 * @param off current position
	 * @param len length
	 * @return real read length
	 */
	private int readByte(byte[] bs, long off, long len) throws IOException {
		try {

			int nRead = 1;
			boolean cached = fileCache.getBlockData().hasBlockMark(current);
			long span = Math.min(len, 1);
			while (span < len && fileCache.getBlockData().hasBlockMark(current + span) == cached) {
				span++;
			}
			if (cached) {
				nRead = super.read(bs, (int) off, (int) span);
				blobInst.skip(nRead);
			} else {
				nRead = blobInst.read(bs, (int) off, (int) span);
				super.skip(nRead);
			}

			return nRead;
		} catch (Exception e) {
			Logger.error("readByte: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * close InputStream of local cache file
	 * @throws IOException 
	 */
	@Override
	public void close() throws IOException {

		try {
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
