/*
 * Runs a background scanner that, every 30 seconds, looks at the exec tasks held in the shared
 * SyncExecMemory map and expires those that ExecTaskInfo.isTimeout reports as past
 * QVM.getWaitTimeout(). For each expired task it rewrites or deletes the last-task record, tells
 * QVS the task timed out with status -2, and cancels and deletes the task's thread in QVM. When
 * the expired entry is a SplxExecTaskInfo, it also closes QVM's current JDBC SPL task. The map is
 * read while holding Consts' QVM_LOCKER_TASKLOG lock, and init starts a MonitorInfo scanner.
 */
package com.quatafen.ecloud.vm.task;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.vm.QVM;
import com.quatafen.ecloud.vm.common.ManuallyStopThread;
import com.quatafen.ecloud.vm.common.entity.ExecTaskInfo;
import com.quatafen.ecloud.vm.common.entity.SplxExecTaskInfo;
import com.quatafen.ecloud.vm.config.Consts;
import com.quatafen.ecloud.vm.util.QvsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class SyncExecMonitor {
	
	/**
	 * Does the same scan as MonitorInfo, but it loops over the map's values view itself rather
	 * than over a copy taken under the lock.
	 */
	class Monitor extends ManuallyStopThread{
		public void run() {
			while(!isStop()){
				checkTimeout(QVM.getWaitTimeout());
				try {
					Thread.sleep(30_000);
				} catch (InterruptedException e) {
					Logger.info(e);
				}
			}
			Logger.info("SyncExecMonitor exit");
		}
		
		private void checkTimeout(long timeout){
			Collection<ExecTaskInfo> values = null;
			synchronized (Consts.instance().QVM_LOCKER_TASKLOG) {
				HashMap<String, ExecTaskInfo> map = SyncExecMemory.map;
				values = map.values();
			}
			if(values!=null){
				for(ExecTaskInfo e:values){
					boolean timeout0 = e.isTimeout(timeout);
					if(timeout0&&!e.isRunning()){
						Logger.info("monitor got task timeout ="+timeout);
						TaskService tsBean = (TaskService)Consts.instance().beanFactory.getBean(TaskService.class);
						try{
						tsBean.removeRecord();
						Thread.sleep(1000);
						if(e instanceof SplxExecTaskInfo){		
							SplxExecTaskInfo splxtask = (SplxExecTaskInfo)e;
							tsBean.record(splxtask.getTaskSeq(), splxtask.splFile, System.currentTimeMillis()+"", "-2", splxtask.getToken());
						}
						}catch(Exception e1){
							Logger.info(e1);
						}
						
						try{
							QvsUtil.notifyQVS(e.getToken(), e.getTaskSeq(), "Task waiting timeout, wait for exec signal", -2);
							tsBean.removeRecord();
						}catch(Exception ee){
							Logger.info(ee);
						}
						
						try{
							QVM.instance().cancelCurrentTask(e.getTaskSeq());
							QVM.instance().deleteCurrentThread(e.getTaskSeq());
						}catch(Exception ee){
							Logger.info(ee.getMessage());
						}
						
						if(e instanceof SplxExecTaskInfo){
							if(QVM.instance().isCurrJDBCSplTask()){
								QVM.instance().closeJDBCSplTask();
							}
						}
					}
				}
			}
		}
	}
	
	class MonitorInfo extends ManuallyStopThread{
		public void run() {
			// The stop flag is checked only between scans, so a stop takes effect after the
			// current scan and sleep, up to about 30 seconds. An interrupt only ends the sleep
			// early; it is logged and the loop goes on.
			while(!isStop()){
				checkTimeout(QVM.getWaitTimeout());
				try {
					Thread.sleep(30_000);
				} catch (InterruptedException e) {
					Logger.info(e);
				}
			}
			Logger.info("SyncExecMonitor exit");
		}
		
		private void checkTimeout(long timeout){
			Collection<ExecTaskInfo> values = null;
			synchronized (Consts.instance().QVM_LOCKER_TASKLOG) {
				HashMap<String, ExecTaskInfo> map = SyncExecMemory.map;
				// Copying the values into a new list lets the loop, and the slow service calls
				// inside it, run after the lock is released.
				values = new ArrayList<ExecTaskInfo>(map.values());
			}
			if(values!=null){
				for(ExecTaskInfo e:values){
					boolean timeout0 = e.isTimeout(timeout);
					// Running tasks are left alone even when past the timeout, so only tasks still
					// waiting for an exec signal are expired.
					if(timeout0&&!e.isRunning()){
						Logger.info("monitor got task timeout ="+timeout);
						TaskService tsBean = (TaskService)Consts.instance().beanFactory.getBean(TaskService.class);
						// The record is deleted first. For SPLX tasks, after a one-second pause,
						// it is rewritten with the current time in milliseconds and status "-2".
						try{
						tsBean.removeRecord();
						Thread.sleep(1000);
						if(e instanceof SplxExecTaskInfo){		
							SplxExecTaskInfo splxtask = (SplxExecTaskInfo)e;
							tsBean.record(splxtask.getTaskSeq(), splxtask.splFile, System.currentTimeMillis()+"", "-2", splxtask.getToken());
						}
						}catch(Exception e1){
							Logger.info(e1);
						}
						
						// Each step has its own try, so a failing QVS call or QVM cancel does not
						// stop the cleanup after it. If notifyQVS throws, the second removeRecord
						// is skipped and the -2 record stays on disk.
						try{
							QvsUtil.notifyQVS(e.getToken(), e.getTaskSeq(), "Task waiting timeout, wait for exec signal", -2);
							tsBean.removeRecord();
						}catch(Exception ee){
							Logger.info(ee);
						}
						
						try{
							QVM.instance().cancelCurrentTask(e.getTaskSeq());
							QVM.instance().deleteCurrentThread(e.getTaskSeq());
						}catch(Exception ee){
							Logger.info(ee.getMessage());
						}
						
						// QVM's JDBC SPL task is closed only for SPLX entries, and only when QVM
						// reports one as current.
						if(e instanceof SplxExecTaskInfo){
							if(QVM.instance().isCurrJDBCSplTask()){
								QVM.instance().closeJDBCSplTask();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * A variant that logs at debug level and expires timed-out tasks even while they run. It
	 * cancels and deletes QVM's current task through the no-argument calls instead of by task
	 * sequence.
	 */
	class MonitorDebug extends ManuallyStopThread{
		public void run() {
			while(!isStop()){
				checkTimeout(QVM.getWaitTimeout());
				try {
					Thread.sleep(30_000);
				} catch (InterruptedException e) {
					Logger.debug(e);
				}
			}
			Logger.debug("SyncExecMonitor exit");
		}
		
		private void checkTimeout(long timeout){			
			Collection<ExecTaskInfo> values = null;
			synchronized (Consts.instance().QVM_LOCKER_TASKLOG) {
				HashMap<String, ExecTaskInfo> map = SyncExecMemory.map;
				values = map.values();
			}
			if(values!=null){
				for(ExecTaskInfo e:values){
					boolean timeout0 = e.isTimeout(timeout);
					if(timeout0){
						Logger.debug("monitor got task timeout ="+timeout);
						TaskService tsBean = (TaskService)Consts.instance().beanFactory.getBean(TaskService.class);
						try{
							tsBean.removeRecord();
							Thread.sleep(1000);
							if(e instanceof SplxExecTaskInfo){		
								SplxExecTaskInfo splxtask = (SplxExecTaskInfo)e;
								tsBean.record(splxtask.getTaskSeq(), splxtask.splFile, System.currentTimeMillis()+"", "-2",splxtask.token);
							}
						}catch(Exception ee){
							Logger.debug(ee);
						}
						
						try{
							QvsUtil.notifyQVS(e.token, e.taskSeq, "Task waiting timeout, wait for exec signal", -2);
							tsBean.removeRecord();
						}catch(Exception ee){
							Logger.debug(ee);
						}
						
						try{
							QVM.instance().cancelCurrentTask();
							QVM.instance().deleteCurrentThread();
						}catch(Exception ee){
							Logger.debug(ee.getMessage());
						}
						
						if(e instanceof SplxExecTaskInfo){
							if(QVM.instance().isCurrJDBCSplTask()){
								QVM.instance().closeJDBCSplTask();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Each call starts a new MonitorInfo thread and registers it with the shutdown listener, so
	 * two calls give two scanners.
	 */
	public void init(){
		MonitorInfo monitor = new MonitorInfo();
		monitor.start();
		Consts.getShutDownListener().add(monitor);
		
	}	

}
