// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dm;

public class Record extends BaseRecord {
	private static final long serialVersionUID = 1L;

	public Record(DataStruct ds) {
		super(ds);
	}

	public Record(DataStruct ds, Object[] initVals) {
		super(ds);
		if (initVals != null) {
			System.arraycopy(initVals, 0, values, 0, Math.min(initVals.length, values.length));
		}
	}
}
