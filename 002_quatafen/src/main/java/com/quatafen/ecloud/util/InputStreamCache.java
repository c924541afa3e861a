package com.quatafen.ecloud.util;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.BlockData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Block-buffered reader. buff_ holds the bytes lo_ to hi_, curr_ is the logical position and
 * diskPos_ is the position of the underlying source. Even the stream form opens cachedFile as a
 * FileInputStream.
 */
public class InputStreamCache extends FileInputStream {
	private DataStreamConfig conf = new DataStreamConfig();

	public InputStreamCache(String filename) throws IOException {
		this(new File(filename));
	}

	public InputStreamCache(String filename, int bufSize) throws IOException {
		this(filename);
		init(bufSize);
	}

	public InputStreamCache(File fi) throws IOException {
		this(fi, ImUtils.getCacheSystem().getBlockBufferSize());
	}

	public InputStreamCache(File fi, int bufSize) throws IOException {
		super(fi);
		init(bufSize);
	}
	
	/**
	 * The fileSize passed in replaces the size init read from cachedFile. mark() lets reset()
	 * rewind the stream to its start.
	 */
	public InputStreamCache(InputStream s3in, long fileSize, File cachedFile) throws IOException {
		this( cachedFile );
		try {
			this.conf.fileSize_ = fileSize;
			this.conf.s3BufIn_ = new BufferedInputStream(s3in); 
			this.conf.s3BufIn_.mark( (int)fileSize );
		} catch (Exception e) {
			Logger.error("InputStreamCache: "+e.getMessage());
		}
	}

	private void init(int bufSize) {
		conf.dirty_ =false;
		
		conf.bufSize_ = bufSize;
		conf.hi_ = conf.curr_ = conf.lo_ = 0;
		conf.buff_ = new byte[conf.bufSize_];
		// Assumes bufSize_ is a power of two. For 4096, the mask clears the low 12 bits, so
		// position 10000 maps to lo_ 8192. It is computed as a long so positions beyond 2 GB align
		// too.
		conf.bufMask_ = ~(conf.bufSize_ - 1L); // for large files
		conf.maxHi_ = conf.bufSize_;
		conf.hitEOF_ = false;
		conf.diskPos_ = 0;
		
		conf.ctxFreePos_ = 0;
		conf.bCtxFinished = false;
		try {
			conf.fileSize_ = getChannel().size();
		} catch (Exception e) {
			Logger.error("init() get fileSize:" + e.getMessage());
		}
	}

	/** resets the stream to its start. */
	public void reset() {
		try {
			if( conf.s3BufIn_!= null )
				conf.s3BufIn_.reset();
	        conf.hi_ = conf.curr_ = conf.lo_ = 0;
	        conf.maxHi_ = conf.bufSize_;
	        conf.hitEOF_ = false;
	        conf.diskPos_ = 0;
		} catch (Exception e) {
			Logger.error("rand reset: " + e.getMessage());
		}
	}
	
	/**
	 * closes the class and the underlying file descriptor.
	 */
	public void close() throws IOException {
		if (conf != null ) {
			
			conf.buff_ = null;
			conf.blockMark_ = null;
			
			// Only one source is closed: the stream if present, otherwise the file. Setting conf
			// to null makes a second close() do nothing.
			if( conf.s3BufIn_ != null ){
				conf.s3BufIn_.close();
				conf.s3BufIn_ = null;
			}else
				super.close();
			conf = null;
		}
	}

	// -----------------------------------------------------------------------------
	// internal io
	// private method that reads until conf.buff_.length bytes are fetched or
	// the input ends. No protection for going beyond fileSize.
	// Fills the rest with 0xff and sets conf.hitEOF_ if the buffer is not full.
	// returns the number of bytes copied into buffer (may be less than
	// conf.buff_.length).
	//
	private int fillBuffer() throws IOException {
		
		int n = 0;
		int cnt = 0;
		
		// Loops because one read may return fewer bytes than asked. It stops only at end of input.
		for (int rem = conf.buff_.length; rem > 0;) {
			if( conf.s3BufIn_!= null ){
				n = conf.s3BufIn_.read(conf.buff_, cnt, rem);	
			}
			else
				n = super.read(conf.buff_, cnt, rem);
			
			if (n < 0)
				break;
			cnt += n;
			rem -= n;
		}
		if (cnt > 0) {
			conf.hitEOF_ = cnt < conf.buff_.length;
			if (conf.hitEOF_) {
				Arrays.fill(conf.buff_, cnt, conf.buff_.length, (byte) 0xff);
			}
		}
		// diskPos_ counts the bytes consumed from the source, so seek can tell whether it must
		// reposition.
		conf.diskPos_ += cnt;
		return cnt;
	}

