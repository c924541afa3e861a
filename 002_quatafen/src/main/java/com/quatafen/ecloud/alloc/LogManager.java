/*
 * Records task events for all users in one table per day and answers history queries. log appends
 * a row to the in-memory day table and rewrites the day's binary file. query runs an external
 * script over archived logs and, when the range reaches the present, appends today's in-memory
 * rows. merge runs a second script that consolidates a month. changeLogFile must run before the
 * table is touched, because it switches to a new day's file and table when the date changes.
 */
package com.quatafen.ecloud.alloc;

import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.Logger;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.JobSpaceManager;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogManager {
	private FileObject logFile; // 日志文件对象
	private String logFileName; // 文件名
	/**
	 * Field order used for new day tables; log sets each field by name.
	 */
	private DataStruct dataStruct; // 日志格式定义
	private static LogManager instance;
	private Sequence logSeq;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private LogManager() {
		dataStruct = new DataStruct(new String[] { "userId", "vmIndex", "status", "taskInfo", "submitTime", "exeTime",
				"duration", "comment", });
	}

	public static LogManager getInstance() {
		if (instance == null) {
			instance = new LogManager();
		}
		return instance;
	}

	/**
	 * Returns at once while the day is unchanged, so calling it before every use is cheap. On a
	 * new day an existing file is loaded; otherwise an empty table is started.
	 */
	public void changeLogFile() {
		String fn = "taskLog_" + dateFormat.format(new java.util.Date()) + ".btx";
		if (fn.equals(logFileName)) {
			return;
		}
		logFileName = fn;
		File f = new File(new File(QVA.getHome(), "userLogs"), fn);
		logFile = new FileObject(f.getAbsolutePath());
		if (f.exists()) {
			try {
				logSeq = (Sequence) logFile.importSeries("b");
			} catch (Throwable th) {
				Logger.error(th.getMessage(), th);
				// Clearing the name makes the next call retry the load instead of treating the day
				// as loaded.
				logFileName = null;
				throw new RuntimeException(th.getMessage(), th);
			}
		} else {
			logSeq = new Table(dataStruct);
		}
	}

	public synchronized void log(int userId, int vmIndex, int status, String taskInfo, Date submittime, Date exetime,
			int duration, String comment) {
		changeLogFile();
		BaseRecord r = ((Table) logSeq).newLast();
		r.setNormalFieldValue(r.getFieldIndex("userId"), new Integer(userId));
		r.setNormalFieldValue(r.getFieldIndex("vmIndex"), new Integer(vmIndex));
		r.setNormalFieldValue(r.getFieldIndex("status"), new Integer(status));
		r.setNormalFieldValue(r.getFieldIndex("taskInfo"), taskInfo);
		r.setNormalFieldValue(r.getFieldIndex("submitTime"), submittime);
		r.setNormalFieldValue(r.getFieldIndex("exeTime"), exetime);
		r.setNormalFieldValue(r.getFieldIndex("duration"), new Integer(duration));
		r.setNormalFieldValue(r.getFieldIndex("comment"), comment);
		// The whole table is exported on each call, so the file always holds every row logged that
		// day.
		logFile.exportSeries(logSeq, "b", null);
	}

	public synchronized Sequence query(int userId, java.util.Date startDate, java.util.Date endDate) throws Exception {
		if (endDate == null) {
			endDate = new java.util.Date();
		}
		String path = new File(new File(QVA.getHome(), "sys_splx"), "tasklogQuery.splx").getAbsolutePath();
		FileObject fo = new FileObject(path, "s");
		PgmCellSet pcs = (PgmCellSet) fo.readPgmCellSet();
		Context ctx = AppUtil.prepareEnv(null);
		ctx.setParamValue("path", new File(QVA.getHome(), "userLogs").getAbsolutePath());
		ctx.setParamValue("startDate", startDate);
		ctx.setParamValue("endDate", endDate);
		ctx.setParamValue("uid", new Integer(userId));

		Sequence res = null;
		try {
			pcs.reset();
			pcs.setContext(ctx);
			pcs.calculateResult();
			res = (Sequence) pcs.nextResult();
			// Today's rows live in memory and the day file, so they are added only when endDate is
			// in the future and startDate is null or not after now.
			if (endDate.getTime() > System.currentTimeMillis()
					&& (startDate == null || startDate.getTime() <= System.currentTimeMillis())) {
				changeLogFile();
				if (res == null) {
					res = new Sequence();
				}
				synchronized (logSeq) {
					// -1 means all users; otherwise only rows whose userId matches are appended.
					if (userId != -1) {
						Expression exp = new Expression("userId == " + userId);
						Sequence today = (Sequence) logSeq.select(exp, "", ctx);
						res.append(today);
					} else {
						res.append(logSeq);
					}
				}
			}

		} finally {
			JobSpaceManager.closeSpace(ctx.getJobSpace().getID()); // 关闭资源
		}
		return res;
	}

	public boolean merge(int year, int month) {
		String path = new File(new File(QVA.getHome(), "sys_splx"), "tasklogMerge.splx").getAbsolutePath();
		FileObject fo = new FileObject(path, "s");
		PgmCellSet pcs = (PgmCellSet) fo.readPgmCellSet();
		Context ctx = AppUtil.prepareEnv(null);
		ctx.setParamValue("path", new File(QVA.getHome(), "userLogs").getAbsolutePath());
		ctx.setParamValue("mergeYear", new Integer(year));
		ctx.setParamValue("mergeMonth", new Integer(month));
		String res = null;
		try {
			pcs.reset();
			pcs.setContext(ctx);
			pcs.calculateResult();
			res = (String) pcs.nextResult();
		} finally {
			JobSpaceManager.closeSpace(ctx.getJobSpace().getID()); // 关闭资源
		}
		// True only when the script's first result is the string ok; any other result, or null,
		// gives false.
		return "ok".equals(res);
	}
}
