/*
 * Fetches one block-aligned range of a cloud object into a cache buffer on demand. The constructor
 * picks a memory-backed or file-backed cache target from the object passed in, reads the data key
 * from the cache system's store options, and opens either a local test file or the cloud blob.
 * downloadCloudObject reads the range through the connection, decrypts it when a key is set and,
 * for the file cache, writes it into the cache file; testCloudObject does the same from the local
 * file. nBlockBufLo_ carries the position of the last block between calls.
 */
package com.quatafen.ecloud.google.gcs;

import com.google.cloud.storage.Blob;
import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.util.DataStreamConfig;
import com.quatafen.ecloud.util.DesUtil;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ecloud.util.RandomAccessCacheFile;
import com.quatafen.ecloud.util.RandomAccessMemoryFile;

import java.io.RandomAccessFile;

public class CloudRangeData {
	String storePath_;
	RandomAccessFile raf;//For test
	int nBlockBufSize_;
	long nBlockBufLo_;
	long nBlockBufHi_;
	private Blob blobRange;
	private GcsFileCache fileCache;
	private DataStreamConfig conf;
	private RandomAccessCacheFile rafCacheBuf;//CacheBlockBufRaf
	private RandomAccessMemoryFile rafMemoryBuf;//MemoryBlockBufRaf
	private boolean bMemoryCache;

	/**
	 * bufSize is the block size that every position is aligned to. A non-null storePath selects
	 * the local-file path used by testCloudObject; null selects the cloud blob, which is
	 * re-fetched here so its metadata is current. Failures are only logged, which leaves the
	 * fields null.
	 */
	CloudRangeData(String storePath, int bufSize, GcsFileCache fc, Object rafBuf) {
		storePath_ = storePath;
		nBlockBufSize_ = bufSize;
		fileCache = fc;
		try {
			bMemoryCache = (rafBuf instanceof GcsRandomAccessMemoryFile);
			if (bMemoryCache) {
				rafMemoryBuf = (RandomAccessMemoryFile) rafBuf;
				conf = rafMemoryBuf.getDataStreamConfig();
			} else {
				rafCacheBuf = (RandomAccessCacheFile) rafBuf;
				conf = rafCacheBuf.getDataStreamConfig();
			}
			CacheSystem sys = ImUtils.getCacheSystem();
			dKey = sys.getStoreOption().getString("dataKey");
			if (storePath_ != null) {//for test
				raf = new RandomAccessFile(storePath_, "r");
			} else {
				blobRange = fileCache.getCloudBlob(true);
			}
		} catch (Exception e) {
			Logger.error(new StringBuilder("CloudRangeData: ").append(
					e.getStackTrace()).toString());
		}
	}

