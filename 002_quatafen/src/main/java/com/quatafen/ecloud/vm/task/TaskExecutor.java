/*
 * A single loop thread that takes tasks from the TaskQueue singleton and runs each on a fresh
 * TaskExecThread, blocking until that thread signals it has finished. While the queue is empty it
 * waits on the TaskExecutor singleton, which is the monitor that TaskQueue.add notifies after
 * adding a task.
 */
package com.quatafen.ecloud.vm.task;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.vm.common.ManuallyStopThread;
import com.quatafen.ecloud.vm.common.ShutDownListener;
import com.quatafen.ecloud.vm.config.Consts;
import com.quatafen.ecloud.vm.task.item.AbstractTask;

/*
 * TaskExecutor executes the TaskQueue and it can handle only one task at a time.
 * */
@Deprecated
public class TaskExecutor extends ManuallyStopThread{
	private TaskExecThread execThread = null;
	/**
	 * Created on first access, named, and registered with the ShutDownListener bean so shutdown
	 * can stop it.
	 */
	private static TaskExecutor instance=null;		
	public static TaskExecutor getinstance(){
		if(instance==null){
			instance = new TaskExecutor();
			instance.setName("TaskExecutor_Thread");
			Consts.instance().beanFactory.getBean(ShutDownListener.class).add(instance);
		}
		return instance;
	}
	private AbstractTask currTask = null;
	public AbstractTask currentTask(){
		return currTask;
	}
	public void run() {
		TaskQueue tq = TaskQueue.getInstance();
		
		while (!isStop()) {			
			Logger.debug("thread Executor ");
			Logger.debug(this);

			synchronized (getinstance()) {			
				// The wait sits in a loop, so each wake-up rechecks the queue and the stop flag.
				// An interrupt is printed and the thread waits again.
				while(tq.isEmpty() && !this.isStop()){
					try {
						getinstance().wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}					
				}
				if(this.isStop()){
					break;	
				}
				//when wake up, take one of the tasks from the queue
				AbstractTask t = tq.poll();					
				
				//updating current item
				currTask = t;
			}
			
			try {
				// A task outside its time window is dropped, because it has already been polled
				// and is not put back.
				boolean timeIn = currTask.checkTime();
				if(!timeIn){
					Logger.debug("task not in time interval");
					continue;
				}
				execThread = new TaskExecThread();

				// A new lock is used for each task. This thread holds the lock while starting
				// execThread, so the exec thread's synchronized block can only begin once wait()
				// here releases it, and its notify cannot arrive before the wait.
				Object tlock = new Object();
				synchronized(tlock){
					execThread.setTlock(tlock);
					execThread.setTask(currTask);
					execThread.start();
					
					// waiting
					tlock.wait();
					Logger.debug("currExecThread end");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		Logger.debug("TaskExecutor th stop");
	}

	public void cancelCurrent() {
		Logger.debug("currExecThread stop");
		execThread.stop();
	}
}
