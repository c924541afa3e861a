// Stand-in for the host engine (not rebuilt): the built-in functions that the project's own expression strings use.
package com.quatafen.expression;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.text.DecimalFormat;
import java.time.LocalDate;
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
import com.quatafen.expression.fn.MoveFile;

/**
 * file(name), f.import@t(), f.export@t(A), A.select(exp), A.delete(B): what the upload
 * part-record scripts call. Text files are UTF-8 lines with a TAB between values; option t
 * means that the first line holds the field names. The QVA's log scripts also call
 * directory(pattern), f.import@b(), f.export@b(A) (binary table files), A.conj(exp), A.run(exp),
 * movefile(name), now@d() and string(n, format).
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
		} else if (name.equals("directory")) { // the paths of the files that match the pattern's name (* ?), sorted
			File p = new File((String) leafValue(name, param, ctx)).getAbsoluteFile();
			PathMatcher m = FileSystems.getDefault().getPathMatcher("glob:" + p.getName());
			File[] fs = p.getParentFile().listFiles();
			Sequence seq = new Sequence();
			for (int i = 0; fs != null && i < fs.length; i++) {
				if (m.matches(fs[i].toPath().getFileName())) seq.add(fs[i].getPath());
			}
			return seq.sort(null);
		} else if (name.equals("movefile")) { // with no target: deletes the file
			MoveFile f = new MoveFile();
			f.setParam(param);
			return f.calculate(ctx);
		} else if (name.equals("now")) { // option d: today's date, without the time
			return opt != null && opt.indexOf('d') != -1 ? java.sql.Date.valueOf(LocalDate.now()) : new java.util.Date();
		} else if (name.equals("string")) { // string(n, format): n in a DecimalFormat pattern
			Object fmt = param.getSub(1).getLeafExpression().calculate(ctx);
			return new DecimalFormat((String) fmt).format(param.getSub(0).getLeafExpression().calculate(ctx));
		}
		throw new RQException("Unknown function: " + name);
	}

	static Object callMember(Object obj, String name, String opt, IParam param, Context ctx) {
		if (obj instanceof FileObject) {
			if (name.equals("import")) {
				if (param != null) {
					throw new RQException("import: parameters are not supported");
				}
				return opt != null && opt.indexOf('b') != -1 ? ((FileObject) obj).importSeries(opt)
						: importText((FileObject) obj, opt);
			} else if (name.equals("export")) {
				Object v = leafValue(name, param, ctx);
				if (!(v instanceof Sequence)) {
					throw new RQException("export: a sequence is expected, got " + v);
				}
				if (opt != null && opt.indexOf('b') != -1) {
					((FileObject) obj).exportSeries((Sequence) v, opt, null);
				} else {
					exportText((FileObject) obj, (Sequence) v, opt);
				}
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
			} else if (name.equals("conj") || name.equals("run")) { // exp for each member as ~
				Sequence result = new Sequence(); // conj: the sequences that exp gives, joined; run: seq
				for (int i = 1; i <= seq.length(); i++) {
					ctx.getComputeStack().push(seq.get(i));
					try {
						Object v = param.getLeafExpression().calculate(ctx);
						if (name.equals("conj")) result.append((Sequence) v);
					} finally {
						ctx.getComputeStack().pop();
					}
				}
				return name.equals("conj") ? result : seq;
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
