/*
 * Wraps a forward-only input stream of known length as a seekable stream that serves reads from
 * fixed-size blocks held in memory. Eleven byte arrays in conf.multiBuff_ form a ring of slots,
 * MemoryCacheManager maps each slot index to the block number it holds, and conf.buff_ points at
 * the slot being read. The read methods call seek whenever the position leaves the window [lo_,
 * hi_). seek then either switches to a cached slot, or skips the source forward and fills the next
 * ring slot. diskPos_ tracks how far the source has been consumed, because it cannot move back.
 */
package com.quatafen.ecloud.util;

import com.quatafen.common.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 该类将S3输入流的数据分块缓存在内存中，读取操作在内存缓存块上进行
 */
public class InputStreamMemory extends InputStream {
	/**
	 * All position, buffer and block-map state lives in this one object, which the inner
	 * MemoryCacheManager reads and writes too.
	 */
	protected DataStreamConfig conf = new DataStreamConfig();
	private boolean bThreadQuit;
	private MemoryCacheManager mgr;


	/**
	 * @param s3in - 输入流
	 * @param streamSize - 流的总长度
	 * */
	public InputStreamMemory(InputStream s3in, long streamSize, boolean bThreadQuit) throws IOException {
		try {
			this.bThreadQuit = false;
			mgr = new MemoryCacheManager();
			init(ImUtils.getCacheSystem().getBlockBufferSize());
			System.out.println("inputStreamMemory::streamSize = " + streamSize);
			
			// The buffered stream is given room for ten blocks, shrunk to the stream length for
			// small streams. For example, 65536-byte blocks and a 1000-byte stream give a
			// 1000-byte buffer. The floor of 1 matters because BufferedInputStream rejects a size
			// of zero.
			int bufSize = conf.bufSize_*10;
			if (streamSize<bufSize) bufSize = (int)Math.max(streamSize, 1);
			
			conf.s3BufIn_ = new BufferedInputStream(s3in, bufSize);
			conf.ctxMarkPos_ = 0;
			conf.ctxFreePos_ = 0;
			conf.fileSize_ = streamSize;
		} catch (Exception e) {
			Logger.error("RandomAccessCacheFile " + e.getMessage());
		}
	}

	private void init(int bufSize) {
		conf.dirty_ = false;
		conf.bufSize_ = bufSize;
		conf.s3ReadLen = 0;
		conf.lo_ = conf.hi_ = conf.curr_ = 0;
		// nextKey cycles through these eleven slots, and each slot is allocated at the full block
		// size up front.
		conf.bufCount_ = 11;
		conf.multiBuff_ = new byte[conf.bufCount_][];
		for (int i = 0; i < conf.bufCount_; i++) {
			conf.multiBuff_[i] = new byte[conf.bufSize_];
		}
		conf.buff_ = conf.multiBuff_[0];
		conf.bufMask_ = ~(conf.bufSize_ - 1L);
		conf.maxHi_ = conf.bufSize_;
		reset();
	}

	public void reset() {
		try {
			// BufferedInputStream.reset throws if no mark was set. The catch only logs it, and the
			// position fields below are then left unchanged.
			if (conf.s3BufIn_ != null) conf.s3BufIn_.reset();
			conf.lo_ = conf.hi_ = conf.curr_ = 0;
			conf.maxHi_ = conf.bufSize_;
			conf.hitEOF_ = false;
			conf.diskPos_ = 0;
			conf.ctxFreePos_ = 0;
			conf.ctxMarkPos_ = 0;
			conf.bCtxFinished = false;
		} catch (Exception e) {
			Logger.error("rand reset: " + e.getMessage());
		}
	}

	public void close() throws IOException {
		conf.buff_ = null;
		super.close();
		
		// The source is closed on a separate ImCloseThread when bThreadQuit is set, and inline
		// otherwise. Its reference is cleared either way.
		if (bThreadQuit) {
			ImCloseThread t = new ImCloseThread(conf.s3BufIn_);
			t.start();
		} else {
			conf.s3BufIn_.close();
		}
		conf.s3BufIn_ = null;
	}

	/**
	 * Claims the next ring slot for block lo_, which drops that slot's previous block from the
	 * map. It then reads from the current source position until the slot is full or the source
	 * ends, looping because one read may return fewer bytes. Returns the byte count, 0 at end of
	 * stream, or -1 if an exception was caught.
	 */
	private int fillBuffer() throws IOException {
		int n = 0;
		int cnt = 0;
		int rem = conf.buff_.length;
		try {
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
			// A short read sets hitEOF_ and pads the rest of the slot with -1 bytes. When nothing
			// was read, the && short-circuits and hitEOF_ keeps its old value.
			if (cnt > 0 && (conf.hitEOF_ = cnt < conf.buff_.length)) {
				Arrays.fill(conf.buff_, cnt, conf.buff_.length, (byte) -1);
			}
			conf.diskPos_ += cnt;
		} catch (java.lang.Exception e) {
			Logger.error("MemfillBuffer: " + e);
			return -1;
		}
		return cnt;
	}

