/*
 * Wraps one cursor as an input to a multiway merge. It holds one fetched batch of the cursor's
 * rows as per-field column arrays, plus a 1-based position in that batch. A merge can order nodes
 * with compareTo on the sort fields, move a node's current row into the shared result table with
 * popCurrent, and use hasNext to drop finished nodes. popCurrent refills the batch from the cursor
 * when the batch runs out.
 */
package com.quatafen.pdm.cursor;

import com.quatafen.array.IArray;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.pdm.PureTable;

/**
 * 外存游标多路归并使用的节点
 *
 */
public class LoserTreeNode {
	private ICursor cursor;
	private int numFields;
	private int[] fieldIndexes;

	private IArray[] batchCols;
	private int batchLength;
	/**
	 * 1-based index of the current row in batchCols, or -1 once the node is finished; a node that
	 * is empty from the start has null batchCols and cursor.
	 */
	private int currentRow;

	public LoserTreeNode(ICursor cs, int fieldCount, int[] fields) {
		numFields = fieldCount;
		fieldIndexes = fields;

		// Fetches the first batch with a requested size of 999. An empty first fetch marks the
		// node finished and keeps no reference to the cursor.
		Sequence data = cs.fuzzyFetch(999);
		if (data != null && data.length() > 0) {
			cursor = cs;
			batchCols = new IArray[fieldCount];
			batchLength = data.length();
			currentRow = 1;
			for (int f = 0; f < fieldCount; ++f) {
				batchCols[f] = data.getFieldValueArray(f);
			}
		} else {
			currentRow = -1;
		}
	}

	/**
	 * 把当前行记录放入结果表中，并准备好下一条记录
	 * @param result PureTable 归并结果
	 */
	public void popCurrent(PureTable result) {
		// Call only while hasNext() is true, since a finished node may have no column arrays.
		IArray[] colDatas = batchCols;
		int fieldCount = numFields;
		int seq = currentRow;

		IArray[] resultDatas = result.getColDatas();
		// The first pop into an empty result creates the result's column arrays from this node's
		// arrays with newInstance, at capacity ICursor.FETCHCOUNT; later pops from any node append
		// to those arrays.
		if (resultDatas == null) {
			resultDatas = new IArray[fieldCount];
			result.setColDatas(resultDatas);
			for (int f = 0; f < fieldCount; ++f) {
				resultDatas[f] = colDatas[f].newInstance(ICursor.FETCHCOUNT);
			}
		}

		for (int f = 0; f < fieldCount; ++f) {
			resultDatas[f].add(colDatas[f], seq);
		}

		// With batchLength 999, popping rows 1 to 998 just advances the position, and popping row
		// 999 fetches the next batch.
		if (seq < batchLength) {
			currentRow++;
		} else {
			Sequence data = cursor.fuzzyFetch(999);
			if (data != null && data.length() > 0) {
				batchLength = data.length();
				currentRow = 1;
				for (int f = 0; f < fieldCount; ++f) {
					// colDatas is the same array object as batchCols, so this assignment replaces
					// the node's columns.
					colDatas[f] = data.getFieldValueArray(f);
				}
			} else {
				currentRow = -1;
				cursor = null;
			}
		}
	}

	public boolean hasNext() {
		return currentRow != -1;
	}

	/**
	 * 按排序字段比较两个节点的当前记录
	 */
	public int compareTo(LoserTreeNode other) {
		int seq = currentRow;
		int seq2 = other.currentRow;

		IArray[] colDatas = batchCols;
		IArray[] colDatas2 = other.batchCols;
		// Keys are compared in fieldIndexes order, and the first difference decides. With {2, 0},
		// field 0 is consulted only when field 2 ties. popCurrent copies all numFields fields, but
		// only these fields are compared.
		for (int f : fieldIndexes) {
			int cmp = colDatas[f].compareTo(seq, colDatas2[f], seq2);
			if (cmp != 0) {
				return cmp;
			}
		}

		return 0;
	}
}