	/**
	 * Returns the bytes read for the block that holds pos_, or 0 at end of file or on any failure.
	 * Example: with a block size of 1000 and a file of 2500 bytes, pos_ 2100 gives block 2 and a
	 * low bound of 2000. The high bound is clamped from 3000 to 2500, so one block of 500 bytes is
	 * read.
	 */
	public int downloadCloudObject(long pos_) {
		int nRead = 0, nBlockSize = 1;
		try {
			if (pos_ >= conf.fileSize_) {
				return 0;//EOF
			}
			long pos = pos_;
			int nBlockBufNo = (int) (pos / nBlockBufSize_);
			long nBlockBufLo = nBlockBufNo * (long)nBlockBufSize_;
			long nBlockBufHi = nBlockBufLo + nBlockBufSize_ * nBlockSize;
			if (nBlockBufHi > conf.fileSize_) {
				nBlockBufHi = conf.fileSize_;
				long nLen = nBlockBufHi - nBlockBufLo;
				// Rounds the remaining length up to whole blocks. Because the bound was past the
				// file end, the remainder is under one block and this yields 1.
				nBlockSize = (int) (nLen / nBlockBufSize_) + ((nLen % nBlockBufSize_)==0?0:1);
			}
			nBlockBufLo_ = nBlockBufLo;
			nBlockBufHi_ = nBlockBufHi;

			byte[] buffer = conf.buff_;
			if (bMemoryCache) {
				buffer = rafMemoryBuf.getBuffer(nBlockBufLo);
			}
			GcsConnect c = fileCache.getOption().getConnect();
			for (int n=0; n<nBlockSize; n++) {
				if (bMemoryCache && n!=0) {
					buffer = rafMemoryBuf.getMemoryCacheManager().getBufferSpaceByPos(nBlockBufLo_);
				}
				int i = 0;
				boolean bOk=false;
				// Makes up to three attempts: i reaches 3 on the third failure and the loop ends.
				while(!bOk) {
					bOk = c.readContentRange(blobRange, nBlockBufLo_, buffer, nBlockBufSize_);
					if (++i>2) break;
				}
				if (!bOk) {
					throw new Exception("readContentRange failed at " + nBlockBufLo_);
				}
				// Caps the count at the file end, so the last, partial block reports only its real
				// length.
				nRead = (int) Math.min(buffer.length, conf.fileSize_ - nBlockBufLo_);
				if (dKey!=null && !dKey.isEmpty()) {
					try {
						// Decrypts the whole buffer with dKey and copies the result back in place,
						// never past the buffer length. A decryption error aborts the download.
						byte[] plain = DesUtil.decrypt(buffer, dKey);
						System.arraycopy(plain, 0, buffer, 0, Math.min(plain.length, buffer.length));
					} catch (Exception e) {
						Logger.error(new StringBuilder("decrypt:: ").append(
								e.getMessage()).toString());
						throw e;
					}
				}
				// Only the file-backed cache needs an explicit write; the memory cache already
				// read into its own buffer.
				if (!bMemoryCache) {
					rafCacheBuf.writeCacheData(buffer, nRead, nBlockBufLo_,
							nBlockBufLo_+nRead);
				}
				nBlockBufNo++;
				pos += nBlockBufSize_;
				nBlockBufLo_ += nBlockBufSize_;
				// For the memory cache the loop stops once the next block is already held, so
				// cached data is not fetched twice.
				if (bMemoryCache) {
					if (rafMemoryBuf.getMemoryCacheManager().has(nBlockBufLo_)) {
						break;
					}
				} else {
					// Later blocks of the file cache reuse the first multi-buffer.
					buffer = conf.multiBuff_[0];
				}
			}
			if (bMemoryCache) {
				Logger.info(new StringBuilder("Memoey RangeNo = ").append((int)(pos_ / nBlockBufSize_)).
						append("; nBlockBufLo_=").append(nBlockBufLo).
						append("; pos=").append(nBlockBufLo_).toString());
			} else {
				Logger.info(new StringBuilder("Cache RangeNo = ").append(nBlockBufNo).
						append("; nBlockBufLo_=").append(nBlockBufLo).
						append("; pos_=").append(pos).
						toString());
			}
		} catch (Exception e) {
			nRead = 0;
			Logger.error(
					new StringBuilder("Gcs downloadCloudObject:: ").append(e)
							.toString());
		}
		return nRead;
	}

	public int testCloudObject(long pos_) {
		int nRead = -1;
		try {
			if (pos_ >= conf.fileSize_) {
				conf.hitEOF_ = true;
				return nRead;//EOF
			}
			int nBlockBufNo = (int) (pos_ / nBlockBufSize_);
			long nBlockBufLo = nBlockBufNo * (long)nBlockBufSize_;
			byte[] buffer = conf.buff_;
			if (bMemoryCache) {
				buffer = rafMemoryBuf.getBuffer(nBlockBufLo);
			}
			// Seeks only when this block is not the one right after the last one read, so
			// sequential reads continue from the current file position.
			if (nBlockBufLo != nBlockBufLo_ + nBlockBufSize_) {
				raf.seek(nBlockBufLo);
			}
			nRead = 0;
			int part = nBlockBufSize_;
			int read = raf.read(buffer);
			// Keeps reading until the file yields nothing more, adding to the buffer. The method
			// returns -1 at end of file (with hitEOF_ set) or on error.
			while (read > 0) {
				part -= read;
				nRead += read;
				read = raf.read(buffer, nRead, part);
			}
			nBlockBufLo_ = nBlockBufLo;
			if (bMemoryCache) {
				System.out.println(new StringBuilder("localMemNo = ")
						.append(nBlockBufNo).append("; nBlockBufLo_=")
						.append(nBlockBufLo_).append("; part=")
						.append(nBlockBufSize_).append("; pos_=")
						.append(pos_).toString());
			} else {			
				System.out.println(new StringBuilder("nCacheNo = ")
					.append(nBlockBufNo).append("; nBlockBufLo_=")
					.append(nBlockBufLo_).append("; part=")
					.append(nBlockBufSize_).append("; pos_=")
					.append(pos_).toString());
				rafCacheBuf.writeCacheData(buffer, nRead, nBlockBufLo_,
						nBlockBufLo_+nBlockBufSize_);			
			}
		} catch (Exception e) {
			nRead = -1;
			Logger.error(
					new StringBuilder("testS3Object:: ").append(e.getMessage())
							.toString());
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

	String dKey;

}
