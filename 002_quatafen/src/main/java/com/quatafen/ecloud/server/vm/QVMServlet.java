/*
 * Runs this server as a task-running VM over HTTP. init wires a function controller to a shared
 * TaskService, which has a path helper and an AutoConfig rooted at a "qvm" folder under the server
 * home, and loads two function sets. Each request carries a serialized ServerAsk whose "action"
 * attribute picks a handler: "exec" and "customExec" go to the controller, "cancel" and "release"
 * go to the task service, and "close" tears down the current task through the QVM singleton. Every
 * handler except exec writes a JSON string and then closes the writer.
 */
package com.quatafen.ecloud.server.vm;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.server.QVS;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ecloud.util.InitialUtil;
import com.quatafen.ecloud.vm.QVM;
import com.quatafen.ecloud.vm.config.AutoConfig;
import com.quatafen.ecloud.vm.config.Consts;
import com.quatafen.ecloud.vm.controller.QVSFuncController;
import com.quatafen.ecloud.vm.task.TaskService;
import com.quatafen.ecloud.vm.task.WrappedThreadInfo;
import com.quatafen.ecloud.vm.task.item.SplTask4JDBC;
import com.quatafen.ecloud.vm.util.FilePathUtil;
import com.quatafen.ecloud.vm.util.QvsUtil;
import com.quatafen.ecloud.vm.util.ResultJson;
import com.quatafen.ide.custom.server.ServerAsk;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 用 QVS 直接作为 QVM 去跑
 * 
 */
public class QVMServlet extends HttpServlet {

	/**
	 * Both fields are set once in init and shared by all requests, so the controller runs tasks
	 * through the same TaskService that cancel and release act on.
	 */
	QVSFuncController funcController = null;
	TaskService taskService = null;

	@Override
	public void init() throws ServletException {
		funcController = new QVSFuncController();
		taskService = new TaskService();
		funcController.setTs(taskService);
		FilePathUtil fpu = new FilePathUtil();
		taskService.setFpu(fpu);
		// be like QVM service
		AutoConfig ac = new AutoConfig();
		taskService.setServer(ac);
		File home = QVS.getHome();
		// This directory becomes the AutoConfig root below, and mkdir creates only this last
		// level.
		File file = new File(home, "qvm");
		if (!file.exists()) {
			file.mkdir();
		}
		// Each load has its own try, so a failure in the first still lets the second run and init
		// goes on. The second catch logs a fixed message instead of the exception.
		try {
			Logger.info("load functions");
			InitialUtil.loadQvmMaintainFunctions();
			Logger.info("load functions 1");
		} catch (Throwable e1) {
			Logger.info(e1);
		}
		try {
			Logger.info("load functions");
			InitialUtil.loadAcloudFunctions();
			Logger.info("load functions 2, end");
		} catch (Throwable e1) {
			Logger.info("Functions already loaded 2");
		}
		ac.setRoot(file.getAbsolutePath());
		Logger.info(ac.getSYS_ROOT());
		Logger.info("*************QVS AS QVM");
	}

	public void service(ServletRequest req, ServletResponse res)
			throws ServletException, IOException {
		HttpServletRequest request = (HttpServletRequest) req;
		ObjectInputStream ois = null;
		ServerAsk ask = null;
		String token = null;
		String action = null;
		Integer timeout = null;
		// A missing or non-numeric parameter leaves timeout null. The deserialized request below
		// overwrites it if the read gets that far.
		try {
			timeout = Integer.parseInt(request.getParameter("timeout"));
		} catch (Exception e) {
		}
		// The request body must hold a serialized ServerAsk. If reading, casting or an attribute
		// lookup fails, the exception is logged and the variables keep what was read before the
		// failure.
		try {
			ois = ImUtils.newObjectInputStream(new BufferedInputStream(
					request.getInputStream()));
			Object o = ois.readObject();
			ask = (ServerAsk) o;
			token = ask.getAttr("token").toString();
			action = ask.getAttr("action").toString();
			timeout = (Integer) ask.getAttr("timeout");
		} catch (Exception e) {
			Logger.info(e);
		}
		request.setCharacterEncoding("UTF-8");// 设置编码
		// Every request sets this fixed token on the compute environment, and close resets it to
		// null.
		ComputeEnv.instance().setQvaToken("qvsAsQvm");


		if (action.equals("exec")) {
			Logger.info("qvs exec");
			exec(request, ask, (HttpServletResponse) res);
		}
		else if (action.equals("customExec")) {
			HttpServletResponse reponse = (HttpServletResponse) res;

			// For this action and the ones below, the task sequence and token come from query
			// parameters and replace the token read from the body.
			String taskSeq = request.getParameter("taskSeq");
			String timeout_s = request.getParameter("timeout");
			token = request.getParameter("token");
			// A missing timeout parameter becomes 0, while a non-numeric one throws
			// NumberFormatException out of service.
			timeout = timeout_s == null ? 0 : Integer.parseInt(timeout_s);

			customExec(reponse, taskSeq, token, timeout);
		} else if (action.equals("close")) {
			HttpServletResponse reponse = (HttpServletResponse) res;
			String taskSeq = request.getParameter("taskSeq");
			// parseBoolean returns false for a missing value, so the cache is only cleared when
			// the parameter is "true", in any letter case.
			Boolean clearCache = Boolean.parseBoolean(request.getParameter("clearCache"));
			token = request.getParameter("token");
			close(reponse, token, taskSeq, clearCache);
		} else if (action.equals("cancel")) {
			HttpServletResponse reponse = (HttpServletResponse) res;

			String taskSeq = request.getParameter("taskSeq");
			token = request.getParameter("token");
			cancel(reponse, token, taskSeq);
		} else if (action.equals("release")) {
			HttpServletResponse reponse = (HttpServletResponse) res;

			String taskSeq = request.getParameter("taskSeq");
			token = request.getParameter("token");
			release(reponse, token, taskSeq);
		}
		
	}
	
