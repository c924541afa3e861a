// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.array;

/**
 * A column of values (1-based).
 */
public interface IArray {
	/** an empty array of the same kind */
	IArray newInstance(int capacity);

	/** adds member index of array at the end */
	void add(IArray array, int index);

	/** compares member index with member index2 of array */
	int compareTo(int index, IArray array, int index2);
}
