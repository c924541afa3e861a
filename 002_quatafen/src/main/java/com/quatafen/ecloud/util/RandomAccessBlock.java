/*
 * Serves reads of a forward-only input stream through a RandomAccessFile interface, answering from
 * 1 MiB memory blocks rather than from the temp file it opens. All window and stream positions
 * live in the shared conf object, which both this class and its cache manager change. Reads use
 * the window [lo_, hi_); leaving it calls seek, which uses a cached block if MemoryCacheManager
 * has one or else calls previousReadData. skipS3 moves the stream forward and returns true when
 * the caller should reopen it instead.
 */
package com.quatafen.ecloud.util;

import com.quatafen.common.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

// 内存缓存写，读
public class RandomAccessBlock extends RandomAccessFile {
	// 内存
	protected MemoryCacheManager mgr;
	// 数据流配置相关，跟s3的区别
	protected DataStreamConfig conf = new DataStreamConfig();

	/**
	 * The logical length is streamSize, not the temp file's size; failures after the file opens
	 * are logged rather than thrown.
	 */
	public RandomAccessBlock(InputStream s3in, File tmpFile, long streamSize)
			throws IOException {
		super(tmpFile, "rw");
		try {
			mgr = new MemoryCacheManager();
			init(1024 * 1024);

			long len = conf.bufSize_ * 1;
			if (streamSize < len) {
				len = streamSize;
			}
			// 此时初始化
			conf.ctxMarkPos_ = 0;
			conf.ctxFreePos_ = 0;
			conf.fileSize_ = streamSize;
		} catch (Exception e) {
			Logger.error("RandomAccessCacheFile " + e.getMessage());
		}

	}

	/**
	 * With size 1,048,576 the mask ~(size-1) clears the low 20 bits, which works only for powers
	 * of two; one buffer is allocated, so each new block reuses slot 0.
	 */
	private void init(int size) {
		this.conf.dirty_ = false;
		this.conf.bufSize_ = size;
		this.conf.s3ReadLen = 0;
		this.conf.curr_ = this.conf.hi_ = this.conf.lo_ = 0;

		this.conf.bufCount_ = 1;
		this.conf.multiBuff_ = new byte[this.conf.bufCount_][];
		for (int i = 0; i < this.conf.bufCount_; i++) {
			this.conf.multiBuff_[i] = new byte[this.conf.bufSize_];
		}
		this.conf.buff_ = this.conf.multiBuff_[0];
		this.conf.bufMask_ = ~((long) this.conf.bufSize_ - 1L); // Mask
																// off the low-order
																// bits
		this.conf.maxHi_ = this.conf.bufSize_;
		reset();
	}

	/**
	 * If rewinding the stream throws, the window fields below are left as they were.
	 */
	private void reset() {
		try {
			if (conf.s3BufIn_ != null) {
				conf.s3BufIn_.reset();
				super.seek(0);
			}
			this.conf.curr_ = this.conf.hi_ = this.conf.lo_ = 0;
			this.conf.maxHi_ = this.conf.bufSize_;
			this.conf.hitEOF_ = false;
			this.conf.diskPos_ = 0;
			this.conf.ctxFreePos_ = 0;
			this.conf.ctxMarkPos_ = 0;
			this.conf.bCtxFinished = false;

		} catch (Exception e) {
			Logger.error("rand reset: " + e.getMessage());
		}

	}

	public void close() throws IOException {
		conf.buff_ = null;
		super.close();
		S3CloseThread closeThread = new S3CloseThread(conf.s3BufIn_);
		closeThread.start();
		conf.s3BufIn_ = null;
	}

