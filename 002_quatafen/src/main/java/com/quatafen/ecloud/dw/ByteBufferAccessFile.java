/*
 * Keeps the file's contents in an in-memory byte array with its own position, so reads and writes
 * copy to and from that array instead of touching the file the superclass opens. setLength must
 * run first because it creates the array; seek, read and write then index into it, and getBuffer
 * returns the array itself, not a copy.
 */
package com.quatafen.ecloud.dw;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class ByteBufferAccessFile extends RandomAccessFile {
	private byte[] buf;
	private long pos;

	public ByteBufferAccessFile(File file, String mode)
			throws FileNotFoundException {
		super(file, "rw");
	}

	public void seek(long pos) throws IOException {
		if (pos < 0 || pos >= buf.length) {
			throw new IOException("Negative seek offset");
		} else {
			this.pos = pos;
		}
	}

	/**
	 * Only grows the array: a smaller length is ignored, and growing keeps existing bytes and pads
	 * with zeros, e.g. 10 to 16 keeps bytes 0..9.
	 */
	public void setLength(long newLength) throws IOException {
		if (buf == null) {
			buf = new byte[(int)newLength];
		} else if (newLength > buf.length) {
			byte[] newbuf = Arrays.copyOf(buf, (int)newLength);
			this.buf = newbuf;
		}
	}

	public int read() throws IOException {
		byte b = buf[(int)pos];
		pos++;
		// Masking turns the signed byte into 0..255, so a stored -1 reads back as 255.
		return b & 0xFF;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		System.arraycopy(buf, (int)pos, b, off, len);
		pos += len;
		return len;
	}

	public int read(byte[] b) throws IOException {
		System.arraycopy(buf, (int)pos, b, 0, b.length);
		pos += b.length;
		return b.length;
	}

	public int skipBytes(int n) throws IOException {
		throw new RuntimeException();
	}

	public void write(int b) throws IOException {
		buf[(int)pos] = (byte) b;
		pos++;
	}

	@Override
	public void write(byte[] b) throws IOException {
		if (b == null || b.length > buf.length) {
			throw new RuntimeException();
		} else {
			write(b, 0, b.length);
		}
	}

	public void write(byte[] b, int off, int len) throws IOException {
		System.arraycopy(b, off, buf, (int)pos, len);
		pos += len;
	}

	public byte[] getBuffer() {
		return buf;
	}
}
