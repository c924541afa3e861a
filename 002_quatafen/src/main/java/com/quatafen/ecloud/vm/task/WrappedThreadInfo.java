/*
 * Pairs a Monitor thread with the task it serves and tracks whether that task is finished. The
 * task may be an AbstractTask or an ExecTaskInfo. getToken and getId read from whichever of these
 * the task is, using the task sequence as the id for ExecTaskInfo, and return null for any other
 * object.
 */
package com.quatafen.ecloud.vm.task;

import com.quatafen.ecloud.vm.common.entity.ExecTaskInfo;
import com.quatafen.ecloud.vm.task.item.AbstractTask;

public class WrappedThreadInfo{
	private Monitor monitor;
	private Object task;
	
	private boolean finished;
	public boolean isFinished(){
		return finished;
	}
	public void setFinished(){
		finished = true;
	}
	public WrappedThreadInfo(Monitor monitor,Object task){
		this.monitor = monitor;
		this.task=task;
	}
	public Thread getOrg(){
		return monitor;
	}	
	public synchronized void stopMonitor(){
		stopMonitor(false);
	}
	/**
	 * With shutdown true, only interrupt() is sent and stopThread() is skipped. Either way the
	 * monitor is dropped and the task marked finished, so later calls do nothing.
	 */
	public synchronized void stopMonitor(boolean shutdown){
		if(monitor!=null){
			if(!shutdown)
				monitor.stopThread();
			monitor.interrupt();;
			monitor=null;
			finished=true;
		}
	}
	public Object getTask(){
		return task;
	}
	public void setTask(Object task){
		this.task = task;
	}
	public String getToken(){
		if(task instanceof AbstractTask){
			AbstractTask at = (AbstractTask)task;
			return at.getToken();
		}
		if(task instanceof ExecTaskInfo){
			ExecTaskInfo eti = (ExecTaskInfo)task;
			return eti.getToken();
		}
		return null;
	}
	public String getId(){
		if(task instanceof AbstractTask){
			AbstractTask at = (AbstractTask)task;
			return at.getId();
		}
		if(task instanceof ExecTaskInfo){
			ExecTaskInfo eti = (ExecTaskInfo)task;
			return eti.getTaskSeq();
		}
		return null;
	}
	
}
