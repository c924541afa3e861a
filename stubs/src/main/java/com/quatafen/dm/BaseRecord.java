// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dm;

import java.io.Serializable;

import com.quatafen.common.RQException;

/**
 * A record: values held by field index (0-based) over a DataStruct.
 */
public class BaseRecord implements Serializable {
	private static final long serialVersionUID = 1L;
	protected DataStruct ds;
	protected Object[] values;

	protected BaseRecord(DataStruct ds) {
		this.ds = ds;
		this.values = new Object[ds.getFieldCount()];
	}

	public DataStruct dataStruct() {
		return ds;
	}

	public int getFieldCount() {
		return values.length;
	}

	public String[] getFieldNames() {
		return ds.getFieldNames();
	}

	/** 0-based index of the field, or -1 */
	public int getFieldIndex(String name) {
		return ds.getFieldIndex(name);
	}

	public Object getFieldValue(String name) {
		int i = ds.getFieldIndex(name);
		if (i < 0) {
			throw new RQException(name + ": field not found");
		}
		return values[i];
	}

	/** 0-based */
	public Object getNormalFieldValue(int index) {
		return values[index];
	}

	/** 0-based */
	public void setNormalFieldValue(int index, Object value) {
		values[index] = value;
	}

	public Object[] getFieldValues() {
		return values;
	}

	public void set(String name, Object value) {
		int i = ds.getFieldIndex(name);
		if (i < 0) {
			throw new RQException(name + ": field not found");
		}
		values[i] = value;
	}

	/**
	 * Copies the values of src, from its first field on, into this record from field start on.
	 */
	public void setStart(int start, BaseRecord src) {
		Object[] srcValues = src.values;
		for (int i = 0; i < srcValues.length && start + i < values.length; i++) {
			values[start + i] = srcValues[i];
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < values.length; i++) {
			if (i > 0) sb.append(',');
			sb.append(values[i]);
		}
		return sb.append(']').toString();
	}
}
