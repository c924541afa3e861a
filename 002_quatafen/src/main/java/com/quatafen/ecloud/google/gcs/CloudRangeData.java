/*
 * Loads one block-aligned range of an object into a buffer and passes it to a memory cache or to a
 * random-access cache file. The mode is chosen from the type of `rafBuf`, which also supplies the
 * `DataStreamConfig` with the file size and buffers. `downloadCloudObject` reads the range from
 * the cloud blob and decrypts it when a `dataKey` is set. `testCloudObject` reads from a local
 * copy opened at `storePath`. `nBlockBufLo_` keeps the low offset of the last block handled, so a
 * later call can advance from it.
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

	RandomAccessFile raf;
	String storePath_;
	/**
	 * Block size in bytes; every range starts at a multiple of it.
	 */
	int nBlockBufSize_;//参数传入的setting
	long nBlockBufLo_;
	long nBlockBufHi_;
	// 云端对象，用于分段读取数据
	private Blob blobRange;
	private GcsFileCache fileCache;
	private DataStreamConfig conf;
	String dKey;
	private RandomAccessCacheFile rafCacheBuf;
	private RandomAccessMemoryFile rafMemoryBuf;
	private boolean bMemoryCache;

	CloudRangeData(String storePath,int bufSize ,GcsFileCache fc,Object rafBuf) {
		storePath_ = storePath;
		nBlockBufSize_ = bufSize;
		fileCache = fc;
		try {
			// Memory mode only for `GcsRandomAccessMemoryFile`; any other object is cast to
			// `RandomAccessCacheFile`.
			bMemoryCache = rafBuf instanceof GcsRandomAccessMemoryFile;
			//TODO rafBuf 可以为空
			if (bMemoryCache) {
				rafMemoryBuf = (RandomAccessMemoryFile) rafBuf;
				conf = ((RandomAccessMemoryFile) rafMemoryBuf).getDataStreamConfig();
			} else {
				rafCacheBuf = (RandomAccessCacheFile) rafBuf;
				conf = ((RandomAccessCacheFile) rafBuf).getDataStreamConfig();
			}

			CacheSystem sys = ImUtils.getCacheSystem();
			dKey = sys.getStoreOption().getString(
					"dataKey");
			if (storePath_ != null) {// 本地存储管理
				// With a local path, the blob is not fetched and `blobRange` stays null.
				raf = new RandomAccessFile(storePath_, "r");
			} else {
				blobRange = fileCache.getCloudBlob(true);
			}
		} catch (Exception e) {
			// Errors are only logged, which can leave `conf`, `raf` or `blobRange` unset.
			Logger.error("CloudRangeData: ", e);
		}
	}
	
	public int downloadCloudObject(long pos_) {
		int nRead = 0;
		int nBlockSize = 1;//最大返回多个块
		try {
				if (pos_ >= conf.fileSize_) {
					return 0;
				}

				long pos = pos_;
				// Example: block size 1,048,576 and pos 2,500,000 give block 2, low 2,097,152 and
				// high 3,145,728.
				int nBlockBufNo = (int) (pos / nBlockBufSize_);
				//计算块低位
				long nBlockBufLo = (long) nBlockBufNo * nBlockBufSize_;
				//计算多块范围
				long nBlockBufHi = nBlockBufLo + nBlockBufSize_ * nBlockSize;

				// If the file size is 2,600,000, high is clamped to it; length 502,848 gives 0
				// full blocks plus 1 for the remainder, so one block.
				if (nBlockBufHi > conf.fileSize_) {
					nBlockBufHi = conf.fileSize_;
					long nLen = nBlockBufHi - nBlockBufLo;
					nBlockSize = (int) (nLen / nBlockBufSize_)
							+ (nLen % nBlockBufSize_ == 0 ? 0 : 1);
				}

				nBlockBufLo_ = nBlockBufLo;
				nBlockBufHi_ = nBlockBufHi;

				byte[] buffer = conf.buff_;//用于缓存文件
				// 1、memory
				if (bMemoryCache) {
					buffer = rafMemoryBuf.getBuffer(nBlockBufLo);//从当前信息开始bufsize的分块数据
				}

				GcsConnect c = fileCache.getOption().getConnect();//缓存池指定的cloud对象连接
				//如果下载过程中失败 retry
				for (int blk = 0; blk < nBlockSize; blk++) {
					if (bMemoryCache) {	// 2、memory
						if (blk != 0)
							buffer = rafMemoryBuf.getMemoryCacheManager()
									.getBufferSpaceByPos(nBlockBufLo_);
					}
					
					int tries = 0;
					boolean bOk = false;
					// At most three attempts: after the third failure `tries` is 3, which passes
					// 2, and the loop ends.
					while (bOk == false) {    
						//buffer 的大小跟随缓存对象块设置 不允许越界 
						bOk = c.readContentRange(blobRange, nBlockBufLo_, buffer, nBlockBufSize_);
						if (++tries > 2)
							break;
					}
					// A block that still fails ends the loop and the call returns 0.
					if (!bOk) {
						nRead = 0;
						break;
					}
					// The count is the whole buffer length, not the bytes left in the range.
					nRead = buffer.length;
					// Memory mode decrypts in place with the second cipher; file mode replaces the
					// buffer via `DesUtil`. A decryption error is logged, and the buffer is used
					// as read.
					if (dKey != null && !dKey.isEmpty()) {
						try {
							if (bMemoryCache) {
								System.arraycopy(ImUtils.getCacheSystem().getCiphers()[1].doFinal(buffer, 0, nRead), 0, buffer, 0, nRead);
							} else {
								buffer = DesUtil.decrypt(buffer, dKey);
							}
						} catch (Exception e) {
							Logger.error("decrypt:: " + e.getMessage());
						}

					}
					// 3 、cache
					if (!bMemoryCache) {
						// Stores the block in the cache file over [low, low + nRead).
						rafCacheBuf.writeCacheData(buffer, nRead, nBlockBufLo_, nBlockBufLo_+ nRead);
					}

					// 下次的blocksize offset

					nBlockBufNo++;
					pos += nBlockBufSize_;
					nBlockBufLo_ += nBlockBufSize_;

					if (bMemoryCache) {
						// In memory mode, stops once the next block is already cached.
						if(rafMemoryBuf.getMemoryCacheManager().has(nBlockBufLo_)) {
							break;
						}						
					} else {
						buffer = conf.multiBuff_[0];
					}
				}
				
				if (bMemoryCache) {
					Logger.info("Memoey RangeNo = "+(int) (pos_ / nBlockBufSize_)+ "; nBlockBufLo_=" + nBlockBufLo + "; pos=" + nBlockBufLo_);
				}else{
					Logger.info("Cache RangeNo = " + nBlockBufNo + "; nBlockBufLo_=" + nBlockBufLo + "; pos_=" + pos);
				}
				
			} catch (Exception e) {
				nRead = 0;
				Logger.error("Gcs downloadCloudObject:: "+e);
			}
			return nRead;
	}



	
	/**
	 * Returns -1 and sets `hitEOF_` when `pos_` is at or past the end; otherwise it returns the
	 * number of bytes read into the block.
	 */
	public int testCloudObject(long pos_) {
		int nRead = -1;
		try {
			if (pos_ >= conf.fileSize_) {
				conf.hitEOF_ = true;
				return nRead;
			}
			int nBlockBufNo = (int) (pos_ / nBlockBufSize_);//块号
			long nBlockBufLo = (long) nBlockBufNo * nBlockBufSize_;//块偏移低位
			
			byte[] buffer=conf.buff_;
			if (bMemoryCache) {
				buffer = rafMemoryBuf.getBuffer(nBlockBufLo);//从当前信息开始bufsize的分块数据
			}
			
			// When the block directly follows the last one, the file pointer is already there and
			// the seek is skipped; a previous low of 0 always seeks.
			if (nBlockBufLo_ != 0 && nBlockBufLo == nBlockBufLo_ + nBlockBufSize_) {
			} else {
				// 设置偏移
				raf.seek(nBlockBufLo);
			}
			
			int part = nBlockBufSize_;
			nRead = 0;
			// Each later read fills the buffer after the bytes already taken, shrinking `part`,
			// until `read` returns 0 or -1.
			int read = raf.read(buffer);
			while (read > 0) {
				part -= read;
				nRead += read;
				read = raf.read(buffer, nRead, part);
			}
			nBlockBufLo_ = nBlockBufLo;
			// 以下为多块缓存
			if (bMemoryCache) {	// 2、memory
				System.out.println("localMemNo = " + nBlockBufNo + "; nBlockBufLo_=" + nBlockBufLo_+ "; part=" + nBlockBufSize_ + "; pos_=" + pos_);
			}else{
				System.out.println("nCacheNo = " + nBlockBufNo + "; nBlockBufLo_=" + nBlockBufLo_+ "; part=" + nBlockBufSize_ + "; pos_=" + pos_);
				if (!bMemoryCache) {// 3 、cache
					rafCacheBuf.writeCacheData(buffer, nRead, nBlockBufLo_,nBlockBufLo_ + nBlockBufSize_);
				}
			}
		} catch (Exception e) {
			nRead = -1;
			Logger.error("testS3Object:: "+e.getMessage());
		}

		return nRead;
	}

	/**
	 * Only the local file is closed; the cache targets belong to the caller.
	 */
	public void close() {
		try {
			if(raf!=null){
				raf.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
