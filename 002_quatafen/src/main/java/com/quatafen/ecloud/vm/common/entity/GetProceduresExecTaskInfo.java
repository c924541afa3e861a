/*
 * Task carrying one procedure name pattern; the constructor also fills the inherited token,
 * taskSeq, userId and storeOption.
 */
package com.quatafen.ecloud.vm.common.entity;

public class GetProceduresExecTaskInfo extends ExecTaskInfo{
	
	/*要检测的过程名正则表达式*/
	public String pattern;
	

	public GetProceduresExecTaskInfo(String token,String taskSeq,String pattern,String userId,String optionJson){
		this.token=token;
		this.taskSeq=taskSeq;
		this.pattern=pattern;
		this.userId=userId;
		this.storeOption=optionJson;
	};

}