	/**
	 * getBufferByPos first claims a slot for the block at lo_ and makes it buff_. A short fill,
	 * e.g. 300,000 of 1,048,576 bytes, sets hitEOF_ and pads the rest with 0xFF. Returns the
	 * count, or -1 after an exception.
	 */
	private int fillBuffer() throws IOException {
		int cnt = 0;
		int n = 0;
		int rem = conf.buff_.length;
		try {
			mgr.getBufferByPos(conf.lo_);

			while (rem > 0) {
				n = conf.s3BufIn_.read(conf.buff_, cnt, rem);
				if (n < 0) {
					System.out.println("memory fillBuffer read false.");
					break;
				}
				cnt += n;
				rem -= n;
			}

			conf.s3ReadLen += cnt;
			if (cnt > 0) {
				conf.hitEOF_ = cnt < conf.buff_.length; // Mark EOF as appropriate
				if (conf.hitEOF_) {
					Arrays.fill(conf.buff_, cnt, conf.buff_.length, (byte) -1);
				}
			}

			conf.diskPos_ += cnt;
			return cnt;
		} catch (Exception e) {
			Logger.error("MemfillBuffer: " + e);
			cnt = -1;
		}
		return cnt;
	}

	// 返回一个bool值,true 表示可以预读文件
	public boolean skipS3(long s3Pos, String posStr) {
		// Tracks the stream offset through s3ReadLen; a target at or behind it (above 0) cannot be
		// skipped to, so true asks the caller to reopen. posStr is not read.
		boolean bReloadFile = false;
		try {
			long skip = 0;
			long skiped = 0;
			long t = 0;
			int nAvailable = conf.s3BufIn_.available();
			if (nAvailable <= 0 && s3Pos > 0) {
				Logger.warning("memoryBufIn is not available xxxxxxxxxxxxxxxxxx");
			}
			if (s3Pos > conf.s3ReadLen) {
				skip = s3Pos - conf.s3ReadLen;
				int iSkip = 0;
				int nrate = 0;
				int lastRate = 0;
				// For jumps over 1,074,790,400 bytes, blockSize counts consecutive jumps landing
				// within 10 blocks of the furthest block seen; until 5 in a row, a reload is
				// requested instead of skipping.
				if (skip > 1024 * 1024 * 1024 + 1024 * 1024L) {
					iSkip = (int) (s3Pos / conf.bufSize_);
					if (Math.abs(iSkip - conf.lastPos_) < 10) {
						conf.blockSize++;
					} else {
						conf.blockSize = 0;
					}
					if (conf.blockSize < 5) { // 连续跳段不足5次时重新加载文件
						bReloadFile = true;
					}
					if (iSkip > conf.lastPos_) {
						conf.lastPos_ = iSkip;
					}
				}

				if (!bReloadFile) {
					// InputStream.skip may skip less than asked, so this loops until done or no
					// progress; s3ReadLen grows only by what was skipped.
					while (skip > 0) {
						t = conf.s3BufIn_.skip(skip);
						if (t <= 0)
							break;
						skip -= t;
						skiped += t;
						// 打印跳过进度
						nrate = (int) (skiped / conf.bufSize_ * 100);
						if (nrate > 0 && nrate % 5 == 0 && nrate > lastRate) {
							System.out.print(".");
							lastRate = nrate;
						}
					}
					System.out.println("");
					conf.s3ReadLen += skiped;
				}
			} else {
				if (s3Pos > 0) {
					bReloadFile = true;
				}
			}
		} catch (Exception e) {
			Logger.error("RandomAccessMemoryFile seekS3Byte::"
					+ e.getMessage());
		}
		return bReloadFile;

	}

