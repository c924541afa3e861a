/*
 * Serves reads and writes of a cached copy of a remote file through one in-memory block of
 * bufSize_ bytes, with every position and stream counter kept in a shared DataStreamConfig. When
 * seek leaves the current window it flushes the block, then loads the new one. If the BlockData
 * set by setBlockMark marks the block, it comes from the local file; otherwise it comes from the
 * buffered remote stream, skipped forward as needed, and is handed to writeCacheData. The read and
 * write methods work inside the lo_..hi_ window and call seek to reload it. Because seek and
 * flushBuffer use the block mark without a null check, setBlockMark must come before the first
 * reload.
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
import java.util.BitSet;

public class RandomAccessCacheFile extends RandomAccessFile {
	/**
	 * Holds all buffer and stream state; getDataStreamConfig hands out this same object.
	 */
	protected DataStreamConfig conf = new DataStreamConfig();
	private int testCur_;
	/**
	 * Counts blocks that saveBlockData reported as written.
	 */
	protected int nBlockWrite = 0;

	public RandomAccessCacheFile(File file, String mode) throws IOException {
		this(file, mode, ImUtils.getCacheSystem().getBlockBufferSize());
	}

	public RandomAccessCacheFile(File file, String mode, int bufSize)
			throws IOException {
		super(file, mode);
		init(bufSize);
	}

	public RandomAccessCacheFile(String name, String mode) throws IOException {
		this(new File(name), mode);
	}

	public RandomAccessCacheFile(String name, String mode, int bufSize)
			throws IOException {
		this(new File(name), mode, bufSize);
	}

	public RandomAccessCacheFile(InputStream s3in, String fileName,
			long fileSize, String mode) throws IOException {
		// Opens the local file with the cache system's default block size before the remote stream
		// exists, so init leaves the stream unset.
		this(fileName, mode);
		try {
			Logger.info("CacheFile::filesize = " + fileSize);
			// Buffers ten blocks, shrunk to the file size when that is smaller and positive; e.g.
			// a 65536-byte block and a 100000-byte file give a 100000-byte buffer.
			int bufSize = conf.bufSize_ * 10;
			if (fileSize < bufSize && fileSize > 0)
				bufSize = (int) fileSize;
			conf.s3BufIn_ = new BufferedInputStream(s3in, bufSize);
			// The mark lets reset() and getValidCtxFreePos rewind to the stream start, and it
			// stays valid only while no more than bufSize bytes are read past it.
			conf.s3BufIn_.mark(bufSize);
			conf.fileSize_ = fileSize;
		} catch (Exception e) {
			Logger.error("RandomAccessCacheFile " + e.getMessage());
		}
	}

	private void init(int bufSize) {
		conf.dirty_ = false;

		conf.bufSize_ = bufSize;

		conf.s3ReadLen = 0;
		conf.hi_ = conf.curr_ = conf.lo_ = 0L;

		conf.buff_ = new byte[conf.bufSize_];

		conf.bufCount_ = 1;
		conf.multiBuff_ = new byte[conf.bufCount_][];
		for (int i = 0; i < conf.bufCount_; i++) {
			conf.multiBuff_[i] = new byte[conf.bufSize_];
		}

		// For a power-of-two size such as 4096, the mask ~4095 clears the low 12 bits of a
		// position.
		conf.bufMask_ = ~((long) conf.bufSize_ - 1L);
		conf.maxHi_ = (long) conf.bufSize_;

		reset();
	}

	private void reset() {
		try {
			// Rewinds the remote stream and the local file only when a stream exists; s3ReadLen is
			// left as it is.
			if (conf.s3BufIn_ != null) {
				conf.s3BufIn_.reset();
				super.seek(0);
			}
			conf.hi_ = conf.curr_ = conf.lo_ = 0L;
			conf.maxHi_ = (long) conf.bufSize_;

			conf.hitEOF_ = false;
			conf.diskPos_ = 0;

			conf.ctxFreePos_ = 0;
			conf.ctxMarkPos_ = 0;
			conf.bCtxFinished = false;
		} catch (Exception e) {
			Logger.error("rand reset: " + e.getMessage());
		}
	}

	public DataStreamConfig getDataStreamConfig() {
		return conf;
	}

	public void sync() throws IOException {
		// Forces the file to disk, metadata included, only when a write happened since the last
		// sync.
		if (conf.syncNeeded_) {
			flush();
			getChannel().force(true);
			conf.syncNeeded_ = false;
		}
	}

	public void close() throws IOException {
		// The buffer is flushed before it is dropped, and the stream is handed to a started
		// ImCloseThread.
		flush();
		conf.buff_ = null;
		super.close();
		ImCloseThread thread = new ImCloseThread(conf.s3BufIn_);
		thread.start();
		conf.s3BufIn_ = null;
	}

	public void flush() throws IOException {
		flushBuffer();
	}

	protected void flushBuffer() throws IOException {
		if (conf.dirty_) {
			// If diskPos_ is not at lo_, the file is repositioned, and for an unmarked block the
			// remote stream is first advanced to lo_.
			if (conf.diskPos_ != conf.lo_) {
				if (!conf.blockMark_.hasBlockMark(conf.lo_)) {
					skipS3(conf.lo_, "flushBuffer()");
				}
				super.seek(conf.lo_);
			}
			// Only lo_..curr_ is written; e.g. lo_ 8192 and curr_ 8200 write 8 bytes.
			int len = (int) (conf.curr_ - conf.lo_);
			super.write(conf.buff_, 0, len);
			conf.diskPos_ = conf.curr_;
			conf.dirty_ = false;
		}
	}

	/**
	 * Reads the local file until the buffer is full or EOF, and returns -1 if an exception is
	 * caught.
	 */
	private int fillBuffer() throws IOException {
		int n = 0;
		int cnt = 0;
		int rem = conf.buff_.length;

		try {
			while (rem > 0) {
				n = super.read(conf.buff_, cnt, rem);
				if (n < 0) {
					Logger.warn("cache fillBuffer read false.");
					break;
				}
				cnt += n;
				rem -= n;
			}
			// A short nonzero read sets hitEOF_ and pads the rest with 0xFF; e.g. 1000 bytes into
			// a 4096 buffer fill bytes 1000..4095. A zero-byte read leaves hitEOF_ unchanged.
			if ((cnt > 0) && (conf.hitEOF_ = cnt < conf.buff_.length))
				Arrays.fill(conf.buff_, cnt, conf.buff_.length, (byte) 255);
			conf.diskPos_ += cnt;
			return cnt;
		} catch (Exception e) {
			Logger.error("fillCacheBuffer: " + e.getMessage());
		}
		return -1;
	}

	/**
	 * Reads the next block from the remote stream the same way as fillBuffer, and also advances
	 * s3ReadLen.
	 */
	private int s3FillBuffer() throws IOException {
		int n = 0;
		int cnt = 0;
		int rem = conf.buff_.length;

		try {

			while (rem > 0) {
				n = conf.s3BufIn_.read(conf.buff_, cnt, rem);
				if (n < 0) {
					Logger.warn("cache s3FillBuffer read false.");
					break;
				}
				cnt += n;
				rem -= n;
			}

			conf.s3ReadLen += cnt;// 更新s3读取位置

			if ((cnt > 0) && (conf.hitEOF_ = cnt < conf.buff_.length))
				Arrays.fill(conf.buff_, cnt, conf.buff_.length, (byte) 255);

			conf.diskPos_ += cnt;
			return cnt;
		} catch (Exception e) {
			Logger.error("S3CacheFillBuffer: " + e);
		}
		return -1;
	}

	/**
	 * Advances the remote stream from s3ReadLen to pos. It returns true when the caller should not
	 * read sequentially: pos is already behind the stream and above 0, or the gap is over 1 GiB
	 * and fewer than five jumps in a row landed within ten blocks of lastPos_.
	 */
	public boolean skipS3(long pos, String positionInfo) {
		boolean bPre = false;
		try {
			long cur = 0, len = 0, cnt = 0;
			int nAvailable = conf.s3BufIn_.available();
			if (nAvailable <= 0 && conf.s3ReadLen > 0) {
				Logger.warning("cacheBufIn " + pos
						+ " is not available xxxxxxxxxxxxxxxxxx");
			}

			if (pos > conf.s3ReadLen) {
				len = pos - conf.s3ReadLen;

				int idx = 0, lastIdx = 0;
				if (len > 1024 * 1024 * 1024) {
					idx = (int) (pos / conf.bufSize_);
					if (Math.abs(idx - conf.lastPos_) < 10) {
						conf.blockSize++;
					} else
						conf.blockSize = 0;
					;

					if (conf.blockSize < 5)
						bPre = true;
					if (idx > conf.lastPos_)
						conf.lastPos_ = idx;
				}
				if (!bPre) {
					if (len > 100 * 1024 * 1024)
						Logger.info("skipLen = " + len);

					int n = 0;
					// Skips ten blocks at a time. When skip returns 0, one byte is read to tell a
					// stall from EOF, and that byte counts as progress.
					long nSkip = conf.bufSize_ * 10;
					while (len > 0) {
						if (len < nSkip)
							nSkip = len;
						if ((cur = conf.s3BufIn_.skip(nSkip)) <= 0
								&& (cur = (conf.s3BufIn_.read() < 0) ? -1 : 1) == -1) {
							Logger.error("S3Read pos: " + nSkip + " error.");
							break;
						}
						;
						len -= cur;
						cnt += cur;
						// Prints a progress dot every 100 blocks skipped, with a newline after
						// about 100 dots.
						idx = (int) (cnt / (conf.bufSize_ * 100));
						if (idx > 0 && idx > lastIdx) {
							System.out.print(".");
							lastIdx = idx;
							if (n++ > 100) {
								n = 0;
								System.out.println("");
							}
						}
					}
					conf.s3ReadLen += cnt;
					return bPre;
				}
			} else {
				if (pos > 0)
					bPre = true;
			}
		} catch (Exception e) {
			Logger.error("RandomAccessCacheFile seekS3Byte::" + e.getMessage());
		}
		return bPre;
	}

	public void seek(long pos) throws IOException {
		if ((pos >= conf.hi_) || (pos < conf.lo_)) {
			boolean bPre = false;
			flushBuffer();
			// Aligns the window to a block boundary; e.g. bufSize_ 4096 and pos 10000 give lo_
			// 8192 and maxHi_ 12288.
			conf.lo_ = pos / conf.bufSize_ * conf.bufSize_;
			int n = 0;
			int blockNo = getBlockNo(pos);
			conf.maxHi_ = conf.lo_ + conf.buff_.length;
			conf.diskPos_ = conf.lo_;

			boolean bHasBuf = conf.blockMark_.hasBlockMark(pos);
			if (bHasBuf) {
				// A marked block is read from the local file at the slot the block mark maps it
				// to.
				long cachePos = conf.blockMark_.getBlockPos(conf.diskPos_)
						* conf.bufSize_;
				super.seek(cachePos);
				n = fillBuffer();
			} else {
				if (conf.s3ReadLen < conf.lo_)
					bPre = skipS3(conf.lo_, "seek()");

				// The stream cannot go back, so positions it has already passed are loaded through
				// previousReadData.
				if (bPre || conf.s3ReadLen > pos) {
					n = previousReadData(pos);
					conf.diskPos_ = conf.lo_ + n;
				} else {
					n = s3FillBuffer();
					writeCacheData(conf.buff_, n, conf.lo_, conf.maxHi_);// 将buff_装入本地
				}
			}

			// The modulus is always 0, so the message is logged whenever blockNo passes the
			// highest block logged so far.
			if ((blockNo + 1) % 1 == 0 && blockNo > conf.lastIdx_) {
				Logger.info("hasBuf=" + bHasBuf + " seekNo=" + blockNo
						+ "; lo_=" + conf.lo_ + "; pos=" + conf.diskPos_
						+ "; s3ReadLen=" + conf.s3ReadLen);
				conf.lastIdx_ = blockNo;
			}

			long idx = conf.diskPos_ / conf.bufSize_;
			// After a full load, diskPos_ should sit at the start of the next block; a mismatch is
			// only logged.
			if ((int) idx != (blockNo + 1))
				Logger.warn("blockIdx = " + idx + "; pos=" + conf.diskPos_
						+ " not equal s3ReadLen=" + conf.s3ReadLen);

			try {
				if (n < 0) {
					throw new Exception("cloud.read.false");
				}
			} catch (Exception e) {
				Logger.error("Cache ramf: " + e);
				// On a failed load the window is left empty at lo_, so the next read or write
				// seeks again.
				conf.hi_ = conf.lo_;
				conf.curr_ = pos;
				throw new IOException(e.getMessage());
			}
			conf.hi_ = conf.lo_ + n;

			if (!conf.bCtxFinished)
				conf.bCtxFinished = (conf.ctxFreePos_ == conf.maxHi_);
		} else if (pos < conf.curr_) {
			// Moving curr_ backwards would shrink the range flushBuffer writes, so pending bytes
			// are written first.
			flushBuffer();
		}
		conf.curr_ = pos;
		// Keeps the highest block end reached.
		conf.ctxMarkPos_ = Math.max(conf.ctxMarkPos_, conf.maxHi_);
	}

	/**
	 * 获取块的编号
	 */
	public int getBlockNo(long pos) {
		return (int) (pos / conf.bufSize_);
	}

	/**
	 * 将本地数据装入磁盘
	 */
	public void writeCacheData(byte[] buff_, int bufSize, long blockLo_,
			long blockMaxHi_) {
		if (conf.blockMark_ != null) {
			// Skips short blocks unless they are the final block; e.g. n 1000 with maxHi_ 12288 is
			// saved for fileSize 9000 but skipped for 20000.
			if (bufSize != conf.bufSize_ && conf.fileSize_ > blockMaxHi_) {
				Logger.warning("bufSize: " + bufSize
						+ " is not equal to confBufSize: "
						+ conf.bufSize_);
				return;
			}

			boolean bWrite = conf.blockMark_.saveBlockData(buff_, bufSize,
					blockLo_, blockMaxHi_);
			if (bWrite)
				nBlockWrite++;
			
			saveBlockFlag();
		}
	}

	public void seekEx(long pos) throws IOException {
		// Moves the underlying file pointer directly and leaves the buffer window and curr_
		// unchanged.
		super.seek(pos);
	}

	public long skip(long l) {
		if (l < 0) {
			return -1;
		}
		long len = l;
		try {
			// Moves curr_ without reading. The result is clamped to the file length (the remote
			// size when stream-backed), e.g. length 100, curr_ 90, l 20 returns 10.
			conf.curr_ += l;
			long fileSize = (conf.s3BufIn_ != null) ? conf.fileSize_ : super.length();
			if (conf.curr_ >= fileSize) {
				len = fileSize + l - conf.curr_;
				conf.curr_ = fileSize;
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
		// Counts positions written past the end that are not flushed yet.
		return Math.max(conf.curr_, super.length());
	}

	public int read() throws IOException {
		if (conf.curr_ >= conf.hi_) {
			// After a short block, reads return -1 without reloading.
			if (conf.hitEOF_)
				return -1;
			seek(conf.curr_);
			// If seek loaded nothing, the window is empty at curr_, which means end of data.
			if (conf.curr_ == conf.hi_)
				return -1;
		}
		byte res = conf.buff_[(int) (conf.curr_ - conf.lo_)];
		conf.curr_ += 1L;
		return res & 0xFF;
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
		// Copies at most the rest of the current block, so callers must loop to read more.
		len = Math.min(len, (int) (conf.hi_ - conf.curr_));
		int buffOff = (int) (conf.curr_ - conf.lo_);
		System.arraycopy(conf.buff_, buffOff, b, off, len);
		conf.curr_ += len;
		return len;
	}

	public void write(int b) throws IOException {
		if (conf.curr_ >= conf.hi_) {
			// At EOF the window grows one byte at a time up to the block end; otherwise the block
			// is loaded, and if nothing was loaded it grows by one.
			if ((conf.hitEOF_) && (conf.hi_ < conf.maxHi_)) {
				conf.hi_ += 1L;
			} else {
				seek(conf.curr_);
				if (conf.curr_ == conf.hi_) {
					conf.hi_ += 1L;
				}
			}
		}
		conf.buff_[(int) (conf.curr_ - conf.lo_)] = (byte) b;
		conf.curr_ += 1L;
		conf.dirty_ = true;
		conf.syncNeeded_ = true;
	}

	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = writeAtMost(b, off, len);
			off += n;
			len -= n;
			conf.dirty_ = true;
			conf.syncNeeded_ = true;
		}
	}

	/**
	 * Writes straight to the file, bypassing the buffer, dirty_ and curr_.
	 */
	public void writeEx(byte[] b, int off, int len) throws IOException {
		super.write(b, off, len);
	}

	private int writeAtMost(byte[] b, int off, int len) throws IOException {
		if (conf.curr_ >= conf.hi_) {
			if ((conf.hitEOF_) && (conf.hi_ < conf.maxHi_)) {
				// Opens the window to the block end so the copy can fill the rest of the block.
				conf.hi_ = conf.maxHi_;
			} else {
				seek(conf.curr_);
				if (conf.curr_ == conf.hi_) {
					conf.hi_ = conf.maxHi_;
				}
			}
		}
		len = Math.min(len, (int) (conf.hi_ - conf.curr_));
		int buffOff = (int) (conf.curr_ - conf.lo_);
		System.arraycopy(b, off, conf.buff_, buffOff, len);
		conf.curr_ += len;
		return len;
	}

	public void setFileSize(long len) {
		conf.fileSize_ = len;
	}

	public void setBlockMark(BlockData bm) {
		conf.blockMark_ = bm;
		// Reads the free position from the stream start, then reset() rewinds all positions.
		conf.ctxFreePos_ = getValidCtxFreePos();
		reset();
	}

	public boolean isReadFinished() {
		return conf.bCtxFinished;
	}

	private long getValidCtxFreePos() {
		try {
			// Needs a remote stream, because only IOException is caught here. It reads up to 256
			// bytes, rewinds through the mark, and returns 0 on error.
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
	 * 保存块标志
	 */
	public void saveBlockFlag() {

	}

	/**
	 * In this class it returns -1, which seek reports as a failed read.
	 */
	public int previousReadData(long pos) {
		return -1;
	}

	public InputStream getCloudInputStream() {
		return null;
	}

	/**
	 * Seeks to every block not set in the download mark, which loads and caches it. It uses the
	 * cache system's block size, not conf.bufSize_, and the first exception ends the loop.
	 */
	public void downloadSurplusBlock(BlockData block) {
		try {
			if(block == null) {
				return;
			}
			BitSet downMark = block.getDownMark();
			int unitBlockSize = ImUtils.getCacheSystem().getBlockBufferSize();
			for (int i = 0; i < block.getFileBlockSize(); i++) {
				if (!downMark.get(i)) {
					seek((long) i * unitBlockSize);
				}
			}
		} catch (Exception e) {
			Logger.error(
					"RandomAccessCacheFile.downloadSurplusBlock:: " + e);
		}
	}

	protected void testPrint(long pos) {
		// Logs once every 51 calls, when the counter reaches 10.
		testCur_ = (++testCur_) % 51;
		if (testCur_ == 10) {
			Logger.info("Cache S3Seek start:::" + pos);
		}
	}
}
