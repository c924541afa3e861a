/*
 * Task management endpoints under /task: listing records and history, cancelling or releasing a
 * task, and closing the node. Cancel, release and close all check the token with QVM first. Close
 * also resets the node's token and ready state and stops the current JDBC or synchronous task. Its
 * finally block always logs the token out with QVS and closes the store provider. Every endpoint
 * returns a JSON string built by ResultJson.
 */
package com.quatafen.ecloud.vm.controller;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.vm.QVM;
import com.quatafen.ecloud.vm.config.AutoConfig;
import com.quatafen.ecloud.vm.config.Consts;
import com.quatafen.ecloud.vm.task.TaskService;
import com.quatafen.ecloud.vm.task.WrappedThreadInfo;
import com.quatafen.ecloud.vm.task.item.SplTask4JDBC;
import com.quatafen.ecloud.vm.util.QvsUtil;
import com.quatafen.ecloud.vm.util.ResultJson;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 
 * 任务管理interface
 * 
 */
@Controller
@RequestMapping("/task")
public class TaskController {
	@Autowired
	TaskService service;

	@Autowired
	AutoConfig ac;

	/**
	 * addSplTask的默认请求方式
	 * 
	 * @return jobId
	 */
	public String splTask(HttpServletRequest request, String userId, String token, String splx, String params,
			String opt, String storeOption) throws Exception {
		// Calls the public addSplTask with cycle "5" and "-" for d1 and d2.
		return addSplTask(userId, token, splx, params, opt, "5", "-", "-", storeOption);
	}


	/**
	 * 
	 * @param userId
	 * @param token
	 * @param splname spl路径
	 * @param params spl参数
	 * @param opt 执行参数
	 * @param cycle 解析失败时取5
	 * @param d1
	 * @param d2
	 * @param storeOption
	 * @return
	 * @throws Exception
	 */
	public String addSplTask(String userId, String token, String splname, String params, String opt, String cycle,
			String d1, String d2, String storeOption) throws Exception {
		String id = "";
		try {
			int cycle_int = 5;
			try{
				// A cycle that does not parse as an integer, such as "abc" or null, leaves the
				// default of 5.
				cycle_int = Integer.parseInt(cycle);
			}catch(Exception e){}
			id = addSplTask(storeOption, userId, token, splname, params, opt, cycle_int, d1, d2);
		} catch (Exception e) {
			e.printStackTrace();
			return ResultJson.createErrorJson_trim(e.getMessage());
		}
		return ResultJson.createOkJson(id).toString();
	}
	
	private String addSplTask(String storeOption,String userId, String token, String splname, String encodedParamsJsonStr, String opt,
			int cycle, String d1, String d2) throws Exception{
		return null;
	}
	
	
	@RequestMapping(value = "/recordlist", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public String listRecord() throws Exception {
		return this.service.listRecord();
	}
	
	@RequestMapping(value = "/historylist", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public String listHistory() throws Exception {
		return this.service.listHistory();
	}
	
	/**
	 * 
	 * 取消任务
	 * @param token
	 * @param taskSeq
	 * @return
	 */
	@RequestMapping(value = "/cancel", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public String cancel(String token, String taskSeq) {
		try {
			// Cancelling is only attempted once the token matches; otherwise the error message
			// comes back as JSON.
			QVM.instance().checkTokenMatch(token);
			this.service.cancelTask(token,taskSeq);
		} catch (Exception e) {
			Logger.info(e);
			return ResultJson.createErrorJson_trim(e.getMessage());
		}
		return ResultJson.ok();
	}
	
	
	/**
	 * 用户释放任务
	 * @param token
	 * @param taskSeq
	 * @return
	 */
	@RequestMapping(value = "/release", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public String release(String token, String taskSeq) {
		try {
			// Same token check as cancel before the service releases the task.
			QVM.instance().checkTokenMatch(token);
			this.service.release(token,taskSeq);
		} catch (Exception e) {
			Logger.info(e);
			return ResultJson.createErrorJson_trim(e.getMessage());
		}
		return ResultJson.ok();
	}
	
	/**
	 * 
	 * 关闭节点任务
	 * @param token
	 * @param taskSeq
	 * @param clearCache
	 * @return
	 */
	@RequestMapping(value = "/close", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public String close(String token,String taskSeq, Boolean clearCache) {
		Logger.info("request close");
		try {
			// A token mismatch returns an error JSON here, but the outer finally still runs, so
			// logout and store closing happen even then.
			try {
				QVM.instance().checkTokenMatch(token);
			} catch (Exception e) {
				return ResultJson.createErrorJson(e.getMessage()).toString();
			}
			
			// Clears the node's token and marks it ready before any running task is stopped.
			ComputeEnv.instance().setQvaToken(null);
			Consts.instance().setReady();
			if( QVM.instance().isCurrJDBCSplTask()) {
				WrappedThreadInfo wrapt = QVM.instance().getCurrentTaskThread(taskSeq);
				boolean send = false;
				// An unfinished thread is reported to QVS with code -3, then cancelled and
				// unregistered; send records that QVS has already been told.
				if(wrapt !=null && !wrapt.isFinished()) {
					synchronized(Consts.instance().QVM_LOCKER_TASKLOG) {
						QvsUtil.notifyQVS(wrapt.getToken(), wrapt.getId(), "Connection closed manually",-3);
					}
					QVM.instance().cancelCurrentTask(taskSeq);
					QVM.instance().deleteCurrentThread(taskSeq);
					send = true;

				}
				SplTask4JDBC currentJDBCTask = QVM.instance().getCurrentJDBCTask();
				QVM.instance().closeJDBCSplTask();
				synchronized(Consts.instance().QVM_LOCKER_TASKLOG) {
					// The code-0 "closed" notice for the JDBC task is sent only when no -3 notice
					// went out above, so QVS gets exactly one of the two.
					if(!send)
						QvsUtil.notifyQVS(currentJDBCTask.getToken(),currentJDBCTask.getId(),"Connection closed manually",0);
				}
			}else {
				WrappedThreadInfo wrapt = QVM.instance().getCurrentTaskThread(taskSeq);
				// A synchronous call still running when the connection closes is only unregistered
				// here, under the task-log lock.
				if(wrapt!=null) {//同步调用尚未完成时，对方关闭了连接
					Logger.info("found running task when closing, try cancel");
					synchronized(Consts.instance().QVM_LOCKER_TASKLOG) {
						QVM.instance().deleteCurrentThread(taskSeq);
					}
				}
				
				
			}
			
			return ResultJson.ok();
		} catch (Exception e) {
			Logger.info(e);
			// Errors during close are logged and still answered with ok.
			return ResultJson.ok();
		}finally {
				try{
					JSONObject xlogout = QvsUtil.xlogout(token);
					// Any error in the logout reply is logged; a JSONException from reading the
					// reply is ignored.
					if(xlogout.get("error") != null) {
						Logger.info(xlogout.get("error").toString());
					}
				}catch(JSONException j) {
					
				}catch(Exception e){
					Logger.info(e);
				}
				StoreProvider storeProvider = QVM.getStoreProvider();
				if (storeProvider != null) {
					// Stored data is cleared only when clearCache is explicitly true; the provider
					// is closed whenever it exists.
					if (clearCache != null && clearCache == true) {
						storeProvider.clear();
					}
					storeProvider.close();
				}
				Logger.info("close ok");
		}
	}
}
