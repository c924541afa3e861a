// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dm;

import java.io.Serializable;

/**
 * Field names of records.
 */
public class DataStruct implements Serializable {
	private static final long serialVersionUID = 1L;
	private String[] fieldNames;

	public DataStruct(String[] fields) {
		this.fieldNames = fields == null ? new String[0] : fields.clone();
	}

	public int getFieldCount() {
		return fieldNames.length;
	}

	/** 0-based */
	public String getFieldName(int index) {
		return fieldNames[index];
	}

	public String[] getFieldNames() {
		return fieldNames;
	}

	/** 0-based index of the field, or -1 */
	public int getFieldIndex(String name) {
		if (name == null) return -1;
		for (int i = 0; i < fieldNames.length; i++) {
			if (name.equals(fieldNames[i])) return i;
		}
		for (int i = 0; i < fieldNames.length; i++) {
			if (name.equalsIgnoreCase(fieldNames[i])) return i;
		}
		return -1;
	}

	public String toString() {
		return java.util.Arrays.toString(fieldNames);
	}
}
