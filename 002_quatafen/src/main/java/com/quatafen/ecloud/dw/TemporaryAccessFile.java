/*
 * Sends each block-aligned write to its own remote object and records it in tempFiles with its
 * position, sequence number, object name and size, while reads come from the wrapped raf. finish()
 * sorts those records by position then sequence and groups them by position. It then streams a new
 * object made of the raf bytes in the gaps, the merged uploaded blocks at each position, and the
 * raf tail up to the larger of raf's length and the last setLength value. The new object replaces
 * the original and the block objects are deleted. finish() is the last call, since it closes this
 * file.
 */
package com.quatafen.ecloud.dw;

import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.ecloud.env.CacheFile;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.expression.Expression;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class TemporaryAccessFile extends RandomAccessFile {
	private FileObject srcFileObject;
	private RandomAccessFile raf;
	private Table tempFiles;
	/**
	 * Record columns in order; finish and fileToBuffer read them by index 0 to 3.
	 */
	private static final String[] FIELDS = { "POS", "SEQ", "FILE", "FILESIZE" };
	private static final String[] PKEY = { "POS", "SEQ" };
	/**
	 * Tracks raf's position for reads and serves as the offset of the next block write.
	 */
	private long pos;
	private int blockSize;
	/**
	 * Incremented per upload, so each block object gets a distinct name and a later write to the
	 * same position sorts after an earlier one.
	 */
	private int seq;
	private StoreProvider sp;
	/**
	 * Only widens the output length in finish; raf itself is never resized.
	 */
	private long newLength = 0;

	public TemporaryAccessFile(File srcFile, RandomAccessFile raf,
			FileObject srcFileObject, String mode, int blockSize)
			throws FileNotFoundException {
		super(srcFile, "rw");
		this.pos = 0;
		this.seq = 0;
		this.blockSize = blockSize;
		this.srcFileObject = srcFileObject;
		this.raf = raf;
		DataStruct ds = new DataStruct(FIELDS);
		this.tempFiles = new Table(ds);
		this.sp = RemoteStoreManager.instance().getDefault().getStoreProvider();
	}

	public void seek(long pos) throws IOException {
		if (pos < 0) {
			throw new IOException("Negative seek offset");
		}
		this.pos = pos;
		// Both positions move together, so reads start where the caller sought.
		raf.seek(pos);
	}

	public void setLength(long newLength) throws IOException {
		this.newLength = newLength;
	}

	public int read() throws IOException {
		throw new RuntimeException();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int ret = raf.read(b, off, len);
		// A read at raf's end yields zeros for the whole range, while a partial read throws.
		if (ret < 0) {
			Arrays.fill(b, off, off + len, (byte) 0);
		} else if (ret != len) {
			throw new RuntimeException();
		}
		pos += len;
		return len;
	}

	public int read(byte[] b) throws IOException {
		int ret = raf.read(b, 0, b.length);
		if (ret < 0) {
			Arrays.fill(b, (byte) 0);
		} else if (ret != b.length) {
			throw new RuntimeException();
		}
		pos += b.length;
		return b.length;
	}

	public int skipBytes(int n) throws IOException {
		throw new RuntimeException();
	}

	public void write(int b) throws IOException {
		throw new RuntimeException();
	}

	@Override
	public void write(byte[] b) throws IOException {
		if (b == null || b.length > blockSize || pos % blockSize != 0) {
			throw new RuntimeException();
		} else {
			write(b, 0, b.length);
		}
	}

	public void write(byte[] b, int off, int len) throws IOException {
		// Writes must start on a block boundary, e.g. with blockSize 4096, pos 8192 is accepted
		// and 8200 throws.
		if (b == null || len > blockSize || pos % blockSize != 0) {
			throw new RuntimeException();
		}
		CacheFile cf = (CacheFile) srcFileObject.getFile();
		FileCache fc = cf.getCache();
		String bucketName = fc.getBucketName();
		String objectName = fc.getObjectName();
		// Names look like bucket/object_3, one per upload.
		String fname = bucketName + "/" + objectName + "_" + seq;

		try {
			// Copies only when a sub-range of b is written.
			byte[] data = (off == 0 && len == b.length) ? b : Arrays.copyOfRange(b, off, off + len);
			sp.upload(sp.getStoreOption(), fname, data, false);
		} catch (Exception e) {
			throw new RQException(e);
		}

		// The record is added only after the upload succeeds, so deleteTempFiles never targets an
		// object that was not sent.
		tempFiles.newLast(new Object[] { pos, seq++, fname, len });
		pos += len;
	}

	private void writeOut(long start, long end, OutputStream os, byte[] buf)
			throws IOException {
		raf.seek(start);
		// Copies [start, end) in chunks of at most buf.length; at raf's end the chunk is written
		// as zeros.
		while (start < end) {
			long len = end - start;
			if (len > buf.length) {
				len = buf.length;
			}
			int ret = raf.read(buf, 0, (int) len);
			if (ret < 0) {
				Arrays.fill(buf, (byte) 0);
			} else if (ret != len) {
				throw new RuntimeException();
			}
			os.write(buf, 0, (int) len);
			start += len;
		}
	}

	/**
	 * Merges the uploads made at one position in sequence order. Each later upload overwrites from
	 * offset 0, and the result grows to the largest size, e.g. 4096 bytes then 1024 gives new
	 * bytes 0..1023 and older bytes 1024..4095.
	 */
	private byte[] fileToBuffer(Sequence seq) throws IOException {
		int len = seq.length();
		BaseRecord rec = (BaseRecord) seq.get(1);
		String fo = (String) rec.getNormalFieldValue(2);
		int size = ((Integer) rec.getNormalFieldValue(3)).intValue();
		byte[] buf = sp.read(sp.getStoreOption(), fo, 0, size);
		if (len == 1) {
			return buf;
		}
		for (int i = 2; i <= len; i++) {
			rec = (BaseRecord) seq.get(i);
			fo = (String) rec.getNormalFieldValue(2);
			int tempLen = ((Integer) rec.getNormalFieldValue(3)).intValue();

			if (buf.length < tempLen) {
				buf = Arrays.copyOf(buf, tempLen);
			}
			byte[] temp = sp.read(sp.getStoreOption(), fo, 0, tempLen);
			System.arraycopy(temp, 0, buf, 0, tempLen);
		}
		return buf;
	}

	/**
	 * Deletes every uploaded block object named in the records, whether or not finish succeeded.
	 */
	private void deleteTempFiles() {
		Sequence tempFiles = this.tempFiles;
		int len = tempFiles.length();
		for (int i = 1; i <= len; i++) {
			BaseRecord rec = (BaseRecord) tempFiles.get(i);
			String fo = (String) rec.getNormalFieldValue(2);
			sp.delete(fo);
		}
	}

	public void finish() throws IOException {
		Expression[] exps = new Expression[2];
		exps[0] = new Expression(PKEY[0]);
		exps[1] = new Expression(PKEY[1]);
		int[] orders = new int[] { 1, 1 };
		String newFile = null;

		try {
			Context ctx = new Context();
			Sequence logs = tempFiles.sort(exps, orders, null, null, ctx);
			// Each group holds the records sharing one POS, still in sequence order from the sort.
			logs = logs.group(exps[0], null, ctx);
			int seqCount = logs.length();

			CacheFile cf = (CacheFile) srcFileObject.getFile();
			FileCache fc = cf.getCache();
			String bucketName = fc.getBucketName();
			String objectName = fc.getObjectName();
			String oldFile = bucketName + "/" + objectName;
			newFile = bucketName + "/" + objectName + "_ALL";
			try {
				// Creates newFile as an empty object before it is opened for writing below.
				sp.upload(sp.getStoreOption(), newFile, new byte[0], true);
			} catch (Exception e) {
				throw new RQException(e);
			}
			CacheFile cache = sp.getCacheFile(newFile, null);
			FileObject newFo = cache.getFileObject(null);
			OutputStream os = newFo.getBufferedOutputStream(false);

			long srcFilePos = 0;

			int blockSize = this.blockSize;
			byte[] buf = new byte[blockSize];
			int i = 1;
			long srcFileSize = raf.length();
			// The output length is the larger of the raf length and the last setLength value.
			if (srcFileSize < newLength) {
				srcFileSize = newLength;
			}
			while (i <= seqCount) {
				Sequence seq = (Sequence) logs.get(i);
				BaseRecord rec = (BaseRecord) seq.get(1);
				long tempFilePos = ((Long) rec.getNormalFieldValue(0))
						.longValue();

				// Fills the gap before this block from raf, e.g. a previous block ending at 4096
				// and the next at 8192 copies raf bytes 4096..8191.
				if (srcFilePos < tempFilePos) {
					writeOut(srcFilePos, tempFilePos, os, buf);
				}
				byte[] buffer = fileToBuffer(seq);
				os.write(buffer);
				// Resumes after the merged block, whose length is the largest upload at that
				// position.
				srcFilePos = tempFilePos + buffer.length;
				i++;
			}
			if (srcFilePos < srcFileSize) {
				writeOut(srcFilePos, srcFileSize, os, buf);
			}
			os.close();

			// Replaces the original object with the rebuilt one.
			sp.move(sp.getStoreOption(), newFile, oldFile, null);
		} catch (Exception e) {
			// A partial new object is removed; the finally block clears block objects on both
			// paths.
			if (newFile != null) {
				sp.delete(newFile);
			}
			throw new RQException(e);
		} finally {
			deleteTempFiles();
		}

		close();
	}
}
