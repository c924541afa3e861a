// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.ralbetix.jdbc;

import com.quatafen.dm.Sequence;

/** The results of one task, taken one after another. */
public class MultiResult {
	private final Sequence results;
	private int index;

	/** results may be null: no results. */
	public MultiResult(Sequence results) {
		this.results = results;
	}

	public boolean hasNext() {
		return results != null && index < results.length();
	}

	public Object next() {
		if (!hasNext()) {
			throw new java.util.NoSuchElementException();
		}
		return results.get(++index);
	}
}
