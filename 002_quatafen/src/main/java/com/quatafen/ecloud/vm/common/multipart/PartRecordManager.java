/*
 * Keeps one tab-separated record file per upload key in the sec folder under the big-file temp
 * directory, named by the URL-encoded key plus suffix. init writes the header, insert appends a
 * row per part, read loads the file as a Table through a one-cell program, and deleteOneAndWrite
 * rewrites it without one part. The listing methods turn each table into a status and a percent,
 * also consulting MultiPartUploadMonitor. insert waits on the shared lock until init has created
 * the file.
 */
package com.quatafen.ecloud.vm.common.multipart;

import com.quatafen.cellset.INormalCell;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.ecloud.vm.config.AutoConfig;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PartRecordManager {

	/**
	 * Signalled by init after it creates a record file.
	 */
	Object lock = new Object();
	@Autowired
	AutoConfig server;

	/**
	 * If the file is missing, waits up to 10 seconds for init and then opens the file for append
	 * whether or not it exists. init is not synchronized, so it can notify while this method holds
	 * the object monitor.
	 */
	public synchronized void insert(String key, Part p) throws Exception {
		// Encoding escapes separators, e.g. "/lib/a.jar" becomes "%2Flib%2Fa.jar", so the record
		// file sits directly in sec.
		key = URLEncoder.encode(key, "UTF-8");
		String recordsFile = server.getBigfiletemp() + "sec/" + key
				+ suffix;
		File f = new File(recordsFile);
		OutputStream fos = null;
		if (f.exists()) {
			fos = new FileOutputStream(f, true);
		} else {
			System.out.println("lock");
			synchronized (lock) {
				lock.wait(10000);
			}
			fos = new FileOutputStream(f, true);
		}
		OutputStreamWriter fw = new OutputStreamWriter(fos, "UTF-8");
		while (true) {
			if (!f.exists() || f.canWrite())
				break;
			Thread.sleep(1000);
		}
		// Columns follow init's first five titles, and each row ends in CRLF.
		String nr = p.part + "\t" + p.hash + "\t" + p.path_file + "\t"
				+ p.partFilePath + "\t" + p.total + "\r\n";
		fw.write(nr);
		fw.flush();
		fw.close();
	}

	/**
	 * Returns null when the file is absent, or when the program yields no value or an empty
	 * sequence.
	 */
	public synchronized Table read(String key) throws Exception {
		key = URLEncoder.encode(key, "UTF-8");
		PgmCellSet cs = new PgmCellSet();
		Context ctx = new Context();
		ParamList pl = new ParamList();
		String recordsFile = server.getBigfiletemp() + "sec/" + key
				+ suffix;
		if (!new File(recordsFile).exists()) {
			return null;
		}
		INormalCell cell1 = cs.getCell(1, 1);
		// The > assigns the imported table to the variable table, which is read back from pl
		// afterwards; @t takes the first line as titles.
		cell1.setExpString(">table=file(\"" + recordsFile + "\").import@t()");
		ctx.setParamList(pl);
		if (ctx != null)
			cs.setContext(ctx);
		cs.execute();
		if (pl.get("table") == null || pl.get("table").getValue() == null)
			return null;
		Object value = pl.get("table").getValue();
		if (value instanceof Sequence) {
			Sequence seq = ((Sequence) value);
			if (seq.length() == 0) {
				return null;
			}
		}
		return (Table) pl.get("table").getValue();
	}

	/**
	 * Does nothing if the file exists, so an earlier header and its rows survive. The sixth and
	 * seventh header titles carry the total length and the save path, which VarifyService reads
	 * back as field name 6.
	 */
	public void init(String key, long totalLength, String absSavePath)
			throws Exception {
		key = URLEncoder.encode(key, "UTF-8");
		String recordsFile = server.getBigfiletemp() + "sec/" + key
				+ suffix;
		File f = new File(recordsFile);
		OutputStream fos = null;
		if (f.exists()) {
			return;
		} else {
			fos = new FileOutputStream(f);
		}
		OutputStreamWriter fw = new OutputStreamWriter(fos, "UTF-8");
		fw.write("part\thash\tpath_file\tpartFilePath\ttotal\t" + totalLength
				+ "\t" + absSavePath + "\r\n");
		fw.flush();
		fw.close();
		fos.close();
		
		// Notifies only after closing, so a woken insert appends behind a complete header.
		synchronized(lock){
			lock.notifyAll();
		}
	}

	public void removeRecord(String key) throws IOException {
		key = URLEncoder.encode(key, "UTF-8");
		String recordsFile = server.getBigfiletemp() + "sec/" + key
				+ suffix;
		FileUtils.nioFileDelete(recordsFile);
	}

	public static final String suffix = "_partRecords.txt";

	/**
	 * Status is fin when the row count equals total from the first part 0 row, and running
	 * otherwise. hold overrides it when the monitor has no task, an interrupted one or one with an
	 * error, and missing is set when any step throws.
	 */
	public JSONArray listAllUploadingFiles()
			throws UnsupportedEncodingException, JSONException {
		String recordsDir = server.getBigfiletemp() + "sec";
		File folder = new File(recordsDir);
		File[] listFiles = folder.listFiles();
		JSONArray l = new JSONArray();
		JSONObject jo = null;
		for (int i = 0; i < listFiles.length; i++) {
			String name = listFiles[i].getName();
			// Strips the suffix and decodes, so "%2Flib%2Fa.jar_partRecords.txt" gives
			// "/lib/a.jar".
			String substring = name.substring(0, name.length()
					- suffix.length());
			String fkey = URLDecoder.decode(substring, "UTF-8");
			jo = new JSONObject();
			jo.put("key", fkey);
			String st = "running";
			String per = "";
			try {
				Table t = read(fkey);
				Context context = new Context();
				Expression e = new Expression("part==0");
				Object o = t.select(e, null, context);
				if (o == null) {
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
						throw new RuntimeException("r1");
					}
					Record r = (Record) o1;
					Object fieldValue = r.getFieldValue("total");
					int total = Integer.parseInt(fieldValue.toString());
					if (t.length() == total) {
						st = "fin";
						per = "100%";
					} else {
						st = "running";
						// For example, 3 rows of 8 gives 37.5, which is cut at the dot to "37%".
						per = "" + (t.length() * 1.0 / total) * 100;
						int indexOf = per.indexOf(".");
						if (indexOf > 0)
							per = per.substring(0, indexOf) + "%";
					}
				}

				if (MultiPartUploadMonitor.getTask(fkey) == null
						|| MultiPartUploadMonitor.getTask(fkey).interrupted
						|| MultiPartUploadMonitor.getTask(fkey).getError() != null) {
					st = "hold";
				}

			} catch (Exception e) {
				st = "missing";
				e.printStackTrace();
			}
			jo.put("status", st);
			jo.put("percent", per);
			l.put(jo);
		}

		return l;
	}

	/**
	 * Status starts as hold and becomes running for any non-interrupted monitor task, even over
	 * fin. Task errors are ignored, and exceptions are only printed.
	 */
	public JSONArray listAllUploadingFiles_nostatusinfo()
			throws UnsupportedEncodingException, JSONException {
		String recordsDir = server.getBigfiletemp() + "sec";
		File folder = new File(recordsDir);
		File[] listFiles = folder.listFiles();
		JSONArray l = new JSONArray();
		JSONObject jo = null;
		for (int i = 0; i < listFiles.length; i++) {
			String name = listFiles[i].getName();
			String substring = name.substring(0, name.length()
					- suffix.length());
			String fkey = URLDecoder.decode(substring, "UTF-8");
			jo = new JSONObject();
			jo.put("key", fkey);
			String st = "hold";
			String per = "";
			try {
				Table t = read(fkey);
				Context context = new Context();
				Expression e = new Expression("part==0");
				Object o = t.select(e, null, context);
				if (o != null) {
					Sequence seq = (Sequence) o;
					Object o1 = null;
					o1 = seq.get(1);
					Record r = (Record) o1;
					Object fieldValue = r.getFieldValue("total");
					int total = Integer.parseInt(fieldValue.toString());
					if (t.length() == total) {
						st = "fin";
						per = "100%";
					} else {
						per = "" + (t.length() * 1.0 / total) * 100;
						int indexOf = per.indexOf(".");
						if (indexOf > 0)
							per = per.substring(0, indexOf) + "%";
					}
				}

				if (MultiPartUploadMonitor.getTask(fkey) != null
						&& !MultiPartUploadMonitor.getTask(fkey).interrupted) {
					st = "running";
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			jo.put("status", st);
			jo.put("percent", per);
			l.put(jo);
		}

		return l;
	}

	/**
	 * Passes the table in as old_table. Cell 1 selects the rows whose part equals i, cell 2
	 * deletes them, and cell 3 exports the rest with titles over the record file; the reduced
	 * table is returned.
	 */
	public Table deleteOneAndWrite(String oldkey, int i) throws Exception {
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
		cell1.setExpString(">d=old_table.select(part==" + i + ")");
		INormalCell cell2 = pcs.getCell(2, 1);
		cell2.setExpString("=old_table.delete(d)");

		INormalCell cell3 = pcs.getCell(3, 1);
		String recordsFile = server.getBigfiletemp() + "sec/" + key
				+ suffix;
		cell3.setExpString("=file(\"" + recordsFile + "\").export@t(old_table)");

		pcs.execute();
		return (Table) pl.get("old_table").getValue();
	}
}
