// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dm.cursor;

import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;

/**
 * A cursor over a sequence in memory.
 */
public class MemoryCursor extends ICursor {
	private Sequence data;
	private int next = 1;

	public MemoryCursor(Sequence seq) {
		this.data = seq;
		if (seq instanceof Table) {
			dataStruct = ((Table) seq).dataStruct();
		}
	}

	protected Sequence get(int n) {
		if (data == null) return null;
		int len = data.length();
		if (next > len) return null;
		int end = (int) Math.min((long) next + n, (long) len + 1);
		Sequence result = data.get(next, end);
		next = end;
		return result;
	}

	public synchronized void close() {
		super.close();
		data = null;
	}
}
