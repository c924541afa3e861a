// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dw;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.IFile;

/**
 * A composite table file. The stand-in's layout, in blocks of blockSize bytes:
 * block 0 holds the header (magic, header length, block size, columns, distribute expression,
 * end of data, record count); from block 1 on, each append adds one chunk of whole blocks:
 * an int byte length, then the Java serialization of the rows (Object[][]).
 * The file length is kept a multiple of 16 MiB. Every write is one block or less and starts on
 * a block boundary.
 */
public abstract class ComTable {
	static final int MAGIC = 0x51535443; // "QSTC"
	static final int VERSION = 1;
	static final int PAGE_SIZE = 16 * 1024 * 1024;
	static final int DEFAULT_BLOCK_SIZE = 64 * 1024;

	protected File file;
	protected FileObject fileObject;
	protected RandomAccessFile raf;
	protected RandomAccessFile srcRaf;
	protected String[] colNames;
	protected String distribute;
	protected int blockSize;
	protected long dataEnd;
	protected long recordCount;
	protected PhyTable baseTable;

	/** opens the composite table file held by fo and returns its base table */
	public static PhyTable openBaseTable(FileObject fo, Context ctx) {
		IFile f = fo.getFile();
		RandomAccessFile raf = f.getRandomAccessFile();
		if (raf == null) {
			throw new RQException(fo.getFileName() + ": file not found or not readable");
		}
		ColComTable table = new ColComTable(fo, raf);
		return table.getBaseTable();
	}

	public FileObject getFileObject() {
		return fileObject;
	}

	public RandomAccessFile getRaf() {
		return raf;
	}

	/** the file is read and written through raf from now on */
	public void setRaf(RandomAccessFile raf) {
		this.raf = raf;
	}

	public int getBlockSize() {
		return blockSize;
	}

	/** whether the file is in the current format */
	public boolean isPureFormat() {
		return true;
	}

	public PhyTable getBaseTable() {
		return baseTable;
	}

	protected void readHeader() throws IOException {
		byte[] head = new byte[8];
		readFully(0, head);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(head));
		if (in.readInt() != MAGIC) {
			throw new RQException("not a composite table file");
		}
		int len = in.readInt();
		byte[] body = new byte[len];
		readFully(8, body);
		in = new DataInputStream(new ByteArrayInputStream(body));
		if (in.readInt() != VERSION) {
			throw new RQException("unknown composite table version");
		}
		blockSize = in.readInt();
		int count = in.readInt();
		colNames = new String[count];
		for (int i = 0; i < count; i++) {
			colNames[i] = in.readUTF();
		}
		distribute = in.readBoolean() ? in.readUTF() : null;
		dataEnd = in.readLong();
		recordCount = in.readLong();
	}

	private void readFully(long pos, byte[] b) throws IOException {
		raf.seek(pos);
		int off = 0;
		while (off < b.length) {
			int n = raf.read(b, off, b.length - off);
			if (n <= 0) {
				throw new RQException("composite table file is truncated");
			}
			off += n;
		}
	}

	protected void writeHeader() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeInt(VERSION);
		out.writeInt(blockSize);
		out.writeInt(colNames.length);
		for (String c : colNames) {
			out.writeUTF(c);
		}
		out.writeBoolean(distribute != null);
		if (distribute != null) {
			out.writeUTF(distribute);
		}
		out.writeLong(dataEnd);
		out.writeLong(recordCount);
		out.flush();
		byte[] body = bos.toByteArray();

		bos = new ByteArrayOutputStream();
		out = new DataOutputStream(bos);
		out.writeInt(MAGIC);
		out.writeInt(body.length);
		out.write(body);
		out.flush();
		byte[] head = bos.toByteArray();
		if (head.length > blockSize) {
			throw new RQException("composite table header does not fit in one block");
		}
		raf.seek(0);
		raf.write(head, 0, head.length);
	}

	/** makes the file long enough for size bytes, in whole 16 MiB pages */
	protected void ensureLength(long size) throws IOException {
		long len = (size + PAGE_SIZE - 1) / PAGE_SIZE * PAGE_SIZE;
		if (len < PAGE_SIZE) len = PAGE_SIZE;
		raf.setLength(len);
	}

	/** writes one chunk at the end of the data, block by block */
	protected void writeChunk(byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length + 4);
		DataOutputStream out = new DataOutputStream(bos);
		out.writeInt(data.length);
		out.write(data);
		out.flush();
		byte[] chunk = bos.toByteArray();
		long blocks = (chunk.length + (long) blockSize - 1) / blockSize;
		long newEnd = dataEnd + blocks * blockSize;
		ensureLength(newEnd);
		long pos = dataEnd;
		for (int off = 0; off < chunk.length; off += blockSize) {
			raf.seek(pos);
			raf.write(chunk, off, Math.min(blockSize, chunk.length - off));
			pos += blockSize;
		}
		dataEnd = newEnd;
	}

	/** writes the header and closes the file */
	public void close() {
		try {
			writeHeader();
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		} finally {
			try {
				raf.close();
				if (srcRaf != null && srcRaf != raf) {
					srcRaf.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
