/*
 * Accepts JDBC-side requests that run a serialized script or a database metadata lookup (tables,
 * columns, procedures, procedure columns, script parameter names) under the caller's token. Each
 * endpoint makes a UUID task sequence and calls beforeExe, which checks the token, claims the
 * single global working flag and records the task. It then stores an ExecTaskInfo in
 * SyncExecMemory. Metadata endpoints then call service at once within the same request. splTask
 * only queues the script and replies with taskSeq, which /exec later takes with the token to fetch
 * and run it. exec runs each task on its own worker thread under a timeout monitor and blocks
 * until it ends.
 */
package com.quatafen.ecloud.vm.controller;

import com.quatafen.common.Logger;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.vm.QVM;
import com.quatafen.ecloud.vm.common.entity.ExecTaskInfo;
import com.quatafen.ecloud.vm.common.entity.GetColumnsExecTaskInfo;
import com.quatafen.ecloud.vm.common.entity.GetProcedureColumnsExecTaskInfo;
import com.quatafen.ecloud.vm.common.entity.GetProceduresExecTaskInfo;
import com.quatafen.ecloud.vm.common.entity.GetSplParamNamesExecTaskInfo;
import com.quatafen.ecloud.vm.common.entity.GetTablesExecTaskInfo;
import com.quatafen.ecloud.vm.common.entity.SplxExecTaskInfo;
import com.quatafen.ecloud.vm.config.AutoConfig;
import com.quatafen.ecloud.vm.config.Consts;
import com.quatafen.ecloud.vm.task.ExecTimeoutMonitor;
import com.quatafen.ecloud.vm.task.JDBCTaskExecWorker;
import com.quatafen.ecloud.vm.task.JDBCTaskExecWorker2;
import com.quatafen.ecloud.vm.task.Monitor;
import com.quatafen.ecloud.vm.task.SyncExecMemory;
import com.quatafen.ecloud.vm.task.TaskService;
import com.quatafen.ecloud.vm.task.WrappedThreadInfo;
import com.quatafen.ecloud.vm.task.item.GetColumnsTask;
import com.quatafen.ecloud.vm.task.item.GetProcedureColumnsTask;
import com.quatafen.ecloud.vm.task.item.GetProceduresTask;
import com.quatafen.ecloud.vm.task.item.GetSplParamNamesTask;
import com.quatafen.ecloud.vm.task.item.GetTablesTask;
import com.quatafen.ecloud.vm.task.item.SplTask4JDBC;
import com.quatafen.ecloud.vm.util.QvsUtil;
import com.quatafen.ecloud.vm.util.ReplyUtil;
import com.quatafen.ecloud.vm.util.ResultJson;
import com.quatafen.ecloud.vm.util.SPLFileUtil;
import com.quatafen.expression.fn.CreateUUID;
import com.quatafen.ide.custom.server.ServerAsk;
import com.quatafen.ide.custom.server.ServerReply;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 数据库任务相关
 *
 */
@Controller
@RequestMapping("/jdbc/task/")
public class JDBCTaskController {

	/**
	 * Used by beforeExe to record each task with its sequence, info string, start time and token.
	 */
	@Autowired
	TaskService service; // 注入任务服务
	@Autowired
	AutoConfig ac; // 注入自动配置

