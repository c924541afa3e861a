/*
 * Runs a JDBCTask's execute on its own thread and keeps the result and any thrown Throwable;
 * taskSeq and token are only stored for callers.
 */
package com.quatafen.ecloud.vm.task;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.vm.task.item.JDBCTask;

public class JDBCTaskExecWorker2 extends Thread
{
    Object result;
    private JDBCTask task;
    private String taskSeq;
    private String token;
    private Throwable error;

    public JDBCTaskExecWorker2(String name){
        setName(name);
    }
    public Object getResult()
    {
    	return result;
    }
    public Throwable getError(){
    	return error;
    }
    @Override
    public void run() {
    	Logger.info("worker run");
    	Object obj = null;
    	try {
    		// setTask must come before start(), or the resulting exception is caught and kept in
    		// error.
    		obj=task.execute();
    		Logger.info("worker get obj "+obj);
        } catch (Throwable e) {
        	Logger.info("set exception "+e);
        	error=e;
        }

        // Set even after a failure, in which case result is null and error holds the cause.
        result=obj;
      Logger.info("set this.result "+this.result);
      Logger.info("worker fin");
    }

		public JDBCTask getTask() {
			return task;
		}

		public void setTask(JDBCTask task) {
			this.task = task;
		}
		public String getTaskSeq() {
			return taskSeq;
		}

		public void setTaskSeq(String taskSeq) {
			this.taskSeq = taskSeq;
		}

		public String getToken() {
			return token;
		}

		public void setToken(String token) {
			this.token = token;
		}
}
