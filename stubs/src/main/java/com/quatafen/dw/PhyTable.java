// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;

/**
 * A table of a composite table file.
 */
public abstract class PhyTable implements IPhyTable {
	protected ComTable groupTable;

	protected PhyTable(ComTable groupTable) {
		this.groupTable = groupTable;
	}

	public ComTable getGroupTable() {
		return groupTable;
	}

	/**
	 * Appends the members of the cursor, FETCHCOUNT at a time, one chunk per batch. A record
	 * gives the values of the table's columns by name, a sequence its values in order, any other
	 * value the first column.
	 */
	public void append(ICursor cursor, String opt) throws IOException {
		ComTable ct = groupTable;
		String[] cols = ct.colNames;
		synchronized (ct) {
			Sequence data;
			while ((data = cursor.fetch(ICursor.FETCHCOUNT)) != null && data.length() > 0) {
				int len = data.length();
				Object[][] rows = new Object[len][];
				for (int i = 0; i < len; i++) {
					Object m = data.get(i + 1);
					Object[] row = new Object[cols.length];
					if (m instanceof BaseRecord) {
						BaseRecord r = (BaseRecord) m;
						for (int c = 0; c < cols.length; c++) {
							int fi = r.getFieldIndex(cols[c]);
							row[c] = fi < 0 ? null : r.getNormalFieldValue(fi);
						}
					} else if (m instanceof Sequence) {
						Sequence s = (Sequence) m;
						for (int c = 0; c < cols.length && c < s.length(); c++) {
							row[c] = s.get(c + 1);
						}
					} else {
						row[0] = m;
					}
					rows[i] = row;
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bos);
				out.writeObject(rows);
				out.close();
				ct.writeChunk(bos.toByteArray());
				ct.recordCount += len;
			}
		}
	}

	public void close() {
		groupTable.close();
	}
}
