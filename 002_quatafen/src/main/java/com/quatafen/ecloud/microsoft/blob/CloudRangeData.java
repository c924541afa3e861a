/*
 * Fetches a blob's bytes by block ranges to fill a cache file or memory buffers after a read miss.
 * Each instance is bound to one reader, either a memory file or a cache file, and takes that
 * reader's DataStreamConfig for file size and buffers. downloadCloudObject pulls up to five
 * consecutive blocks of nBlockBufSize_ bytes, starting at the block holding the position. It
 * decrypts them when a data key is configured, then writes them into the cache file or leaves them
 * in memory buffers. testCloudObject reads a single block from a local file instead of the
 * service, and close releases that file.
 */
package com.quatafen.ecloud.microsoft.blob;

import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.util.DataStreamConfig;
import com.quatafen.ecloud.util.DesUtil;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ecloud.util.RandomAccessCacheFile;
import com.quatafen.ecloud.util.RandomAccessMemoryFile;

import java.io.RandomAccessFile;

/**
 * AzureBlob Object range
 * 
 *
 */
public class CloudRangeData {
	/**
	 * Local file path used only in test mode; null selects the blob service.
	 */
	String storePath_;
	String bucketName;
	String objectKey;
	String dKey;
	RandomAccessFile raf;
	int nBlockBufSize_;
	/**
	 * Start offset of the block being filled; advanced one block at a time during a download and
	 * kept between calls.
	 */
	long nBlockBufLo_;
	long nBlockBufHi_;
	CloudBlobClient client_;//azureblob
	private BlobFileCache fileCache;//azureblob
	private DataStreamConfig conf;
	private RandomAccessCacheFile rafCacheBuf;
	private RandomAccessMemoryFile rafMemoryBuf;
	private boolean bMemoryCache;
	
	/**
	 * construct function
	 * @param client
	 * @param storePath
	 * @param bufSize
	 * @param fc
	 * @param rafBuf
	 */
	CloudRangeData(CloudBlobClient client, String storePath, int bufSize, BlobFileCache fc, Object rafBuf) {
		client_ = client;
		storePath_ = storePath;
		nBlockBufSize_ = bufSize;
		fileCache = fc; //azureblob
		
		try {
			// Only a BlobRandomAccessMemoryFile selects memory mode; anything else is cast to
			// RandomAccessCacheFile.
			bMemoryCache = rafBuf instanceof BlobRandomAccessMemoryFile;
			if (bMemoryCache) {
				this.rafMemoryBuf = (RandomAccessMemoryFile)rafBuf;
				this.conf = rafMemoryBuf.getDataStreamConfig();
			} else {
				rafCacheBuf = (RandomAccessCacheFile)rafBuf;
				this.conf = rafCacheBuf.getDataStreamConfig();
			}
		
			CacheSystem sys = ImUtils.getCacheSystem();
			// dataKey decides whether downloaded blocks are decrypted.
			dKey = sys.getStoreOption().getString("dataKey");
					
			if (storePath_ != null) {
				raf = new RandomAccessFile(storePath_, "r");
			} else {
				bucketName = fileCache.getBucketName();
				objectKey = fileCache.getObjectName();	
			}
		} catch (Exception e) {
			// Errors are only logged, so a failed setup leaves later fields such as raf or conf
			// unset.
			Logger.error("CloudRangeData: " + e.getStackTrace());
		}
	}
	
