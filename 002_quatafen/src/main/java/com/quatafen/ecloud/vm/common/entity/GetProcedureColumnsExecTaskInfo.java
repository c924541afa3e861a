/*
 * Task carrying procedure and column name patterns; the constructor copies each argument into its
 * field, with optionJson stored as storeOption.
 */
package com.quatafen.ecloud.vm.common.entity;

public class GetProcedureColumnsExecTaskInfo extends ExecTaskInfo{
	
	/*过程名正则*/
	public String p_pattern;
	/*字段名正则*/
	public String c_pattern;
	
	public GetProcedureColumnsExecTaskInfo(String token,String taskSeq,String p_pattern,String c_pattern,String userId,String optionJson){
		this.token=token;
		this.taskSeq=taskSeq;
		this.p_pattern=p_pattern;
		this.c_pattern=c_pattern;
		this.userId=userId;
		this.storeOption=optionJson;
	}

}
