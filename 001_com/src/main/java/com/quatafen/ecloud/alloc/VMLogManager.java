/*
 * Follows the same daily-file pattern for VM start and end records. changeLogFile picks the vmLog
 * file for the current day and loads it once. log appends a row with start, end and duration and
 * rewrites that file. query and merge run the vmlogQuery and vmlogMerge scripts from sys_splx with
 * a fresh context. Unlike the task log, query adds today's in-memory rows only when the requested
 * range also starts no later than now.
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

/**
 * 此类用来管理虚拟机开关机记录，与管理任务日志的模式类似。
 * 日志按天保存在文件中，查询时使用spl脚本计算。
 *
 */
public class VMLogManager {
	private FileObject logFileObject;//日志文件
	private String logFileName;//日志文件名，用时间区别

	private DataStruct dataStruct;

	private static VMLogManager instance;

	private Sequence logSequence;

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private VMLogManager(){
		// Field names here must match those looked up with getFieldIndex in log.
		dataStruct  = new DataStruct(new String[]{"userId","vmIndex","startTime","endTime","duration"});
	}

	public static VMLogManager getInstance(){
		if(instance==null){
			instance = new VMLogManager();
		}
		return instance;
	}


	public void changeLogFile(){
		String fn = "vmLog_"+dateFormat.format(new Date())+".btx";
		// Returning early keeps the loaded sequence for the same day, so repeated log calls append
		// to one in-memory table.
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

	/**
	 * 记录一条虚拟机开关机的日志
	 */
	public synchronized void log(int userId,int vmIndex ,Date starttime,Date endtime,int duration){
		// Switching file first means a row logged just after the day turns goes into the new day's
		// file.
		changeLogFile();
		//创建一条新记录，存入变量，并存储
		BaseRecord r = ((Table)logSequence).newLast();
		r.setNormalFieldValue(r.getFieldIndex("userId"), new Integer(userId));
		r.setNormalFieldValue(r.getFieldIndex("vmIndex"), new Integer(vmIndex));
		r.setNormalFieldValue(r.getFieldIndex("startTime"), starttime);
		r.setNormalFieldValue(r.getFieldIndex("endTime"), endtime);
		r.setNormalFieldValue(r.getFieldIndex("duration"), new Integer(duration));

		// Exporting the whole sequence rewrites the day file with all rows so far.
		logFileObject.exportSeries(logSequence, "b", null);
	}


	public synchronized Sequence query(int userId, Date startDate, Date endDate) throws Exception{
		if (endDate==null) endDate= new Date();

		String path = (new File(new File(QVA.getHome(),"sys_splx"),"vmlogQuery.splx")).getAbsolutePath();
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
			// Example: a startDate of tomorrow and an endDate of next week pass the first test but
			// fail the second, so today's rows are left out. A null startDate counts as an open
			// start and passes.
			if (endDate.getTime() > System.currentTimeMillis()
					&& (startDate==null || startDate.getTime() <= System.currentTimeMillis())){
				//日期范围包含今天时，把内存中当天的日志数据和脚本查询结果合并。
				changeLogFile();
				if (res==null) res = new Sequence();
				synchronized(logSequence){
					// A userId of -1 appends every row of the day unfiltered.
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
			// Closing in finally frees the job space even if the script fails.
			JobSpaceManager.closeSpace(ctx.getJobSpace().getID());
		}
		return res;
	}


	public boolean merge(int year, int month){
		String path = (new File(new File(QVA.getHome(),"sys_splx"),"vmlogMerge.splx")).getAbsolutePath();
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
		// Success means the script returned exactly the string ok; a null result gives false.
		return "ok".equals(res);
	}

}
