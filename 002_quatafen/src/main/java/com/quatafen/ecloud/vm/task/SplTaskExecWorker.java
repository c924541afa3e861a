/*
 * Runs one SPL task through QVM on its own thread and turns thrown errors and "error:" string
 * results into the stored error. The result can be taken once through getResult, which clears it
 * by default.
 */
package com.quatafen.ecloud.vm.task;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.vm.QVM;
import com.quatafen.ecloud.vm.common.entity.SplxExecTaskInfo;

import java.lang.ref.SoftReference;

public class SplTaskExecWorker extends Thread {
    private Object result;
    private SplxExecTaskInfo mem;
    private String taskSeq;
    private String token;
    private Throwable error;
    public SplTaskExecWorker(String name){
        setName(name);
    }
    /**
     * With release true the field is cleared, so a second call returns null; the first call still
     * returns the object.
     */
    public Object getResult(boolean release){
    	SoftReference<Object> ref=new SoftReference<Object>(result);
    	if(release)
    		result=null;
    	return ref.get();
    }
    public Object getResult(){
    	return getResult(true);
    }
    public Throwable getError(){
    	return error;
    }
    @Override
    public void run() {
        Object obj = null;
        try {	        	
        	obj=executeTask(mem, taskSeq, token);
        } catch (Throwable e) {
        	error=e;
        }        
        result=obj;        
    } 
    
    
	private Object executeTask(SplxExecTaskInfo mem, String taskSeq,
			String token) {
		QVM instance = QVM.instance();
		Object o = null;
		try {
			o = instance.execute(taskSeq, mem.splFile, mem.params, token, null);
		} catch (Exception e) {
			Logger.info(e);
			// 线程被停止时视为任务已取消
            if(e.getCause()!=null&&e.getCause().getClass().getName().toLowerCase().indexOf("threaddeath")>=0) {
                throw new RuntimeException("Thread stoped.Task may be canceled.");
            }
            // Other failures are kept in error, and execution falls through with a null result.
            error=e;
		}
		try {
			try {
				if (o != null) {
					// Such a string becomes a RuntimeException, wrapped again by the catch below,
					// which run() stores in error.
					if(o.toString().startsWith("error:")){
						throw new RuntimeException(o.toString());
					}
                    return o;
                }		
                return o;
            }catch(Exception e) {
                Logger.info(e);
                throw new RuntimeException(e);
            }
		}finally{
			// Reached whenever QVM returned or failed without a stopped-thread cause.
			mem.setEnd();
		}
	}
	public SplxExecTaskInfo getMem() {
		return mem;
	}
	public void setMem(SplxExecTaskInfo mem) {
		this.mem = mem;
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
