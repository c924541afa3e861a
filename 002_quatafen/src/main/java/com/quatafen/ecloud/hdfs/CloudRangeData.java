/*
 * Fills a random-access read cache from an HDFS object in fixed-size blocks. The buffer object
 * passed in picks the mode: an HdfsRandomAccessMemoryFile gets blocks written into its
 * memory-cache buffers, and anything else is treated as a RandomAccessCacheFile and gets each
 * block via writeCacheData. downloadCloudObject fetches a window of up to five blocks and decrypts
 * each one when a data key is set. testCloudObject instead reads one block from a local file,
 * opened when a store path is given.
 */
package com.quatafen.ecloud.hdfs;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.util.DataStreamConfig;
import com.quatafen.ecloud.util.DesUtil;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ecloud.util.RandomAccessCacheFile;
import com.quatafen.ecloud.util.RandomAccessMemoryFile;

import java.io.RandomAccessFile;

import org.apache.hadoop.fs.FSDataInputStream;

/**
 * 分块下载类
 */
public class CloudRangeData {
	String storePath_;
	
	String bucketName;
	String objectKey;
	String dKey;
	RandomAccessFile raf;
	
	/**
	 * nBlockBufLo_ is the start of the block last handled and advances per block during a
	 * download.
	 */
	int nBlockBufSize_;
	long nBlockBufLo_, nBlockBufHi_;
	
	private HdfsFileCache fileCache;
	private DataStreamConfig conf;
	private RandomAccessCacheFile rafCacheBuf;
	private RandomAccessMemoryFile rafMemoryBuf;
	private boolean bMemoryCache;

	CloudRangeData(String storePath, int bufSize,
			HdfsFileCache fc, Object rafBuf) {
		storePath_ = storePath;
		nBlockBufSize_ = bufSize;
		fileCache = fc;

		try {
			bMemoryCache = (rafBuf instanceof HdfsRandomAccessMemoryFile);
			if (bMemoryCache) {
				rafMemoryBuf = (RandomAccessMemoryFile) rafBuf;
				conf = rafMemoryBuf.getDataStreamConfig();
			} else {
				rafCacheBuf = (RandomAccessCacheFile) rafBuf;
				conf = rafCacheBuf.getDataStreamConfig();
			}
			
			CacheSystem sys = ImUtils.getCacheSystem();
			// An empty or missing key disables decryption.
			dKey = sys.getStoreOption().getString("dataKey");

			if (storePath_ != null)
				raf = new RandomAccessFile(storePath_, "r");
			else {
				bucketName = fileCache.getBucketName();
				objectKey = fileCache.getObjectName();
			}
		} catch (Exception e) {
			Logger.error("CloudRangeData: "
					+ e.getStackTrace());
		}
	}

