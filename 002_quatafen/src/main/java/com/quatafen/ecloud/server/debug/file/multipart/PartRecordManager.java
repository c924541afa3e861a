/*
 * Keeps one tab-separated record file per upload key in the sections temp folder, listing the
 * parts received so far. The file is named from the URL-encoded key plus the suffix. init writes
 * the header once, insert appends one row per part, read parses the file into a Table by running a
 * one-cell program, and deleteOneAndWrite drops a part's rows and rewrites the file. The two
 * listing methods scan the folder and report progress per key. Reads, appends and rewrites run
 * under the shared static lock, and init notifies that lock once the header exists so that a
 * waiting insert can go on.
 */
package com.quatafen.ecloud.server.debug.file.multipart;

import com.quatafen.cellset.INormalCell;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.ecloud.server.debug.file.Consts;
import com.quatafen.ecloud.vm.util.FileUtils;
import com.quatafen.expression.Expression;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab-separated record file per upload key (key_partRecords.txt):
 * part hash path_file partFilePath total
 *
 */
public class PartRecordManager {

	/**
	 * Shared monitor for every instance: it serializes record-file access and carries init's
	 * notification to insert.
	 */
	public static Object lock = new Object();

	/**
	 * Appended to the encoded key to name a record file; the listing methods strip exactly this
	 * many characters to recover the key.
	 */
	public final static String suffix = "_partRecords.txt";

	public void insert(String key, Part p) throws Exception {
		synchronized (lock) {
			// URL-encoding turns slashes and other path characters into escapes, so the key cannot
			// form subdirectories; every method encodes the same way to reach the same file.
			key = URLEncoder.encode(key, "UTF-8");
			String recordsFile = Consts.getBigfileTemp_sections() + key
					+ suffix;
			File f = new File(recordsFile);
			OutputStream fos = null;
			if (f.exists()) {
				fos = new FileOutputStream(f, true);
			} else {
				// When the file is absent, waits up to 10 seconds for init's notifyAll. wait
				// releases the monitor even though it is held twice here, so init can take it.
				// After a timeout the append creates the file with no header row.
				System.out.println("lock");
				// wait for init to write the header line
				synchronized (lock) {
					lock.wait(10000);
				}
				fos = new FileOutputStream(f, true);
			}
			OutputStreamWriter fw = new OutputStreamWriter(fos, "UTF-8");
			// Sleeps in one-second steps while the file exists but is not writable, still holding
			// the lock.
			while (f.exists() && !f.canWrite()) {
				Thread.sleep(1000);
			}
			
			// Field order matches the first five header columns, and each row ends with CRLF.
			String nr = p.part + "\t" + p.hash + "\t" + p.pathFile + "\t"
					+ p.partFilePath + "\t" + p.total + "\r\n";
			fw.write(nr);
			fw.flush();
			fw.close();

		}
	}

	public Table read(String key) throws Exception {
		synchronized (lock) {
			key = URLEncoder.encode(key, "UTF-8");
			PgmCellSet cs = new PgmCellSet();
			Context ctx = new Context();
			ParamList pl = new ParamList();
			String recordsFile = Consts.getBigfileTemp_sections() + key
					+ suffix;
			if (!new File(recordsFile).exists()) {
				return null;
			}
			INormalCell cell1 = cs.getCell(1, 1);
			// The expression stores the imported file under the name table in pl, which is why pl
			// is attached to the context before execute and read back afterwards.
			cell1.setExpString(">table=file(\"" + recordsFile + "\").import@t()");
			ctx.setParamList(pl);
			if (ctx != null)
				cs.setContext(ctx);

			cs.execute();
			// Returns null when nothing was assigned or the result is a sequence with no rows.
			if (pl.get("table") == null || pl.get("table").getValue() == null) {
				return null;
			}
			Object value = pl.get("table").getValue();
			if (value instanceof Sequence) {
				Sequence seq = (Sequence) value;
				if (seq.length() == 0) {
					return null;
				}
			}
			return (Table) pl.get("table").getValue();
		}

	}

	/**
	 * Writes the header only if the file does not exist yet, so a second call for the same key
	 * does nothing. The header has seven columns: the five row fields, then the total length and
	 * the absolute save path. Because of this, read exposes those last two values as field names,
	 * and index 6 is the save path.
	 */
	public void init(String key, long totalLength, String absSavePath)
			throws Exception {
		key = URLEncoder.encode(key, "UTF-8");		
		String recordsFile = Consts.getBigfileTemp_sections() + key + suffix;
		File f = new File(recordsFile);
		OutputStream fos = null;
		if (f.exists()) {
			return;
		}
		else{
			fos = new FileOutputStream(f);
			OutputStreamWriter fw = new OutputStreamWriter(fos, "UTF-8");
			fw.write("part\thash\tpath_file\tpartFilePath\ttotal\t" + totalLength
					+ "\t" + absSavePath + "\r\n");
			fw.flush();
			fw.close();
			fos.close();
			// Wakes any insert that is blocked waiting for this file to appear.
			synchronized (lock) {
				lock.notifyAll();			
			}
		}
	}

	public void removeRecord(String key) throws IOException {
		key = URLEncoder.encode(key, "UTF-8");
		String recordsFile = Consts.getBigfileTemp_sections() + key + suffix;
		FileUtils.nioFileDelete(recordsFile);
	}

