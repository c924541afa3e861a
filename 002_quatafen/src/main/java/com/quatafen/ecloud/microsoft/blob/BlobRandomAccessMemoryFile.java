/*
 * Serves random-access reads of a blob held in memory buffers, filling gaps from the cloud.
 * Missing ranges are fetched through one lazily created CloudRangeData, either from a local test
 * copy or from the blob itself, which fills the memory file's buffers. When asked to reposition
 * the sequential cloud stream, a background CloudSkipThread opens a fresh cloud stream, skips it
 * to the target and swaps it in as the shared buffered stream, clearing cloudThreadRunning when
 * done. close releases the range reader, the memory file and the cache.
 */
package com.quatafen.ecloud.microsoft.blob;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.util.RandomAccessMemoryFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * azure blob
 * blob remote memory
 *
 */
public class BlobRandomAccessMemoryFile extends RandomAccessMemoryFile {
	private BlobFileCache fileCache;
	private int testCur_;
	private CloudRangeData edata;

	/**
	 * constructor function
	 * @param inputStream
	 * @param fc
	 * @param fileSize
	 * @throws Exception
	 */
	public BlobRandomAccessMemoryFile(InputStream inputStream, FileCache fc, long fileSize) throws Exception {
		super(inputStream, fc.getDataFile(), fileSize);
		fileCache = (BlobFileCache) fc;
	}
	
	/**
	 * Advances a counter that wraps within 0..50 and logs the requested position; the counter is
	 * not read elsewhere in this class.
	 */
	private void testPrint(long pos) {
		testCur_ = ++testCur_ % 51;
		Logger.info("Memory BlobSeek start:::" + pos);
	}

	/*
	 * seek pos in file
	 * @see com.quatafen.ecloud.util.RandomAccessMemoryFile#seek(long)
	 */
	@Override
	public void seek(long pos) {
		try {
			testPrint(pos);
			super.seek(pos);
		} catch (Exception e) {
			Logger.error("BlobRaf seek: " + e.getMessage());
			// RuntimeExceptions are rethrown unchanged; only checked exceptions get wrapped.
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new RuntimeException("BlobRaf seek: " + e.getMessage(), e);
		}
	}

	/**
	 * close read file
	 *
	 */
	@Override
	public void close() throws IOException {
		try {
			if(edata != null) {
				edata.close();
			}
			super.close();
			fileCache.close();
		} catch (Exception e) {
			// Failures are only logged, so close does not throw.
			Logger.error("BlobRandomAccessCacheFile::close: ", e);
		}
	}

	/**
	 * read data from the cloud object when it is not in memory
	 * @param pos
	 * @return
	 */
	@Override
	public int previousReadData(long pos) {
		int nRead = -1;
		if (BlobFileCache.bTestCtx) {
			if (edata == null) {
				String fileName = BlobFileCache.getTestCloudObject(
						fileCache.getObjectName(), "MemoryAccessFile200");
				edata = new CloudRangeData(null, fileName,
						conf.bufSize_, fileCache, this);
			}
			nRead = edata.testCloudObject(pos);
		} else {
			if (edata == null) {
				BlobConnect c = fileCache.getOption().getConnect();
				edata = new CloudRangeData(c.getClient(),
						null, conf.bufSize_, fileCache, this);
			}
			nRead = edata.downloadCloudObject(pos);
		}
		return nRead;
	}

	/**
	 * skip the cloud input stream to pos in a background thread
	 * @param pos
	 */
	@Override
	public void inputStreamSkip(long pos) {
		// Skipping a remote stream runs off the calling thread, so this returns before the new
		// stream is installed.
		CloudSkipThread thread = new CloudSkipThread(pos);
		thread.start();
	}
	
	/**
	 * thread that skips a new cloud input stream to a position
	 * and replaces the buffered stream with it
	 *
	 */
	class CloudSkipThread extends Thread {
		long pos_ = 0;
		
		/**
		 * @param pos position to skip to
		 */
		public CloudSkipThread(long pos) {
			pos_ = pos;
		}
		
		/**
		 * skip the stream and install it as the buffered input
		 *
		 */
		public void run() {
			try {
				Logger.warning("pos = " + pos_ + "; CloudSkipThread is running....");
				InputStream in = fileCache.getCloundInputStream();
				// skip may move fewer bytes than asked, so the loop continues until left reaches
				// zero; e.g. with pos_=1000 and a first skip of 600, left is 400.
				long nSkip = in.skip(pos_);
				long left = pos_ - nSkip;
				Logger.info("skipThread:: nSkip=" + nSkip + "; left=" + left);
				while (left > 0) {
					Logger.info("skipThread::" + left);
					nSkip = in.skip(left);
					// When skip makes no progress, one byte is read to tell end of stream from a
					// stall; that read consumes the byte, so left shrinks by one.
					if (nSkip <= 0) {
						if (in.read() < 0) {
							throw new IOException("cloud stream ended before pos " + pos_);
						}
						nSkip = 1;
					}
					left -= nSkip;
				}
				// The old buffered stream is closed before the replacement is assigned; the new
				// buffer holds 25 times bufSize_.
				InputStream tmp = conf.s3BufIn_;
				tmp.close();
				conf.s3BufIn_ =  new BufferedInputStream(in, conf.bufSize_* 25);
				
				cloudThreadRunning = 0;
				Logger.warning("pos = " + pos_ + "; CloudSkipThread end xxxxxx");
			} catch (Exception e) {
				Logger.error("CloudSkipThread::run: ", e);
				// The flag is reset on failure too, so it never stays set after the thread ends.
				cloudThreadRunning = 0;
			}
		}
	}
}