	// 关键函数
	public void seek(long p) throws IOException {
		// Only a target outside [lo_, hi_) loads anything. Example: p=2,500,000 gives
		// lo_=2,097,152 and block 2.
		if (p >= conf.hi_ || p < conf.lo_) {
			boolean bReload = false;
			conf.lo_ = p / conf.bufSize_ * conf.bufSize_; // Round down to
															// bufSize_ boundary

			// 通过buffNo
			int n = 0;
			int blockIdx = getBlockNo(p);
			conf.maxHi_ = conf.lo_ + conf.buff_.length;
			// 查找内存段中是否有段序号有没有值
			if (mgr.hasBuffer(p)) {
				n = conf.bufSize_; // 作为消息返回
				conf.diskPos_ = conf.lo_ + n;
			} else {

				bReload = true;
				if (!bReload && conf.ctxMarkPos_ <= p) {
					n = fillBuffer();
				} else {
					n = previousReadData(p);
					conf.diskPos_ = conf.lo_ + n;
				}
			}
			if ((blockIdx + 1) % 1 == 0) {
				long lastIdx = conf.lastIdx_;
			}
			conf.lastIdx_ = (int) blockIdx;
			// 判断数据和段是否一致，不一致时记录警告
			long blockIdx2 = conf.diskPos_ / conf.bufSize_;
			if ((int) blockIdx2 != blockIdx + 1) {
				Logger.warn("blockIdx = " + (blockIdx2 + 1) + "; pos="
						+ conf.diskPos_ + " not equal s3ReadLen="
						+ conf.s3ReadLen);
			}
			try {
				if (n < 0) {
					throw new Exception("cloud.read.false.");
				}
			} catch (Exception e) {
				Logger.error("memory ramf:: " + e);
				// An empty window makes the next read retry seek rather than use stale bytes.
				conf.hi_ = conf.lo_;
				conf.curr_ = p;
				throw new IOException("cloud.read.false.");
			}

			conf.hi_ = conf.lo_ + n;
		}
		// The next line keeps ctxMarkPos_ at the highest block end set, so it never moves back.
		conf.curr_ = p;
		//记录已经读到的文件位置
		conf.ctxMarkPos_ = Math.max(conf.ctxMarkPos_, conf.maxHi_);
	}

	// 获取段序号
	public int getBlockNo(long pos) {
		int nRet = (int) (pos / conf.bufSize_);
		return nRet;
	}

	// 跳过流中len字节，用于避免直接去子类中获取
	public long skip(long len) {

		// Moves only the logical pointer; no bytes are read. It clamps at the end: fileSize_=100,
		// curr_=90, len=20 gives n=10, curr_=100, hitEOF_ set.
		if (len < 0)
			return -1;

		long n = len;

		try {
			conf.curr_ += len;
			if (conf.curr_ >= conf.fileSize_) {
				n = conf.fileSize_ + len - conf.curr_;
				conf.curr_ = conf.fileSize_;
				conf.hitEOF_ = true;
			}
		} catch (Exception e) {
			Logger.error("skip: " + e.getMessage());
		}

		return n;

	}

	public long getFilePointer() {
		return conf.curr_;
	}

	public long length() throws IOException {
		return conf.fileSize_;
	}

	public int read() throws IOException {
		// A short final block has set hitEOF_, so no reload; if reloading leaves curr_ at hi_,
		// nothing remains.
		if (conf.curr_ >= conf.hi_) {
			if (conf.hitEOF_)
				return -1;
			seek(conf.curr_);
			if (conf.curr_ == conf.hi_)
				return -1;
		}
		byte res = conf.buff_[(int) (conf.curr_ - conf.lo_)];
		conf.curr_++;
		return ((int) res) & 0xFF; // convert to unsigned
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
		// 表示为了读到当前的buffer可以返回的长度

		len = (int) Math.min(len, conf.hi_ - conf.curr_);
		// len is now clipped to the current block, so callers must loop: curr_=1,048,000,
		// hi_=1,048,576, len=4,096 returns 576.
		int buffOff = (int) (conf.curr_ - conf.lo_);
		System.arraycopy(conf.buff_, buffOff, b, off, len);
		conf.curr_ += len;
		System.out.println("pos=" + conf.curr_ + " read len=" + len);
		return len;
	}

	public void setFileSize(long l) {
		conf.fileSize_ = l;
	}

	public boolean isReadFinished() {
		return conf.bCtxFinished;
	}

	/**
	 * Reads up to 256 header bytes, rewinds the stream and has blockMark_ derive the free
	 * position; an IOException yields 0.
	 */
	private long getValidCtxFreePos() {
		long ret = 0;
		try {
			byte[] tmp = new byte[256];
			conf.s3BufIn_.read(tmp);
			conf.s3BufIn_.reset();
			ret = conf.blockMark_.getFreePos(tmp);
		} catch (IOException e) {
			Logger.error("getValidCtxFreePos::" + e.getMessage());
		}
		return ret;
	}

