/*
 * Base record for tasks: user id, store option JSON, token and task sequence, plus a creation time
 * and a status that moves from created to running to end. Subclasses fill the public fields in
 * their constructors.
 */
package com.quatafen.ecloud.vm.common.entity;

import java.util.Objects;

public abstract class ExecTaskInfo {
	public String userId;
	public String storeOption;//json -string
	public String token;
	public String taskSeq;
	
	
	/**
	 * Starts at STA_CREATE; setRunning and setEnd move it forward.
	 */
	private byte status =0;
	private long createTime ;
	private static final byte STA_CREATE = 0;
	private static final byte STA_RUNNING = 1;
	private static final byte STA_END = 2;
	
	public ExecTaskInfo(){
		createTime = System.currentTimeMillis();
	}
	@Override
	public boolean equals(Object obj) {
		// Equal only to a SplxExecTaskInfo with the same token and an equal taskSeq, where two
		// nulls match; this object's token must be non-null.
		if( !(obj instanceof SplxExecTaskInfo) )
			return false;
		SplxExecTaskInfo input = (SplxExecTaskInfo)obj;
		if( token.equals(input.getToken()) && Objects.equals(taskSeq, input.getTaskSeq()) )
			return true;
		return false;
	}
	
	public boolean isTimeout(long wait){
		// Example: created at 1000 ms with wait 500, the task counts as timed out from 1501 on,
		// not at exactly 1500.
		if( createTime + wait < System.currentTimeMillis() )
			return true;
		return false;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	
	public boolean isRunning(){
		if(status==STA_RUNNING)
			return true;
		return false;
	}
	public boolean isEnd(){
		if(status==STA_END)
			return true;
		return false;
	}
	public void setRunning() {
		this.status =STA_RUNNING;
	}
	public void setEnd() {
		this.status= STA_END;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getTaskSeq() {
		return taskSeq;
	}
	public void setTaskSeq(String taskSeq) {
		this.taskSeq = taskSeq;
	}
	
}
