// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dw;

/**
 * The base table of a column composite table.
 */
public class ColPhyTable extends PhyTable {
	ColPhyTable(ColComTable groupTable) {
		super(groupTable);
	}
}
