// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dm.cursor;

import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;

/**
 * A cursor: fetches its data in batches. Subclasses supply get(n) or override fetch(n).
 */
public abstract class ICursor {
	/** records fetched in one batch */
	public static final int FETCHCOUNT = 9999;
	/** fetch everything */
	public static final int MAXSIZE = Integer.MAX_VALUE - 1;

	protected DataStruct dataStruct;
	private Sequence cache;

	/** the next at most n members from the source, or null when none is left */
	protected Sequence get(int n) {
		return null;
	}

	public DataStruct getDataStruct() {
		return dataStruct;
	}

	/** all remaining members, or null */
	public Sequence fetch() {
		return fetch(MAXSIZE);
	}

	/** the next at most n members, or null when none is left */
	public synchronized Sequence fetch(int n) {
		if (n < 1) return null;
		Sequence result = null;
		if (cache != null) {
			if (cache.length() > n) {
				result = cache.get(1, n + 1);
				cache = cache.get(n + 1, cache.length() + 1);
				return result;
			}
			result = cache;
			cache = null;
			n -= result.length();
			if (n == 0) return result;
		}
		Sequence more = get(n);
		if (result == null) return more;
		if (more != null) result.append(more);
		return result;
	}

	/** about n members (here exactly as fetch), or null when none is left */
	public Sequence fuzzyFetch(int n) {
		return fetch(n);
	}

	/** the next at most n members without moving the cursor, or null */
	public synchronized Sequence peek(int n) {
		int have = cache == null ? 0 : cache.length();
		if (have < n) {
			Sequence more = get(n - have);
			if (more != null && more.length() > 0) {
				if (cache == null) cache = new Sequence();
				cache.append(more);
			}
		}
		if (cache == null || cache.length() == 0) return null;
		return cache.get(1, Math.min(n, cache.length()) + 1);
	}

	/** frees the cursor; later fetches return null */
	public synchronized void close() {
		cache = null;
	}
}