	/**
	 * Miss hook for seek; a negative return counts as a read failure.
	 */
	public int previousReadData(long seekPos) {
		return -1;
	}

	public InputStream getCloudInputStream() {
		return null;
	}

	class S3CloseThread extends Thread {
		InputStream ins;

		public S3CloseThread(InputStream is) {
			ins = is;
		}

		/**
		 * Close errors are swallowed, so nobody sees them.
		 */
		public void run() {
			try {
				if (ins != null) {
					ins.close();
					ins = null;
				}
			} catch (Exception e) {

			}
		}

	}

	/**
	 * Not a pure lookup: claims the next slot for pos's block, evicting its old mapping.
	 */
	public byte[] getBuffer(long pos_) {
		return mgr.getBufferByPos(pos_);
	}

	// 缓存块管理：bufMap_ 记录缓存块序号到文件段号的对应关系
	public class MemoryCacheManager {
		/**
		 * -1 until the first nextKey, so currentBuf before then throws.
		 */
		private int cur_ = -1;

		public MemoryCacheManager() {
			// Keys are slot indices into multiBuff_, values are block numbers.
			conf.bufMap_ = new HashMap<Integer, Integer>();
		}

		public boolean hasKey(int blknum) {
			return conf.bufMap_.containsKey(blknum);
		}

		public boolean hasVal(int bufIdx) {
			return conf.bufMap_.containsValue(bufIdx);
		}

		private int getBlockNo(long pos) {
			int blockNo = (int) (pos / conf.bufSize_);
			return blockNo;
		}

		public boolean hasBuffer(long pos) {
			// On a hit buff_ is switched to the matching slot, a side effect has() lacks.
			int bufno = getBlockNo(pos);
			boolean ret = conf.bufMap_.containsValue(bufno);
			if (ret) {
				// 通过bufno 查找key
				Integer val = null;
				for (Iterator it = conf.bufMap_.keySet().iterator(); it
						.hasNext();) {
					val = (Integer) it.next();
					if (bufno == conf.bufMap_.get(val)) {
						conf.buff_ = conf.multiBuff_[val];
						break;
					}
				}
			}
			return ret;
		}

		public boolean has(long pos) {
			// pos某一段
			int bufno = getBlockNo(pos);
			boolean ret = conf.bufMap_.containsValue(bufno);
			return ret;
		}

		public byte[] getBufferByPos(long pos) {
			int bufno = getBlockNo(pos);
			// With one slot, mapping block 5 after block 2 leaves only 0→5.
			conf.bufMap_.put(nextKey(), bufno);
			conf.buff_ = conf.multiBuff_[cur_];
			return conf.buff_;
		}

		public byte[] getBufferSpaceByPos(long pos) {
			int bufno = getBlockNo(pos);
			conf.bufMap_.put(nextKey(), bufno);
			return conf.multiBuff_[cur_];
		}

		// 按序号取缓存块
		public byte[] getBufferByKey(int key) {
			if (key >= 0 && key < conf.bufCount_) {
				return conf.multiBuff_[key];
			}

			return null;
		}

		public int getValue(int key) {
			// A missing key unboxes null and throws NullPointerException.
			int val = conf.bufMap_.get(key);
			return val;
		}

		private int nextKey() {
			// With 3 slots keys run 0,1,2,0; with one slot always 0.
			cur_ = ++cur_ % conf.bufCount_;
			return cur_;
		}

		public int curKey() {
			return cur_;
		}

		public byte[] currentBuf() {
			return conf.multiBuff_[cur_];
		}

		public byte[] nextBuf() {
			// Advances the slot without recording a block.
			return conf.multiBuff_[nextKey()];
		}

		public void put(int key, int val) {
			conf.bufMap_.put(key, val);
		}

		public void remove(int key) {
			conf.bufMap_.remove(key);
		}

	}

}