	/**
	 * 发送脚本序列化对象
	 * 
	 * @param request
	 * @param res
	 * @throws Exception
	 */
	@RequestMapping("/splTask")
	@ResponseBody
	public void splTask(HttpServletRequest request, HttpServletResponse res)
			throws Exception {
		Logger.info(Thread.currentThread().getName());
		Logger.info(this);
		Logger.info("jtc start");
		// The generated UUID is the key that ties together the task record, the SyncExecMemory
		// entry, the current-task notice and the reply.
		String seq = new CreateUUID().calculate(null).toString();
		ObjectInputStream ois = null;
		String spl = null;// 脚本内容
		Sequence params = new Sequence(); // 脚本运算参数
		String token = null;
		Integer taskTime = null;
		Boolean jdbcx = null;// 数据库连接的x参数，大数据集的情况，暂时不开放给用户，内部使用
		String option = null;
		String userId = null;
		ServerAsk ask = null;
		// Stays 0 when the request carries no "timeout" attribute; that value is still passed on
		// to the queued task.
		Integer jctimeout = 0;

		/*
		 * 读取序列化对象，初始化脚本和相关参数spl,params
		 */
		try {
			// Overriding resolveClass lets every class named in the stream be checked before it is
			// loaded. This covers nested field and array types as well as the top-level object.
			ois = new ObjectInputStream(new BufferedInputStream(
					request.getInputStream())) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					// A rejected name throws InvalidClassException, which the outer catch turns
					// into an error reply.
					if (!isAllowedClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"class not allowed");
					}
					return super.resolveClass(desc);
				}
			};
			// Any object other than a ServerAsk fails the cast with ClassCastException, which is
			// handled by the same catch.
			Object o = ois.readObject();
			ask = (ServerAsk) o; // 发送序列化对象
			Object jctimeout_obj = ask.getAttr("timeout");
			if (jctimeout_obj != null) {
				// A "timeout" attribute that is not an Integer throws ClassCastException and ends
				// the request with an error reply.
				jctimeout = (Integer) jctimeout_obj;
			}
			// These asserts only run with -ea. Without it, a missing "spl" or "token" gives a
			// NullPointerException at toString below, which the catch reports instead.
			assert ask.getAttr("spl") != null;
			assert ask.getAttr("token") != null;
			spl = ask.getAttr("spl").toString();
			if (ask.getAttr("params") != null) {
				// When "params" is absent, the empty Sequence made above is kept.
				params = SPLFileUtil.paramStringToSequence(ask.getAttr("params").toString());
			}
			// May stay null when the attribute is absent; it is reduced to a primitive below.
			jdbcx = (Boolean) ask.getAttr("jdbcx");
			token = ask.getAttr("token").toString();
			if (ask.getAttr("tasktime") != null) {
				taskTime = (Integer) ask.getAttr("tasktime");
			}
		} catch (Exception e) {
			// Failing here returns before beforeExe, so the working flag has not been claimed and
			// needs no reset.
			Logger.info(e);
			ReplyUtil.commonReply(res, null, e);
			return;
		}
		// 记录任务列表
		String taskInfo = "*";
		// stream option
		String storeOption = null;
		// If the token check fails, beforeExe does not throw. It returns the error JSON string,
		// which then flows into the queued task as storeOption.
		try {
			storeOption = beforeExe(taskInfo, token, seq);
		} catch (Exception e) {
			ReplyUtil.commonReply(res, null, e);
			return;
		}
		// A missing jdbcx attribute counts as false.
		boolean jdbcxb = false;
		if (jdbcx != null) {
			jdbcxb = jdbcx.booleanValue();
		}
		Logger.info("controller jdbcx :" + jdbcxb);
		// 将任务放入任务列表
		SyncExecMemory.addSplxExecTask(token, seq, spl, params, option, userId,
				storeOption, jctimeout, taskTime, jdbcxb);
		// 响应请求
		Map<String, Object> map = new HashMap<String, Object>();
		// The script is only queued here; the caller gets just the sequence to pass with its token
		// to /exec.
		map.put("taskSeq", seq);
		ReplyUtil.commonReply(res, map);
		Logger.info("reply");
	}

	/**
	 * 查看JDBC连接中的字段信息
	 * 
	 * @param request
	 * @param res
	 * @param t_pattern
	 *            表名匹配模式
	 * @param c_pattern
	 *            字段名匹配模式
	 * @throws Exception
	 */
	@RequestMapping(value = "/getColumnsTask", produces = { "application/json;charset=UTF-8" })
	@ResponseBody
	public void getColumnsTask(HttpServletRequest request,
			HttpServletResponse res, String t_pattern, String c_pattern,
			String token, String userId) throws Exception {

		// Used for the task record and, prefixed with "jdbc:", as the current-task text; e.g.
		// t_pattern "EMP%" with c_pattern absent gives "getColumnsTask|EMP%|null".
		String taskInfo = "getColumnsTask|" + t_pattern + "|" + c_pattern;
		String seq = new CreateUUID().calculate(null).toString();
		String storeOption = null;

		try {
			// Must come before the task is stored, since it claims the working flag that keeps a
			// second task from starting concurrently.
			storeOption = beforeExe(taskInfo, token, seq);
		} catch (Exception e) {
			ReplyUtil.commonReply(res, null, e);
			return;
		}
		// Stored so that service can fetch the task again by token and sequence.
		ExecTaskInfo eti = new GetColumnsExecTaskInfo(token, seq, t_pattern,
				c_pattern, userId, storeOption);
		SyncExecMemory.add(eti);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("taskSeq", seq);
		// Runs the task synchronously in this request thread and writes the reply; nothing is
		// written to res before this call.
		this.service(request, res, token, seq);
	}

	/**
	 * 查看JDBC连接中是否有表存储过程信息
	 * 
	 * @param request
	 * @param res
	 * @param p_pattern
	 *            存储过程名匹配模式
	 * @param c_pattern
	 *            存储过程字段名匹配模式
	 * @throws Exception
	 */
	@RequestMapping(value = "/getProcedureColumnsTask", produces = { "application/json;charset=UTF-8" })
	@ResponseBody
	public void getProcedureColumnsTask(HttpServletRequest request,
			HttpServletResponse res, String p_pattern, String c_pattern,
			String token, String userId) throws Exception {

		// Same flow as getColumnsTask, with procedure and column patterns in the info string.
		String taskInfo = "getProcedureColumnsTask|" + p_pattern + "|"
				+ c_pattern;
		String seq = new CreateUUID().calculate(null).toString();
		String storeOption = null;

		try {
			storeOption = beforeExe(taskInfo, token, seq);
		} catch (Exception e) {
			ReplyUtil.commonReply(res, null, e);
			return;
		}
		// The procedure pattern comes before the column pattern in the constructor.
		ExecTaskInfo eti = new GetProcedureColumnsExecTaskInfo(token, seq,
				p_pattern, c_pattern, userId, storeOption);
		SyncExecMemory.add(eti);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("taskSeq", seq);
		this.service(request, res, token, seq);
	}

	/**
	 * 查看JDBC连接中是否有表存储过程信息
	 * 
	 * @param request
	 * @param res
	 * @param pattern
	 *            存储过程名匹配模式
	 * @throws Exception
	 */
	@RequestMapping(value = "/getProceduresTask", produces = { "application/json;charset=UTF-8" })
	@ResponseBody
	public void getProceduresTask(HttpServletRequest request,
			HttpServletResponse res, String pattern, String token, String userId)
			throws Exception {

		// Only one pattern goes into the info string, e.g. "getProceduresTask|P%".
		String taskInfo = "getProceduresTask|" + pattern;
		String seq = new CreateUUID().calculate(null).toString();
		String storeOption = null;

		try {
			storeOption = beforeExe(taskInfo, token, seq);
		} catch (Exception e) {
			ReplyUtil.commonReply(res, null, e);
			return;
		}
		ExecTaskInfo eti = new GetProceduresExecTaskInfo(token, seq, pattern,
				userId, storeOption);
		SyncExecMemory.add(eti);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("taskSeq", seq);
		this.service(request, res, token, seq);
	}

	/**
	 * 查看JDBC连接中是否有对应的表或者视图
	 * 
	 * @param request
	 * @param res
	 * @param pattern
	 *            表名匹配模式
	 * @param types
	 *            表或者视图类型，TABLE/VIEW
	 * @throws Exception
	 */
	@RequestMapping(value = "/getTablesTask", produces = { "application/json;charset=UTF-8" })
	@ResponseBody
	public void getTablesTask(HttpServletRequest request,
			HttpServletResponse res, String pattern, String types,
			String token, String userId) throws Exception {

		// The info string lists pattern before types, but the constructor below takes types first.
		String taskInfo = "getTablesTask|" + pattern + "|" + types;
		String seq = new CreateUUID().calculate(null).toString();
		String storeOption = null;

		try {
			storeOption = beforeExe(taskInfo, token, seq);
		} catch (Exception e) {
			ReplyUtil.commonReply(res, null, e);
			return;
		}
		// Argument order is token, seq, types, pattern.
		ExecTaskInfo eti = new GetTablesExecTaskInfo(token, seq, types,
				pattern, userId, storeOption);
		SyncExecMemory.add(eti);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("taskSeq", seq);
		this.service(request, res, token, seq);
	}

	/**
	 * 获取脚本参数名列表
	 * 
	 * @param request
	 * @param res
	 * @param spl
	 *            脚本
	 * @throws Exception
	 */
	@RequestMapping(value = "/getSplParamNamesTask", produces = { "application/json;charset=UTF-8" })
	@ResponseBody
	public void getSplParamNamesTask(HttpServletRequest request,
			HttpServletResponse res, String spl, String token, String userId)
			throws Exception {

		// The whole script text becomes part of the info string, so a long script gives a long
		// task record.
		String taskInfo = "getSplParamNamesTask|" + spl;
		String seq = new CreateUUID().calculate(null).toString();
		String storeOption = null;

		try {
			storeOption = beforeExe(taskInfo, token, seq);
		} catch (Exception e) {
			ReplyUtil.commonReply(res, null, e);
			return;
		}
		// Stored like the other metadata tasks and run at once through service.
		ExecTaskInfo eti = new GetSplParamNamesExecTaskInfo(token, seq, spl,
				userId, storeOption);
		SyncExecMemory.add(eti);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("taskSeq", seq);
		this.service(request, res, token, seq);
	}

	/**
	 * 判断序列化对象中的类是否允许读取
	 * 
	 * @param name
	 * @return
	 */
	static boolean isAllowedClass(String name) {
		// Works on JVM class names as given by ObjectStreamClass. Array names begin with one '['
		// per dimension, followed by a primitive letter or by L...; around a class name.
		String n = name;
		boolean array = false;
		// Each leading '[' is removed; e.g. "[[I" becomes "I" with array set.
		while (n.startsWith("[")) {
			n = n.substring(1);
			array = true;
		}
		// A single letter left after array prefixes is a primitive element type, so "[I" or "[[J"
		// is allowed.
		if (array && n.length() == 1) {
			return true;
		}
		// "[Ljava.lang.String;" becomes "java.lang.String", so object arrays are judged by their
		// element class.
		if (array && n.startsWith("L") && n.endsWith(";")) {
			n = n.substring(1, n.length() - 1);
		}
		// A name with no dot gets an empty package, which matches none of the allowed ones.
		int idx = n.lastIndexOf('.');
		String pkg = idx < 0 ? "" : n.substring(0, idx);
		// The match is exact, so a subpackage such as java.util.concurrent is rejected even though
		// java.util is allowed.
		return pkg.equals("java.lang") || pkg.equals("java.util")
				|| pkg.equals("com.quatafen.ide.custom.server");
	}

	/**
	 * 在执行前，需要做一堆检查
	 * 
	 * @param taskInfo
	 * @param token
	 * @param seq
	 * @return
	 * @throws Exception
	 */
	private String beforeExe(String taskInfo, String token, String seq)
			throws Exception {
		// Call order matters: token check, check for an already pending task for the token, claim
		// the working flag, record, then announce the current task. Only the last step releases
		// the flag on failure.
		Logger.info("jtc beforeExe");
		// 检查token
		try {
			Logger.info("check token");
			Logger.info(token);
			// A mismatch is caught just below and turned into an error JSON string that becomes
			// the return value.
			QVM.instance().checkTokenMatch(token);
		} catch (Exception e) {
			return ResultJson.createErrorJson(e.getMessage()).toString();
		}
		// Runs before the flag is claimed, so if it throws, the worker stays free.
		SyncExecMemory.checkTaskInfoForExecByToken(token);
		// 需要对各种全局变量操作加锁
		synchronized (Consts.instance().QVM_LOKCER_WORK) {
			// 检查并设置worker状态
			if (Consts.instance().isWorking()) {
				// Throwing inside the synchronized block leaves the flag untouched, so the task
				// already running keeps it.
				throw new RuntimeException("qvm busy");
			}
			// Setting the flag while still holding the lock makes check-and-set atomic between
			// concurrent requests.
			Consts.instance().setWorking();
		}
		// 记录任务
		Logger.info("jtc record");
		// The start time is stored as a millisecond string, with "-1" passed as the fourth value.
		service.record(seq, taskInfo, System.currentTimeMillis() + "", "-1",
				token);
		String storeOption = null;

		Logger.info("jtc send setcurrenttask");
		try {
			// The task text sent here is "jdbc:" plus taskInfo, e.g. "jdbc:*" for script tasks.
			QvsUtil.setCurrTask(token, seq, "jdbc:" + taskInfo);
		} catch (Exception e) {
			Logger.info(e);
			// Frees the flag claimed above so a failed notice does not leave the worker marked
			// busy.
			Consts.instance().setReady();
			throw e;
		}
		Logger.info("jtc end setcurrenttask");
		// On the normal path this is null; only the token-failure path returns a non-null value.
		return storeOption;
	}

	@RequestMapping("/exec")
	@ResponseBody
	public void service(HttpServletRequest request, HttpServletResponse res,
			String token, String taskSeq) {
		Logger.info(Thread.currentThread().getName());
		// Fetches the task stored under this token and sequence; it is the same object the
		// endpoint created or splTask queued.
		ExecTaskInfo ti = SyncExecMemory.getTaskInfoForExec(token, taskSeq);

		Object o = null;
		try {
			Logger.info("jdbc exec task " + taskSeq);
			// Errors from the worker thread come back wrapped in RuntimeException and are answered
			// as an error reply.
			o = exec(ti);
		} catch (Exception e) {
			Logger.info(e);
			ReplyUtil.commonReply(res, null, e);
			return;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		// The worker's result, possibly null, is sent under the key "result".
		map.put("result", o);
		ServerReply commonReply = ReplyUtil.commonReply(res, map);
		Logger.info("jdbc controller fin commonReply"
				+ commonReply.getAttr("result"));
	}

	/**
	 * 执行任务的主要逻辑<br>
	 * 在单独的工作线程中执行任务，当前线程等待其结束，<br>
	 * 同时由超时监控在超过指定时间时停止工作线程<br>
	 * 
	 * @return
	 */
	private Object exec(ExecTaskInfo ti) {
		// Blocks the request thread until the worker thread ends. It picks the branch by the
		// task's concrete class, and a type that matches none of the branches returns null.
		Object o = null;

		Logger.info("jtc exec " + ti.getClass().getName());
		// 检查token
		QVM.instance().checkTokenMatch(ti.getToken());
		// 修改状态：准备开始执行
		ti.setRunning();
		// Only script tasks use JDBCTaskExecWorker, optional cursor and task timeouts, and
		// setCurrentJDBCSplTask; all metadata branches share one fixed pattern.
		if (ti instanceof SplxExecTaskInfo) {
			SplxExecTaskInfo eti = (SplxExecTaskInfo) ti;
			// 执行解析
			SplTask4JDBC tt1 = new SplTask4JDBC();
			tt1.setUserId(eti.userId);
			// Every branch passes -1 for all six bounds.
			tt1.setBetween(-1, -1, -1, -1, -1, -1);
			tt1.setOption(eti.opt);
			tt1.setParams(eti.params);
			tt1.setSplFile(eti.splFile);
			tt1.setToken(eti.token);
			tt1.setSopt(eti.storeOption);
			tt1.setJdbcx(eti.jdbcx);
			tt1.setSeq(eti.taskSeq);
			// jctimeout is 0 rather than null when the request had no timeout attribute, so this
			// setter still runs in that case.
			if (eti.jctimeout != null) {
				tt1.setJDBCCursorTimeout(eti.jctimeout);
			}
			if(eti.tasktime != null){
				tt1.setTaskTimeout(eti.tasktime);
			}
			// 执行监控
			ExecTimeoutMonitor mo = new ExecTimeoutMonitor();
			// The thread name joins the sequence, the current time and the request thread's name,
			// e.g. "seq_<uuid>_in_1700000000000http-nio-1".
			JDBCTaskExecWorker worker = new JDBCTaskExecWorker("seq_"
					+ eti.taskSeq + "_in_" + System.currentTimeMillis()
					+ Thread.currentThread().getName());
			Logger.info("****jdbc splx task with x option " + eti.jdbcx);
			Monitor tt = null;
			// Without tasktime the monitor gets 9999000 ms; with it, seconds become milliseconds,
			// e.g. tasktime 30 gives 30000 ms.
			if (eti.tasktime == null) {
				tt = mo.init(eti.token, System.currentTimeMillis(),
						9999000L, worker, null);
			} else {
				tt = mo.init(eti.token, System.currentTimeMillis(),
						eti.tasktime * 1000L, worker, null);
			}
			// 设置执行线程
			WrappedThreadInfo wrappedTomcatThread = new WrappedThreadInfo(tt,
					tt1);
			try {
				// If registering the task fails, the monitor is stopped and interrupted before
				// rethrowing, so it does not outlive a task that never starts.
				QVM.instance().setCurrentTaskThread(wrappedTomcatThread);
			} catch (RuntimeException e) {
				Logger.info(e);
				tt.stopThread();
				tt.interrupt();
				throw e;
			}
			// Exposes the running script task through QVM alongside the wrapped thread set just
			// before.
			QVM.instance().setCurrentJDBCSplTask(tt1);
			// 设置工作线程
			worker.setSplTask4JDBC(tt1);
			// The worker is configured fully before start, because it reads its task from its own
			// thread.
			worker.start();
			try {
				// An interrupt here is only logged; the code still reads the error and result that
				// the worker has at that moment.
				worker.join();
			} catch (InterruptedException e) {
				Logger.info("joined worker interrupted");
			}
			// A recorded worker error is rethrown, so a failed task never returns a result.
			Throwable error = worker.getError();
			if (error != null) {
				throw new RuntimeException(error);
			}
			o = worker.getResult();
		} else if (ti instanceof GetTablesExecTaskInfo) {
			GetTablesExecTaskInfo eti = (GetTablesExecTaskInfo) ti;
			// 执行解析
			GetTablesTask tt = new GetTablesTask();
			// Metadata tasks get a fixed 120000 ms deadline from the monitor below, i.e. two
			// minutes, whatever the request sent.
			tt.setBetween(-1, -1, -1, -1, -1, -1);
			tt.setTableNamePattern(eti.pattern);
			tt.setTypes(eti.types);
			tt.setSeq(eti.taskSeq);
			tt.setUserId(eti.userId);
			tt.setToken(eti.token);
			tt.setSopt(eti.storeOption);
			// 执行监控
			ExecTimeoutMonitor mo = new ExecTimeoutMonitor();
			JDBCTaskExecWorker2 worker = new JDBCTaskExecWorker2("seq_"
					+ eti.taskSeq + "_in_" + System.currentTimeMillis()
					+ Thread.currentThread().getName());
			Monitor mm = null;
			// The monitor is given the worker thread so it can stop it when the deadline passes.
			mm = mo.init(eti.token, System.currentTimeMillis(),
					120000L, worker, null);
			WrappedThreadInfo wrappedTomcatThread = new WrappedThreadInfo(mm,
					tt);
			try {
				QVM.instance().setCurrentTaskThread(wrappedTomcatThread);
			} catch (RuntimeException e) {
				Logger.info(e);
				mm.stopThread();
				mm.interrupt();
				throw e;
			}
			// Unlike the script branch, no QVM current-JDBC-task setter is called for metadata
			// tasks.
			worker.setTask(tt);
			worker.start();
			try {
				worker.join();
			} catch (InterruptedException e) {
				Logger.info("joined worker interrupted");
			}
			Throwable error = worker.getError();
			if (error != null) {
				throw new RuntimeException(error);
			}
			// The result is whatever the worker stored; null is returned as is.
			o = worker.getResult();
		} else if (ti instanceof GetColumnsExecTaskInfo) {
			GetColumnsExecTaskInfo eti = (GetColumnsExecTaskInfo) ti;
			// 执行解析
			GetColumnsTask tt = new GetColumnsTask();
			// Same flow as the tables branch, with table and column patterns set on the task.
			tt.setBetween(-1, -1, -1, -1, -1, -1);
			tt.setTableNamePattern(eti.t_pattern);
			tt.setColumnNamePattern(eti.c_pattern);
			tt.setSeq(eti.taskSeq);
			tt.setUserId(eti.userId);
			tt.setToken(eti.token);
			tt.setSopt(eti.storeOption);
			// 执行监控
			ExecTimeoutMonitor mo = new ExecTimeoutMonitor();
			JDBCTaskExecWorker2 worker = new JDBCTaskExecWorker2("seq_"
					+ eti.taskSeq + "_in_" + System.currentTimeMillis()
					+ Thread.currentThread().getName());
			Monitor mm = null;
			mm = mo.init(eti.token, System.currentTimeMillis(),
					120000L, worker, null);
			WrappedThreadInfo wrappedTomcatThread = new WrappedThreadInfo(mm,
					tt);
			try {
				QVM.instance().setCurrentTaskThread(wrappedTomcatThread);
			} catch (RuntimeException e) {
				Logger.info(e);
				mm.stopThread();
				mm.interrupt();
				throw e;
			}
			worker.setTask(tt);
			worker.start();
			try {
				worker.join();
			} catch (InterruptedException e) {
				Logger.info("joined worker interrupted");
			}
			Throwable error = worker.getError();
			if (error != null) {
				throw new RuntimeException(error);
			}
			o = worker.getResult();
		} else if (ti instanceof GetProceduresExecTaskInfo) {
			GetProceduresExecTaskInfo eti = (GetProceduresExecTaskInfo) ti;
			// 执行解析
			GetProceduresTask tt = new GetProceduresTask();
			tt.setBetween(-1, -1, -1, -1, -1, -1);
			tt.setProcedureNamePattern(eti.pattern);
			tt.setSeq(eti.taskSeq);
			tt.setUserId(eti.userId);
			tt.setToken(eti.token);
			tt.setSopt(eti.storeOption);
			// 执行监控
			ExecTimeoutMonitor mo = new ExecTimeoutMonitor();
			JDBCTaskExecWorker2 worker = new JDBCTaskExecWorker2("seq_"
					+ eti.taskSeq + "_in_" + System.currentTimeMillis()
					+ Thread.currentThread().getName());
			Monitor mm = null;
			mm = mo.init(eti.token, System.currentTimeMillis(),
					120000L, worker, null);
			WrappedThreadInfo wrappedTomcatThread = new WrappedThreadInfo(mm,
					tt);
			try {
				QVM.instance().setCurrentTaskThread(wrappedTomcatThread);
			} catch (RuntimeException e) {
				Logger.info(e);
				mm.stopThread();
				mm.interrupt();
				throw e;
			}
			worker.setTask(tt);
			worker.start();
			try {
				worker.join();
			} catch (InterruptedException e) {
				Logger.info("joined worker interrupted");
			}
			Throwable error = worker.getError();
			if (error != null) {
				throw new RuntimeException(error);
			}
			o = worker.getResult();
		} else if (ti instanceof GetProcedureColumnsExecTaskInfo) {
			GetProcedureColumnsExecTaskInfo eti = (GetProcedureColumnsExecTaskInfo) ti;
			// 执行解析
			GetProcedureColumnsTask tt = new GetProcedureColumnsTask();
			tt.setBetween(-1, -1, -1, -1, -1, -1);
			tt.setProcedureNamePattern(eti.p_pattern);
			tt.setColumnNamePattern(eti.c_pattern);
			tt.setSeq(eti.taskSeq);
			tt.setUserId(eti.userId);
			tt.setToken(eti.token);
			tt.setSopt(eti.storeOption);
			// 执行监控
			ExecTimeoutMonitor mo = new ExecTimeoutMonitor();
			JDBCTaskExecWorker2 worker = new JDBCTaskExecWorker2("seq_"
					+ eti.taskSeq + "_in_" + System.currentTimeMillis()
					+ Thread.currentThread().getName());
			Monitor mm = null;
			mm = mo.init(eti.token, System.currentTimeMillis(),
					120000L, worker, null);
			WrappedThreadInfo wrappedTomcatThread = new WrappedThreadInfo(mm,
					tt);
			try {
				QVM.instance().setCurrentTaskThread(wrappedTomcatThread);
			} catch (RuntimeException e) {
				Logger.info(e);
				mm.stopThread();
				mm.interrupt();
				throw e;
			}
			worker.setTask(tt);
			worker.start();
			try {
				worker.join();
			} catch (InterruptedException e) {
				Logger.info("joined worker interrupted");
			}
			Throwable error = worker.getError();
			if (error != null) {
				throw new RuntimeException(error);
			}
			o = worker.getResult();
		} else if (ti instanceof GetSplParamNamesExecTaskInfo) {
			GetSplParamNamesExecTaskInfo eti = (GetSplParamNamesExecTaskInfo) ti;
			// 执行解析
			GetSplParamNamesTask tt = new GetSplParamNamesTask();
			// The script text is set before the shared settings; the flow is otherwise the same as
			// the other metadata branches.
			tt.setSpl(eti.spl);
			tt.setBetween(-1, -1, -1, -1, -1, -1);
			tt.setSeq(eti.taskSeq);
			tt.setUserId(eti.userId);
			tt.setToken(eti.token);
			tt.setSopt(eti.storeOption);
			// 执行监控
			ExecTimeoutMonitor mo = new ExecTimeoutMonitor();
			JDBCTaskExecWorker2 worker = new JDBCTaskExecWorker2("seq_"
					+ eti.taskSeq + "_in_" + System.currentTimeMillis()
					+ Thread.currentThread().getName());
			Monitor mm = null;
			mm = mo.init(eti.token, System.currentTimeMillis(),
					120000L, worker, null);
			WrappedThreadInfo wrappedTomcatThread = new WrappedThreadInfo(mm,
					tt);
			try {
				QVM.instance().setCurrentTaskThread(wrappedTomcatThread);
			} catch (RuntimeException e) {
				Logger.info(e);
				mm.stopThread();
				mm.interrupt();
				throw e;
			}
			worker.setTask(tt);
			worker.start();
			try {
				worker.join();
			} catch (InterruptedException e) {
				Logger.info("joined worker interrupted");
			}
			Throwable error = worker.getError();
			if (error != null) {
				throw new RuntimeException(error);
			}
			o = worker.getResult();
		}
		// Logs the result by string conversion, so a large result gives a long log line.
		Logger.info("jdbc " + o);
		return o;
	}

}
