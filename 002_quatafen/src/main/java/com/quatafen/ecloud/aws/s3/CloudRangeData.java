/*
 * Fills a block cache for one object, either from a local file or from ranged S3 downloads. The
 * type of rafBuf chosen at construction selects a memory buffer or a cache-file buffer. Both
 * supply the DataStreamConfig that holds the file size and scratch buffers. downloadCloudObject
 * fetches up to five blocks, starting at the block that contains a position, and decrypts each
 * when a data key is configured. testCloudObject reads a single block from the local file instead,
 * and nBlockBufLo_ carries the last block start between calls.
 */
package com.quatafen.ecloud.aws.s3;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.util.DataStreamConfig;
import com.quatafen.ecloud.util.DesUtil;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ecloud.util.RandomAccessCacheFile;
import com.quatafen.ecloud.util.RandomAccessMemoryFile;

import java.io.InputStream;
import java.io.RandomAccessFile;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;

public class CloudRangeData {
	String storePath_;
	String bucketName;
	String objectKey;
	String dKey;
	
	/**
	 * Opened only when storePath_ is set; otherwise the request builder is prepared instead.
	 */
	RandomAccessFile raf;
	int nBlockBufSize_;
	/**
	 * Start of the current block; during a download it advances to each following block in turn.
	 */
	long nBlockBufLo_;
	long nBlockBufHi_;
	private S3FileCache fileCache;
	private  GetObjectRequest.Builder builder;
	
	private DataStreamConfig conf;
	
	private RandomAccessCacheFile   rafCacheBuf;
	private RandomAccessMemoryFile rafMemoryBuf;
	private boolean bMemoryCache;
	
	CloudRangeData(String storePath_, int nBlockBufSize_, S3FileCache fc, Object rafBuf) {
		this.storePath_ = storePath_;
		this.nBlockBufSize_ = nBlockBufSize_;
		this.fileCache = fc;
		try {
			// Only an S3RandomAccessMemoryFile selects the memory path; anything else is cast to
			// RandomAccessCacheFile.
			bMemoryCache = (rafBuf instanceof S3RandomAccessMemoryFile);
			if(bMemoryCache) {
				rafMemoryBuf = (RandomAccessMemoryFile)rafBuf;
				conf = rafMemoryBuf.getDataStreamConfig();
			}else {
				rafCacheBuf = (RandomAccessCacheFile)rafBuf;
				conf = rafCacheBuf.getDataStreamConfig();
			}
			//dKey:数据秘钥
			CacheSystem sys = ImUtils.getCacheSystem();
			dKey = sys.getStoreOption().getString("dataKey");
			
			if(storePath_ != null){
				raf = new RandomAccessFile(storePath_, "r");
			}else{
				bucketName = fileCache.getBucketName();
				objectKey = fileCache.getObjectName();
				builder = GetObjectRequest.builder().bucket(bucketName).key(objectKey);		
			}
		}catch (Exception e) {
			Logger.error("CloudRangeData: "+e.getStackTrace());
		}
		
	}
	
