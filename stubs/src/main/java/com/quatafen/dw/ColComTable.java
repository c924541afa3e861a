// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dw;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;

/**
 * A column composite table file.
 */
public class ColComTable extends ComTable {
	/**
	 * Creates a new empty composite table written through raf.
	 * blockSize null takes the default block size.
	 */
	public ColComTable(File file, RandomAccessFile raf, String[] colNames, String distribute, String opt,
			Integer blockSize, Context ctx) throws IOException {
		if (colNames == null || colNames.length == 0) {
			throw new RQException("create: no columns");
		}
		this.file = file;
		this.raf = raf;
		this.srcRaf = raf;
		this.colNames = colNames.clone();
		this.distribute = distribute;
		this.blockSize = blockSize == null || blockSize.intValue() <= 0 ? DEFAULT_BLOCK_SIZE : blockSize.intValue();
		this.dataEnd = this.blockSize;
		this.recordCount = 0;
		ensureLength(dataEnd);
		this.baseTable = new ColPhyTable(this);
	}

	/** opens an existing composite table read through raf */
	ColComTable(FileObject fo, RandomAccessFile raf) {
		this.fileObject = fo;
		this.raf = raf;
		this.srcRaf = raf;
		try {
			readHeader();
		} catch (IOException e) {
			try {
				raf.close();
			} catch (IOException e2) {
			}
			throw new RQException(e.getMessage(), e);
		}
		this.baseTable = new ColPhyTable(this);
	}
}