	/**
	 * 下载对象数据
	 */
	public int downloadCloudObject(final long pos_) {
		int nRead = 0;
		int nBlockSize = 5;
		FSDataInputStream in = null;
		
		try {
			long pos = pos_;
			if (pos >= conf.fileSize_)
				return nRead;
			
			int nBlockBufNo = (int) (pos / nBlockBufSize_);
			long nBlockBufLo = (long) nBlockBufNo * nBlockBufSize_;
			long nBlockBufHi = nBlockBufLo + nBlockBufSize_ * nBlockSize;

			// Example: block size 1000, file size 7500, pos 4200: block 4 starts at 4000 and the
			// window would end at 9000. It is clipped to 7500, and nBlockSize becomes 3 plus 1 for
			// the partial tail, which is 4.
			if (nBlockBufHi > conf.fileSize_) {
				nBlockBufHi = conf.fileSize_;
				nBlockSize = (int) ((nBlockBufHi - nBlockBufLo) / nBlockBufSize_)
						+ ((nBlockBufHi % nBlockBufSize_ == 0) ? 0 : 1);
			}
						
			nBlockBufLo_ = nBlockBufLo;
			nBlockBufHi_ = nBlockBufHi;
			
			byte[] buffer = conf.buff_;
			if (bMemoryCache)
				buffer = rafMemoryBuf.getBuffer(nBlockBufLo);
			
			HdfsConnect connect = fileCache.getOption().getConnect();
			in = connect.getFSDataInputStream(objectKey);
			in.seek(nBlockBufLo_);
			for (int i = 0; i < nBlockSize; i++) {
				nRead = 0;
				
				// In memory mode each later block gets the buffer space for its own start
				// position.
				if (bMemoryCache && i != 0) {
					buffer = rafMemoryBuf.getMemoryCacheManager()
							.getBufferSpaceByPos(nBlockBufLo_);
				}
				
				connect.downloadBuffer(in, buffer, nBlockBufSize_);
				// nRead is the buffer length, not a byte count returned by the read.
				nRead = buffer.length;
				
				if (dKey != null && !dKey.isEmpty()) {
					try {
						if (bMemoryCache)
							System.arraycopy(ImUtils.getCacheSystem().getCiphers()[1].doFinal(buffer, 0, nRead), 0, buffer, 0, nRead);
						else
							buffer = DesUtil.decrypt(buffer, dKey);
					} catch (Exception e) {
						// On a decrypt failure the undecrypted bytes are kept.
						Logger.error("decrypt:: " + e.getMessage());
					}
				}

				if (!bMemoryCache) {
					rafCacheBuf.writeCacheData(buffer, nRead, nBlockBufLo_,
							nBlockBufLo_ + nRead);
				}
				
				++nBlockBufNo;
				pos += nBlockBufSize_;
				nBlockBufLo_ += nBlockBufSize_;
				
				if (bMemoryCache) {
					// 下一块已在内存缓存中则停止
					if (rafMemoryBuf.getMemoryCacheManager().has(nBlockBufLo_)) {
						break;
					}
				} else {
					// After the first block, the cache mode switches to the first multi-buffer.
					buffer = conf.multiBuff_[0];
				}
			}
			
			if (bMemoryCache) {
				Logger.info("Memoey RangeNo = " + ((int)(pos_ / nBlockBufSize_)) +
						"; nBlockBufLo_=" + (nBlockBufLo) + "; pos="  + nBlockBufLo_);
			} else {
				Logger.info("Cache RangeNo = " + nBlockBufNo + 
						"; nBlockBufLo_=" + (nBlockBufLo) + "; pos_=" + pos);
			}
		} catch (Exception e) {
			nRead = 0;
			Logger.error("Mount downloadCloudObject:: " + e);
		} finally {
			// The stream is opened per call and closed here.
			try {
				if (in != null) {
					in.close();
					in = null;
				}
			} catch (Exception e1) {
			}
		}
		
		return nRead;
	}

	/**
	 * 测试本地文件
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
			if (bMemoryCache)
				buffer = rafMemoryBuf.getBuffer(nBlockBufLo);
			
			// The seek is skipped only when this block directly follows the last one read, relying
			// on the file position left by that read.
			if (nBlockBufLo_ == 0 || nBlockBufLo != nBlockBufLo_ + nBlockBufSize_) {
				raf.seek(nBlockBufLo);
			}

			nRead = 0;
			int part = nBlockBufSize_;
			int read = raf.read(buffer);
			// Keeps reading into the rest of the buffer until read returns 0 (block full) or -1
			// (end of file).
			while (read > 0) {
				part -= read;
				nRead += read;

				read = raf.read(buffer, nRead, part);
			}

			nBlockBufLo_ = nBlockBufLo;
			if (bMemoryCache) {
				System.out.println("localMemNo = " + nBlockBufNo +
						"; nBlockBufLo_=" + (nBlockBufLo_) +
						"; part=" + nBlockBufSize_ + "; pos_=" + pos_ );
			} else {
				System.out.println("nCacheNo = " + nBlockBufNo +
						"; nBlockBufLo_=" + (nBlockBufLo_) +
						"; part=" + nBlockBufSize_ + "; pos_=" + pos_ );
				// The written range spans a full block even when fewer bytes were read at the end
				// of the file.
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
