// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dw;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;

/**
 * Tables of composite table files taken together, with data kept in memory.
 */
public class PhyTableGroup {
	private String fileName;
	private IPhyTable[] tables;
	private Object[] partitions;
	private String opt;
	private Sequence memoryTable;

	public PhyTableGroup(String fileName, IPhyTable[] tables, Object[] partitions, String opt, Context ctx) {
		this.fileName = fileName;
		this.tables = tables;
		this.partitions = partitions;
		this.opt = opt;
	}

	public void setMemoryTable(Sequence seq) {
		this.memoryTable = seq;
	}
}
