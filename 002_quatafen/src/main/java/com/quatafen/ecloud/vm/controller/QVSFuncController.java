/*
 * Receives script-run requests over HTTP under /splx and runs them either on a background thread
 * or in two stages. The /exec entry deserializes a ServerAsk, checks its token, claims a shared
 * busy flag when not on QVS, then records the task under a fresh UUID seq. With an 'r' in opt the
 * task starts at once on a TaskExecThread; otherwise it is parked in SyncExecMemory and the seq is
 * returned. A later /customExec call with that seq runs the parked task on a worker thread, waits,
 * notifies QVS and replies with the result. Both paths register the running thread with QVM
 * alongside a timeout monitor.
 */
package com.quatafen.ecloud.vm.controller;

import com.quatafen.common.Logger;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ecloud.vm.QVM;
import com.quatafen.ecloud.vm.common.entity.SplxExecTaskInfo;
import com.quatafen.ecloud.vm.config.Consts;
import com.quatafen.ecloud.vm.task.ExecTimeoutMonitor;
import com.quatafen.ecloud.vm.task.Monitor;
import com.quatafen.ecloud.vm.task.SplTaskExecWorker;
import com.quatafen.ecloud.vm.task.SyncExecMemory;
import com.quatafen.ecloud.vm.task.TaskExecThread;
import com.quatafen.ecloud.vm.task.TaskService;
import com.quatafen.ecloud.vm.task.WrappedThreadInfo;
import com.quatafen.ecloud.vm.task.item.AbstractTask;
import com.quatafen.ecloud.vm.util.QvsUtil;
import com.quatafen.ecloud.vm.util.ReplyUtil;
import com.quatafen.ecloud.vm.util.ResultJson;
import com.quatafen.expression.fn.CreateUUID;
import com.quatafen.ide.custom.server.ServerAsk;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 
 * QVS发送的同步调用spl请求的控制器
 *
 */
@Controller
@RequestMapping("/splx")
public class QVSFuncController {
	
	@Autowired
	TaskService ts;
	
