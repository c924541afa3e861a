// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.array;

import java.util.ArrayList;

/**
 * A column of objects (1-based).
 */
public class ObjectArray implements IArray {
	private ArrayList<Object> datas;

	public ObjectArray(int capacity) {
		datas = new ArrayList<Object>(Math.max(capacity, 0));
	}

	public void push(Object value) {
		datas.add(value);
	}

	public Object get(int index) {
		return datas.get(index - 1);
	}

	public IArray newInstance(int capacity) {
		return new ObjectArray(capacity);
	}

	public void add(IArray array, int index) {
		datas.add(((ObjectArray) array).get(index));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compareTo(int index, IArray array, int index2) {
		Object a = get(index);
		Object b = ((ObjectArray) array).get(index2);
		if (a == b) return 0;
		if (a == null) return -1;
		if (b == null) return 1;
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}
}
