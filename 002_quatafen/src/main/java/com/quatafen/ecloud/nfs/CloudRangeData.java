/*
 * Fills the cache of one file in fixed-size blocks of nBlockBufSize_ bytes. The target is either
 * memory, through RandomAccessMemoryFile, or a disk cache through RandomAccessCacheFile, chosen by
 * the type of the buffer passed in. downloadCloudObject fetches up to five consecutive blocks from
 * NFS, starting at the block that holds a position, and decrypts them when a dataKey is set.
 * testCloudObject instead reads one block from the local file storePath_. Both record in
 * nBlockBufLo_ where the last block started, and both rely on conf for the file size and shared
 * buffers.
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
	/**
	 * A non-null path means blocks come from this local file; otherwise bucketName and objectKey
	 * are taken from the file cache.
	 */
	String storePath_;
	String bucketName;
	String objectKey;
	String dKey;
	RandomAccessFile raf;
	/**
	 * Start offset of the most recently loaded block, kept between calls so testCloudObject can
	 * tell a sequential read.
	 */
	long nBlockBufLo_;
	long nBlockBufHi_;
	int nBlockBufSize_;
	private NfsFileCache fileCache;
	private DataStreamConfig conf;
	private RandomAccessCacheFile rafCacheBuf;
	private RandomAccessMemoryFile rafMemoryBuf;
	private boolean bMemoryCache;
	
	CloudRangeData( String storePath, int bufSize, NfsFileCache fc, Object rafBuf ) {
		this.storePath_ = storePath;
		this.nBlockBufSize_ = bufSize;
		this.fileCache = fc;
		try {
			// Memory mode is chosen only for NfsRandomAccessMemoryFile; any other buffer is cast
			// to RandomAccessCacheFile.
			this.bMemoryCache = rafBuf instanceof NfsRandomAccessMemoryFile;
			if( this.bMemoryCache ) {
				this.rafMemoryBuf = ( RandomAccessMemoryFile )rafBuf;
				this.conf = rafMemoryBuf.getDataStreamConfig();
			}
			else {
				this.rafCacheBuf = ( RandomAccessCacheFile )rafBuf;
				this.conf = rafCacheBuf.getDataStreamConfig();
			}
			CacheSystem sys = ImUtils.getCacheSystem(); 
			// A non-empty dataKey switches on decryption of downloaded blocks.
			this.dKey = sys.getStoreOption().getString( "dataKey" );
			if( this.storePath_ != null ) {
				this.raf = new RandomAccessFile( this.storePath_, "r" );
			}
			else {
				this.bucketName = fileCache.getBucketName();
				this.objectKey = fileCache.getObjectName();
			}
		}catch( Exception x ) {
			// Errors are only logged, so the object still exists with whatever fields were set
			// before the failure.
			Logger.error( "CloudRangeData: " + x.getStackTrace() );
		}
	}
	
	public int downloadCloudObject( long pos_ ) {	
		int nRead = 0;
		// At most five blocks are fetched per call.
		int nBlockSize = 5;
		InputStream in = null;
		try {
			// Positions at or past the end return 0 without contacting NFS.
			if( pos_ >= this.conf.fileSize_ )
				return nRead;
			
			long pos = pos_;
			int nBlockBufNo = ( int )(pos / this.nBlockBufSize_ );
			long nBlockBufLo = ( long )nBlockBufNo * this.nBlockBufSize_;
			long nBlockBufHi = nBlockBufLo + this.nBlockBufSize_ * nBlockSize ;
			// Near the end, the range is clipped and the block count recomputed, rounding up.
			// Example: block size 4096, pos 10000 gives block 2, lo 8192, hi 28672. With fileSize
			// 20000, hi becomes 20000 and nBlockSize = 11808 / 4096 = 2, plus 1 because 20000 %
			// 4096 = 3616, giving 3.
			if( nBlockBufHi > this.conf.fileSize_ ) {
				nBlockBufHi = this.conf.fileSize_;
				nBlockSize = ( int )( ( nBlockBufHi - nBlockBufLo ) / this.nBlockBufSize_ ) + 
						   ( ( nBlockBufHi % this.nBlockBufSize_ ) == 0 ? 0 : 1 );
			}

			this.nBlockBufLo_ = nBlockBufLo;
			this.nBlockBufHi_ = nBlockBufHi;
			byte[] buffer = this.conf.buff_;
			if( this.bMemoryCache )
				buffer = this.rafMemoryBuf.getBuffer( nBlockBufLo );
			
			NfsConnect c = this.fileCache.getOption().getConnect();
			Nfs3File nfsFile = c.getNfsFile( this.objectKey );
			in = c.getInputStream( nfsFile, this.nBlockBufLo_, this.nBlockBufSize_*(nBlockSize+1) );
			for( int n = 0; n < nBlockSize; n++ ) {
				nRead = 0;
				if( this.bMemoryCache && n != 0 )
					buffer = this.rafMemoryBuf.getMemoryCacheManager().getBufferSpaceByPos( this.nBlockBufLo_ );
				
				c.downloadBuffer(in, buffer, this.nBlockBufSize_ );
				// The count is clipped to the bytes left in the file; in the example above, the
				// last block at 16384 yields 3616.
				nRead = ( int )Math.min( this.nBlockBufSize_, this.conf.fileSize_ - this.nBlockBufLo_ ); 
				if (this.dKey != null && !this.dKey.isEmpty()) {
					try {
						// Memory mode decrypts in place with the second cipher, and disk mode
						// replaces the buffer with the DesUtil result. On failure the buffer stays
						// as downloaded.
						if( this.bMemoryCache )
							System.arraycopy( ImUtils.getCacheSystem().getCiphers()[1].doFinal( buffer, 0, nRead ), 0, buffer, 0, nRead );
						else
							buffer = DesUtil.decrypt(buffer, this.dKey);
					} catch ( Exception x ) {
						Logger.error("decrypt:: " + x.getMessage());
					}
				}
				if( !this.bMemoryCache )
					this.rafCacheBuf.writeCacheData( buffer, nRead, this.nBlockBufLo_, this.nBlockBufLo_+ ( long )( nRead ) );
				
				nBlockBufNo++;
				pos += this.nBlockBufSize_;
				this.nBlockBufLo_ += this.nBlockBufSize_;
				
				// After the first block, disk mode switches to multiBuff_[0]. Memory mode stops
				// early once the next block is already cached.
				if( !this.bMemoryCache )
					buffer = this.conf.multiBuff_[0];
				else if( this.rafMemoryBuf.getMemoryCacheManager().has(this.nBlockBufLo_) )
					break;
			}
			
			if( this.bMemoryCache )
				Logger.info("Memoey RangeNo = " + (int)(pos_/ this.nBlockBufSize_ ) + "; nBlockBufLo_=" + nBlockBufLo + "; pos=" + this.nBlockBufLo_ );
			else 
				Logger.info("Cache RangeNo = " + nBlockBufNo + "; nBlockBufLo_=" + nBlockBufLo + "; pos_=" + pos );
		} catch (Exception x) {
			nRead = 0;
			Logger.error("Nfs downloadCloudObject:: " + x );
		} finally {
			try {
				if( in != null )
					in.close();
			}catch( Exception x ) {}
		}
		
		// This is the count of the last block processed, not the total over all blocks.
		return nRead;
	}
	
	/**
	 * Reads one block from the local file rather than NFS. It sets hitEOF_ and returns -1 at or
	 * past the end.
	 */
	public int testCloudObject( long pos_ ) {	
		int nRead = -1;
		try {
			if( pos_ >= this.conf.fileSize_ ) {
				this.conf.hitEOF_ = true;
				return nRead;
			} 
			int nBlockBufNo = ( int )(pos_ / this.nBlockBufSize_ );
			long nBlockBufLo = ( long )nBlockBufNo * this.nBlockBufSize_;
			byte[] buffer = this.conf.buff_;
			if( this.bMemoryCache )
				buffer = this.rafMemoryBuf.getBuffer( nBlockBufLo );
			// The seek is skipped only when this block directly follows the previous one, since
			// the file is already positioned there; while nBlockBufLo_ is 0 it always seeks.
			if( this.nBlockBufLo_ == 0 || nBlockBufLo != this.nBlockBufLo_ + this.nBlockBufSize_ )
				this.raf.seek( nBlockBufLo );
			
			nRead = 0;
			int part = this.nBlockBufSize_; 
			// The first read starts at buffer offset 0. Later reads continue at nRead for the
			// bytes still missing, and the loop ends when part reaches 0 (read then returns 0) or
			// the file ends.
			for( int read = this.raf.read(buffer); read > 0; read = this.raf.read(buffer, nRead, part) ) {
				part -= read;
				nRead += read;
			}

			this.nBlockBufLo_ = nBlockBufLo;
			if( this.bMemoryCache ) {
				System.out.println("localMemNo = " + nBlockBufNo + "; nBlockBufLo_=" + this.nBlockBufLo_ + "; part=" + this.nBlockBufSize_ + "; pos_=" + pos_ );
			}
			else {
				System.out.println("nCacheNo = " + nBlockBufNo + "; nBlockBufLo_=" + this.nBlockBufLo_ + "; part=" + this.nBlockBufSize_ + "; pos_=" + pos_ );
				// Disk mode records the full block range even if fewer bytes were read.
				this.rafCacheBuf.writeCacheData(buffer, nRead, this.nBlockBufLo_, this.nBlockBufLo_ + ( long )(this.nBlockBufSize_) );
			}
			
		} catch (Exception x) {
			nRead = -1;
			Logger.error("testS3Object:: " + x.getMessage() );
		}
		
		return nRead;
	}
	
	public void close() {
		try {
			if( this.raf != null ) 
				this.raf.close();
		}catch( Exception x ) {
			x.printStackTrace();
		}
	}
}
