/*
 * Task carrying table and column name patterns; the constructor copies each argument into its
 * field, with optionJson stored as storeOption.
 */
package com.quatafen.ecloud.vm.common.entity;

/*获取WEB端数据库链接的表列名*/
public class GetColumnsExecTaskInfo extends ExecTaskInfo{

	/*表名正则*/
	public String t_pattern;
	/*字段名正则*/
	public String c_pattern;
	
	public GetColumnsExecTaskInfo(String token,String taskSeq,String t_pattern,String c_pattern,String userId,String optionJson){
		this.token=token;
		this.taskSeq=taskSeq;
		this.t_pattern=t_pattern;
		this.c_pattern=c_pattern;
		this.userId=userId;
		this.storeOption=optionJson;
	}
}
