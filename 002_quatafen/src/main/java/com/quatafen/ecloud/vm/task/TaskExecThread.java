/*
 * Runs one AbstractTask on its own thread and wakes the starter when it ends. Call setTask and
 * setTlock before start(); the lock is held for the whole run.
 */
package com.quatafen.ecloud.vm.task;

import com.quatafen.ecloud.vm.controller.TaskController;
import com.quatafen.ecloud.vm.task.item.AbstractTask;

public class TaskExecThread extends Thread {
	private AbstractTask task;
	private Object tlock;
	private long startTime;

	public void run() {
		synchronized (tlock) {
			this.startTime = System.currentTimeMillis();
			try {
				task.execute();
			} finally {
				// Notifying in finally wakes the waiting executor even when execute() throws.
				// After that, the task is closed through TaskController.
				tlock.notify();
				new TaskController().close(task.getToken(), task.getId(),false);
			}
		}
	}

	public void setTask(AbstractTask task) {
		this.task = task;
	}

	public void setTlock(Object tlock) {
		this.tlock = tlock;
	}

	public AbstractTask getTask() {
		return task;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

}