	/**
	 * When lo_ is not behind diskPos_, this skips the source forward by the gap and returns false.
	 * The loop repeats because skip may move fewer bytes than asked. s3ReadLen grows by the whole
	 * gap even if skip stopped early. Otherwise the source is already past lo_, and a positive pos
	 * returns true so that seek takes the backward path.
	 */
	public boolean skipS3(long pos, String positionInfo) {
		boolean bPre = false;
		try {
			long cur = 0, len = 0;
			if (conf.diskPos_ <= conf.lo_) {
				len = conf.lo_ - conf.diskPos_;

				while (len > 0) {
					cur = conf.s3BufIn_.skip(len);
					if (cur <= 0) {
						break;
					}
					len -= cur;
				}
				conf.s3ReadLen += conf.lo_ - conf.diskPos_;
				return bPre;
			}
			if (pos > 0)
				bPre = true;
		} catch (Exception e) {
			Logger.error("RandomAccessFile seekS3Byte::" + e.getMessage());
		}
		return bPre;
	}

	public void seek(long pos) throws IOException {
		if (pos >= conf.hi_ || pos < conf.lo_) {
			boolean bPre = false;
			// Aligns lo_ down to its block start: with 4096-byte blocks, pos 10000 gives lo_ 8192.
			conf.lo_ = (pos / conf.bufSize_) * conf.bufSize_;
			int n = 0;
			conf.maxHi_ = conf.lo_ + conf.buff_.length;
			// hasBuffer also switches buff_ to the cached slot, and the block counts up to the file end.
			if (mgr.hasBuffer(pos)) {
				// With a 10000-byte file, lo_ 8192 and 4096-byte blocks, n is 1808.
				n = (int) Math.min(conf.bufSize_, conf.fileSize_ - conf.lo_);
				conf.diskPos_ = conf.lo_ + n;
			} else {
				if (conf.diskPos_ != conf.lo_) {
					// Only when pos lies beyond ctxMarkPos_, the furthest block end seen so far,
					// is the source skipped up to lo_. Before that, diskPos_ is raised to the
					// block start at ctxMarkPos_.
					if (conf.ctxMarkPos_ < pos) {
						long lo_ = (conf.ctxMarkPos_ / conf.bufSize_) * conf.bufSize_;
						if (lo_ > conf.diskPos_) {
							conf.diskPos_ = lo_;
						}
						bPre = skipS3(conf.lo_, "seek()");
						conf.diskPos_ = conf.lo_;
					}
				}
				// Fresh data is read unless a backward case was flagged or pos is behind
				// ctxMarkPos_. In those cases previousReadData answers with -1, so the check below
				// throws.
				if (!bPre && conf.ctxMarkPos_ <= pos) {
					n = fillBuffer();
				} else {
					n = previousReadData(pos);
					conf.diskPos_ = conf.lo_ + n;
				}
			}

			try {
				if (n < 0)
					throw new Exception("cloud.read.false");
			} catch (Exception e) {
				Logger.error("InputStreamMemory ramf:: " + e);
				// Zeroing lo_ and hi_ empties the window, so the next read seeks again.
				conf.lo_ = conf.hi_ = 0;
				throw new IOException(e.getMessage());
			}
			conf.hi_ = conf.lo_ + n;
		}
		conf.curr_ = pos;
		// ctxMarkPos_ only grows, and it is updated even when pos was already inside the window.
		conf.ctxMarkPos_ = Math.max(conf.ctxMarkPos_, conf.maxHi_);
	}

	public int getBlockNo(long pos) {
		return (int) (pos / conf.bufSize_);
	}
	
	/**
	 * Moves only the logical position and reads nothing. Past the end it clamps and returns the
	 * bytes actually skipped: with size 100, curr_ 90 and l 20, curr_ becomes 110, then len = 100
	 * + 20 - 110 = 10 and curr_ is clamped to 100. A negative count returns -1.
	 */
	public long skip(long l) {
		if (l < 0) return -1;
		long len = l;
		try {
			conf.curr_ += l;
			if (conf.curr_ >= conf.fileSize_) {
				len = conf.fileSize_ + l - conf.curr_;
				conf.curr_ = conf.fileSize_;
				conf.hitEOF_ = true;
			}
		} catch (Exception e) {
			Logger.error("skip: " + e.getMessage());
		}
		return len;
	}

	public long getFilePointer() {
		return conf.curr_;
	}

	public long length() throws IOException {
		return (conf.fileSize_);
	}

