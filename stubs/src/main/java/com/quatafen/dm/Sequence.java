// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.quatafen.array.IArray;
import com.quatafen.array.ObjectArray;
import com.quatafen.common.RQException;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.cursor.MemoryCursor;
import com.quatafen.expression.Expression;

/**
 * A 1-based list of values.
 */
public class Sequence implements Serializable {
	private static final long serialVersionUID = 1L;
	protected ArrayList<Object> mems;

	public Sequence() {
		mems = new ArrayList<Object>();
	}

	public Sequence(int capacity) {
		mems = new ArrayList<Object>(capacity);
	}

	public Sequence(Object[] values) {
		mems = new ArrayList<Object>(values == null ? 0 : values.length);
		if (values != null) {
			for (Object v : values) mems.add(v);
		}
	}

	public Sequence(Sequence seq) {
		mems = new ArrayList<Object>(seq == null ? new ArrayList<Object>() : seq.mems);
	}

	public int length() {
		return mems.size();
	}

	/** count of non-null members */
	public int count() {
		int n = 0;
		for (Object o : mems) {
			if (o != null) n++;
		}
		return n;
	}

	private void checkPos(int pos) {
		if (pos < 1 || pos > mems.size()) {
			throw new RQException(pos + ": index out of bounds, length " + mems.size());
		}
	}

	/** 1-based */
	public Object get(int pos) {
		checkPos(pos);
		return mems.get(pos - 1);
	}

	/** members from position start (1-based) up to, but not including, position end */
	public Sequence get(int start, int end) {
		int len = mems.size();
		if (start < 1) start = 1;
		if (end > len + 1) end = len + 1;
		Sequence result = new Sequence();
		for (int i = start; i < end; i++) {
			result.mems.add(mems.get(i - 1));
		}
		return result;
	}

	/** 1-based */
	public void set(int pos, Object value) {
		checkPos(pos);
		mems.set(pos - 1, value);
	}

	public void add(Object value) {
		mems.add(value);
	}

	/** inserts before pos (1-based); pos 0 appends */
	public void insert(int pos, Object value) {
		if (pos == 0) {
			mems.add(value);
		} else {
			if (pos < 1 || pos > mems.size() + 1) {
				throw new RQException(pos + ": index out of bounds, length " + mems.size());
			}
			mems.add(pos - 1, value);
		}
	}

	/** appends all members of seq; returns this */
	public Sequence append(Sequence seq) {
		if (seq != null) {
			mems.addAll(seq.mems);
		}
		return this;
	}

	/** 1-based */
	public void delete(int pos) {
		checkPos(pos);
		mems.remove(pos - 1);
	}

	/** position (Integer, 1-based) of the first member equal to obj, or null */
	public Object pos(Object obj, String opt) {
		for (int i = 0; i < mems.size(); i++) {
			Object o = mems.get(i);
			if (o == obj || (o != null && o.equals(obj))) {
				return Integer.valueOf(i + 1);
			}
		}
		return null;
	}

	/** isSorted: the members are in ascending order, so a binary search is used */
	public boolean contains(Object obj, boolean isSorted) {
		if (isSorted) {
			int low = 0, high = mems.size() - 1;
			while (low <= high) {
				int mid = (low + high) >>> 1;
				int cmp = compare(mems.get(mid), obj);
				if (cmp < 0) low = mid + 1;
				else if (cmp > 0) high = mid - 1;
				else return true;
			}
			return false;
		}
		for (Object o : mems) {
			if (compare(o, obj) == 0) return true;
		}
		return false;
	}

	/** opt: o sorts this sequence in place, z descending; otherwise a sorted copy is returned */
	public Sequence sort(String opt) {
		boolean desc = opt != null && opt.indexOf('z') != -1;
		Comparator<Object> c = desc ? (a, b) -> compare(b, a) : (a, b) -> compare(a, b);
		if (opt != null && opt.indexOf('o') != -1) {
			Collections.sort(mems, c);
			return this;
		}
		Sequence result = new Sequence(this);
		Collections.sort(result.mems, c);
		return result;
	}

	/**
	 * Sorts a copy by the values of exps, computed with each member as the current one;
	 * orders[i] &lt; 0 sorts exps[i] descending.
	 */
	public Sequence sort(Expression[] exps, int[] orders, String loc, String opt, Context ctx) {
		final int n = mems.size();
		final int k = exps.length;
		final Object[][] keys = new Object[n][];
		for (int i = 0; i < n; i++) {
			Object m = mems.get(i);
			keys[i] = new Object[k];
			for (int j = 0; j < k; j++) {
				keys[i][j] = calc(exps[j], m, ctx);
			}
		}
		List<Integer> idx = new ArrayList<Integer>(n);
		for (int i = 0; i < n; i++) idx.add(i);
		Collections.sort(idx, (a, b) -> {
			for (int j = 0; j < k; j++) {
				int cmp = compare(keys[a][j], keys[b][j]);
				if (orders != null && j < orders.length && orders[j] < 0) cmp = -cmp;
				if (cmp != 0) return cmp;
			}
			return 0;
		});
		Sequence result = new Sequence(n);
		for (int i : idx) result.mems.add(mems.get(i));
		return result;
	}

