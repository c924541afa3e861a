// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dm;

import com.quatafen.common.RQException;

/**
 * A sequence of records over one DataStruct.
 */
public class Table extends Sequence {
	private static final long serialVersionUID = 1L;
	protected DataStruct ds;

	public Table() {
		this.ds = new DataStruct(new String[0]);
	}

	public Table(String[] fields) {
		this.ds = new DataStruct(fields);
	}

	public Table(DataStruct ds) {
		this.ds = ds;
	}

	public DataStruct dataStruct() {
		return ds;
	}

	/** adds an empty record at the end */
	public Record newLast() {
		Record r = new Record(ds);
		mems.add(r);
		return r;
	}

	/** adds a record with the given values (by field order) at the end */
	public Record newLast(Object[] values) {
		Record r = new Record(ds, values);
		mems.add(r);
		return r;
	}

	/** 1-based */
	public Record getRecord(int pos) {
		return (Record) get(pos);
	}

	/** the structure of the first record, or of the table when it is empty */
	public DataStruct getFirstRecordDataStruct() {
		if (mems.size() > 0 && mems.get(0) instanceof BaseRecord) {
			return ((BaseRecord) mems.get(0)).dataStruct();
		}
		return ds;
	}

	/** whether the table has a record */
	public boolean hasRecord() {
		for (Object o : mems) {
			if (o instanceof BaseRecord) return true;
		}
		return false;
	}

	/**
	 * Inserts a new record before pos (1-based; 0 appends). values is a record (copied by field
	 * name, else by position), a sequence or an array of field values.
	 */
	public void insert(int pos, Object values) {
		Record r = new Record(ds);
		if (values instanceof BaseRecord) {
			BaseRecord src = (BaseRecord) values;
			String[] names = ds.getFieldNames();
			for (int i = 0; i < names.length; i++) {
				int si = src.getFieldIndex(names[i]);
				if (si >= 0) {
					r.setNormalFieldValue(i, src.getNormalFieldValue(si));
				} else if (i < src.getFieldCount()) {
					r.setNormalFieldValue(i, src.getNormalFieldValue(i));
				}
			}
		} else if (values instanceof Sequence) {
			Sequence seq = (Sequence) values;
			for (int i = 0; i < seq.length() && i < ds.getFieldCount(); i++) {
				r.setNormalFieldValue(i, seq.get(i + 1));
			}
		} else if (values instanceof Object[]) {
			Object[] vals = (Object[]) values;
			for (int i = 0; i < vals.length && i < ds.getFieldCount(); i++) {
				r.setNormalFieldValue(i, vals[i]);
			}
		} else if (values != null && ds.getFieldCount() > 0) {
			r.setNormalFieldValue(0, values);
		}
		super.insert(pos, r);
	}

	/**
	 * Takes the values of seq in groups of the field count. opt i: each group becomes a new record
	 * inserted before pos (0 appends); otherwise the groups overwrite the records from pos on.
	 */
	public void record(int pos, Sequence seq, String opt) {
		int fcount = ds.getFieldCount();
		if (fcount == 0 || seq == null) return;
		int len = seq.length();
		boolean insert = opt != null && opt.indexOf('i') != -1;
		int at = pos;
		for (int start = 1; start <= len; start += fcount) {
			Object[] vals = new Object[fcount];
			for (int f = 0; f < fcount && start + f <= len; f++) {
				vals[f] = seq.get(start + f);
			}
			if (insert) {
				Record r = new Record(ds, vals);
				if (pos == 0) {
					mems.add(r);
				} else {
					super.insert(at++, r);
				}
			} else {
				if (at < 1) at = 1;
				if (at > mems.size()) {
					throw new RQException(at + ": index out of bounds, length " + mems.size());
				}
				BaseRecord r = (BaseRecord) mems.get(at - 1);
				for (int f = 0; f < fcount; f++) r.setNormalFieldValue(f, vals[f]);
				at++;
			}
		}
	}
}