	// -----------------------------------------------------------------------------
	// low-level r/w access:
	/**
	 * <code>getFilePointer</code> returns the file pointer associated with the
	 * input stream.
	 */
	public long getFilePointer() {
		return conf.curr_;
	}

	/**
	 * <code>length</code> returns the length of the file
	 */
	public long length() throws IOException {
		if( conf.s3BufIn_ != null )
			return Math.max( conf.curr_, conf.s3BufIn_.available());
		else
			return Math.max(conf.curr_, super.available()); 
	}

	/**
	 * reads a byte of data from this random access file.
	 */
	public int read() throws IOException {
		
		// When curr_ leaves the window, seek refills it. curr_ still equal to hi_ afterwards means
		// no bytes were left.
		if (conf.curr_ >=  conf.hi_) {
			if (conf.hitEOF_) {
				return -1;
			}
			seek( conf.curr_ );
			if ( conf.curr_ == conf.hi_) {
				return -1;
			}
		}
		byte res =  conf.buff_[(int)( conf.curr_ - conf.lo_)];
		 conf.curr_++;
		return res & 0xff;
	}

	/**
	 * reads up to len bytes of data from this random access file into an array
	 * of bytes.
	 */
	public int read(byte b[]) throws IOException {
		return read(b, 0, b.length);
	}

	/**
	 * reads up to len bytes of data from this random access file into an array
	 * of bytes.
	 */
	public int read(byte b[], int off, int len) throws IOException {
		if ( conf.curr_ >=  conf.hi_) {
			if ( conf.hitEOF_) {
				return -1;
			}
			seek( conf.curr_ );
			if ( conf.curr_ == conf.hi_) {
				return -1;
			}
		}
		// Copies at most the rest of the current window, so callers can get fewer than len bytes
		// before end of file.
		len = Math.min(len, (int) (conf.hi_ -  conf.curr_));
		int buffOff = (int) ( conf.curr_ -  conf.lo_);
		System.arraycopy( conf.buff_, buffOff, b, off, len);
		 conf.curr_ += len;
		return len;
	}

	/**
	 * skip len bytes data from this random access file
	 */
	public long skip(long len) {
		
		long n = len;
		try {
			if (len < 0)
				return -1;
			 conf.curr_ += len;
			if (conf.curr_ >= conf.fileSize_) {
				n = conf.fileSize_ + len - conf.curr_;
				 conf.curr_ = conf.fileSize_;
				 conf.hitEOF_ = true;
				return n;
			}

		} catch (Exception e) {
			Logger.error("skip: " + e.getMessage());
		}
		return n;
	}
	
	/**
	 * The else branch rewinds to the mark and skips pos bytes from the start. It loops because
	 * skip may skip fewer bytes than asked.
	 */
	public void	seekS3Byte( long pos ){
		
		try {
			long  cur = 0 ;
			long len = 0 ;
			if ( conf.diskPos_ < conf.lo_){
				len = conf.lo_ - conf.diskPos_;
			}
			else{
				reset();
				len = pos;
			}
			
			while( len >0 ){
				cur = conf.s3BufIn_.skip(len );
				len = len - cur ;
			}
		} catch (Exception e) {
			Logger.error(e.getMessage() );
		}
	
	}

	public void seek(long pos) throws IOException {
		if (pos >= conf.hi_ || pos < conf.lo_) {
			// seeking outside of current conf.buff_.length -- fill conf.buff_.length
			// around pos
			conf.lo_ = pos & conf.bufMask_; // lo on nearest conf.buff_.length divisor
			conf.maxHi_ = conf.lo_ + conf.buff_.length;
			if (conf.diskPos_ != conf.lo_) {
				
				if( conf.s3BufIn_ != null ){
					seekS3Byte(  conf.lo_ );
				}
				else if (pos > conf.hi_) {
					super.skip(conf.lo_ - conf.diskPos_); // 判断<conf.lo_不能跳过，要< hi.
				
				}
				conf.diskPos_ = conf.lo_;
			}
			int nRead = fillBuffer();
			// Each newly filled block is handed to blockMark_ with its byte count and the range
			// lo_ to maxHi_.
			if( conf.blockMark_ != null ){
				conf.blockMark_.saveBlockData(conf.buff_, nRead, conf.lo_, conf.maxHi_ );
			}
			conf.hi_ = conf.lo_ + nRead;
		}
		conf.curr_ = pos;
	}

	public void setBlockMark(BlockData bdm) {
		conf.blockMark_ = bdm;
	}
}