	/**
	 * The n members with the smallest values of exp (largest when n &lt; 0), in that order;
	 * exp is computed with each member as the current one. getExp, when given, is computed
	 * for each chosen member instead of returning the member.
	 */
	public Object top(int n, Expression exp, Expression getExp, String opt, Context ctx) {
		int count = Math.abs(n);
		int[] orders = new int[] { n < 0 ? -1 : 1 };
		Sequence sorted = sort(new Expression[] { exp }, orders, null, null, ctx);
		Sequence result = sorted.get(1, Math.min(count, sorted.length()) + 1);
		if (getExp != null) {
			for (int i = 1; i <= result.length(); i++) {
				result.set(i, calc(getExp, result.get(i), ctx));
			}
		}
		return result;
	}

	/**
	 * Groups the members by the value of exp (computed with each member as the current one),
	 * in order of first appearance; returns a sequence of sequences.
	 */
	public Sequence group(Expression exp, String opt, Context ctx) {
		Map<Object, Sequence> groups = new LinkedHashMap<Object, Sequence>();
		Object nullKey = new Object();
		for (Object m : mems) {
			Object key = calc(exp, m, ctx);
			if (key == null) key = nullKey;
			Sequence g = groups.get(key);
			if (g == null) {
				g = new Sequence();
				groups.put(key, g);
			}
			g.mems.add(m);
		}
		Sequence result = new Sequence(groups.size());
		result.mems.addAll(groups.values());
		return result;
	}

	/**
	 * The members for which exp (computed with each member as the current one) is true.
	 * opt 1: the first such member, or null.
	 */
	public Object select(Expression exp, String opt, Context ctx) {
		boolean one = opt != null && opt.indexOf('1') != -1;
		Sequence result = new Sequence();
		for (Object m : mems) {
			Object v = calc(exp, m, ctx);
			if (Boolean.TRUE.equals(v)) {
				if (one) return m;
				result.mems.add(m);
			}
		}
		return one ? null : result;
	}

	/**
	 * Computes exp with obj pushed on the context's compute stack as the current member, so
	 * that its fields are in scope.
	 */
	protected static Object calc(Expression exp, Object obj, Context ctx) {
		if (ctx == null) {
			ctx = new Context();
		}
		ComputeStack stack = ctx.getComputeStack();
		stack.push(obj);
		try {
			return exp.calculate(ctx);
		} finally {
			stack.pop();
		}
	}

	/** values of the named field of the record members (null for other members) */
	public Sequence fieldValues(String field) {
		Sequence result = new Sequence(mems.size());
		for (Object m : mems) {
			if (m instanceof BaseRecord) {
				BaseRecord r = (BaseRecord) m;
				int i = r.getFieldIndex(field);
				result.mems.add(i < 0 ? null : r.getNormalFieldValue(i));
			} else {
				result.mems.add(null);
			}
		}
		return result;
	}

	/** values of field index (0-based) of the record members, as an array */
	public IArray getFieldValueArray(int field) {
		ObjectArray array = new ObjectArray(mems.size());
		for (Object m : mems) {
			array.push(m instanceof BaseRecord ? ((BaseRecord) m).getNormalFieldValue(field) : null);
		}
		return array;
	}

	public int[] toIntArray() {
		int[] result = new int[mems.size()];
		for (int i = 0; i < result.length; i++) {
			Object o = mems.get(i);
			if (!(o instanceof Number)) {
				throw new RQException(o + ": not an integer");
			}
			result[i] = ((Number) o).intValue();
		}
		return result;
	}

	public ICursor cursor() {
		return new MemoryCursor(this);
	}

	/** natural order: null first, numbers by value, then Comparable */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static int compare(Object a, Object b) {
		if (a == b) return 0;
		if (a == null) return -1;
		if (b == null) return 1;
		if (a instanceof Number && b instanceof Number) {
			if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float
					|| a instanceof java.math.BigDecimal || b instanceof java.math.BigDecimal) {
				return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
			}
			return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		if (b instanceof Comparable && b.getClass().isInstance(a)) {
			return -((Comparable) b).compareTo(a);
		}
		return a.toString().compareTo(b.toString());
	}

	public String toString() {
		return mems.toString();
	}
}
