/*
 * A static registry of tasks keyed by id, created lazily, that feeds TaskQueue. startItem queues
 * the registered task and stopItem takes it back out of the queue. Removing or modifying a task
 * also drops a queued task with that id.
 */
package com.quatafen.ecloud.vm.task;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.vm.task.item.AbstractTask;

import java.util.HashMap;

@Deprecated
public class TaskItemList{
	
	private static HashMap<String,AbstractTask> tasks;	
	
	public static void addItem(AbstractTask tt){
		Logger.debug("Tasklist add "+tt.getId());
		tasks = getTasks();		
		tasks.put(tt.getId(), tt);;		
	}
	public static HashMap<String, AbstractTask> getTasks() {	
		if (tasks==null) {
			tasks = new HashMap<String,AbstractTask>();
		}
		return tasks;
	}
	
	/**
	 * If removal throws, the new task is not added. Because removeTask deletes the map entry
	 * before touching the queue, the id can then be missing from the map.
	 */
	public static void modifyItem(AbstractTask tt){
		try {
			removeTask(tt.getId());
		} catch (Exception e) {
			e.printStackTrace();
			return ;
		}
		addItem(tt);
	}
	
	public static AbstractTask getTask(String id){
		return getTasks().get(id);
	}
	
	public static void removeTask(String id) throws Exception{
		tasks = getTasks();
		tasks.remove(id);
		
		stopItem(id);
	}
	
	public static Iterable<AbstractTask> iterateItem() {
		return getTasks().values();
	}

	/*
	 * here start item means, queue a task to run if its task.checkTime return true
	 * */
	public static void startItem(String id) throws Exception {
		tasks=getTasks();
		AbstractTask tt = tasks.get(id);
		
 		TaskQueue.getInstance().add(tt);
	}

	public static void stopItem(String id) throws Exception {
		// getById returns the first queued task with this id, and it is removed by reference
		// through the queue's backing list.
		AbstractTask t=TaskQueue.getInstance().getById(id);
		if(t!=null){
			//found in queue and need to be deleted
			TaskQueue.getInstance().list().remove(t);
		}else{
			Logger.debug("task "+id+" not present in queue");
		}
	}
}
