/*
 * Task carrying table types and a table name pattern; the constructor also copies the inherited
 * token, taskSeq, userId and storeOption.
 */
package com.quatafen.ecloud.vm.common.entity;

public class GetTablesExecTaskInfo extends ExecTaskInfo{
	public String types;
	/*要检测的表名正则表达式*/
	public String pattern;
	
	public GetTablesExecTaskInfo(String token,String taskSeq,String types,String pattern,String userId,String optionJson){
		this.token=token;
		this.taskSeq=taskSeq;
		this.types=types;
		this.pattern=pattern;
		this.userId=userId;
		this.storeOption=optionJson;
	}
}
