/*
 * Fetches fixed-size blocks of an NFS object into a cache: either an in-memory block cache or a
 * disk-backed cache file, picked from the type of the buffer object passed in, with each block
 * decrypted when a data key is configured. downloadCloudObject streams a run of up to five
 * consecutive blocks starting at the block that holds the requested position. testCloudObject
 * instead reads a single block from a local file. nBlockBufLo_ carries the last block offset from
 * one call to the next. close releases the local file.
 */
package com.quatafen.ecloud.nfs;

import com.emc.ecs.nfsclient.nfs.io.Nfs3File;
import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.util.DataStreamConfig;
import com.quatafen.ecloud.util.DesUtil;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ecloud.util.RandomAccessCacheFile;
import com.quatafen.ecloud.util.RandomAccessMemoryFile;

import java.io.InputStream;
import java.io.RandomAccessFile;

public class CloudRangeData {
	String storePath_;

	/**
	 * Size in bytes of one cache block; every block start offset computed here is a multiple of
	 * it.
	 */
	int nBlockBufSize_;

	/**
	 * downloadCloudObject leaves nBlockBufLo_ at the offset just past the last block it stored,
	 * while testCloudObject leaves it at the start of the block it just read.
	 */
	long nBlockBufLo_, nBlockBufHi_;

	RandomAccessFile raf;

	String bucketName, objectKey, dKey;
	private NfsFileCache fileCache;
	private DataStreamConfig conf;
	private RandomAccessCacheFile rafCacheBuf;
	private RandomAccessMemoryFile rafMemoryBuf;
	private boolean bMemoryCache;

	/**
	 * A non-null storePath opens that file read-only for testCloudObject, and a null one records
	 * the object key that downloadCloudObject fetches, so each read method needs the matching
	 * construction. Any failure here is logged and leaves the later fields unset.
	 */
	CloudRangeData(String storePath, int bufSize, NfsFileCache fc, Object rafBuf) {
		storePath_ = storePath;
		nBlockBufSize_ = bufSize;
		fileCache = fc;
		try {
			bMemoryCache = rafBuf instanceof NfsRandomAccessMemoryFile;
			if(bMemoryCache) {
				rafMemoryBuf = (RandomAccessMemoryFile)rafBuf;
				conf = rafMemoryBuf.getDataStreamConfig();
			} else {
				rafCacheBuf = (RandomAccessCacheFile)rafBuf;
				conf = rafCacheBuf.getDataStreamConfig();
			}
			CacheSystem sys = ImUtils.getCacheSystem();
			dKey = sys.getStoreOption().getString("dataKey");
			if (storePath_ != null)
				raf = new RandomAccessFile(storePath_, "r");
			else {
				bucketName = fileCache.getBucketName();
				objectKey = fileCache.getObjectName();
			}
		} catch (Exception e) {
			Logger.error("CloudRangeData: " + e.getStackTrace());
		}
	}

