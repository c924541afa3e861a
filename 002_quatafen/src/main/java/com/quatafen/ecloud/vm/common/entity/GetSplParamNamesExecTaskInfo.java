/*
 * Task naming one spl file path; the constructor also sets the inherited identity, user and
 * storeOption fields.
 */
package com.quatafen.ecloud.vm.common.entity;

public class GetSplParamNamesExecTaskInfo extends ExecTaskInfo{
	
	//spl 文件路径
	public String spl;
	
	public GetSplParamNamesExecTaskInfo(String token,String taskSeq,String spl,String userId,String optionJson){
		this.token=token;
		this.taskSeq=taskSeq;
		this.userId=userId;
		this.storeOption=optionJson;
		this.spl=spl;
	}
	
	
	

}
