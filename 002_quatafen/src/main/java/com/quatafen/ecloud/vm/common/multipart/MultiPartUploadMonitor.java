/*
 * Process-wide registry of uploads in progress, keyed by target path. temporary holds the received
 * chunks for each key, tasks the merge task and error the last recorded failure. Every method is
 * static synchronized on the class, so calls through them run one at a time. startTask hands the
 * key's chunk map to the task itself and starts it on a new thread.
 */
package com.quatafen.ecloud.vm.common.multipart;

import com.quatafen.common.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MultiPartUploadMonitor {
	
	public static Map<String,Map<Integer,Part>> temporary=new HashMap<String, Map<Integer,Part>>();
	public static Map<String,MultiPartMergeTask> tasks=new HashMap<String, MultiPartMergeTask>();
	public static Map<String,Throwable> error=new HashMap<String, Throwable>();

	/**
	 * Builds the part and stores it under its number; sending the same number again replaces the
	 * earlier entry.
	 */
	public static synchronized Part partCreater(Integer part, String hash,
			String type, String path_file,
			String originFileName, String partFilePath, Integer total) throws Exception{
		
		Part p=new Part(part, hash, type, path_file, originFileName, partFilePath);
		p.setTotal(total);
		
		String key = path_file;
		Map<Integer, Part> existList = getList(key);
		existList.put(part, p);
		
		return p;
	}
	

	/**
	 * Creates an empty map on first access, so this never returns null and also registers the key.
	 */
	public static synchronized Map<Integer, Part> getList(String key) {
		
		Map<Integer, Part> list=temporary.get(key);
		if(list==null){
			list=new HashMap<Integer, Part>();
			temporary.put(key, list);
		}
		
		return list;
	}

	/**
	 * A task marked continue leaves an existing one running. Otherwise the old task is
	 * interrupted, and its chunk map, task entry and error are dropped before the new task
	 * registers.
	 */
	public static synchronized void startTask(MultiPartMergeTask task){
		if(getTask(task.getPath_file())!=null){
			Logger.info("exist task "+task.getPath_file());
			if(task.isContinue()){
				return;
			}
			remove(task.getPath_file());
		}
		tasks.put(task.getPath_file(),task);
		Logger.info("tasks.put "+tasks.get(task.getPath_file()));
		
		String key = task.getPath_file();
		task.setParts(getList(key));
		new Thread(task).start();
	}
	
	/**
	 * Marking the task interrupted makes its wait loop end at the next poll.
	 */
	public static synchronized void remove(String path_file){
		
		
		String key = path_file;
		temporary.remove(key);
		MultiPartMergeTask multiPartMergeTask = getTask(key);
		if(multiPartMergeTask!=null){
			multiPartMergeTask.setInterrupted(true);
			Logger.info("interrupt task "+key);
		}
		tasks.remove(key);
		error.remove(key);
	}
	
	/**
	 * Acts only when a task exists; a key with chunks but no task is left untouched.
	 */
	public static synchronized void kill(String path_file){
		MultiPartMergeTask multiPartMergeTask = tasks.get(path_file);
		if(multiPartMergeTask==null){
			return;
		}
		multiPartMergeTask.setInterrupted(true);
		remove(path_file);
	}
	
	/**
	 * Also forwards the error to the key's task, if any, so its wait loop stops.
	 */
	public static synchronized void addError(String path_file,Exception e){
		
		String key = path_file;
		error.put(key, e);
		MultiPartMergeTask task = tasks.get(key);
		if(task!=null){
			task.setError(e);
		}
	}
	
	public static synchronized Throwable getError(String path_file){
		
		String key = path_file;
		return error.get(key);
	}
	
	public static synchronized MultiPartMergeTask getTask(String key){
		return tasks.get(key);
	}
	
	public static synchronized void list(){
		Set<String> keySet = tasks.keySet();
		for (String key : keySet) {
			System.out.println(key);
		}
	}
	
}
