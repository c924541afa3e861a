/*
 * Holds one login session: its random token, owning user and access times, and, for execute
 * sessions, the VM in use, the running subtask and the idle-time settings read by the timeout
 * check.
 */
package com.quatafen.ecloud.alloc;

import com.quatafen.common.UUID;

public class Online {
	private String token; // 会话标记
	private int userId; // 用户id
	private long createTime; // 创建时间
	private long lastAccessTime; // 最近一次访问时间
	private boolean execute = false; // 是否是提交计算
	/**
	 * In seconds, as OnlineManager.checkTimeout uses it; 0 turns the idle close off.
	 */
	private long maxIdleTime = 0; // 如果是提交计算,最长空闲时间
	private long idleStartTime; // 如果是提交计算，进入空闲的开始时间
	private VM vm; // 如果是提交计算，所使用的qvm
	private long vmTime; // 如果是提交计算，分配qvm的开始时间
	private String taskId; // 如果是提交计算,正在执行的子任务id
	private String taskInfo; // 如果是提交计算,正在执行的子任务描述
	private long taskTime; // 如果是提交计算,正在执行的子任务的分配时间 0没有任务

	// 生成会话标记
	static synchronized String generateToken() {
		String uuid = UUID.randomUUID().toString();
		// Hyphens are stripped, so the token is the UUID text without separators.
		uuid = uuid.replace("-", "");
		return uuid;
	}

	public Online(int userId) {
		this.userId = userId;
		this.token = generateToken();
		this.createTime = System.currentTimeMillis();
		this.lastAccessTime = System.currentTimeMillis();
		this.idleStartTime = System.currentTimeMillis();
	}

	public int getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}

	public long getCreateTime() {
		return createTime;
	}

	public boolean isExecute() {
		return execute;
	}

	public void setExecute() {
		this.execute = true;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public void access() {
		this.lastAccessTime = System.currentTimeMillis();
	}

	public void setVM(VM vm) {
		this.vm = vm;
	}

	public VM getVM() {
		return vm;
	}

	public long getVMTime() {
		return vmTime;
	}

	public void setVMTime(long time) {
		this.vmTime = time;
	}

	public void setCurrentTask(String taskId, String taskInfo, long taskTime) {
		this.taskId = taskId;
		this.taskInfo = taskInfo;
		this.taskTime = taskTime;
		// Zero marks the session as busy. The idle check fires only when this is positive, so it
		// has to be set again once the task ends.
		this.idleStartTime = 0;
	}

	public void clearCurrentTask() {
		// Only the id and info are cleared; taskTime and idleStartTime keep their values.
		this.taskId = "";
		this.taskInfo = "";
	}

	/**
	 * Never returns null: an unset id reads as empty.
	 */
	public String getTaskId() {
		if (taskId == null) {
			return "";
		} else {
			return this.taskId;
		}
	}

	public String getTaskInfo() {
		if (taskInfo == null) {
			return "";
		} else {
			return this.taskInfo;
		}
	}

	public long getTaskTime() {
		return this.taskTime;
	}

	public long getIdleStartTime() {
		return idleStartTime;
	}

	public void setIdleStartTime(long t) {
		idleStartTime = t;
	}

	public long getMaxIdleTime() {
		return maxIdleTime;
	}

	public void setMaxIdleTime(long t) {
		maxIdleTime = t;
	}
}
