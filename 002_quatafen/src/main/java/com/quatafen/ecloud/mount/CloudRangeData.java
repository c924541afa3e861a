/*
 * Fills the block cache of one file with whole blocks. They come either from a local store file
 * opened read-only (testCloudObject) or from the NFS file behind the mount connection
 * (downloadCloudObject). The type of the buffer object passed in picks the mode. In memory mode,
 * blocks go into buffers handed out by the memory file; in cache-file mode, each block is written
 * into the cache file at its offset. nBlockBufLo_ and nBlockBufHi_ hold the range last fetched and
 * are shared by both methods.
 */
package com.quatafen.ecloud.mount;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.util.DataStreamConfig;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ecloud.util.RandomAccessCacheFile;
import com.quatafen.ecloud.util.RandomAccessMemoryFile;

import java.io.File;
import java.io.RandomAccessFile;

public class CloudRangeData {
	String storePath_;
	String bucketName;
	String objectKey;
	String dKey;
	RandomAccessFile raf;
	/**
	 * Block size in bytes; every offset handled is rounded down to a multiple of it.
	 */
	int nBlockBufSize_;
	long nBlockBufLo_;
	long nBlockBufHi_;
	private MountFileCache fileCache;
	private DataStreamConfig conf;
	private RandomAccessCacheFile rafCacheBuf;
	private RandomAccessMemoryFile rafMemoryBuf;
	private boolean bMemoryCache;

	CloudRangeData(String storePath, int bufSize, MountFileCache fc, Object rafBuf) {
		storePath_ = storePath;
		nBlockBufSize_ = bufSize;
		fileCache = fc;
		try {
			bMemoryCache = rafBuf instanceof MountRandomAccessMemoryFile;
			if (bMemoryCache) {
				rafMemoryBuf = (RandomAccessMemoryFile) rafBuf;
				conf = rafMemoryBuf.getDataStreamConfig();
			} else {
				rafCacheBuf = (RandomAccessCacheFile) rafBuf;
				conf = rafCacheBuf.getDataStreamConfig();
			}
			CacheSystem sys = ImUtils.getCacheSystem();
			dKey = sys.getStoreOption().getString("dataKey");
			if (storePath_ != null) {
				raf = new RandomAccessFile(storePath_, "r");
			} else {
				bucketName = fileCache.getBucketName();
				objectKey = fileCache.getObjectName();
			}
		} catch (Exception e) {
			Logger.error("CloudRangeData: " + e.getStackTrace());
		}
	}

