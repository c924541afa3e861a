// Stand-in for the host engine (not rebuilt): the built-in functions that the project's own expression strings use.
package com.quatafen.expression;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;

/**
 * file(name), f.import@t(), f.export@t(A), A.select(exp), A.delete(B): what the upload
 * part-record scripts call. Text files are UTF-8 lines with a TAB between values; option t
 * means that the first line holds the field names.
 */
class BuiltInFunctions {
	static Object callGlobal(String name, String opt, IParam param, Context ctx) {
		if (name.equals("file")) {
			Object v = leafValue(name, param, ctx);
			if (v instanceof FileObject) {
				return v;
			}
			if (!(v instanceof String)) {
				throw new RQException("file: a file name is expected, got " + v);
			}
			return new FileObject((String) v, opt);
		}
		throw new RQException("Unknown function: " + name);
	}

	static Object callMember(Object obj, String name, String opt, IParam param, Context ctx) {
		if (obj instanceof FileObject) {
			if (name.equals("import")) {
				if (param != null) {
					throw new RQException("import: parameters are not supported");
				}
				return importText((FileObject) obj, opt);
			} else if (name.equals("export")) {
				Object v = leafValue(name, param, ctx);
				if (!(v instanceof Sequence)) {
					throw new RQException("export: a sequence is expected, got " + v);
				}
				exportText((FileObject) obj, (Sequence) v, opt);
				return null;
			}
		} else if (obj instanceof Sequence) {
			Sequence seq = (Sequence) obj;
			if (name.equals("select")) {
				if (param == null) {
					return new Sequence(seq);
				}
				if (!param.isLeaf()) {
					throw new RQException("select: one condition is expected");
				}
				return seq.select(param.getLeafExpression(), opt, ctx);
			} else if (name.equals("delete")) {
				return delete(seq, leafValue(name, param, ctx));
			}
		}
		throw new RQException(name + ": no member function for "
				+ (obj == null ? "null" : obj.getClass().getSimpleName()));
	}

	private static Object leafValue(String name, IParam param, Context ctx) {
		if (param == null || !param.isLeaf()) {
			throw new RQException(name + ": one parameter is expected");
		}
		return param.getLeafExpression().calculate(ctx);
	}

	/**
	 * Removes the members of what (a sequence), or the member at position what (a number);
	 * gives the sequence.
	 */
	private static Sequence delete(Sequence seq, Object what) {
		if (what instanceof Number) {
			seq.delete(((Number) what).intValue());
		} else if (what instanceof Sequence) {
			Sequence del = (Sequence) what;
			for (int i = 1; i <= del.length(); i++) {
				Object pos = seq.pos(del.get(i), null);
				if (pos != null) {
					seq.delete(((Number) pos).intValue());
				}
			}
		} else if (what != null) {
			throw new RQException("delete: a sequence or a position is expected, got " + what);
		}
		return seq;
	}

	/**
	 * A table of the lines of the file; values become integers, decimals or strings, an empty
	 * value null. Without option t the fields are named _1, _2 ...
	 */
	private static Table importText(FileObject fo, String opt) {
		boolean title = opt != null && opt.indexOf('t') != -1;
		List<String[]> lines = new ArrayList<String[]>();
		try (InputStream in = fo.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			boolean first = true;
			while ((line = br.readLine()) != null) {
				if (first && line.startsWith("\uFEFF")) {
					line = line.substring(1);
				}
				first = false;
				if (line.length() > 0) {
					lines.add(line.split("\t", -1));
				}
			}
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
		String[] fields;
		int start = 0;
		if (title && !lines.isEmpty()) {
			fields = lines.get(0);
			start = 1;
		} else {
			int n = lines.isEmpty() ? 0 : lines.get(0).length;
			fields = new String[n];
			for (int i = 0; i < n; i++) {
				fields[i] = "_" + (i + 1);
			}
		}
		Table table = new Table(fields);
		for (int r = start; r < lines.size(); r++) {
			String[] items = lines.get(r);
			Object[] values = new Object[fields.length];
			for (int i = 0; i < values.length && i < items.length; i++) {
				values[i] = items[i].length() == 0 ? null : PgmNormalCell.parseConstValue(items[i]);
			}
			table.newLast(values);
		}
		return table;
	}

	/**
	 * Writes the records of seq as lines (any other member as a one-value line); option t first
	 * writes the field names.
	 */
	private static void exportText(FileObject fo, Sequence seq, String opt) {
		boolean title = opt != null && opt.indexOf('t') != -1;
		DataStruct ds = null;
		if (seq instanceof Table) {
			ds = ((Table) seq).dataStruct();
		} else if (seq.length() > 0 && seq.get(1) instanceof BaseRecord) {
			ds = ((BaseRecord) seq.get(1)).dataStruct();
		}
		try (OutputStream out = fo.getOutputStream(false);
				Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
			if (title && ds != null) {
				w.write(String.join("\t", ds.getFieldNames()));
				w.write('\n');
			}
			for (int i = 1; i <= seq.length(); i++) {
				Object m = seq.get(i);
				if (m instanceof BaseRecord) {
					Object[] values = ((BaseRecord) m).getFieldValues();
					for (int f = 0; f < values.length; f++) {
						if (f > 0) {
							w.write('\t');
						}
						w.write(values[f] == null ? "" : values[f].toString());
					}
				} else if (m != null) {
					w.write(m.toString());
				}
				w.write('\n');
			}
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}
}
