/*
 * Keeps a process-wide registry in three static maps keyed by target path: temporary holds each
 * file's part table, tasks the merge task, and error the upload errors. Each method is
 * synchronized on the class. The table handed to a task by startTask is the same object
 * partCreater fills, so the task sees new parts without further calls. remove clears the path from
 * all three maps, and getList creates tables on demand, so parts may arrive before or after a task
 * is registered.
 */
package com.quatafen.ecloud.server.debug.file.multipart;

import com.quatafen.common.Logger;

import java.util.HashMap;
import java.util.Map;

public class MultiPartUploadMonitor {
	public static Map<String, Map<Integer, Part>> temporary = new HashMap<String, Map<Integer, Part>>();
	public static Map<String, MultiPartMergeTask> tasks = new HashMap<String, MultiPartMergeTask>();
	public static Map<String, Throwable> error = new HashMap<String, Throwable>();//上传中的报错

	/**
	 * 登记一个分块
	 * @throws Exception
	 */
	public static synchronized Part partCreater(Integer part, String hash, String type, String path_file, String originFileName, String partFilePath, Integer total) throws Exception {
		Part p = new Part(part, hash, type, path_file, originFileName, partFilePath);
		p.setTotal(total);
		String key = path_file;
		// getList creates the table if no part or task has been seen for this path yet.
		Map<Integer, Part> existList = getList(key);
		existList.put(part, p);
		return p;
	}

	/**
	 * 获取同一文件的分块表，不存在时新建
	 * @param fileHash 用文件名代替
	 * @return
	 */
	public static synchronized Map<Integer, Part> getList(String fileHash) {
		Map<Integer, Part> list = MultiPartUploadMonitor.temporary.get(fileHash);
		if (list == null) {
			list = new HashMap<Integer, Part>();
			MultiPartUploadMonitor.temporary.put(fileHash, list);
		}
		return list;
	}

	/**
	 * 登记任务，并关联该文件的分块表
	 * @param task
	 */
	public static synchronized void startTask(MultiPartMergeTask task) {
		//移除已存在的任务，续传时保留
		if (getTask(task.getPath_file()) != null) {
			Logger.info("exist task " + task.getPath_file());
			// On a continued upload the existing task keeps running, and the new task is neither
			// registered nor given a parts table.
			if (task.isContinue()) {
				return;
			}
			// remove also drops the old part table, so the new task gets a fresh, empty table from
			// getList.
			remove(task.getPath_file());
		}
		MultiPartUploadMonitor.tasks.put(task.getPath_file(), task);
		Logger.info("tasks.put " + MultiPartUploadMonitor.tasks.get(task.getPath_file()));
		String key = task.getPath_file();
		task.setParts(MultiPartUploadMonitor.getList(key));
	}

	/**
	 * 终止并删除一个任务，或者一个失败的文件多块传输
	 * @param path_file
	 */
	public static synchronized void remove(String path_file) {
		String key = path_file;
		// Marking the task interrupted makes its run loop end; its own cleanup then finds it no
		// longer registered and does not call remove again.
		MultiPartUploadMonitor.temporary.remove(key);
		MultiPartMergeTask multiPartMergeTask = getTask(key);
		if (multiPartMergeTask != null) {
			multiPartMergeTask.setInterrupted(true);
			Logger.info("interrupt task " + key);
		}
		MultiPartUploadMonitor.tasks.remove(key);
		error.remove(key);
	}

	/**
	 * 终止上传
	 * @param path_file
	 */
	public static synchronized void kill(String path_file) {
		// Does nothing for a path that has parts or errors but no task.
		MultiPartMergeTask multiPartMergeTask = tasks.get(path_file);
		if (multiPartMergeTask == null) {
			return;
		}
		multiPartMergeTask.setInterrupted(true);
		remove(path_file);
	}

	/**
	 * 记录报错，并同步给对应的任务
	 * @param path_file
	 * @param e
	 */
	public static synchronized void addError(String path_file, Exception e) {
		String key = path_file;
		// The task is given the error directly, and a waiting run loop also reads it from this map
		// on its next poll.
		MultiPartUploadMonitor.error.put(key, e);
		MultiPartMergeTask task = tasks.get(key);
		if (task != null) {
			task.setError(e);
		}
	}

	/**
	 * 获得上传中的报错
	 * @param path_file
	 * @return
	 */
	public static synchronized Throwable getError(String path_file) {
		String key = path_file;
		return MultiPartUploadMonitor.error.get(key);
	}

	public static synchronized MultiPartMergeTask getTask(String key) {
		return MultiPartUploadMonitor.tasks.get(key);
	}

	public static synchronized void list() {
		for (String key : tasks.keySet()) {
			System.out.println(key);
		}
	}
}
