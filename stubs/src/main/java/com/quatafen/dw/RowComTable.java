// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dw;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;

/**
 * A row composite table file (f.create@r); the stand-in keeps it in the layout of ComTable.
 */
public class RowComTable extends ComTable {
	/**
	 * Creates a new empty composite table written through raf.
	 * blockSize null takes the default block size.
	 */
	public RowComTable(File file, RandomAccessFile raf, String[] colNames, String distribute, String opt,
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
	}
}
