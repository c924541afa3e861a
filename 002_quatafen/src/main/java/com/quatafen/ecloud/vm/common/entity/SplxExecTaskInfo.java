/*
 * Task describing a run of an spl file: its parameter Sequence, an option string, connection and
 * task timeouts, and a pooled-connection flag.
 */
package com.quatafen.ecloud.vm.common.entity;

import com.quatafen.dm.Sequence;

public class SplxExecTaskInfo extends ExecTaskInfo{
	
	public String splFile;
	public Sequence params;
	public String opt;	
	public Integer jctimeout;//连接数据库的超时时间
	public Integer tasktime;//整个任务执行的超时时间
	public boolean jdbcx;//通过连接池获取数据库连接
	
	

	public SplxExecTaskInfo(String token,String taskSeq,String splFile,Sequence params,String opt,String userId,String optionJson,Integer to,Integer tasktime,boolean jdbcx){
		this.token=token;
		this.taskSeq=taskSeq;
		this.splFile=splFile;
		this.params=params;
		this.opt=opt;
		this.userId=userId;
		this.storeOption=optionJson;
		this.jctimeout=to;
		this.tasktime=tasktime;
		this.jdbcx=jdbcx;
	}
	
	/**
	 * Sets only token and taskSeq, the two fields equals compares.
	 */
	public SplxExecTaskInfo(String token,String taskSeq){
		this.token=token;
		this.taskSeq=taskSeq;
	}

	
	/**
	 * 字符串超过150个字符时只保留前150个字符
	 */
	@Override
	public String toString() {
		// Example: a 200-character string keeps its first 150 characters; a 90-character one stays
		// whole because max drops to 90.
		int max = 150;
		String str = "SplxExecTaskInfo [opt=\"" + opt + "\", tasktime=" + tasktime +",\"splFile\"=" + splFile + ", params=\"" + params + "\"]";
		if( str.length() < max )
			max = str.length();
		return str.substring(0,max);
	}
	
}
