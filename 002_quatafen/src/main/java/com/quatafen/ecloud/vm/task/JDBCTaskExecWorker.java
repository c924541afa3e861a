/*
 * Runs an SplTask4JDBC's execute_jdbc on its own thread and keeps the returned value and any
 * thrown Throwable for the caller to read afterwards.
 */
package com.quatafen.ecloud.vm.task;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.vm.task.item.SplTask4JDBC;

public class JDBCTaskExecWorker extends Thread {
	 /**
	  * Package-private and written only at the end of run(), so it is null until the thread
	  * finishes, and stays null when execution threw.
	  */
	 Object result;
	 private SplTask4JDBC splTask4JDBC;
	 private String taskSeq;
	 private String token;
	 private Throwable error;

	 public JDBCTaskExecWorker(String name){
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
	    		// setSplTask4JDBC must be called before start(), or this call throws and the
	    		// exception lands in error.
	    		obj=splTask4JDBC.execute_jdbc();
	    		Logger.info("worker get obj "+obj);
	        } catch (Throwable e) {
	        	Logger.info("set exception "+e);
	        	this.error=e;
	        }
	    		
	      result=obj;
	      Logger.info("set this.result "+this.result);
	      Logger.info("worker fin");
	    } 
	        
		public SplTask4JDBC getSplTask4JDBC() {
			return splTask4JDBC;
		}

		public void setSplTask4JDBC(SplTask4JDBC splTask4JDBC) {
			this.splTask4JDBC = splTask4JDBC;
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
