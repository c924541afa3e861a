/*
 * Presents a forward-only cloud object stream as a random-access file by loading it block by block
 * into a ring of in-memory buffers. seek() is where blocks get loaded: read() and
 * read(byte[],int,int) call it when the position leaves the current window [lo_, hi_). It either
 * reuses a cached block through the inner MemoryCacheManager, or moves the stream forward with
 * skipS3() and fills a fresh slot with fillBuffer(). All state, including the slot-to-block map,
 * lives in the shared DataStreamConfig. The superclass only opens a temporary disk file; the
 * overridden reads take bytes from the memory buffers alone.
 */
package com.quatafen.ecloud.util;

import com.quatafen.common.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class RandomAccessMemoryFile extends RandomAccessFile {
	protected MemoryCacheManager mgr;
	protected DataStreamConfig conf = new DataStreamConfig();
	/**
	 * Set back to zero by skipS3() whenever it is positive.
	 */
	protected int cloudReadUnAvailableSize=0;
	protected long cloudReadLastPos = 0;
	protected int cloudThreadRunning=0;
	
	/** 构造
	 * @param s3in : S3读取流对象
	 * @param tmpFile: 本地磁盘文件对象
	 * @param streamSize : 云对象存储文件流大小
	 * @throws IOException: 执行过程中异常
	 */
	public RandomAccessMemoryFile(InputStream s3in, File tmpFile,long streamSize) throws IOException {
		super(tmpFile, "rw");
		try{
			tmpFile.deleteOnExit();
	       	mgr= new MemoryCacheManager();
	       	
	       	// init() must run before the stream setup below because it sets bufSize_. Its reset()
	       	// call skips the stream reset because s3BufIn_ is still null here.
	       	init(ImUtils.getCacheSystem().getBlockBufferSize());

	    	Logger.info("MemoryFile::streamSize = "+ streamSize);

			// With a 65536-byte block this gives a 655360-byte stream buffer, cut to the object
			// size when that is smaller, e.g. 1000 for a 1000-byte object.
			int bufSize = conf.bufSize_ * 10;
			if( streamSize > 0 && streamSize < bufSize ) bufSize = (int)streamSize;
			
			//设置云端数据读取对象	
			conf.s3BufIn_ = new BufferedInputStream(s3in, bufSize);
			conf.ctxMarkPos_ = 0;  //正文起始位置
			conf.ctxFreePos_ = 0;
			conf.fileSize_ = streamSize;
			
		}catch(Exception e){ Logger.error("RandomAccessCacheFile "+e.getMessage());}
	}

	/**初始化
	 * @param bufSize
	 */
	private void init(int bufSize) {
		conf.dirty_= false;
		conf. bufSize_= bufSize;
		conf.s3ReadLen = 0;

		conf.lo_ = conf.hi_ = conf.curr_ = 0;
		// These slots form the ring that MemoryCacheManager.nextKey() cycles through. Every slot
		// is bufSize_ long, which fillBuffer() and seek() rely on when they read buff_.length
		// before the slot changes.
		conf.bufCount_ = 11;
		conf.multiBuff_ = new byte[conf.bufCount_][];
		for (int i = 0;i<conf.bufCount_; i++) {
			conf.multiBuff_[i] = new byte[conf.bufSize_];
		}
		// Slot 0 is the current buffer until the first block is loaded.
		conf.buff_ = conf.multiBuff_[0];

		conf.bufMask_ = ~(conf.bufSize_ - 1);
		
		conf.maxHi_ = conf.bufSize_;
		reset();
	}
    
	/**重置数据流指针
	 */
	private void reset() {
		try {
			// The stream and disk pointer are rewound only once a stream is attached.
			if( conf.s3BufIn_ != null) {
				conf.s3BufIn_.reset();
				super.seek(0);
			}
			
			conf.lo_ = conf.hi_ = conf.curr_ = 0;
			conf.maxHi_ = conf.bufSize_;
			conf.hitEOF_ = false;
			conf.diskPos_ = 0;
			conf.ctxFreePos_ = 0;
			conf.ctxMarkPos_= 0;
			conf.bCtxFinished = false;
		}catch(Exception e){
			Logger.error("rand reset: "+e.getMessage());
		}
	}

	public DataStreamConfig getDataStreamConfig() {
		return conf;
	}

	public MemoryCacheManager getMemoryCacheManager() {
		return mgr;
	}
	
	/** 关闭流对象
	 * @throws IOException
	 */
	public void close() throws IOException {
		conf.buff_ = null;
		super.close();
		
		// The cloud stream is handed to ImCloseThread and then dropped from conf, so close() does
		// not wait for that thread.
		ImCloseThread closeThread= new ImCloseThread(conf.s3BufIn_);
		closeThread.start();
		//云对象存储关闭
		conf.s3BufIn_ = null;
	}
    
	/**填充缓存
	 * @return 返回长度
	 * @throws IOException
	 */
	private int fillBuffer() throws IOException {
		// Reads the next sequential bytes of the stream, so the slot holds block lo_ only when the
		// stream position (s3ReadLen) equals lo_; seek() arranges this through skipS3().
		int n=0, cnt = 0;
		int rem = conf.buff_.length;
		try{
			// Takes the next ring slot, records it for block lo_ and makes it buff_, evicting
			// whatever block that slot held; e.g. the twelfth fill reuses slot 0.
			mgr.getBufferByPos(conf.lo_);
			while (rem > 0) {
				n = conf.s3BufIn_.read(conf.buff_, cnt, rem);
				if (n < 0) {
					Logger.warn("memory fillBuffer read false.");
					break;
				}
				cnt += n;
				rem -= n;
			}
			
			conf.s3ReadLen += cnt;
			// A short read sets hitEOF_ and pads the tail with 0xFF bytes. A zero-byte read leaves
			// hitEOF_ unchanged, and seek() then sets hi_ to lo_, so read() returns -1.
			if ( cnt > 0 && (conf.hitEOF_ = cnt < conf.buff_.length)) {
				Arrays.fill(conf.buff_, cnt, conf.buff_.length, (byte) -1);
			}
			conf.diskPos_ += cnt;
		}catch(Exception e){
			Logger.error("MemfillBuffer: "+e);
			// A -1 count makes seek() throw IOException.
			cnt = -1;
		}
		return cnt;
	}
	
	/**S3读取跳转到指定位置
	 * @param pos : 数据流位置
	 * @param positionInfo : S3读取流对象信息描述
	 * @return 是否启用云线程： 当起始位置大于S3数据流读取位置时启用，返回为真
	 */
	public boolean skipS3(long pos, String positionInfo) {
		// Moves the stream forward to pos by skipping, unless the jump is judged too costly. In
		// that case it returns true and leaves the stream in place. It also returns true for any
		// pos > 0 at or behind s3ReadLen, since a forward-only stream cannot go back.
		boolean bPre = false;
		
		try{
			long cur = 0, len = 0, cnt = 0;	
			//跳过数值
			int nAvailable = conf.s3BufIn_.available();
			if( nAvailable <= 0 && pos > 0 ) {
				Logger.warning("S3ReadLen= " + conf.s3ReadLen+"; memoryBufIn is not available xxxxxxxxxxxxxxxxxx");  
				return true;
			}
			
			if( cloudReadUnAvailableSize > 0 ) {
				cloudReadUnAvailableSize = 0;
			}

			if( pos > conf.s3ReadLen ) {
				len = pos - conf.s3ReadLen;
				int idx = 0;
				int lastIdx = 0;
				// For gaps above 512 MiB it counts jumps in a row that land within 10 blocks of
				// the furthest block seen (lastPos_). A far jump, or the next two near ones,
				// returns true; only the fourth jump in such a run is actually skipped.
				if( len > 512*1024*1024 ) { //512M
					idx = (int) (pos / conf.bufSize_);
					if( Math.abs(idx-conf.lastPos_) < 10 ) {
						conf.blockSize+=1;
					}else{
						conf.blockSize=0;
					}
					if( conf.blockSize < 3) bPre = true;
					if( idx > conf.lastPos_ ) {
						conf.lastPos_ = idx;
					}
				}
				
				// Gaps over 3 GiB are never skipped.
				if( len > 3*1024*1024*1024L ) { //3G
					bPre = true; 
				}
				if( bPre){
					return bPre;
				}
				
				if( len > 100*1024*1024 )
					Logger.info("skipLen = " + len);
				
				int n= 0;
				// Skips in chunks of ten blocks. The loop stops on a zero or negative skip result,
				// which can leave s3ReadLen short of pos.
				long nSkip = conf.bufSize_*10;
				while( len > 0 ) {
					if( len < nSkip ) {
						nSkip = len;
					}
					cur = conf.s3BufIn_.skip(nSkip);
					if( cur <=0) {
						break;
					}
					len -= cur; 
					cnt += cur;
					// Prints one dot per ten blocks skipped and a line break after every 52 dots.
					idx = (int) (cnt/(conf.bufSize_*10));
					if( idx > 0 && idx > lastIdx ) {
						System.out.print(".");
						lastIdx = idx;
						if( n++ > 50) {
							n=0;
							System.out.println("");
						}
					}
				}
				
				conf.s3ReadLen += cnt;
			}else if( pos > 0 ) {
				bPre = true; 
			}
			
		}catch(Exception e){
			 Logger.error("RandomAccessMemoryFile seekS3Byte::" +e.getMessage());
		}
		
		return bPre;
	}

	/**
	 * 跳转到指定位置
	 * @param pos : 数据流位置*数据流没有随机访问功能
	 * @throws IOException:
	 */
	public void seek(long pos) throws IOException {
		// Inside the current window only curr_ moves; no data is loaded.
		if (pos >= conf.hi_ || pos < conf.lo_) {

			boolean bPre= false;
			// With a 65536-byte block, pos 200000 gives lo_ 196608, which is block 3.
			conf.lo_ = (pos / conf.bufSize_) * conf.bufSize_;
			int n= 0;
			int blockNo = getBlockNo(pos);
			
			boolean bCache=mgr.hasBuffer(pos);

			conf.maxHi_ = conf.lo_ + conf.buff_.length;
			// hasBuffer() has already pointed buff_ at the cached slot, so the block, up to the
			// end of the file, is available.
			if(bCache ){
				// E.g. fileSize_ 100000 and lo_ 65536 give n = 34464, so this block reaches the
				// end of the file and hitEOF_ becomes true.
				n=(int)Math.min(conf.bufSize_, conf.fileSize_ - conf.lo_);
				conf.diskPos_=conf.lo_+n;
				conf.hitEOF_ = conf.lo_ + n >= conf.fileSize_;
			}else{
				// The stream is skipped only when it is behind the block start.
				if(   conf.s3ReadLen  < conf.lo_){
					bPre = skipS3( conf.lo_,"seek()");
				}
				
				conf.diskPos_=conf.lo_;
				// A declined skip, or a block already passed by the stream, goes to
				// previousReadData(). That returns -1 in this class, so seek() throws IOException
				// for such positions unless a subclass overrides it.
				if( bPre ||  conf.s3ReadLen > pos ) {
					n= previousReadData(pos);
					conf.diskPos_=conf.lo_+n;
					conf.hitEOF_ = conf.lo_ + n >= conf.fileSize_;
				}else {
					n = fillBuffer();
				}
			}
			
			// Logs blocks 9, 19, 29 and so on, each at most once and only moving forward.
			if( (blockNo+1)%10 == 0 && blockNo > conf.lastIdx_ ) {
				Logger.info("memory seekNo="+blockNo+"; pos="+pos+"; diskPos="+conf.diskPos_+"; s3ReadLen="+conf.s3ReadLen);
				conf.lastIdx_ = blockNo;
			}
			
			// After a full block, diskPos_ lands on the next block start (idx = blockNo+1). The
			// short last block logs a warning, e.g. block 1 with n 34464 gives idx 1.
			long idx = conf.diskPos_/conf.bufSize_;
			if( (int)idx != blockNo+1 ) {
				Logger.warn("blockIdx = " + (idx+1) + "; pos="+conf.diskPos_+" not equal s3ReadLen=" + conf.s3ReadLen); 
			}
			
			try{
				if (n < 0) {
					throw new Exception("cloud.read.false.");
				}
			}catch(Exception e){
				Logger.error("memory ramf:: "+e);
				conf.hi_ = conf.lo_;
				throw new IOException(e.getMessage());
			}
			conf.hi_ = conf.lo_ + n;
		}

		conf.curr_ = pos;
		// ctxMarkPos_ only grows, tracking the furthest end of any slot loaded.
		conf.ctxMarkPos_ = Math.max( conf.ctxMarkPos_, conf.maxHi_);
	}
	
	public int getBlockNo(long pos){
		return (int) (pos/conf.bufSize_);
	} 
    
	/**跳转指定长度
	 * @param l：位移值
	 * @return 返回跳转长度
	 */
	public long skip(long l) {
		// Only curr_ moves; the next read loads the block through seek(). E.g. with curr_ 90, size
		// 100 and l 20, it returns 10 and curr_ becomes 100.
		if (l < 0) return -1;
		long len = l;
		try{
			conf.curr_ += l;
			if (conf.curr_ >= conf.fileSize_) {
				//超过最大值
				len = conf.fileSize_ + l - conf.curr_;
				conf.curr_ = conf.fileSize_;
				conf.hitEOF_ = true;
			}
		}catch(Exception e){
			Logger.error("skip: "+e.getMessage());
		}

		return len;
	}

    public long getFilePointer() {
    	return conf.curr_;
    }
	    
    public long length() throws IOException {
    	return conf.fileSize_;
    }

    public int read() throws IOException {
	      // Once the last block is loaded, hitEOF_ ends reads past hi_ without another seek.
	      if (conf.curr_ >= conf.hi_) {

	        if( conf.hitEOF_ ) {
	          return -1;
	        }

	        seek(conf.curr_);

		      if (conf.curr_ == conf.hi_) {
		          return -1;
		      }
	      }	      
	      byte res = conf.buff_[(int) (conf.curr_ - conf.lo_)];
	      conf.curr_ += 1;
	      return res & 0xFF;
    }
     
    public int read(byte[] b) throws IOException {
    	return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
		if (conf.curr_ >= conf.hi_) {
			if (conf.hitEOF_) {
				return -1;
			}
			seek(conf.curr_);
			if (conf.curr_ == conf.hi_) {
				return -1;
			}
		}
		// Copies at most up to the end of the current block, so callers must loop. E.g. with 100
		// bytes left in the block, a 4096-byte request returns 100.
		len = Math.min(len, (int) (conf.hi_ - conf.curr_));
		int buffOff = (int) (conf.curr_ - conf.lo_);
		System.arraycopy(conf.buff_, buffOff, b, off, len);
		
		conf.curr_ += len;
		return len;
	}
    
    public void setFileSize(long len) {
    	conf.fileSize_ = len;
    }
    
    public boolean isReadFinished() {
    	return conf.bCtxFinished;
    }
    
    private long getValidCtxFreePos() {
		try {
			byte[] buf = new byte[256];
			// Peeks 256 bytes, then resets the stream to its mark before handing the bytes to
			// blockMark_.
			conf.s3BufIn_.read(buf);
			conf.s3BufIn_.reset();
			return conf.blockMark_.getFreePos(buf);
		} catch (IOException e) {
			Logger.error("getValidCtxFreePos::" + e.getMessage());
			return 0;
		}
	}

	/**
	 * Always -1 here, so seek() treats every path that reaches it as a failed read.
	 */
	public int previousReadData(long pos) {
		return -1;
	}
	public InputStream getCloudInputStream() {
		return null;
	}
    public void inputStreamSkip(long pos) {
    	
    }
    
    public byte[] getBuffer( long pos_ ){
    	return mgr.getBufferByPos(pos_);
    }
    
  //数据块管理
  public  class MemoryCacheManager {
	//当前缓存序号
 	private int cur_=-1;
	/**
	 * Replaces the shared bufMap_. Keys are slot indexes 0 to bufCount_-1 and values are block
	 * numbers; mgr is built before init(), so the map exists before any block is loaded.
	 */
	public MemoryCacheManager(){
		conf.bufMap_=new HashMap<Integer, Integer>();
	}
	public boolean hasKey(int key){
		return conf.bufMap_.containsKey(key);
	} 
	public boolean hasVal(int blockNo){
		return conf.bufMap_.containsValue(blockNo);
	}
    private int getBlockNo(long pos) {
		return (int) (pos / conf.bufSize_);
	} 
	/**
	 * Finds the block with a linear scan of the values, then of the keys. As a side effect it
	 * makes the matching slot the current buff_.
	 */
	public boolean hasBuffer(long pos) { 
        	int blockNo=getBlockNo( pos) ;
			boolean bHas = conf.bufMap_.containsValue(blockNo);
			if( bHas ) {
				Iterator<Integer> iterator =conf.bufMap_.keySet().iterator();
				Integer k;
				while(iterator.hasNext()){
					k = iterator.next();
					if( blockNo == conf.bufMap_.get(k) ) {
						conf.buff_ = conf.multiBuff_[k];
						break;
					}	
				}
			}	
        return bHas;
	}
	public boolean has(long pos) {
        int blockNo=getBlockNo( pos) ;
        return conf.bufMap_.containsValue(blockNo);
	}
	/**
	 * Overwrites the reused slot's entry, evicting its old block. Unlike getBufferSpaceByPos(), it
	 * also switches buff_.
	 */
	public byte[] getBufferByPos(long pos){
		int blockNo=getBlockNo( pos) ;
		conf.bufMap_.put(nextKey(), blockNo);
        conf.buff_ = conf.multiBuff_[cur_];
		return conf.buff_;
	}
	public byte[] getBufferSpaceByPos(long pos){
		int blockNo=getBlockNo( pos) ;
		conf.bufMap_.put(nextKey(), blockNo);
		byte[] buf = conf.multiBuff_[cur_];
		return buf;
	}
	public byte[] getBufferByKey(int key){
		if( key >= 0 && key <conf.bufCount_)
			return conf.multiBuff_[key];
		else
			return null;
	}

	public int getValue(int key){
		return conf.bufMap_.get(key);
	}
	private int nextKey(){
		// cur_ starts at -1, so the first key is 0, and key 10 wraps back to 0.
		return cur_=++cur_%conf.bufCount_;
	}
	public int curKey(){
		return cur_;
	}
     public byte[] currentBuf(){
    	return conf.multiBuff_[cur_];
    }
    
    public byte[] nextBuf(){
    	return conf.multiBuff_[nextKey()];
    }
    

    public void put(int key,int value){
    	conf.bufMap_.put(key, value);
    }
    
    public void remove(int key){
    	conf.bufMap_.remove(key);
    }
   }
}
