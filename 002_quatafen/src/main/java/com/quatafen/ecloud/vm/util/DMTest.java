/*
 * Optional diagnostic log written to a timestamped GBK text file under the main path's maintainlog
 * folder. getInstance() hands out one shared writer. Nothing is written until setOpenLog(true) is
 * called.
 */
package com.quatafen.ecloud.vm.util;

import com.ibm.icu.util.Calendar;
import com.quatafen.common.Logger;
import com.quatafen.dm.Env;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DMTest {
	private static DMTest d;
	private boolean openLog = false;

	private String logFile;
	private BufferedWriter br;

	/**
	 * The file is created as soon as the object is built, even while logging is off. The
	 * yyyyMMddHHmmss stamp gives each instance its own file. Open failures are swallowed and leave
	 * br null.
	 */
	public DMTest() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String s = sdf.format(Calendar.getInstance().getTime());
		logFile = Env.getMainPath()+"/maintainlog/dm_testlog_" + s + ".txt";
		Logger.info("dmconfig is using log file " + logFile);

		FileOutputStream fos = null;
		String encoding = "GBK";
		try {
			File parent = new File(logFile).getParentFile();
			if (!parent.exists())
				parent.mkdirs();
			fos = new FileOutputStream(logFile);
			br = new BufferedWriter(new OutputStreamWriter(fos, encoding));
		} catch (Exception e) {
		}

	}

	/**
	 * The first call creates the instance and its log file; later calls reuse it.
	 */
	public static DMTest getInstance() {
		if (d == null) {
			d = new DMTest();
		}
		return d;
	}

	public void log(String msg) {
		log(null, msg);
	}

	public void logTime() {
		if (!openLog)
			return;
		Date dd = Calendar.getInstance().getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String msg = sdf.format(dd);
		log(null, "[" + msg + "]");
	}

	/**
	 * Each message starts on a new line and is flushed at once. If br is null, the write fails
	 * inside the try block and the exception is ignored.
	 */
	public void log(String file, String msg) {
		if (!openLog)
			return;
		if (logFile != null) {
			try {
				br.newLine();
				br.write(msg);
				br.flush();
			} catch (Exception e) {

			}
		}

	}

	public void setOpenLog(boolean openLog) {
		this.openLog = openLog;
	}

}