	public int downloadCloudObject(long pos_) {
		int nRead = 0;
		final int nBlockSize = 5;
		InputStream in = null;
		try {
			if(pos_ >= conf.fileSize_) {
				return nRead;
			}
			
			// 基于nBlockBufSize_取整 对齐缓冲块
			long pos = pos_;
			// With nBlockBufSize_ 1000 and pos_ 2500, nBlockBufNo is 2, nBlockBufLo is 2000 and
			// nBlockBufHi is 7000.
			int nBlockBufNo = (int)(pos / nBlockBufSize_);
			
			long nBlockBufLo = (long)nBlockBufNo * nBlockBufSize_;
			long nBlockBufHi = nBlockBufLo + (nBlockBufSize_ * nBlockSize);
			int nRealBlockSize = nBlockSize;
			if (nBlockBufHi > conf.fileSize_) {
				nBlockBufHi = conf.fileSize_;
				
				long nLen = nBlockBufHi - nBlockBufLo;
				// Clamped to the file end, the block count rounds up: for fileSize_ 4500 and lo
				// 2000, nLen 2500 gives 3 blocks.
				nRealBlockSize = (int)(nLen / nBlockBufSize_) + ((nLen % nBlockBufSize_ == 0)?0:1);
			}
			
			nBlockBufLo_ = nBlockBufLo;
			nBlockBufHi_ = nBlockBufHi;

			String sRange = String.format("bytes=%d-%d", nBlockBufLo_, nBlockBufHi_);
			GetObjectRequest req = builder.range(sRange).build();
			S3Client c= fileCache.getOption().getConnect().getClient();
			in = c.getObject(req);
			
			byte[] buffer = conf.buff_;
			if(bMemoryCache) {
				buffer = rafMemoryBuf.getBuffer(nBlockBufLo);
			}
			
			for(int n = 0;n < nRealBlockSize;++n) {				
				nRead = 0;
				
				//跳过第一块数据 因为第一块数据已经取到
				if(bMemoryCache && n != 0) {
					buffer = rafMemoryBuf.getMemoryCacheManager().getBufferSpaceByPos(nBlockBufLo_);
				}
				
				int part = nBlockBufSize_;
				// part shrinks by each read, so the loop ends when the block is full (a read of
				// zero) or the stream ends; nRead is the byte count for this block.
				int read = in.read(buffer);
				while(read > 0) {
					part -= read;
					nRead += read;

					read = in.read(buffer, nRead, part);
				}
				
				// 解密
				if(dKey != null && !dKey.isEmpty()) {
					try {
						if(bMemoryCache) {
							// Memory buffers are decrypted in place with the cipher at index 1;
							// cache-file buffers are replaced by the DesUtil result.
							System.arraycopy(ImUtils.getCacheSystem().getCiphers()[1].doFinal(buffer, 0, nRead), 0, buffer, 0, nRead);
						}else {
							buffer = DesUtil.decrypt(buffer, dKey);
						}
					}catch (Exception e) {
						Logger.error("decrypt:: " + e.getMessage());
					}
				}
				
				if(!bMemoryCache) {
					// write buffer
					rafCacheBuf.writeCacheData(buffer,nRead, nBlockBufLo_, nBlockBufLo_ + nRead);
				}
				
				++nBlockBufNo;
				pos += nBlockBufSize_;
				nBlockBufLo_ += nBlockBufSize_;
				
				if(bMemoryCache) {
					// 下一块已在内存缓存中则停止
					if(rafMemoryBuf.getMemoryCacheManager().has(nBlockBufLo_)) {
						break;
					}
				}else {
					// Every cache-file block after the first is read into multiBuff_[0] instead of
					// buff_.
					buffer = conf.multiBuff_[0];
				}
			}
			
			if(bMemoryCache) {
				Logger.info("Memoey RangeNo = "+(int)(pos_ / nBlockBufSize_)+
						"; nBlockBufLo_="+nBlockBufLo+
						"; pos="+nBlockBufLo_);
			}else {
				Logger.info("Cache RangeNo = "+nBlockBufNo+"; nBlockBufLo_="+nBlockBufLo+"; pos_="+pos);
			}
		}catch (Exception e) {
			nRead = 0;
			Logger.error("S3 downloadCloudObject:: " + e.getMessage());
		}finally {
			try {
				if(in != null)
					in.close();
			}catch (Exception e) {
				Logger.error(e.getStackTrace());
			}
		}
		// Returns the byte count of the last block handled, or 0 at or past the file end or on
		// failure.
		return nRead;
	}
	
	public int testCloudObject(long pos_) {
		int nRead = -1;
		try {
			if(pos_ >= conf.fileSize_) {
				conf.hitEOF_ = true;
				return nRead;
			}
			
			int nBlockBufNo = (int)(pos_ / nBlockBufSize_);
			
			long nBlockBufLo = (long)nBlockBufNo * nBlockBufSize_;
			
			byte[] buffer = conf.buff_;
			if(bMemoryCache) {
				buffer = rafMemoryBuf.getBuffer(nBlockBufLo);
			}
			
			//不是紧接的下一块时重新定位
			if(nBlockBufLo_ == 0 || nBlockBufLo != nBlockBufLo_ + nBlockBufSize_) {
				raf.seek(nBlockBufLo);
			}
			nRead = 0;
			int part = nBlockBufSize_;
			
			int read = raf.read(buffer);
			while(read > 0) {
				part -= read;
				nRead += read;

				read = raf.read(buffer, nRead, part);
			}
			nBlockBufLo_ = nBlockBufLo;
			
			if(bMemoryCache) {
				System.out.println("localMemNo = "+nBlockBufNo+"; nBlockBufLo_="+nBlockBufLo_+"; part="+nBlockBufSize_+"; pos_="+pos_);
			}else {
				System.out.println("nCacheNo = "+nBlockBufNo+"; nBlockBufLo_="+nBlockBufLo_+"; part="+nBlockBufSize_+"; pos_="+pos_);
			}
			
			if(!bMemoryCache) {
				// write buffer
				rafCacheBuf.writeCacheData(buffer,nRead, nBlockBufLo_, nBlockBufLo_ + nBlockBufSize_);
			}
		}catch (Exception e) {
			nRead = -1;
			Logger.error("testS3Object:: " + e.getMessage());
		}
		// Returns -1 at end of file, where it sets hitEOF_, or on failure; otherwise the bytes
		// read.
		return nRead;
	}
	
	public void close() {
		try {
			if(raf != null)
				raf.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