	public int downloadCloudObject(long pos_) {
		int nRead = 0, nBlockSize = 5;
		InputStream in = null;
		try {
			if (pos_ >= conf.fileSize_) {
				return nRead;
			}
			long pos = pos_;
			// Example with block size 1000, file size 3500 and pos 1200: block number 1, lo 1000,
			// and a tentative hi of 6000 that is clipped below.
			int nBlockBufNo = (int) (pos / nBlockBufSize_);
			long nBlockBufLo = (long) nBlockBufNo * nBlockBufSize_;
			long nBlockBufHi = nBlockBufLo + nBlockBufSize_ * nBlockSize;
			if (nBlockBufHi > conf.fileSize_) {
				nBlockBufHi = conf.fileSize_;
				// Counts the blocks left up to end of file, rounding up a partial last block:
				// (3500-1000)/1000 = 2, plus 1 for the 500-byte remainder, gives 3 blocks at 1000,
				// 2000 and 3000.
				nBlockSize = (int) ((nBlockBufHi - nBlockBufLo) / nBlockBufSize_) + (nBlockBufHi % nBlockBufSize_ == 0 ? 0 : 1);
			}
			nBlockBufLo_ = nBlockBufLo;
			nBlockBufHi_ = nBlockBufHi;
			byte[] buffer = conf.buff_;
			if (bMemoryCache) {
				buffer = rafMemoryBuf.getBuffer(nBlockBufLo);
			}
			NfsConnect c = fileCache.getOption().getConnect();
			Nfs3File nfsFile = c.getNfsFile(objectKey);
			in = c.getInputStream(nfsFile, nBlockBufLo_, nBlockBufSize_ * (nBlockSize + 1));
			for (int n = 0; n < nBlockSize; n++) {
				nRead = 0;
				// In memory mode the first block goes into the buffer for nBlockBufLo, and each
				// later block gets its own buffer, looked up by its advanced offset.
				if (bMemoryCache && n != 0) {
					buffer = rafMemoryBuf.getMemoryCacheManager().getBufferSpaceByPos(nBlockBufLo_);
				}
				c.downloadBuffer(in, buffer, nBlockBufSize_);
				nRead = buffer.length;
				// Decryption runs only when a non-empty dataKey is configured. If it fails, the
				// error is logged and the download reports 0 bytes.
				if (dKey!=null && !dKey.isEmpty()) {
					try {
						byte[] plain = DesUtil.decrypt(buffer, dKey);
						System.arraycopy(plain, 0, buffer, 0, plain.length);
					} catch (Exception e) {
						Logger.error("decrypt:: " + e.getMessage());
						throw e;
					}
				}
				// The disk cache file receives each block at its own offset, so the blocks of one
				// run land contiguously.
				if (!bMemoryCache)
					rafCacheBuf.writeCacheData(buffer, nRead, nBlockBufLo_, nBlockBufLo_ + nRead);
				nBlockBufNo++;
				pos += nBlockBufSize_;
				nBlockBufLo_ += nBlockBufSize_;
				if (!bMemoryCache) {
					// After the first block, disk mode reuses multiBuff_[0] for every later block,
					// because each block is written out before the next is read.
					buffer = conf.multiBuff_[0];
					continue;
				} else {
					// stop once the next block is already held in memory
					if (!rafMemoryBuf.getMemoryCacheManager().has(nBlockBufLo_))
						continue;
				}
				break;
			}
			if (bMemoryCache)
				Logger.info("Memoey RangeNo = " + (int) (pos_ / nBlockBufSize_) + "; nBlockBufLo_=" + nBlockBufLo + "; pos=" + nBlockBufLo_);
			else
				Logger.info("Cache RangeNo = " + nBlockBufNo + "; nBlockBufLo_=" + nBlockBufLo + "; pos_=" + pos );
		} catch (Exception e) {
			nRead = 0;
			Logger.error("Nfs downloadCloudObject:: " + e);
		}
		finally {
			try{if(in!=null)in.close();}catch(Exception x) {}
		}		
		return nRead;
	}

	/**
	 * Returns the number of bytes read into one block, or -1 on error; at or past end of file it
	 * also sets conf.hitEOF_.
	 */
	public int testCloudObject(long pos_) {
		int nRead = -1;
		try {
			if (pos_ >= conf.fileSize_) {
				conf.hitEOF_ = true;
				return nRead;
			}
			int nBlockBufNo = (int) (pos_ / nBlockBufSize_);
			long nBlockBufLo = (long) nBlockBufNo * nBlockBufSize_;
			byte[] buffer = conf.buff_;
			if (bMemoryCache) {
				buffer = rafMemoryBuf.getBuffer(nBlockBufLo);
			}
			// When the requested block directly follows the one read last time, the file pointer
			// already sits there after the previous full read, so the seek is skipped.
			if (nBlockBufLo != nBlockBufLo_ + nBlockBufSize_)
				raf.seek(nBlockBufLo);
			int part = nBlockBufSize_;
			nRead = 0;
			int n = raf.read(buffer);
			// Keeps reading into the rest of the block until the file returns nothing more, so a
			// block near end of file may hold fewer than nBlockBufSize_ bytes.
			while (n > 0) {
				part -= n;
				nRead += n;
				n = raf.read(buffer, nRead, part);
			}
			nBlockBufLo_ = nBlockBufLo;
			if (bMemoryCache) {
				System.out.println("localMemNo = " + nBlockBufNo + "; nBlockBufLo_=" + nBlockBufLo_ + "; part=" + nBlockBufSize_ + "; pos_=" + pos_);
			} else {	
				System.out.println("nCacheNo = " + nBlockBufNo + "; nBlockBufLo_=" + nBlockBufLo_ + "; part=" + nBlockBufSize_ + "; pos_=" + pos_);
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
			if (raf != null)
				raf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