	public int downloadCloudObject(long pos_) {
		int nRead = 0;
		int nBlockSize = 5;
		RandomAccessFile raf = null;
		try {
			if (pos_ >= conf.fileSize_) {
				return nRead;
			}

			long pos = pos_;
			// With nBlockBufSize_ 4096 and pos_ 10000 this gives block 2, lo 8192 and hi 8192 + 5
			// * 4096 = 28672. For a 20000-byte file, hi is cut to 20000 and nBlockSize becomes
			// 11808 / 4096 = 2, plus 1 for the 3616-byte tail, so 3.
			int nBlockBufNo = (int) (pos / nBlockBufSize_);
			long nBlockBufLo = (long) nBlockBufNo * nBlockBufSize_;
			long nBlockBufHi = nBlockBufLo + nBlockBufSize_ * nBlockSize;
			if (nBlockBufHi > conf.fileSize_) {
				nBlockBufHi = conf.fileSize_;
				nBlockSize = (int) ((nBlockBufHi - nBlockBufLo) / nBlockBufSize_)
						+ ((nBlockBufHi % nBlockBufSize_) == 0 ? 0 : 1);
			}
			nBlockBufLo_ = nBlockBufLo;
			nBlockBufHi_ = nBlockBufHi;
			byte[] buffer = conf.buff_;
			if (bMemoryCache) {
				buffer = rafMemoryBuf.getBuffer(nBlockBufLo);
			}
			MountConnect c = fileCache.getOption().getConnect();
			File file = c.getNfsFile(objectKey);
			// This local raf shadows the field and is closed in finally, so each call opens the
			// remote file anew.
			raf = c.getRandomAccessFile(file);
			raf.seek(nBlockBufLo_);
			for (int n = 0; n < nBlockSize; n++) {
				nRead = 0;
				if (bMemoryCache) {
					if (n != 0) {
						// In memory mode only the first block uses getBuffer; later blocks take
						// fresh space from the memory cache manager at the advancing offset.
						buffer = rafMemoryBuf.getMemoryCacheManager().getBufferSpaceByPos(nBlockBufLo_);
					}
				}
				c.downloadBuffer(raf, buffer, nBlockBufSize_);
				nRead = buffer.length; // in the cache file, the block is decrypted by BlockData (the cache system's ciphers)
				if (bMemoryCache && dKey != null && !dKey.isEmpty()) {
					System.arraycopy(ImUtils.getCacheSystem().getCiphers()[1].doFinal(buffer, 0, nRead), 0, buffer, 0, nRead);
				}

				if (!bMemoryCache) {
					rafCacheBuf.writeCacheData(buffer, nRead, nBlockBufLo_, nBlockBufLo_ + nRead);
				}
				nBlockBufNo++;
				pos += nBlockBufSize_;
				nBlockBufLo_ += nBlockBufSize_;
				if (!bMemoryCache) {
					buffer = conf.multiBuff_[0];
				} else {
					// Stops early once the next block is already held in memory, so blocks already
					// cached are not fetched again.
					if (rafMemoryBuf.getMemoryCacheManager().has(nBlockBufLo_))
						break;
				}
			}
			if (bMemoryCache) {
				Logger.info("Memoey RangeNo = " + (int) (pos_ / nBlockBufSize_) + "; nBlockBufLo_=" + nBlockBufLo
						+ "; pos=" + nBlockBufLo_);
			} else {
				Logger.info("Cache RangeNo = " + (int) (nBlockBufNo) + "; nBlockBufLo_=" + nBlockBufLo + "; pos_=" + pos
						+ "");
			}

		} catch (Exception e) {
			nRead = 0;
			Logger.error("Mount downloadCloudObject:: " + e);
		} finally {
			try {
				if (raf != null) {
					raf.close();
					raf = null;
				}
			} catch (Exception e) {
			}
		}
		// Returns the count for the last block handled, or 0 past the end of the file or on
		// failure.
		return nRead;
	}

	public int testCloudObject(long pos_) {
		int nRead = -1;
		try {
			if (pos_ >= conf.fileSize_) {
				conf.hitEOF_ = true;
				return nRead;
			}

			int nBlockBufNo = (int) (pos_ / nBlockBufSize_);
			long nBlockBufLo = ((long) nBlockBufNo) * nBlockBufSize_;
			byte[] buffer = conf.buff_;
			if (bMemoryCache) {
				buffer = rafMemoryBuf.getBuffer(nBlockBufLo);
			}
			// The seek is skipped only when this block directly follows the last one read and that
			// one was not at offset 0, since the file pointer already sits there.
			if (nBlockBufLo_ == 0 || nBlockBufLo != nBlockBufLo_ + nBlockBufSize_)
				raf.seek(nBlockBufLo);
			nRead = 0;
			int part = nBlockBufSize_;
			int read = raf.read(buffer);
			// Reads until the block is full or the file ends; once part reaches 0, read returns 0
			// and the loop stops.
			while (read > 0) {
				part -= read;
				nRead += read;
				read = raf.read(buffer, nRead, part);
			}
			nBlockBufLo_ = nBlockBufLo;
			if (bMemoryCache) {
				System.out.println("localMemNo = " + nBlockBufNo + "; nBlockBufLo_=" + nBlockBufLo_ + "; part="
						+ nBlockBufSize_ + "; pos_=" + pos_);
			} else {
				System.out.println("nCacheNo = " + (int) (nBlockBufNo) + "; nBlockBufLo_=" + nBlockBufLo_ + "; part="
						+ nBlockBufSize_ + "; pos_=" + pos_);
				rafCacheBuf.writeCacheData(buffer, nRead, nBlockBufLo_, nBlockBufLo_ + nBlockBufSize_);
			}
		} catch (Exception e) {
			nRead = -1;
			Logger.error("testS3Object:: " + e.getMessage());
		}
		return nRead;
	}

	public void close() {
		try {
			if (raf != null) {
				raf.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
