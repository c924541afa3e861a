/*
 * Gathers values from primitive arrays through index lists and finds the position of the smallest
 * value, using 1-based positions where slot 0 is never read or written. getDatas unwraps a
 * Sequence, or a named context parameter holding one, into its raw int, long or double backing
 * array. Before that, it converts object-backed storage to a typed array and stores it back in the
 * sequence. Subclasses get cell access and a stored source function, while calculate and the typed
 * calculate_* variants throw unless overridden.
 */
package com.quatafen.compile.function;

import com.quatafen.array.DoubleArray;
import com.quatafen.array.IArray;
import com.quatafen.array.IntArray;
import com.quatafen.array.LongArray;
import com.quatafen.array.ObjectArray;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.SequenceFunction;

/**
 * 序表程序函数基类
 *
 */
public class SequenceFunc_XXX extends SequenceFunction {
	/**
	 * Set and read only through setSrcFun/getSrcFun in this class.
	 */
	protected SequenceFunction srcFun;

	/**
	 * 取数组指定元素构成的数组
	 * @param datas
	 * @param idxs
	 * @return
	 */
	public static int[] getElments(int[] datas, int[] idxs) {
		// The result has the same length as idxs, with positions 1..len-1 filled and index 0 left
		// at 0; e.g. datas {0,10,20,30} and idxs {0,3,1} give {0,30,10}.
		int len = idxs.length;
		int[] result = new int[len];
		for (int i = 1, len1 = len - 1; i <= len1; i++) {
			result[i] = datas[idxs[i]];
		}
		return result;
	}

	/**
	 * 取数组指定元素构成的数组
	 * @param datas
	 * @param idxs
	 * @return
	 */
	public static long[] getElments(long[] datas, int[] idxs) {
		int len = idxs.length;
		long[] result = new long[len];
		for (int i = 1, len1 = len - 1; i <= len1; i++) {
			result[i] = datas[idxs[i]];
		}
		return result;
	}

	/**
	 * 取数组指定元素构成的数组
	 * @param datas
	 * @param idxs
	 * @return
	 */
	public static double[] getElments(double[] datas, int[] idxs) {
		int len = idxs.length;
		double[] result = new double[len];
		for (int i = 1, len1 = len - 1; i <= len1; i++) {
			result[i] = datas[idxs[i]];
		}
		return result;
	}
	
	/**
	 * 取数组指定元素放入结果数组
	 * @param datas
	 * @param idxs
	 * @param result
	 */
	public static void getElments(int[] datas, int[] idxs, int[] result) {
		// Same gathering as above, but writes into the caller's array, which must be at least
		// idxs.length long.
		int len = idxs.length;
		for (int i = 1, len1 = len - 1; i <= len1; i++) {
			result[i] = datas[idxs[i]];
		}
	}

	/**
	 * 取数组指定元素放入结果数组
	 * @param datas
	 * @param idxs
	 * @param result
	 */
	public static void getElments(long[] datas, int[] idxs, long[] result) {
		int len = idxs.length;
		for (int i = 1, len1 = len - 1; i <= len1; i++) {
			result[i] = datas[idxs[i]];
		}
	}

	/**
	 * 取数组指定元素放入结果数组
	 * @param datas
	 * @param idxs
	 * @param result
	 */
	public static void getElments(double[] datas, int[] idxs, double[] result) {
		int len = idxs.length;
		for (int i = 1, len1 = len - 1; i <= len1; i++) {
			result[i] = datas[idxs[i]];
		}
	}
	
	/**
	 * 取最小值对应的位置，从1开始
	 * @param datas
	 * @return
	 */
	public static int pmin(int[] datas) {
		// Scans positions 1..length-1 starting from position 1, and strict > keeps the first of
		// equal minima; e.g. {0,5,2,2} returns 2, and an array shorter than 2 throws on datas[1].
		int v = datas[1];
		int idx = 1;
		int len = datas.length - 1;

		for (int i = 1; i <= len; i++) {
			if (v > datas[i]) {
				v = datas[i];
				idx = i;
			}
		}
		return idx;
	}

	/**
	 * 取长整型最小值对应的位置，从1开始
	 * @param datas
	 * @return
	 */
	public static int pmin(long[] datas) {
		long v = datas[1];
		int idx = 1;
		int len = datas.length - 1;

		for (int i = 1; i <= len; i++) {
			if (v > datas[i]) {
				v = datas[i];
				idx = i;
			}
		}
		return idx;
	}

	/**
	 * 取浮点数最小值对应的位置，从1开始
	 * @param datas
	 * @return
	 */
	public static int pmin(double[] datas) {
		// Any comparison with NaN is false, so a NaN never replaces the current minimum, and a NaN
		// at position 1 is kept as the answer.
		double v = datas[1];
		int idx = 1;
		int len = datas.length - 1;

		for (int i = 1; i <= len; i++) {
			if (v > datas[i]) {
				v = datas[i];
				idx = i;
			}
		}
		return idx;
	}
	
	public static Object getDatas(String name, Context ctx) {
		// Reads the value of the named parameter from ctx, then unwraps it as a Sequence.
		Object obj = ctx.getParam(name).getValue();
		return getDatas(obj);
	}

	public static Object getDatas(Object obj) {
		Sequence seq = (Sequence) obj;
		obj = seq.getMems();
		// Object-backed members are turned into a typed array and written back, so later calls see
		// typed storage directly.
		if (obj instanceof ObjectArray) {
			obj = ((ObjectArray) obj).toPureArray();
			seq.setMems((IArray) obj);
		}
		if (obj instanceof IntArray) {
			return ((IntArray) obj).getDatas();
		} else if (obj instanceof LongArray) {
			return ((LongArray) obj).getDatas();
		} else if (obj instanceof DoubleArray) {
			return ((DoubleArray) obj).getDatas();
		} else {
			// Any other storage type, including an ObjectArray that did not convert to int, long
			// or double, fails with its class name.
			throw new RuntimeException(obj.getClass().toString());
		}
	}
	public Object calculate(Context ctx) {
		throw new RuntimeException();
	}
	public SequenceFunction getSrcFun() {
		return srcFun;
	}
	public void setSrcFun(SequenceFunction srcFun) {
		this.srcFun = srcFun;
	}
	public void setObject(int r, int c, Object obj) {
		// Reads and writes go straight to the cell value of the inherited cs, by row and column or
		// by cell name.
		cs.getCell(r, c).setValue(obj);
	}
	public Object getObject(int r, int c) {
		return cs.getCell(r, c).getValue();
	}
	public Object getObject(String name) {
		return cs.getCell(name).getValue();
	}
	/**
	 * Typed calculation entry points have no base behaviour and throw unless a subclass overrides
	 * them.
	 */
	public Object calculate_int(Context ctx) {throw new RuntimeException();}
	public Object calculate_long(Context ctx) {throw new RuntimeException();}
	public Object calculate_double(Context ctx) {throw new RuntimeException();}
	public Object calculate_PureTable(Context ctx) {throw new RuntimeException();}
	public Object calculate_Table(Context ctx) {throw new RuntimeException();}
}
