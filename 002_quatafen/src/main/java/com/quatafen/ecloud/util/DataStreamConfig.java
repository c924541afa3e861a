/*
 * Plain holder of public state for a buffered stream: the position and window bounds, a single
 * buffer or a set of multiBuff_ buffers indexed through bufMap_, EOF and dirty flags, and fields
 * for S3 input. It has no behaviour of its own.
 */
package com.quatafen.ecloud.util;

import com.quatafen.ecloud.env.BlockData;

import java.io.InputStream;
import java.util.Map;

public class DataStreamConfig {
	public long curr_;
	public long lo_;
	public long hi_;
	public byte[] buff_;
	public long maxHi_; // 文件最大长度
	public boolean hitEOF_; // 是否碰到文件结尾
	public long diskPos_;

	public long fileSize_; // 当前文件长度
	public long ctxFreePos_;
	public long ctxMarkPos_;

	public boolean bCtxFinished;
	public boolean dirty_;
	public boolean syncNeeded_;

	public long s3ReadLen;
	public InputStream s3BufIn_;

	public int bufSize_;
	public long bufMask_;

	public BlockData blockMark_;

	/**
	 * bufCount_ starts at 11, while multiBuff_ and bufMap_ start as null.
	 */
	public int bufCount_ = 11;
	public byte[][] multiBuff_;


	public Map<Integer, Integer> bufMap_;

	public int blockSize; // 块大小，以字节为单位

	public long lastPos_; // 上次读的位置
	public long lastIdx_;
}