	public JSONArray listAllUploadingFiles() throws UnsupportedEncodingException {
		String recordsDir = Consts.getBigfileTemp_sections();
		File folder = new File(recordsDir);
		File[] listFiles = folder.listFiles();
		JSONArray l = new JSONArray();
		// Each file name is turned back into a key by removing the suffix and URL-decoding it,
		// which reverses the naming used in init and insert.
		for (int i = 0; i < listFiles.length; i++) {
			String name = listFiles[i].getName();
			String substring = name.substring(0, name.length() - suffix.length());
			String fkey = URLDecoder.decode(substring, "UTF-8");
			JSONObject jo = new JSONObject();
			try {
				jo.put("key", fkey);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			String st = "running";
			String per = "";
			try {
				// Any failure in this block, including a null table from read, marks the key
				// missing.
				Table t = read(fkey);
				Context context = new Context();
				// Only the first row for part 0 is consulted to find the total.
				Expression e = new Expression("part==0");
				Object o = t.select(e, null, context);
				if (o == null || ((Sequence) o).length() == 0) {
					st = "running";
				} else {
					Sequence seq = (Sequence) o;
					if (seq.length() == 0) {
						st = "running";
					}

					Object o1 = null;
					try {
						o1 = seq.get(1);
					} catch (RQException e2) {
						throw new RuntimeException("rec error");
					}
					Record r = (Record) o1;
					Object fieldValue = r.getFieldValue("total");
					int total = Integer.parseInt(fieldValue.toString());
					if (t.length() == total) {
						st = "fin";
						per = "100%";
					} else {
						st = "running";
						// The percent is rows / total * 100, cut at the decimal point: 3 rows of a
						// total of 8 gives 37.5, shown as 37%.
						per = t.length() * 1.0 / total * 100 + "";
						int indexOf = per.indexOf(".");
						if (indexOf > 0) {
							per = per.substring(0, indexOf) + "%";
						}

					}
				}
				// A key with no monitor task, or with an interrupted or failed task, is reported
				// as hold even when all parts are recorded.
				if (MultiPartUploadMonitor.getTask(fkey) == null
						|| MultiPartUploadMonitor.getTask(fkey).interrupted
						|| MultiPartUploadMonitor.getTask(fkey).getError() != null) {
					st = "hold";
				}
			} catch (Exception e) {
				st = "missing";
				e.printStackTrace();
			}
			try {
				jo.put("status", st);
				jo.put("percent", per);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			l.put(jo);
		}

		return l;
	}

	public JSONArray listAllUploadingFiles_nostatusinfo()
			throws UnsupportedEncodingException {
		String recordsDir = Consts.getBigfileTemp_sections();
		File folder = new File(recordsDir);
		File[] listFiles = folder.listFiles();
		JSONArray l = new JSONArray();
		for (int i = 0; i < listFiles.length; i++) {
			String name = listFiles[i].getName();
			String substring = name.substring(0, name.length() - suffix.length());
			String fkey = URLDecoder.decode(substring, "UTF-8");
			JSONObject jo = new JSONObject();
			try {
				jo.put("key", fkey);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// Starts at hold and becomes running only when the monitor has a task that is not
			// interrupted, which overrides fin; an exception leaves whatever status was set before
			// it.
			String st = "hold";
			String per = "";
			try {
				Table t = read(fkey);
				Context context = new Context();
				Expression e = new Expression("part==0");
				Object o = t.select(e, null, context);
				if (o != null) {
					Sequence seq = (Sequence) o;
					Object o1 = seq.get(1);
					Record r = (Record) o1;
					Object fieldValue = r.getFieldValue("total");
					int total = Integer.parseInt(fieldValue.toString());
					if (t.length() == total) {
						st = "fin";
						per = "100%";
					} else {
						per = t.length() * 1.0 / total * 100 + "";
						int indexOf = per.indexOf(".");
						if (indexOf > 0) {
							per = per.substring(0, indexOf) + "%";
						}
					}
				}

				if (MultiPartUploadMonitor.getTask(fkey) != null
						&& !MultiPartUploadMonitor.getTask(fkey).interrupted) {
					st = "running";
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				jo.put("status", st);
				jo.put("percent", per);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			l.put(jo);
		}

		return l;
	}

	/**
	 * Removes every row whose part equals i, rewrites the whole file from the remaining table and
	 * returns that table. The three cells select the matching rows into d, delete d from
	 * old_table, then export old_table with its field names back to the same path. The nested read
	 * re-enters the same lock.
	 */
	public Table deleteOneAndWrite(String oldkey, int i) throws Exception {
		synchronized (lock) {
		Table t = read(oldkey);
		String key = URLEncoder.encode(oldkey, "UTF-8");
		PgmCellSet pcs = new PgmCellSet();
		INormalCell cell1 = pcs.getCell(1, 1);
		Context cxt = new Context();
		ParamList pl = new ParamList();
		cxt.setParamList(pl);
		pcs.setContext(cxt);
		Param p = new Param();
		p.setName("old_table");
		p.setValue(t);
		pl.add(p);
		cell1.setExpString(">d=old_table.select(part=="+ i + ")");
		INormalCell cell2 = pcs.getCell(2, 1);
		cell2.setExpString("=old_table.delete(d)");
		INormalCell cell3 = pcs.getCell(3, 1);
		String recordsFile = Consts.getBigfileTemp_sections() + key + suffix;
		cell3.setExpString("=file(\"" + recordsFile + "\").export@t(old_table)");
		pcs.execute();
		return (Table) pl.get("old_table").getValue();
		}
	}

}
