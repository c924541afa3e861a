/*
 * Serves reads and writes through a buffer of one aligned block (buff_), with all position state
 * kept in a shared DataStreamConfig. A block comes from the local file when the BlockData mark
 * records it. Otherwise it comes from a forward-only input stream (s3BufIn_), and blocks taken
 * from the stream go to writeCacheData for storage. seek() is where dirty bytes are flushed and
 * the buffer refilled; read, write and writeAtMost call it when curr_ reaches hi_. seek and
 * flushBuffer dereference blockMark_, so setBlockMark must be called before them.
 */
package com.quatafen.ecloud.util;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.BlockData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class RandomAccessCacheFile extends RandomAccessFile
{
  protected DataStreamConfig conf = new DataStreamConfig();
  private int testCur_ ;
  /**
   * Counts blocks that BlockData reported as saved.
   */
  protected int nBlockWrite = 0;

  public RandomAccessCacheFile(File file, String mode) throws IOException
  {
    this(file, mode, ImUtils.getCacheSystem().getBlockBufferSize());
  }

  public RandomAccessCacheFile(File file, String mode, int bufSize) throws IOException {
    super(file, mode);

    init(bufSize);
  }

  public RandomAccessCacheFile(String name, String mode) throws IOException {
    this(new File(name), mode);
  }

  public RandomAccessCacheFile(String name, String mode, int bufSize) throws IOException {
    this(new File(name), mode, bufSize);
  }
  
  /**
   * Opens the local file by name, then wraps the stream. The mark lets reset() rewind it to the
   * start, as long as no more than bufSize bytes have been read since.
   */
  public RandomAccessCacheFile(InputStream s3in, String fileName, long fileSize, String mode) throws IOException {
	    this(fileName, mode);
	    
	    try {
	    	Logger.info("CacheFile::filesize = " + fileSize);
	    	// With bufSize_ = 65536, the buffer is 655,360 bytes, capped at the file size. A
	    	// 1,000-byte file gets 1,000. A fileSize of 0 keeps the full size, since
	    	// BufferedInputStream needs a positive size.
	    	int bufSize = conf.bufSize_ * 10;
	    	if( fileSize > 0 && fileSize < bufSize) 
	    		bufSize = (int)fileSize;
	    	conf.s3BufIn_ = new BufferedInputStream( s3in, bufSize );
	    	conf.s3BufIn_.mark(bufSize);
	    	conf.fileSize_ = fileSize;
	    }
	    catch(Exception e){
	    	Logger.error("RandomAccessCacheFile " + e.getMessage());
	    }
	  }

  /**
   * lo_ = curr_ = hi_ = 0 means an empty buffer. multiBuff_[0] is a second block-sized array, so
   * skipped data never overwrites buff_.
   */
  private void init(int bufSize) {
    this.conf.dirty_ = false;
    this.conf.bufSize_ = bufSize;
    this.conf.s3ReadLen = 0;
    this.conf.lo_ = this.conf.curr_ = this.conf.hi_ = 0L;
    this.conf.buff_ = new byte[this.conf.bufSize_];
    this.conf.bufCount_ = 1;
    this.conf.multiBuff_ = new byte[this.conf.bufCount_][];
    for(int i = 0; i < this.conf.bufCount_ ; i++) {
    	this.conf.multiBuff_[i] = new byte[this.conf.bufSize_];
    }
    // Equals ~(bufSize_ - 1); for 65536 that is 0xFFFF0000, which clears the offset inside a
    // block.
    this.conf.bufMask_ = (this.conf.bufSize_ - 1 ^ 0xFFFFFFFF);
    this.conf.maxHi_ = this.conf.bufSize_;
    reset();
  }

  /**
   * When a stream exists, rewinds it to its mark and the local file to 0 before zeroing every
   * position. Failures are only logged.
   */
  private void reset() {
    try {
    	if( conf.s3BufIn_ != null ) {
    		conf.s3BufIn_.reset();
    		super.seek(0);
    	}
      this.conf.lo_ = this.conf.curr_ = this.conf.hi_ = 0L;
      this.conf.maxHi_ = this.conf.bufSize_;
      this.conf.hitEOF_ = false;
      this.conf.diskPos_ = 0L;
      this.conf.ctxFreePos_ = 0L;
      this.conf.ctxMarkPos_ = 0L;
      this.conf.bCtxFinished = false;
    }
    catch (Exception e) {
    	Logger.error("rand reset: " + e.getMessage());
    }
  }

  public DataStreamConfig getDataStreamConfig() {
    return conf;
  }

  /**
   * Runs only after a write has set syncNeeded_; force(true) also forces file metadata.
   */
  public void sync() throws IOException { if (this.conf.syncNeeded_) {
      flush();
      getChannel().force(true);
      this.conf.syncNeeded_ = false;
    }
  }

  /**
   * Flushes before closing the file; the stream is handed to a newly started ImCloseThread and the
   * field is cleared.
   */
  public void close() throws IOException {
    flush();
    this.conf.buff_ = null;
    super.close();
    ImCloseThread thread = new ImCloseThread(conf.s3BufIn_);
    thread.start();
    conf.s3BufIn_ = null;
  }

  public void flush() throws IOException {
    flushBuffer();
  }

  /**
   * Writes buff_[0, curr_ - lo_) at lo_, ending at curr_ rather than hi_. If the file pointer is
   * not at lo_, it seeks the local file when the block exists there, or else advances the stream
   * with skipS3.
   */
  protected void flushBuffer() throws IOException
  {
    if (this.conf.dirty_) {
      if( this.conf.diskPos_ != this.conf.lo_ ) {
    	  if( conf.blockMark_.hasBlockMark((long)this.conf.lo_) == true )
    		  super.seek(this.conf.lo_);
    	  else {
    		  skipS3(this.conf.lo_, "flushBuffer()");
    	  }
      }

      int len = (int)(this.conf.curr_ - this.conf.lo_);
      super.write(this.conf.buff_, 0, len);
      this.conf.diskPos_ = this.conf.curr_;
      this.conf.dirty_ = false;
    }
  }

  /**
   * Reads until the buffer is full or at end of file. A short read sets hitEOF_ and fills the rest
   * with -1 bytes: with 65536 bytes and 1,000 read, bytes 1,000 to 65,535 become -1 and it returns
   * 1,000. An exception returns -1, which seek turns into an IOException.
   */
  private int fillBuffer() throws IOException
  {
    int cnt = 0;
    int n = 0;
    int rem = this.conf.buff_.length;
    try {
      while (rem > 0) {
    	n = super.read(this.conf.buff_, cnt, rem);
        if (n < 0) {
        	Logger.warn("cache fillBuffer read false.");
        	break;
        }
        cnt += n;
        rem -= n;
      }
      if (cnt > 0) {
        this.conf.hitEOF_ = (cnt < this.conf.buff_.length);
        if (this.conf.hitEOF_)
        {
          Arrays.fill(this.conf.buff_, cnt, this.conf.buff_.length, (byte)-1);
        }
      }
      this.conf.diskPos_ += cnt;
    }
    catch (Exception e) {
    	Logger.error("fillCacheBuffer: " + e.getMessage());
        cnt = -1;
    }

    return cnt;
  }
  /**
   * Same loop as fillBuffer, but it reads the stream and adds the count to s3ReadLen, the number
   * of stream bytes consumed so far.
   */
  private int s3FillBuffer(  ) throws IOException
  {
    int cnt = 0;
    int n = 0;
    byte[] buff = this.conf.buff_;
    int rem = buff.length;
    try {
      while (rem > 0) {
    	n = this.conf.s3BufIn_.read(buff, cnt, rem);
        if (n < 0) {
        	Logger.warn("cache s3FillBuffer read false.");
        	break;
        }
        cnt += n;
        rem -= n;
      }
      this.conf.s3ReadLen += cnt;
      if (cnt > 0) {
        this.conf.hitEOF_ = (cnt < this.conf.buff_.length);
        if (this.conf.hitEOF_)
        {
          Arrays.fill(this.conf.buff_, cnt, this.conf.buff_.length, (byte)-1);
        }
      }
      this.conf.diskPos_ += cnt;
    }
    catch (Exception e) {
    	Logger.error("S3CacheFillBuffer: " + e);
        cnt = -1;
    }

    return cnt;
  }
  /**
   * Reads one block into multiBuff_[0] and hands it to writeCacheData as [pos, pos + cnt), leaving
   * buff_ and hitEOF_ unchanged.
   */
  private int s3FillBufferInSkip(long pos) throws IOException
  {
    int cnt = 0;
    int n = 0;
    int rem = this.conf.buff_.length;
    byte[] buff = this.conf.multiBuff_[0];
    try {
      while (rem > 0) {
    	n = this.conf.s3BufIn_.read(buff, cnt, rem);
        if (n < 0) {
        	Logger.warn("s3FillBufferInSkip read false.");
        	break;
        }
        cnt += n;
        rem -= n;
      }
      this.conf.s3ReadLen += cnt;
      writeCacheData(buff, cnt, pos, pos + cnt );
    }
    catch (Exception e) {
    	Logger.error("CacheFillBuffer: " + e);
        cnt = -1;
    }

    return cnt;
  }
  /**
   * Returns true, reading nothing, when pos is already behind the stream (pos > 0), or when the
   * gap exceeds 1,074,790,400 bytes and fewer than five such far seeks in a row fell within ten
   * blocks of lastPos_. Otherwise it reads and caches block after block from s3ReadLen up to pos,
   * printing one dot per block and a newline after every 102nd dot. pos 0 returns false.
   */
  public boolean skipS3(long pos, String positionInfo)
  {
	  boolean bPre = false;
	  try {
		  long cur = 0;
		  long len = 0;
		  long cnt = 0;
		  int idx = 0;
		  int lastIdx = 0;
		  int nSize = 0;
		  int nAvailable = conf.s3BufIn_.available();
		  if( nAvailable <= 0 && conf.s3ReadLen > 0 )
			  Logger.warning("cacheBufIn " + pos + " is not available xxxxxxxxxxxxxxxxxx");
		  if( pos > conf.s3ReadLen ) {
		    long lo_ = pos;
		    len = pos - conf.s3ReadLen;
		    if( len > 1024 * 1024 * 1024 + 1024 * 1024 ) {
		    	idx = (int)(pos/conf.bufSize_);
		    	if( Math.abs(idx - conf.lastPos_) < 10 ) {
		    		conf.blockSize++;
		    	}
		    	else {
		    		conf.blockSize = 0;
		    	}
		    	if( conf.blockSize < 5 )
		    		bPre = true;
		 		if( idx > conf.lastPos_ ) {
		    		conf.lastPos_ = idx;
		    	}
		    }
		    if( !bPre ) {
		    	lo_ = conf.s3ReadLen;
		    	// 104,960,000 bytes; only larger skips are logged.
		    	if( len > 100*1024*1024+100*1024 )
		    		Logger.info("skip len = " + len);
			    while (len > 0)
				  {
					cur = s3FillBufferInSkip( lo_ );
					if( cur <= 0 ) {
						Logger.error("S3Read pos: " + lo_ + " error.");
						break;
					}
			    	len -= cur;
				    lo_ += cur;
				    cnt += cur;
				    idx = (int)(cnt / conf.bufSize_ * 100);
				    if( idx > 0 && idx > lastIdx ) {
						System.out.print(".");
						lastIdx = idx;
						if( nSize++ > 100 ) {
							nSize = 0;
							System.out.println("");
						}
				    }
			    }
		    }
		  }
		  else if( pos > 0 )
			  bPre = true;
	  }
	  catch(Exception e ) {
		  Logger.error("RandomAccessCacheFile seekS3Byte::" + e.getMessage() );
	  }
	  return bPre;
  }

  public void seek(long pos) throws IOException {
    // Inside [lo_, hi_) only curr_ moves. Moving backward flushes first, because flushBuffer
    // writes only up to curr_ and would drop bytes written past the new position.
    if ((pos >= this.conf.hi_) || (pos < this.conf.lo_)) {
      boolean bPre = false;
      flushBuffer();

      // Aligns to the block start: with bufSize_ 65536 and pos 200,000, blockNo is 3, lo_ is
      // 196,608 and maxHi_ is 262,144.
      this.conf.lo_ = (pos / conf.bufSize_ * conf.bufSize_);
      int n = 0;
      int blockNo = (int)(pos / conf.bufSize_);
      this.conf.maxHi_ = (this.conf.lo_ + this.conf.buff_.length);
      boolean bHasBuf = this.conf.blockMark_.hasBlockMark((long)pos);
      if( bHasBuf == true ) {
  		this.conf.diskPos_ = this.conf.lo_;
        super.seek(this.conf.lo_);
        n = fillBuffer();
      }
      else {
    	  if( this.conf.s3ReadLen < this.conf.lo_ )
    		  bPre = skipS3(this.conf.lo_, "seek()");
   		  this.conf.diskPos_ = this.conf.lo_;
    	  if( bPre || this.conf.s3ReadLen > pos )
    	  {
    		  // In this class previousReadData returns -1, so this path ends in the IOException
    		  // below unless a subclass overrides it.
    		  n = previousReadData((long)pos);
    		  this.conf.diskPos_ = this.conf.lo_ + n;
    	  }
    	  else {
    		  n = s3FillBuffer();
    		  writeCacheData(this.conf.buff_, n,this.conf.lo_, this.conf.maxHi_);
    	  }
      }
      if( (blockNo + 1) % 1 == 0) {
    	  // Logs only when a block number higher than any logged before is reached.
    	  if( blockNo > this.conf.lastIdx_ ) {
    		  Logger.info("hasBuf=" + bHasBuf + " seekNo=" + blockNo  + "; lo_=" + this.conf.lo_ + "; pos=" + this.conf.diskPos_ + "; s3ReadLen=" + this.conf.s3ReadLen);
    		  this.conf.lastIdx_ = blockNo;
    	  }
      }
      // Warns when the block was not read in full, so diskPos_ does not sit at the start of the
      // next block.
      long idx = this.conf.diskPos_ / conf.bufSize_;
      if( (int) idx != blockNo +1 )
    	  Logger.warn("blockIdx = " + idx + "; pos=" + this.conf.diskPos_ + " not equal s3ReadLen=" + this.conf.s3ReadLen );
      try {
	      // Thrown and caught in place; a negative n is logged, the buffer is left empty and an
	      // IOException is raised.
	      if (n < 0) {
	        throw new Exception("cloud.read.false");
	      }
      }
      catch(Exception e) {
    	  Logger.error("Cache ramf:: " + e);
    	  this.conf.hi_ = this.conf.lo_;
    	  this.conf.curr_ = pos;
    	  this.conf.hitEOF_ = false;
    	  throw new IOException(e.getMessage());
      }
      // A short block ends the buffer early: n = 1,000 gives hi_ = lo_ + 1,000.
      this.conf.hi_ = (this.conf.lo_ + n);
      if( this.conf.bCtxFinished == false )
    	  this.conf.bCtxFinished = (this.conf.ctxFreePos_ == this.conf.maxHi_);	// mark the end
    }
    else if (pos < this.conf.curr_) {
      flushBuffer();
    }
    this.conf.curr_ = pos;
    // Keeps the highest block end reached so far.
    this.conf.ctxMarkPos_ = Math.max(this.conf.ctxMarkPos_, this.conf.maxHi_);
  }
  public int getBlockNo( long pos )
  {
	  return (int)(pos/conf.bufSize_);
  }
  public void writeCacheData( byte[] buff_, int bufSize, long blockLo_, long blockMaxHi_ )
  {
      if( conf.blockMark_ != null ) {
    	  // A partial block is dropped unless it reaches the file end: 1,000 bytes with fileSize_
    	  // 500,000 and blockMaxHi_ 262,144 is not saved.
    	  if( bufSize != conf.bufSize_ && conf.fileSize_ > blockMaxHi_ ) {
    		  Logger.warning("bufSize: " + bufSize + " is not equal to confBufSize: " + conf.bufSize_);
    		  return;
    	  }
		  boolean bWrite = conf.blockMark_.saveBlockData(buff_, bufSize, blockLo_, blockMaxHi_ );
		  if( bWrite )
			  nBlockWrite++;
		  saveBlockFlag();
	  }
  }
  // seeks the underlying file directly, bypassing the buffer
  public void seekEx(long pos) throws IOException {
	    super.seek(pos);
  }

  /**
   * Moves curr_ without loading a block and clamps it at the local file length: curr_ 900, l 200
   * and length 1,000 give curr_ 1,000, hitEOF_ true and a result of 100. A negative l returns -1.
   */
  public long skip(long l)
  {
    if (l < 0L) {
      return -1L;
    }

    long len = l;
    try
    {
      this.conf.curr_ += l;
      long fileSize = super.length();

      if (this.conf.curr_ >= fileSize) {
        len = fileSize + l - this.conf.curr_;
        this.conf.curr_ = fileSize;
        this.conf.hitEOF_ = true;
      }
    } catch (Exception e) {
    	Logger.error("skip: " + e.getMessage());
    }
    return len;
  }

  public long getFilePointer() {
    return this.conf.curr_;
  }

  /**
   * Takes the larger value because buffered writes can extend past the file before they are
   * flushed.
   */
  public long length() throws IOException {
    return Math.max(this.conf.curr_, super.length());
  }

  /**
   * At the buffer end, returns -1 if end of file was seen. Otherwise seek(curr_) loads the block,
   * and an empty load also returns -1. Masking with 0xFF gives 0 to 255.
   */
  public int read() throws IOException {
    if (this.conf.curr_ >= this.conf.hi_)
    {
      if (this.conf.hitEOF_) {
        return -1;
      }
      seek(this.conf.curr_);
      if (this.conf.curr_ == this.conf.hi_) {
        return -1;
      }
    }
    byte res = this.conf.buff_[(int)(this.conf.curr_ - this.conf.lo_)];
    this.conf.curr_ += 1L;
    return res & 0xFF;
  }

  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    if (this.conf.curr_ >= this.conf.hi_)
    {
      if (this.conf.hitEOF_) {
        return -1;
      }
      seek(this.conf.curr_);
      if (this.conf.curr_ == this.conf.hi_) {
        return -1;
      }
    }
    // Never crosses the block end, so a caller may get fewer bytes than it asked for.
    len = Math.min(len, (int)(this.conf.hi_ - this.conf.curr_));
    int buffOff = (int)(this.conf.curr_ - this.conf.lo_);
    System.arraycopy(this.conf.buff_, buffOff, b, off, len);
    this.conf.curr_ += len;
    return len;
  }

  public void write(int b) throws IOException
  {
    if (this.conf.curr_ >= this.conf.hi_) {
      // When appending inside the last block and there is room before maxHi_, grows hi_ by one
      // instead of reloading.
      if ((this.conf.hitEOF_) && (this.conf.hi_ < this.conf.maxHi_))
      {
        this.conf.hi_ += 1L;
      } else {
        seek(this.conf.curr_);
        if (this.conf.curr_ == this.conf.hi_) {
          this.conf.hi_ += 1L;
        }
      }
    }
    this.conf.buff_[(int)(this.conf.curr_ - this.conf.lo_)] = (byte)b;
    this.conf.curr_ += 1L;
    this.conf.dirty_ = true;
    this.conf.syncNeeded_ = true;
  }

  public void write(byte[] b) throws IOException
  {
    write(b, 0, b.length);
  }

  /**
   * Each pass fills up to the block end and the next pass loads the following block: 100 bytes
   * written 10 bytes before hi_ go in as 10, then 90.
   */
  public void write(byte[] b, int off, int len) throws IOException {
    while (len > 0) {
      int n = writeAtMost(b, off, len);
      off += n;
      len -= n;
      this.conf.dirty_ = true;
      this.conf.syncNeeded_ = true;
    }
  }
  // writes to the underlying file directly, bypassing the buffer
  public void writeEx(byte[] b, int off, int len) throws IOException {
	    super.write(b, off, len);
  }

  private int writeAtMost(byte[] b, int off, int len) throws IOException
  {
    if (this.conf.curr_ >= this.conf.hi_) {
      // When appending, opens the rest of the block up to maxHi_ for writing.
      if ((this.conf.hitEOF_) && (this.conf.hi_ < this.conf.maxHi_)) {
        this.conf.hi_ = this.conf.maxHi_;
      } else {
        seek(this.conf.curr_);
        if (this.conf.curr_ == this.conf.hi_) {
          this.conf.hi_ = this.conf.maxHi_;
        }
      }
    }
    len = Math.min(len, (int)(this.conf.hi_ - this.conf.curr_));
    int buffOff = (int)(this.conf.curr_ - this.conf.lo_);
    System.arraycopy(b, off, this.conf.buff_, buffOff, len);
    this.conf.curr_ += len;
    return len;
  }

  public void setFileSize( long len ) {
	  this.conf.fileSize_ = len;
  }

  /**
   * Reads the free position from the stream's first 256 bytes. reset() then rewinds the stream,
   * which relies on the constructor's mark.
   */
  public void setBlockMark( BlockData bm ) {
	  this.conf.blockMark_ = bm;
	  this.conf.ctxFreePos_ = getValidCtxFreePos();
	  reset();
  }

  public boolean isReadFinished() {
	  return conf.bCtxFinished;
  }
  private long getValidCtxFreePos() {
	  try {
		  byte[] buf = new byte[256];
		  conf.s3BufIn_.read( buf );
		  conf.s3BufIn_.reset();
		  return conf.blockMark_.getFreePos(buf);
	  }
	  catch(IOException e) {
		  Logger.error("getValidCtxFreePos::" + e.getMessage());
	  }
	  // Also the result when reading the stream fails.
	  return 0;
  }


	/**
	 * Empty hook called after each block save.
	 */
	public void saveBlockFlag() {
	}

	public int previousReadData(long pos) {
		return -1;
	}
	
	public InputStream getCloudInputStream() {
		return null;
	}
	
	protected void testPrint( long pos ) {
  	  // Cycles through 0 to 50 and logs when it reaches 10, once every 51 calls.
  	  testCur_ = ++testCur_ % 51;
  	  if( testCur_ == 10 )
    	  Logger.info("Cache S3Seek start:::" + pos );
	}
}
