/*
 * Fills a local block cache for an object, either a memory page buffer or a cache file, with
 * fixed-size blocks. downloadCloudObject takes them from OSS through one ranged GET, and
 * testCloudObject reads them from a local file when a store path was given. The constructor
 * chooses memory or file mode from the runtime type of the buffer it is given. It takes the stream
 * configuration (file size, buffers, EOF flag) from that buffer. A configured dataKey turns on
 * decryption of downloaded blocks. nBlockBufLo_ carries the start of the current block between
 * calls.
 */
package com.quatafen.ecloud.ali.oss;

import com.aliyun.oss.OSS;
import com.aliyun.oss.model.GetObjectRequest;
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
	//缓存块大小
	int nBlockBufSize_;
	
	/**
	 * Start offset of the block being filled; it advances by one block size per block downloaded.
	 */
	long nBlockBufLo_;
	/**
	 * Upper end of the requested byte range; it never drops below the last byte of the object.
	 */
	long nBlockBufHi_;
	
	//缓存对象路径
	String storePath_;
	//桶资源
	String bucketName;
	//对象资源
	String objectKey;
	//加密key，若存在，则解密
	String dKey;
	
	private OssFileCache fileCache;
	
	private DataStreamConfig conf;
	
	//对象连接创建对象
	OSS client_;
	
	private RandomAccessCacheFile  rafCacheBuf;
	private RandomAccessMemoryFile rafMemoryBuf;
	
	//标记是否内存分页缓存
	private boolean bMemoryCache;
	
	RandomAccessFile raf;//本地文件流
	
	/**
	 * 
	 * @param client 对象连接对象
	 * @param storePath 本地缓存文件
	 * @param bufSize  缓存大小
	 * @param fc  缓存对象
	 * @param rafBuf 缓存流
	 */
	CloudRangeData(OSS client, String storePath, int bufSize, OssFileCache fc, Object rafBuf) {
		client_ = client;
		
		this.storePath_ = storePath;
		this.nBlockBufSize_ = bufSize;
		this.fileCache = fc;	
		
		try {								
			
			//实例化已经在外面创建好的缓存文件流
			bMemoryCache = rafBuf instanceof OssRandomAccessMemoryFile;
			if (bMemoryCache) {
				rafMemoryBuf = (RandomAccessMemoryFile)rafBuf;
				conf = rafMemoryBuf.getDataStreamConfig();//从缓存获取数据流配置
			} else {//如果为缓存文件
				rafCacheBuf = (RandomAccessCacheFile)rafBuf;
				conf = rafCacheBuf.getDataStreamConfig();//从缓存获取数据流配置
			}
			CacheSystem sys = ImUtils.getCacheSystem();
			//从配置中获取加密码
			dKey = sys.getStoreOption().getString("dataKey");
			// With a local path only the file source is opened; without one the bucket and key for
			// downloads are taken from the file cache.
			if(storePath_ != null) { //本地文件地址实例化文件流
				raf = new RandomAccessFile(storePath_, "r");
			} else {
				bucketName = fileCache.getBucketName();
				objectKey = fileCache.getObjectName();
			}		
			
		} catch(Exception e) {
			// Errors are only logged, so fields such as conf or raf may stay null.
			Logger.error("CloudRangeData: " + e.getStackTrace());
		}		
	}
	
	/**
	 * 从云对象获取数据
	 * @param pos_
	 * @return
	 */
	public int downloadCloudObject(long pos_) {
		int nRead = 0;
		// Up to five blocks are fetched per call.
		int nBlockSize = 5;
		InputStream in = null;//oss文件流
		try {
			
			//pos大于文件长度
			if(pos_ >= conf.fileSize_) {
				return nRead;
			}
							
			//pos指针在内存缓存指针位移计算
			long pos = pos_;
			//获取缓存块指针序号
			int nBlockBufNo = (int)(pos / nBlockBufSize_);
			//缓存块起始下标
			long nBlockBufLo = (long)nBlockBufNo * nBlockBufSize_;
			//设置当前缓存块的有效下标
			long nBlockBufHi = nBlockBufLo + (nBlockBufSize_*nBlockSize);
			
			// Near the end the block count is recomputed by ceiling division; for a file size of
			// 4,000,000, nLen is 1,902,848, which gives 1 + 1 = 2 blocks.
			if(nBlockBufHi > conf.fileSize_) {//大于文件的最大下标
				nBlockBufHi = conf.fileSize_;//取文件的最大长度
				long nLen = (nBlockBufHi - nBlockBufLo);
				nBlockSize = (int)(nLen/nBlockBufSize_) + (nLen%nBlockBufSize_==0?0:1);
			}
			
			//设置当前缓存块
			nBlockBufLo_ = nBlockBufLo;
			//请求范围上界，不小于文件末尾下标
			nBlockBufHi_ = Math.max(nBlockBufHi_, conf.fileSize_-1);
			
			//创建对象请求范围
			GetObjectRequest req = new GetObjectRequest(bucketName, objectKey).withRange(nBlockBufLo_, nBlockBufHi_);			
			//获取阿里云对象文件流
			in = client_.getObject(req).getObjectContent();
			
			
			//定义缓存块介质
			byte[] buffer = conf.buff_;
			if(bMemoryCache) {//内存文件，则取内存文件流
				buffer = rafMemoryBuf.getBuffer(nBlockBufLo);
			} 
			
			//循环读取缓存文件流
			while(true) {				
				for(int n = 0; n < nBlockSize; n++) {
					
					//如果为多个文件分页
					if(bMemoryCache && (n!=0) ) { 
						//取下一个内存分页
						buffer = rafMemoryBuf.getMemoryCacheManager().getBufferSpaceByPos(nBlockBufLo_);
					} 
					
					//剩余缓存容量大小
					int part = nBlockBufSize_;
					// Fills the block until read returns 0 or -1; nRead restarts for each block,
					// so the method returns the size of the last block filled.
					nRead = 0;
					//读取对象信息到本地缓存
					int read = in.read(buffer);
					//分段读取
					while(read > 0) {
						//剩余缓存长度
						part -= read;
						//已读长度累加
						nRead += read;
						//继续下一轮读取，直到读完为止
						read = in.read(buffer, nRead, part);
					}
					
					//内部解密逻辑
					if(dKey != null && !dKey.isEmpty()) {
						try {
							if(bMemoryCache) {
								//解密数据写回内存分页，中间分块不带补齐，逐块解密
								System.arraycopy(ImUtils.getCacheSystem().getCiphers()[1].doFinal(buffer, 0, nRead), 0, buffer, 0, nRead);
							} else {
								buffer = DesUtil.decrypt(buffer, dKey);
							}
						} catch(Exception e) {
							Logger.error("decrypt:: " + e.getMessage());
						}
					}
					//非内存文件，写到缓存文件
					if(!bMemoryCache) {
						// Writes the filled bytes at the block's offset in the cache file.
						rafCacheBuf.writeCacheData(buffer, nRead, nBlockBufLo_, nBlockBufLo_ + nRead);
					}
					nBlockBufNo++;					
					pos += nBlockBufSize_;			
					nBlockBufLo_ += nBlockBufSize_;

					if(bMemoryCache) {
						//判断当前块是否已经缓存
						if(rafMemoryBuf.getMemoryCacheManager().has(nBlockBufLo_)) {
							break;
						}
					} else { 
						// After the first block, file mode reads into the first multi-buffer.
						buffer = conf.multiBuff_[0];
					}
				} 
				
				if(bMemoryCache) {				
					Logger.info("Memoey RangeNo = " + (int)(pos_/nBlockBufSize_) +
							"; nBlockBufLo_=" + nBlockBufLo + 
							"; pos=" + nBlockBufLo_);
				} else {	
					Logger.info("Cache RangeNo = " + nBlockBufNo + 
							"; nBlockBufLo_=" + nBlockBufLo + 
							"; pos_=" + pos );
				}
				
				// The outer loop always runs exactly once.
				break;
			}
			
		} catch (Exception e) {
			// Any failure reports 0 bytes read.
			nRead = 0;
			Logger.error("OSS downloadCloudObject:: " + e.getMessage());
		} finally {	
			try {
				if(in != null)
					in.close();
			} catch (Exception e) {
				Logger.error(e.getStackTrace());
			}
		}
		return nRead;
	}
	
	/**
	 * Reads the single block containing pos_ from the local file. At or past the file size it sets
	 * the EOF flag and returns -1.
	 */
	public int testCloudObject(long pos_) {
		int nRead = -1;
		try {
			if(pos_ >= conf.fileSize_) {
				conf.hitEOF_ = true;
				return nRead;
			}
			
			int nBlockBufNo = (int)(pos_ / nBlockBufSize_); 
			long nBlockBufLo = nBlockBufNo * (long)nBlockBufSize_;
			
			byte[] buffer = conf.buff_;
			if(bMemoryCache) {
				buffer = rafMemoryBuf.getBuffer(nBlockBufLo);
			} 

			// The seek is skipped only when the requested block directly follows the previous one,
			// so sequential reads continue from raf's current position.
			if(nBlockBufLo_ == 0 || nBlockBufLo != nBlockBufLo_ + nBlockBufSize_)
				raf.seek(nBlockBufLo);
			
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
				System.out.println("localMemNo = " + nBlockBufNo + 
						"; nBlockBufLo_=" + nBlockBufLo_ + 
						"; part=" + nBlockBufSize_ + 
						"; pos_=" + pos_);
			} else {
				
				System.out.println("nCacheNo = " + nBlockBufNo + 
						"; nBlockBufLo_=" + nBlockBufLo_ + 
						"; part=" + nBlockBufSize_ + 
						"; pos_=" + pos_);
				// In file mode the block is written to the cache at its own offset.
				rafCacheBuf.writeCacheData(buffer, nRead, nBlockBufLo_, nBlockBufLo_ + nBlockBufSize_);
			}
		} catch (Exception e) {
			nRead = -1;
			Logger.error("testS3Object:: " + e.getMessage());
		} 
		return nRead;
	}
	
	/**
	 * Only the local file is closed; the buffers belong to the caller.
	 */
	public void close() {
		try {
			if(raf != null)
				raf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
