/*
 * Serves reads of a cached file by keeping two streams at the same offset: the inherited stream
 * over the local file, and a second stream over the remote content that spools into a temporary
 * file. At each position, the block marks of the shared NfsFileCache pick which stream supplies
 * the bytes, and the other stream is skipped by the same count.
 */
package com.quatafen.ecloud.nfs;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.CacheFile;
import com.quatafen.ecloud.util.InputStreamCache;

import java.io.File;
import java.io.IOException;

public class CacheFileInputStream extends InputStreamCache {
	private NfsFileCache fileCache;
	private InputStreamCache blobInst;
	/**
	 * Absolute offset of the next byte. It is used to look up block marks, and both streams are
	 * meant to sit at this offset.
	 */
	private long current;
	public CacheFileInputStream( CacheFile cf ) throws Exception {
		super( cf.getFileName() );
		try {
			this.current = 0;
			this.fileCache = ( NfsFileCache ) cf.getFileCache();
			// Block data must be loaded before getBlockData is handed to the remote stream below.
			// Each inc in this constructor is matched by a dec in close.
			this.fileCache.initBlockData( new File( cf.getFileName() ) );
			this.fileCache.inc();
			File tmp = File.createTempFile( "blobtmp", ".tmp");
			tmp.deleteOnExit();
			this.blobInst = new InputStreamCache(cf.getInputStream(), cf.size(), tmp);
			this.blobInst.setBlockMark( this.fileCache.getBlockData() );
			this.fileCache.inc();
		} catch (Exception x) {
			Logger.error( "BlobInputStreamCache: ", x );
			throw x;
		}
	}

	public long skip(long n) {
		long len = 0;
		try {
			len = super.skip(n);
			// Both streams move by n, but current follows only the local stream's count. On
			// failure the error is only logged, and len is returned (0 if super.skip threw).
			blobInst.skip(n);
			this.current+=len;
		} catch (Exception x) {
			Logger.error( "skip: " + x.getMessage() );
		}
		return len;
	}

	public int read() throws IOException {
		int len = 0;
		// Blocks already marked as cached are read from the local file, others from the remote stream
		if( this.fileCache.getBlockData().hasBlockMark(this.current)) {
			len = super.read();
			blobInst.skip(1);
		}
		else {
			len = blobInst.read();
			super.skip(1);
		}
		this.current++;
		return len;
	}
	
	public int read(byte[] bytes) throws IOException {
		return read(bytes, 0, bytes.length);
	}
	
	public int read(byte[] bytes, int off, int len) throws IOException {
		try {
			int nLen = readByte(bytes, off, len);
			this.current += nLen;
			return nLen;
		} catch (Exception x) {
			Logger.error( "read: " + x.getMessage() );
			throw x;
		}
	}
	
	private int readByte(byte[] bytes, long start, long len) throws IOException {
		int nRead = 1;
		try {
			if( this.fileCache.getBlockData().hasBlockMark(this.current) ) {
				int n = 0;
				while( n < len && this.fileCache.getBlockData().hasBlockMark(this.current + n) ) n++;
				nRead = super.read(bytes, (int)(start), n);
				blobInst.skip(nRead);
			}
			else {
				// An unmarked start position sends the whole request to the remote stream.
				nRead = blobInst.read(bytes, (int)(start), (int)(len));
				super.skip(nRead);
			}
			return nRead;
		} catch (Exception x) {
			Logger.error( "readByte: " + x.getMessage() );
			throw x;
		}
	}
	
	public void close() throws IOException {
		try {
			// The null check makes a repeated close do nothing, and any failure is logged rather
			// than thrown.
			if (this.fileCache != null) {
				this.blobInst.close();
				this.fileCache.dec();
				this.fileCache.dec();
				this.fileCache.close();		
				this.fileCache = null;
				super.close();
			}
		}catch( Exception x ) {
			Logger.error("BlobInputStream close: " + x.getMessage());
		}
	}
}