	public int read() throws IOException {
		// Past the window this returns -1 at a known end. Otherwise seek loads the block holding
		// curr_, and a block that adds no bytes leaves hi_ equal to curr_, which means end of
		// stream.
		if (conf.curr_ >= conf.hi_) {
			if (conf.hitEOF_)
				return -1;
			seek(conf.curr_);
			if (conf.curr_ == conf.hi_)
				return -1;
		}
		byte res = conf.buff_[(int) (conf.curr_ - conf.lo_)];
		conf.curr_++;
		// Masking to 0–255 keeps a stored byte of -1 from being taken as end of stream.
		return ((int) res) & 0xFF; 
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (conf.curr_ >= conf.hi_) {
			if (conf.hitEOF_)
				return -1;
			seek(conf.curr_);
			if (conf.curr_ == conf.hi_)
				return -1;
		}
		// The copy stops at hi_, so one call never crosses a block boundary and may return fewer
		// bytes than asked.
		len = Math.min(len, (int) (conf.hi_ - conf.curr_));
		int buffOff = (int) (conf.curr_ - conf.lo_);
		System.arraycopy(conf.buff_, buffOff, b, off, len);
		conf.curr_ += len;
		conf.hitEOF_ = conf.curr_ >= conf.fileSize_;
		return len;
	}
	
	public void setFileSize(long len) {
		conf.fileSize_ = len;
	}
	
	public boolean isReadFinished() {
		return conf.bCtxFinished;
	}
	
	/**
	 * Peeks up to 256 bytes and resets to the mark so the source is not advanced, then lets
	 * blockMark_ parse them. Returns 0 on an IOException.
	 */
	private long getValidCtxFreePos() {
		try {
			byte[] buf = new byte[256];
			conf.s3BufIn_.read(buf);
			conf.s3BufIn_.reset();
			return conf.blockMark_.getFreePos(buf);
		} catch (IOException e) {
			Logger.error("getValidCtxFreePos::" + e.getMessage());
		}
		return 0;
	}


	/**
	 * Returns -1, which seek turns into an IOException.
	 */
	public int previousReadData(long pos) {
		return -1;
	}
	
	public void putBuffer(long pos) {
		mgr.getBufferByPos(pos);
	}
	/**
	 * 内存多块机制管理
	 * */
	class MemoryCacheManager {
		/**
		 * Slot most recently handed out. It starts at -1 so that the first nextKey yields slot 0.
		 */
		private int cur_ = -1;

		public MemoryCacheManager() {
			conf.bufMap_ = new HashMap<Integer, Integer>();
		}

		public boolean hasKey(int key) {
			return conf.bufMap_.containsKey(key);
		}

		public boolean hasVal(int blockNo) {
			return conf.bufMap_.containsValue(blockNo);
		}
		
		private int getBlockNo(long pos) {
			return (int) (pos / conf.bufSize_);
		}

		/**
		 * Finds whether any slot holds the block. If one does, it walks the keys to that slot and
		 * makes it current, so a hit changes conf.buff_ as a side effect.
		 */
		public boolean hasBuffer(long pos) {
			int blockNo = getBlockNo(pos);
			boolean bHas = conf.bufMap_.containsValue(blockNo);
			if (bHas) {
				Iterator<Integer> iterator = conf.bufMap_.keySet().iterator();
				while (iterator.hasNext()) {
					Integer k = (Integer) iterator.next();
					if (blockNo == conf.bufMap_.get(k)) {
						conf.buff_ = conf.multiBuff_[k];
						break;
					}
				}

			}
			return bHas;
		}
		
		public boolean has(long pos) {
			int blockNo = getBlockNo(pos);
			return conf.bufMap_.containsValue(blockNo);
		}

		public byte[] getBufferByPos(long pos) {
			int blockNo = getBlockNo(pos);
			// Round-robin replacement: the next slot's map entry is overwritten, so its old block
			// is forgotten and buff_ now points at that slot. The bytes in the slot are left as
			// they were.
			conf.bufMap_.put(nextKey(), blockNo);
			conf.buff_ = conf.multiBuff_[cur_];
			return conf.buff_;
		}
		
		/**
		 * Same claim as getBufferByPos, but conf.buff_ is left pointing where it was.
		 */
		public byte[] getBufferSpaceByPos(long pos) {
			int blockNo = getBlockNo(pos);
			conf.bufMap_.put(nextKey(), blockNo);
			return conf.multiBuff_[cur_];
		}
		
		public byte[] getBufferByKey(int key) {
			if (key >= 0 && key < conf.bufCount_){
				return conf.multiBuff_[key];
			}
			return null;
		}

		public int getValue(int key) {
			// Unboxing a missing key throws NullPointerException.
			return conf.bufMap_.get(key);
		}

		private int nextKey() {
			// Increments, then wraps: with 11 slots, 10 becomes 0.
			cur_ = ++cur_ % conf.bufCount_;
			return cur_;
		}

		public int curKey() {
			return cur_;
		}

		public byte[] currentBuf() {
			return conf.multiBuff_[curKey()];
		}

		public byte[] nextBuf() {
			return conf.multiBuff_[nextKey()];
		}

		public void put(int key, int value) {
			conf.bufMap_.put(key, value);
		}
		
		public void remove(int key) {
			conf.bufMap_.remove(key);
		}

	}


}