	public TaskService getTs() {
		return ts;
	}
	public void setTs(TaskService ts) {
		this.ts = ts;
	}
	/**
	 * 远程执行指定spl任务，请求体为序列化的ServerAsk
	 * @param request
	 * @param userId
	 * @param token 用户token
	 * @param splx spl(x)脚本路径
	 * @param params1
	 * @param opt 执行选项
	 * @param timeout 超时时间s
	 * @param response
	 */
	@RequestMapping(value = "/exec", produces = "text/plain;charset=UTF-8")
	@ResponseBody
	public void exec(HttpServletRequest request,String userId, String token, String splx,String params1, String opt, Integer timeout, HttpServletResponse response) {
		// Declared outside the inner try so the finally can close it even when reading fails.
		ObjectInputStream ois = null;
		try{
			ServerAsk ask = null;
			try {
				// The body must be one Java-serialized ServerAsk; any read or cast failure is only
				// logged, leaving ask null for the delegate call.
				ois = ImUtils.newObjectInputStream(new BufferedInputStream(request.getInputStream()));
				Object o = ois.readObject();
				ask = (ServerAsk) o;
			} catch (Exception e) {
				Logger.info(e);
			}
			exec(request, ask, response);
		}finally{
			try {
				if(ois!=null)
					ois.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Does the work for /exec; each early return has already written an error reply to response.
	 */
	public void exec(HttpServletRequest request,ServerAsk ask, HttpServletResponse response) {
		Sequence p = new Sequence();
		String userId=null;
		String token=null;
		String splx=null;
		String opt=null;
		Integer timeout=null;
		try{
			// A missing splx or token makes toString throw here, which skips the later attributes;
			// the exception is only logged.
			splx = ask.getAttr("splx").toString();
		    token = ask.getAttr("token").toString();
		    if(ask.getAttr("params")!=null) {
		    	// A params value that is not a Sequence throws and is logged, so p stays the empty
		    	// Sequence.
		    	p = (Sequence)ask.getAttr("params");
		    }
		    opt = ask.getAttr("opt")==null?null:ask.getAttr("opt").toString();
		    timeout =(Integer) ask.getAttr("timeout");

		}catch(Exception e){
			Logger.info(e);
		}


		try {
			// A token mismatch ends the request with an error reply before any busy flag is taken.
			QVM.instance().checkTokenMatch(token);
		} catch (Exception e1) {
			Logger.info("throw token expired:"+token);
			Logger.info("was trying:"+splx);
			ReplyUtil.commonReply(response, null, e1);
			return;
		}//检查权限
		if(!ComputeEnv.instance().isOnQvs()) {//不在qvs上执行，串行
			// Test-and-set under the shared lock, so two concurrent requests cannot both see the
			// VM idle.
			synchronized(Consts.instance().QVM_LOKCER_WORK) {
				if(!Consts.instance().isWorking()) {
					Consts.instance().setWorking();
				}else {
					Logger.info("qvm not released yet, busy");
					if(QVM.instance().getCurrentTaskThread(null)!=null) {
						WrappedThreadInfo currentTaskThread = QVM.instance().getCurrentTaskThread(null);
						Logger.info("currently running :"+ currentTaskThread.getId());
					}
					ReplyUtil.commonReply(response, null, new RuntimeException("qvm busy"));
					Logger.info(new RuntimeException("qvm busy"));
					return;
				}
			}
		}
		
		String seq = null;
		try {
			seq = new CreateUUID().calculate(null).toString();
			Logger.info("running task :"+seq+",with token:"+token);
			// A failure in recording releases the busy flag taken above before replying.
			this.ts.record(seq, splx+"|", System.currentTimeMillis()+"", "-1",token);
		} catch (Throwable e) {
			Logger.info(e);
			Consts.instance().setReady();
			ReplyUtil.commonReply(response, null, e);
			return ;
		}
		
		boolean async = false;
		String splxinfo = splx;
		// The label keeps only the first 20 characters of splx, then gets the "exec:" prefix.
		if(splxinfo.length()>20)splxinfo=splxinfo.substring(0, 20);
		try {
			QvsUtil.setCurrTask(token, seq, "exec:"+splxinfo);
		} catch (Exception e) {
			Logger.info(e);
			Consts.instance().setReady();
			ReplyUtil.commonReply(response, null, e);
			return;
		}
		//生成记录+保存当前任务seq
		
		
		if(opt !=null && opt.indexOf('r') !=-1) {
			// Any 'r' anywhere in opt, e.g. "rx", selects the async path.
			async = true;
		}
		if(async) {	
			AbstractTask task = this.ts.createSplTask( null,userId, token, splx, p, opt, 5, -1, -1, -1, -1, -1, -1);
			TaskExecThread currExecThread = new TaskExecThread();
			Object tlock = new Object();
			// Holding tlock through setup and start means anything in the thread that synchronizes
			// on tlock waits until this block ends.
			synchronized(tlock) {
				currExecThread.setTlock(tlock);
				currExecThread.setTask(task);
				currExecThread.setStartTime(System.currentTimeMillis());
				ExecTimeoutMonitor mo = new ExecTimeoutMonitor();
				//当前任务超时时间
				Monitor tt = null;
				// With no timeout the monitor gets 9999 * 1000 = 9999000 after the thread's start
				// time.
				if(timeout==null)
					tt = mo.init(token,currExecThread.getStartTime(),9999l*1000l,currExecThread,seq);
				else
					tt = mo.init(token,currExecThread.getStartTime(),timeout*1000l,currExecThread,seq);
				
				WrappedThreadInfo wrappedTomcatThread = new WrappedThreadInfo(tt, task);
				
				try {
					QVM.instance().setCurrentTaskThread(wrappedTomcatThread);
					
				}catch(RuntimeException r) {
					Logger.info(r);
					// If QVM refuses the registration, the monitor is stopped and interrupted
					// before the task thread starts, and the exception propagates.
					tt.stopThread();//启动子线程前stop
					tt.interrupt();
					throw r;
					
				}
				currExecThread.start();
				Logger.info("currExecThread start, return");
			}
			// Replies ok right away; the task's outcome is not part of this response.
			Map<String,Object> m = new HashMap<>();
			m.put("result", ResultJson.ok());
			ReplyUtil.commonReply(response, m);
				return;
		}else {
			
			try {
				// Parks the task for a later /customExec call keyed by token and seq.
				SyncExecMemory.addSplxExecTask(token, seq, splx, p,opt,userId,null,null,timeout,false);
			} catch (Exception e) {
				Logger.info(e);
				ReplyUtil.commonReply(response, null,e);
				return ;
			}
			
			Map<String,Object> m = new HashMap<>();
			// The reply looks like {"taskSeq":"<seq>"}, the value the caller sends back as
			// taskSeq.
			m.put("result", "{\"taskSeq\":\""+seq+ "\"}");
			ReplyUtil.commonReply(response, m);
			return;
		}
	}
	
	/**
	 * Second stage of a non-async exec: runs the parked task and waits for it inside this request.
	 */
	@RequestMapping(value = "/customExec", produces = "text/plain;charset=UTF-8")
	public void customExec(HttpServletResponse res,String taskSeq,String token,Integer timeout) {
		Object obj = null;
		String msg = null;
		try{

			SplxExecTaskInfo mem = (SplxExecTaskInfo)SyncExecMemory.getTaskInfoForExec(token,taskSeq);
			
			ExecTimeoutMonitor mo = new ExecTimeoutMonitor();
			//当前任务超时时间
			Monitor tt = null;
			if(timeout==null) {
				// Default of 2147483; times 1000 gives 2147483000, just below Integer.MAX_VALUE
				// (2147483647).
				timeout = 2147483;
			}
			mem.setRunning();
			SplTaskExecWorker worker = new SplTaskExecWorker("seq_"+taskSeq+"_in_"+System.currentTimeMillis()+Thread.currentThread().getName());
			worker.setMem(mem);
			worker.setTaskSeq(taskSeq);
			worker.setToken(token);
			
			// A tasktime stored with the parked task takes precedence over the request's timeout.
			if(mem.tasktime==null)
				tt = mo.init(token,System.currentTimeMillis(),timeout*1000l,worker,taskSeq);
			else
				tt = mo.init(token,System.currentTimeMillis(),mem.tasktime*1000l,worker,taskSeq);
			WrappedThreadInfo wrappedTomcatThread = new WrappedThreadInfo(tt, mem);
			
			try {
				QVM.instance().setCurrentTaskThread(wrappedTomcatThread);
				
			}catch(RuntimeException r) {
				Logger.info(r);
				tt.stopThread();//启动子线程前stop
				tt.interrupt();
				throw r;
				
			}
			worker.start();
			try {
				// Blocks until the worker ends; an interrupt is only logged, and the code goes on
				// to read the worker's error or result.
				worker.join();
			} catch (InterruptedException e1) {
				Logger.info("joined worker interrupted");
			}
			
			Throwable error = worker.getError();
			if(error!=null) {
				Logger.info(error);
				// Wrapping sends the worker's error into the catch below, which notifies QVS with
				// status -1.
				throw new RuntimeException(error);
			}
			obj = worker.getResult();
			
			
			// The message only tells a null result from a value; both cases notify QVS with status
			// 0.
			if(obj == null) {
				msg = "returned null";
			}else {
				msg = "returned";
			}
			Map<String,Object> map = new HashMap<>();
			map.put("result",obj );
			//标识完成
			QvsUtil.notifyQVS(token, taskSeq, msg,0);
			Logger.info("tasklog finished, now reply :"+taskSeq+",token:"+token);

			ReplyUtil.commonReply(res, map);
			
		}catch(Exception e){
			QvsUtil.notifyQVS(token, taskSeq, e.getMessage(),-1);
			Logger.info(e);
			//标识完成
			Logger.info("tasklog finished, now reply :"+taskSeq+",token:"+token);
			ReplyUtil.commonReply(res, null,e);
		}finally{
			try{
				// Runs after success or failure, clearing QVM's entry for taskSeq; errors here are
				// swallowed so the reply already sent stands.
				QVM.instance().finishCurrentThread(taskSeq);
				QVM.instance().deleteCurrentThread(taskSeq);
				
			}catch(Exception e2){}
		}
	}
}