	public void exec(HttpServletRequest request, ServerAsk ask, HttpServletResponse response){
		funcController.exec(request, ask, response);
	}
	
	public void customExec(HttpServletResponse res, String taskSeq,
			String token, Integer timeout) {
		funcController.customExec(res, taskSeq, token, timeout);
	}
	
    /**
     * Both outcomes flush and close the writer: ok on success, or the trimmed exception message on
     * failure.
     */
    public void cancel(HttpServletResponse res, String token, String taskId) throws IOException {
        PrintWriter w = res.getWriter();
        try {
            Logger.info("request cancel");
            taskService.cancelTask(token, taskId);
        } catch (Exception e) {
            Logger.info(e);
            w.write(ResultJson.createErrorJson_trim(e.getMessage()));
            w.flush();
            w.close();
            return;
        }
        w.write(ResultJson.ok());
        w.flush();
        w.close();
    }
    
    /**
     * Follows the same reply pattern as cancel, with taskService.release doing the work.
     */
    public void release(HttpServletResponse res, String token, String taskSeq) throws IOException {
        PrintWriter w = res.getWriter();
        try {
        	taskService.release(token, taskSeq);
        } catch (Exception e) {
            Logger.info(e);
            w.write(ResultJson.createErrorJson_trim(e.getMessage()));
            w.flush();
            w.close();
            return;
        }
        w.write(ResultJson.ok());
        w.flush();
        w.close();
    }
	
	
	/**
	 * The token is checked first. On a mismatch the method writes an error and returns from inside
	 * the outer try, so the finally block still closes the store provider, and clears it when
	 * asked.
	 */
	public void close(HttpServletResponse res, String token, String taskId, Boolean clearCache ) throws IOException{
		PrintWriter w = res.getWriter();
		Logger.info("request close");
		String resultJson = null;
		try {
			try {
				QVM.instance().checkTokenMatch(token);
			} catch (Exception e) {
				resultJson = ResultJson.createErrorJson(e.getMessage()).toString();
				w.write(resultJson);
				w.flush();
				w.close();
				return;
			}
			ComputeEnv.instance().setQvaToken(null);
			Consts.instance().setReady();
			// JDBC script tasks also need closeJDBCSplTask. Other tasks only have their thread
			// entry removed.
			if ( QVM.instance().isCurrJDBCSplTask() ){
				WrappedThreadInfo wrapt = QVM.instance().getCurrentTaskThread(taskId);
				boolean send = false;
				// An unfinished thread gets a -3 notice, is cancelled and is removed, and send
				// then suppresses the later 0 notice. For example, a running thread yields one -3
				// notice, while a finished or absent thread yields one 0 notice for the current
				// JDBC task.
				if ( wrapt!=null && !wrapt.isFinished() ){
					//还在跑哦
					synchronized(Consts.instance().QVM_LOCKER_TASKLOG) {
						// Notices are sent while holding QVM_LOCKER_TASKLOG, which serializes them
						// with any other block synchronized on that lock.
						QvsUtil.notifyQVS(wrapt.getToken(), wrapt.getId(), "Connection closed manually", -3);
					}
					QVM.instance().cancelCurrentTask(taskId);
					QVM.instance().deleteCurrentThread(taskId);
					send = true;
				}
				Logger.info("jdbc spltask close manually");
				// The current JDBC task is captured before closeJDBCSplTask runs, and its token
				// and id are used for the notice after it.
				SplTask4JDBC currentJDBCTask = QVM.instance().getCurrentJDBCTask();
				QVM.instance().closeJDBCSplTask();
				synchronized(Consts.instance().QVM_LOCKER_TASKLOG) {
					if( !send ){
						QvsUtil.notifyQVS(currentJDBCTask.getToken(), currentJDBCTask.getId(), "Connection closed manually", 0);
					}
				}
			}else{
				// On this path any thread entry, finished or not, gets a -3 notice and is removed,
				// without calling cancelCurrentTask.
				WrappedThreadInfo wrapt = QVM.instance().getCurrentTaskThread(taskId);
				if ( wrapt!=null ){
					Logger.info("found running task when closing, try cancel");
					synchronized(Consts.instance().QVM_LOCKER_TASKLOG) {
						QvsUtil.notifyQVS(wrapt.getToken(), wrapt.getId(), "Connection closed manually", -3);
					}
					QVM.instance().deleteCurrentThread(taskId);
				}
			}
			resultJson =  ResultJson.ok();
		} catch (Exception e) {
			Logger.info(e);
			resultJson = ResultJson.createErrorJson(e.getMessage());
		}finally{
			StoreProvider storeProvider = QVM.getStoreProvider();
			if (storeProvider != null) {
				if (clearCache != null && clearCache) {
					storeProvider.clear();
				}
				storeProvider.close();
			}
			Logger.info("close ok");
		}
		// Reached only after the token check passes, with resultJson holding either ok or the
		// caught exception's message.
		w.write(resultJson);
		w.flush();
		w.close();
	}
	
	
}
