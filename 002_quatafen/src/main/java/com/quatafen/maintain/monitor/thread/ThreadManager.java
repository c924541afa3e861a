/*
 * Keeps a map from names to MonitorThreads, filled by ThreadFactory.create, and stops a thread by
 * setting its stop flag and interrupting it. Per-table threads are keyed by table name plus
 * "_write" or "_merge", and remove(tableName, type) picks which of these to stop from the DM type.
 * stopAllThread stops and unregisters every thread in the map.
 */
package com.quatafen.maintain.monitor.thread;

import com.quatafen.common.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ThreadManager {

	private static ThreadManager tm;
	public static final String scheduleThreadName="system_schedule_thread";

	public static ThreadManager getInstance() {
		if (tm == null) {
			tm = new ThreadManager();
		}
		return tm;
	}

	Map<String, MonitorThread> map = new HashMap<String, MonitorThread>();

	public void put(String tbl, MonitorThread t) {
		map.put(tbl, t);
	}

	public void stopAllThread() {
		// iterate over a copy, remove() modifies the map
		Set<String> keySet = new HashSet<String>(map.keySet());
		for (String tbl : keySet) {
			MonitorThread thread = map.get(tbl);
			Logger.debug("shutdown thread " + tbl + "--" + thread.getName());
			remove(tbl, thread);
		}
	}

	private void onlyStopThread(MonitorThread thread) {
		thread.setStop();
		// setStop comes first so a loop that swallows the interrupt still sees the flag; the
		// interrupt wakes a thread from its sleep, which subclasses treat as a reason to return.
		thread.interrupt();
	}

	/**
	 * A given thread is used as is; otherwise it is looked up by key, and with neither found
	 * nothing happens.
	 */
	public void remove(String tbl, MonitorThread t) {
		MonitorThread thread = null;
		if (t != null) {
			thread = t;
		} else if (tbl != null) {
			thread = map.get(tbl);
		}
		if(thread==null){
			return;
		}
		Logger.debug("remove"+tbl);
		// The two-argument remove drops the entry only when the key maps to this very thread; a
		// different thread under the same key stays registered, though the given one is still
		// stopped.
		map.remove(tbl, thread);
		onlyStopThread(thread);
	}
	/**
	 * 根据DM类型去删除对应的线程
	 * @param tableName 任务编号
	 * @param type 任务类别
	 */
	private void removeRelateThread(String tableName,Integer type){
		MonitorThread thread=null;
		// Type 3 stops both the write and merge threads, 4 only the merge thread, 5 only the write
		// thread, and other types nothing; a missing thread is passed as null, so remove looks it
		// up again and returns.
		switch(type){
		case 3:
			thread=map.get(tableName+"_write");
			Logger.debug("shutdown thread " + tableName + "_write" + "--" + (thread == null ? null : thread.getName()));
			remove(tableName+"_write",thread);
			
			thread=map.get(tableName+"_merge");
			Logger.debug("shutdown thread " + tableName + "_merge" + "--" + (thread == null ? null : thread.getName()));
			remove(tableName+"_merge",thread);
			
			break;
		case 4:
			thread=map.get(tableName+"_merge");
			Logger.debug("shutdown thread " + tableName + "_merge" + "--" + (thread == null ? null : thread.getName()));
			remove(tableName+"_merge",thread);
			
			break;
		case 5 :
			thread=map.get(tableName+"_write");
			Logger.debug("shutdown thread " + tableName + "_write" + "--" + (thread == null ? null : thread.getName()));
			remove(tableName+"_write",thread);
			break;
		}
	}
	/**
	 * 根据DM类型去删除对应的线程
	 * @param tableName 任务编号
	 * @param type 任务类别
	 */
	public void remove(String tableName,Integer type){
		removeRelateThread(tableName,type);
	}
}