	/**
	 * Azure Blob read data into temp buffer
	 * @param pos_
	 * @return real read length
	 */
	public int downloadCloudObject(long pos_) {
		
		int nRead = 0;
		int nBlockSize = 5;
		CloudBlob blob = null;
		try {
			// A position at or past the end returns 0 without contacting the service.
			if (pos_ >= conf.fileSize_) {
				return nRead;
			}
			
			long pos = pos_;
			int nBlockBufNo = (int)(pos / nBlockBufSize_);
			long nBlockBufLo = (long)nBlockBufNo * nBlockBufSize_;
			// E.g. with nBlockBufSize_=1024 and pos_=3000, the block number is 2, Lo=2048 and
			// Hi=2048+5120=7168.
			long nBlockBufHi = nBlockBufLo + nBlockBufSize_*nBlockSize ;
			
			if (nBlockBufHi > conf.fileSize_) {
				nBlockBufHi = conf.fileSize_;
				long nLen = nBlockBufHi - nBlockBufLo;
				
				// Near the end, the block count is recomputed rounding up; e.g. fileSize_=5000
				// with Lo=2048 gives Hi=5000, nLen=2952 and nBlockSize=2+1=3.
				nBlockSize =  (int)(nLen / nBlockBufSize_) + ((nLen % nBlockBufSize_) == 0 ? 0 : 1);
			}
			
			nBlockBufLo_ = nBlockBufLo;
			nBlockBufHi_ = nBlockBufHi;
			
			CloudBlobContainer container = client_.getContainerReference(bucketName);
			if(container == null) {
		        Logger.error("bucketName: " + bucketName + " is not existed.");
		        return 0;
			}
			blob = container.getBlobReferenceFromServer(objectKey);
			if(blob == null) {
		        Logger.error("CloudBlob: " + objectKey + " is not existed.");
		        return 0;
			}
		
			byte[] buffer = conf.buff_;
			if (bMemoryCache) {
				// In memory mode, the first block goes into the buffer the memory file assigns for
				// Lo; later blocks get buffers from its cache manager.
				buffer = rafMemoryBuf.getBuffer(nBlockBufLo);
			}
			
			for (int n = 0; n < nBlockSize; n++) {
				int read = 0;
				nRead = 0;
				if (bMemoryCache && n != 0) {
					buffer = rafMemoryBuf.getMemoryCacheManager().getBufferSpaceByPos(nBlockBufLo_);
				}
				// downloadRangeToByteArray may return fewer bytes than asked, so it repeats at the
				// next offset until the block is full or a call returns 0 or less.
				long part = nBlockBufSize_;
				read = blob.downloadRangeToByteArray(nBlockBufLo_ + nRead, part, buffer, 0);
				while (read > 0) {
					part -= read;
					nRead += read;
					if (part > 0) {
						read = blob.downloadRangeToByteArray(nBlockBufLo_ + nRead, 
								part, buffer, nRead);
					} else {
						break;
					}
				}
				
				if (dKey != null && !dKey.isEmpty()) {
					try {
						if (bMemoryCache) {
							// Memory buffers are decrypted in place with the cache system's cipher
							// at index 1, while cache-file buffers are replaced by
							// DesUtil.decrypt's result; decrypt errors are only logged and the
							// bytes stay as downloaded.
							System.arraycopy(ImUtils.getCacheSystem().getCiphers()[1].doFinal(buffer, 0, nRead), 0, buffer, 0, nRead);
						} else {
							buffer = DesUtil.decrypt(buffer, dKey);
						}
					} catch(Exception e) {
						Logger.error("decrypt:: " + e.getMessage());
					}
				}
				
				if (!bMemoryCache) {
					// Only the cache-file path writes each block to disk here, covering Lo to Lo
					// plus the bytes read.
					rafCacheBuf.writeCacheData(buffer, nRead, nBlockBufLo_, nBlockBufLo_ + nRead);
				}
				
				nBlockBufNo++;
				pos += nBlockBufSize_;
				nBlockBufLo_ += nBlockBufSize_;
				
				if (bMemoryCache) {
					// Memory mode stops early once the next block is already held in memory, so
					// existing buffers are not fetched again.
					if (rafMemoryBuf.getMemoryCacheManager().has(nBlockBufLo_)) {
						break;
					}
				} else {
					// Later cache-file blocks reuse the first multi-buffer rather than buff_.
					buffer = conf.multiBuff_[0];
				}
			}
			
			if (bMemoryCache) {
				Logger.info("Memoey RangeNo = " + ((int)(pos_ / nBlockBufSize_)) + "; nBlockBufLo_=" + nBlockBufLo + 
						"; pos=" + nBlockBufLo_);
			} else {
				Logger.info("Cache RangeNo = " + nBlockBufNo + "; nBlockBufLo_=" + nBlockBufLo + 
						"; pos_=" + pos);
			}
		} catch (Exception e) {
			// Any failure reports 0 bytes read.
			nRead = 0;
			Logger.error("AzureBlob downloadCloudObject:: " + e);
		} finally {
		      try {
		    	  if(blob != null) {
		    		  blob = null;
		    	  }  
		      } catch(Exception ex) {
		    	  Logger.error(ex.getStackTrace());
		      }
		}
		// The value returned is the byte count of the last block fetched, not the total.
		return  nRead;
	}
	
	
	/**
	 * test read data:use local cached file
	 * @param pos_
	 * @return real read length
	 */
	public int testCloudObject(long pos_) {
		
		int nRead = -1;
		
		try {
			if (pos_ >= conf.fileSize_) {
				// Reaching the end sets hitEOF_ and returns -1, unlike downloadCloudObject, which
				// returns 0.
				conf.hitEOF_ = true;
				return nRead;
			}
			
			int nBlockBufNo = (int)(pos_ / nBlockBufSize_);
			long nBlockBufLo = (long)nBlockBufNo * nBlockBufSize_;
			//local
			byte[] buffer = conf.buff_;
			if (bMemoryCache) {
				buffer = rafMemoryBuf.getBuffer(nBlockBufLo);
			}

			// Seeks only when there is no previous block or the requested block does not directly
			// follow it; e.g. with 1024-byte blocks, a previous Lo of 2048 and a request at 3100
			// (Lo 3072) reads on without seeking.
			if ((nBlockBufLo_ == 0) || (nBlockBufLo != nBlockBufLo_+nBlockBufSize_)) {
				System.out.println(".....nBlockBufLo="+ nBlockBufLo + "; nBlockBufLo_=" + nBlockBufLo_);
				raf.seek(nBlockBufLo);
			}

			nRead = 0;
			int part = nBlockBufSize_;
			// Reads repeat at offset nRead until read returns 0 or -1.
			int read = raf.read(buffer);
			while(read > 0) {
				part -= read;
				nRead += read;
				read = raf.read(buffer, nRead, part);
			}
			
			nBlockBufLo_ = nBlockBufLo;
			if (bMemoryCache) {
				System.out.println("localMemNo = " + nBlockBufNo + "; nBlockBufLo_=" + nBlockBufLo_ + 
						"; part=" + nBlockBufSize_ + "; pos_=" + pos_);
			} else {
				System.out.println("nCacheNo = " + nBlockBufNo + "; nBlockBufLo_=" + nBlockBufLo_ + 
						"; part=" + nBlockBufSize_ + "; pos_=" + pos_);		
				rafCacheBuf.writeCacheData(buffer, nRead, nBlockBufLo_, nBlockBufLo_+nBlockBufSize_);
			}
		} catch (Exception e) {
			// Errors also give -1.
			nRead = -1;
			Logger.error("testS3Object:: " + e.getMessage());
		}
		
		return nRead;
	}
	
	/**
	 * close read file
	 */
	public void close() {
		// raf exists only in test mode, so close does nothing for service-backed reads.
		try {
			if (raf != null) {
				raf.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
