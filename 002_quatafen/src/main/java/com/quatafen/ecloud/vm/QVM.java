/*
 * Keeps process-wide state for running SPL scripts or JDBC expressions in one lazily created
 * instance: running task threads, the current JDBC SPL task, the store setup and per-user fields.
 * Off Qvs, task threads occupy a single slot; on Qvs they sit in a map keyed by sequence id.
 * Register, cancel, finish and delete all go through getCurrentTaskThread, so they follow the same
 * mode. execute opens auto-connect database sessions into the context, runs the work and closes
 * those sessions afterwards.
 */
package com.quatafen.ecloud.vm;

import com.quatafen.common.DBSession;
import com.quatafen.common.ISessionFactory;
import com.quatafen.common.Logger;
import com.quatafen.dm.Context;
import com.quatafen.dm.Env;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.vm.config.Consts;
import com.quatafen.ecloud.vm.jdbc.server.JDBCService;
import com.quatafen.ecloud.vm.service.SPLService;
import com.quatafen.ecloud.vm.task.WrappedThreadInfo;
import com.quatafen.ecloud.vm.task.item.SplTask4JDBC;
import com.quatafen.ecloud.vm.util.ServerMessageUtil;
import com.quatafen.ecloud.vm.util.StoreUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class QVM {
	private static QVM ins = null;
	private WrappedThreadInfo currentTaskThread;
	private Map<String, WrappedThreadInfo> currentTasks = new HashMap<String, WrappedThreadInfo>();
	private SplTask4JDBC currentTask;
	/**
	 * Also rebuilds the store setup from soJson; any failure is logged and null is returned
	 * instead of the instance.
	 */
	public static QVM instance(String soJson) {
		try {
			ins = instance();
			ins.setStore(soJson);
			return ins;
		} catch (Exception e) {
			Logger.info(e);
			return null;
		}
	}
	
	public static QVM instance() {
		if (ins == null)
			ins = new QVM();
		return ins;
	}

	private String desPriKey = null;
	private String userId;
	private Locale locale;

	/**
	 * 1000*60*2 = 120000 ms, i.e. two minutes.
	 */
	private static long waitTimeout = 1000*60*2;

	public void setStore(String soJson) throws Exception {
		// A null or "{}" JSON clears the default store provider. Anything else forces a new
		// provider and then builds the store option from the JSON.
		if (soJson != null && !soJson.equals("{}")) {
			StoreProvider storeProvider = getStoreProvider(true);
			if (storeProvider != null) {
				StoreUtil.createEnvStoreOption(storeProvider, soJson);
			}
		}else {
			RemoteStoreManager.instance().getDefault().setStoreProvider(null);
		}
	}

	public Object execute(String taskSeq, String splFile, Sequence params,
			String token, Integer to) {
		return execute(taskSeq, splFile, params, token, to, false);
	}
	
	public Object execute(String taskSeq, String splFile, Sequence params, String token, Integer to, Boolean x) {
	 	return execute(new Context(),taskSeq, splFile, params, token, to, x);
	}

	public String getInstanceId() {
		return Consts.instance().getInstanceId();
	}

	public static long getWaitTimeout() {
		return waitTimeout;
	}

	public static StoreProvider getStoreProvider() {
		return getStoreProvider(false);
	}

	public static StoreProvider getStoreProvider(boolean newInstance){
		// A new provider is made when newInstance is true or none exists yet. The value returned
		// is read back from ComputeEnv, not from the local variable.
		if(ComputeEnv.instance().getStoreProvider()==null || newInstance){
			StoreProvider storeProvider = null;
				storeProvider = StoreUtil.createStoreProvider();
				RemoteStoreManager.instance().getDefault().setStoreProvider(storeProvider);
		}
		return ComputeEnv.instance().getStoreProvider();
	}
	public static CacheSystem getCacheSystem() throws Exception{
		return RemoteStoreManager.instance().getDefault().getCacheSystem();
	}

	public WrappedThreadInfo getCurrentTaskThread(String seqId) {
		// Off Qvs there is one slot and seqId is ignored. On Qvs the map is keyed by each thread's
		// getId, so callers must pass that id.
		if (!ComputeEnv.instance().isOnQvs()){
			return currentTaskThread;
		}else{
			return currentTasks.get(seqId); 
		}
	}

	public void setCurrentTaskThread(WrappedThreadInfo currentTaskThread) {
		if (!ComputeEnv.instance().isOnQvs()){
			// Off Qvs only one task can be registered at a time, so deleteCurrentThread must clear
			// the slot before the next call or this throws.
			if (this.currentTaskThread != null) {
				throw new RuntimeException("Last task haven't finish yet.");
			}
			this.currentTaskThread = currentTaskThread;
		}else{
			currentTasks.put(currentTaskThread.getId(), currentTaskThread);
		}
	}

	/**
	 * Stops the monitor and then marks the thread finished; the entry stays registered until
	 * deleteCurrentThread removes it.
	 */
	public void cancelCurrentTask(String seqId) {
		Logger.info("cancel curr task thread id: "+seqId);
		WrappedThreadInfo currentTaskThread2 = getCurrentTaskThread(seqId);
		if(currentTaskThread2!=null) currentTaskThread2.stopMonitor();
		finishCurrentThread(seqId);
	}

	public void cancelCurrentTask() { cancelCurrentTask(null); }

	public void deleteCurrentThread() { deleteCurrentThread(null); }

	public void finishCurrentThread(String seqId) {
		WrappedThreadInfo currentTaskThread2 = getCurrentTaskThread(seqId);
		if(currentTaskThread2==null) return;
		currentTaskThread2.setFinished();
	}

	public Object execute(Context ctx, String seq, String splFile, Sequence params,
			String token, Integer jdbc_cursor_to, Boolean x) {
		// Only factories named in the auto-connect list get a session: with list [db1] and
		// factories db1 and db2, only db1 is opened. A session that fails to open is logged and
		// skipped.
		Map<String, ISessionFactory> dbSessionFactories = Env.getDBSessionFactories();
		List<String> autoConnectList = null;
		if(dbSessionFactories!=null){
			autoConnectList = Consts.instance().raqsoftConfig.getAutoConnectList();
			if(autoConnectList!=null){
				for (String key : dbSessionFactories.keySet()){
					if(autoConnectList.contains(key)){
						ISessionFactory iSessionFactory = dbSessionFactories.get(key);
						try {
							ctx.setDBSession(key, iSessionFactory.getSession());
						} catch (Exception e) {
							Logger.info(e);
						}
					}
				}
			}
		}
		SPLService svc = new SPLService();
		try {
			// When x is true, splFile holds an expression for JDBCService rather than a script
			// file.
			if (x != null && x.booleanValue()) {		
				String exp = splFile;
				JDBCService jdbcService = new JDBCService(ctx);
				Object eo = jdbcService.execute(exp, params, token, jdbc_cursor_to);
				return eo;
			} else {	
				StoreProvider sp = null;
				StoreOption so = null;
				try{
					sp =  ComputeEnv.instance().getStoreProvider();
					// With a store provider set, the cache is asked to make room before the script
					// runs. A failure here is only logged and the script still runs.
					if(sp!=null) {
						so = ComputeEnv.instance().getStoreOption();
						CacheSystem cs = RemoteStoreManager.instance().getDefault().getCacheSystem();
						cs.ensureSpace();
					}	
				}catch(Exception e ){
					Logger.info(e);
				}
				
				return svc.executeSPL(splFile, ctx, params, sp, so);
			}
		} catch (Exception e) {
			// Failures come back as a string starting with "error:" instead of being thrown, so
			// callers must check the result.
			Logger.info("QVM execute error");
			Logger.info(e);
			return "error:" + e.getMessage();
		} finally {
			// 关闭自动连接的数据库会话
			Map<String, DBSession> dbSessionMap = ctx.getDBSessionMap();
			if(dbSessionMap!=null){
				for(String key : dbSessionMap.keySet()){
					// Only sessions named in the auto-connect list are closed; other sessions the
					// caller placed in ctx stay open.
					if(autoConnectList != null && autoConnectList.contains(key)){
						DBSession  iSessionFactory = dbSessionMap.get(key);
						iSessionFactory.close();
					}
				}
			}
		}
	}

	public void setCurrentJDBCSplTask(SplTask4JDBC tt) {
		currentTask = tt;
	}

	/**
	 * True whenever a task is set, since the field is already declared as SplTask4JDBC.
	 */
	public boolean isCurrJDBCSplTask() {
		if (currentTask == null) {
			return false;
		}
		return currentTask instanceof SplTask4JDBC;
	}

	public void closeJDBCSplTask(String taskSeqId) {
		if (currentTask != null) {
			// A different sequence id throws before anything is closed, so the task stays in
			// place.
			if (!currentTask.getSeq().equals(taskSeqId)) {
				throw new RuntimeException("Different task sequence.");
			}

			currentTask.close();
		}

		currentTask = null;

		// Errors closing the store option are ignored; by now the task slot is already cleared.
		try{
			ComputeEnv.instance().getStoreOption().close();
		}catch(Exception e){		
		}
	}

	public void closeJDBCSplTask() {
		if (currentTask != null) {
			currentTask.close();
		}

		currentTask = null;

		try{
			ComputeEnv.instance().getStoreOption().close();
		}catch(Exception e){		
		}
	}

	public SplTask4JDBC getCurrentJDBCTask() {
		if (currentTask == null) {
			return null;
		}

		return currentTask;
	}

	public void setDesPriKey(String key) {
		desPriKey = key;
	}

	public String getDesPriKey() {
		return desPriKey;
	}
	

	public void checkTokenMatch(String token) {
		// The check is skipped on Qvs. Otherwise a null or mismatched token throws the
		// token-expired message.
		if (ComputeEnv.instance().isOnQvs()) return;
		if(token==null || !token.equals(ComputeEnv.instance().getQvaToken())) {
			throw new RuntimeException(ServerMessageUtil.get().getMessage("server.error.tokenexpired"));
		}
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(String localeStr) {
		// The whole string becomes the language; no country part is split off.
		this.locale = new Locale(localeStr);
	}

	public synchronized void deleteCurrentThread(String seqId) {
		WrappedThreadInfo currentTaskThread2 = getCurrentTaskThread(seqId);
		if(currentTaskThread2==null) return;
		
		currentTaskThread2.stopMonitor(); // the task ended: its monitor stops without killing
		// Clearing the slot off Qvs, or removing the map entry on Qvs, is what lets a new task be
		// registered.
		if (!ComputeEnv.instance().isOnQvs()){
			currentTaskThread = null;
		}else{
			currentTasks.remove(seqId);
		}
	}
}
