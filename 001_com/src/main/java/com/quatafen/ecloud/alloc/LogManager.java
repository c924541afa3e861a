/*
 * Keeps a per-day table of task-log rows in a binary file under the home userLogs folder and
 * answers range queries over those files. changeLogFile keeps logFileName, logFileObject and
 * logSequence in step and reloads only when the day changes; log and query call it before touching
 * logSequence. log appends one row and rewrites the whole day file. query runs the tasklogQuery
 * script and may add today's rows from memory, and merge runs the tasklogMerge script. getInstance
 * creates the single instance on its first call.
 */
package com.quatafen.ecloud.alloc;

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
import com.quatafen.ide.spl.Esprocx;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogManager {

	private FileObject logFileObject;//日志文件

	private String logFileName;//日志文件名，用时间区别

	private DataStruct dataStruct;

	private static LogManager instance;

	private Sequence logSequence;

	/**
	 * The pattern gives one file name per calendar day, so a new file starts at the first call
	 * after the day turns.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private LogManager(){
		// These names must match the ones looked up with getFieldIndex in log.
		dataStruct  = new DataStruct(new String[]{"userId","vmIndex","status","taskInfo","submitTime","exeTime","duration","comment"});
	}

	public static LogManager getInstance(){
		if(instance==null){
			instance = new LogManager();
		}
		return instance;
	}

	/**
	 * 根据日期切换日志文件，并载入当天已有的日志数据。
	 */
	public void changeLogFile(){
		String fn = "taskLog_"+dateFormat.format(new Date())+".btx";
		// On the first call logFileName is null, so the file is resolved then.
		if (fn.equals(logFileName)){
			return;
		}
		logFileName = fn;
		File f = new File(new File(QVA.getHome(),"userLogs"),fn);
		logFileObject = new FileObject(f.getAbsolutePath());
		if (f.exists()){
			try{
				logSequence = logFileObject.importSeries("b");
			}catch(Throwable th){
				Logger.error(th.getMessage(),th);
			}
		}else{
			logSequence = new Table(dataStruct);
		}
	}

	public synchronized void log(int userId,int vmIndex ,int status,String taskInfo,Date submittime,Date exetime,int duration,String comment){
		changeLogFile();
		//创建一条新记录，存入变量，并存储
		BaseRecord r = ((Table)logSequence).newLast();
		r.setNormalFieldValue(r.getFieldIndex("userId"), new Integer(userId));
		r.setNormalFieldValue(r.getFieldIndex("vmIndex"), new Integer(vmIndex));
		r.setNormalFieldValue(r.getFieldIndex("status"), new Integer(status));
		r.setNormalFieldValue(r.getFieldIndex("taskInfo"), taskInfo);
		r.setNormalFieldValue(r.getFieldIndex("submitTime"), submittime);
		r.setNormalFieldValue(r.getFieldIndex("exeTime"), exetime);
		r.setNormalFieldValue(r.getFieldIndex("duration"), new Integer(duration));
		r.setNormalFieldValue(r.getFieldIndex("comment"), comment);
		// The whole day's sequence is exported each time, so the file holds every row logged that
		// day, not just the new one.
		logFileObject.exportSeries(logSequence, "b", null);
	}

	//查询某userId从起始到结束日期范围内的任务日志记录
	//读取文件使用spl计算
	public synchronized Sequence query(int userId, Date startDate, Date endDate) throws Exception{
		if (endDate==null) endDate= new Date();

		String path = (new File(new File(QVA.getHome(),"sys_splx"),"tasklogQuery.splx")).getAbsolutePath();
		FileObject fo = new FileObject(path,"s");
		PgmCellSet pcs = fo.readPgmCellSet();
		Context ctx = Esprocx.prepareEnv();
		ctx.setParamValue("path", new File(QVA.getHome(),"userLogs").getAbsolutePath());
		ctx.setParamValue("startDate", startDate);
		ctx.setParamValue("endDate", endDate);
		ctx.setParamValue("uid", new Integer(userId));

		Sequence res=null;
		try{
			pcs.reset();
			pcs.setContext(ctx);
			pcs.calculateResult();
			res = (Sequence)pcs.nextResult();
			// Only an end strictly after now pulls in the in-memory rows. A null endDate was set
			// to now above, so by this check it is no longer in the future and today's rows are
			// not added.
			if (endDate.getTime() > System.currentTimeMillis()){
				//结束日期包含今天时，把内存中当天的日志数据和脚本查询结果合并。
				changeLogFile();
				if (res==null) res = new Sequence();
				synchronized(logSequence){
					// A userId of -1 skips the filter and appends every row of the day.
					if (userId!=-1){
						Expression exp = new Expression("userId == "+userId);
						Sequence today =(Sequence)logSequence.select(exp,"",ctx);
						res.append(today);
					}else{
						res.append(logSequence);
					}
				}
			}
		}finally{
			// The job space is closed even when the script throws.
			JobSpaceManager.closeSpace(ctx.getJobSpace().getID());
		}
		return res;
	}

	//使用spl脚本按年和月合并日志，脚本返回ok时表示成功
	public boolean merge(int year, int month){
		String path = (new File(new File(QVA.getHome(),"sys_splx"),"tasklogMerge.splx")).getAbsolutePath();
		FileObject fo = new FileObject(path,"s");
		PgmCellSet pcs = fo.readPgmCellSet();
		Context ctx = Esprocx.prepareEnv();
		ctx.setParamValue("path", new File(QVA.getHome(),"userLogs").getAbsolutePath());
		ctx.setParamValue("mergeYear", new Integer(year));
		ctx.setParamValue("mergeMonth", new Integer(month));
		String res=null;
		try{
			pcs.reset();
			pcs.setContext(ctx);
			pcs.calculateResult();
			res = (String)pcs.nextResult();
		}finally{
			JobSpaceManager.closeSpace(ctx.getJobSpace().getID());
		}
		// A null or any other result gives false.
		return "ok".equals(res);
	}

}
