/*
 * A FIFO list of pending tasks, shared through one static instance and consumed by TaskExecutor.
 * add, poll, remove, isEmpty, getById and getBySeq lock the queue itself, and add then notifies
 * the TaskExecutor singleton after leaving that lock.
 */
package com.quatafen.ecloud.vm.task;

import com.quatafen.ecloud.vm.task.item.AbstractTask;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class TaskQueue{
	
	private static TaskQueue instance = new TaskQueue();
	
	ArrayList<AbstractTask> items = new ArrayList<AbstractTask>();

	private static final int INITIAL_VALUE = 1;
	
	public void add(AbstractTask t) {
		synchronized(this){
			items.add(t);
		}
		synchronized(TaskExecutor.getinstance()){
			TaskExecutor.getinstance().notify();
		}
	}

	/**
	 * Check isEmpty first, because on an empty queue items.get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public synchronized AbstractTask poll() {
		AbstractTask t = items.get(0);
		items.remove(0);
		return t;
	}

	public synchronized void remove() {
		items.remove(0);
	}

	public synchronized boolean isEmpty() {
		return (items.size() == 0);
	}

	public synchronized AbstractTask getById(String id) {
		for(int i =0; i<items.size();i++){
			AbstractTask task = items.get(i);
			if(task.getId().equals(id))
				return task;
		}
		return null;
	}
	
	/**
	 * Positions are one-based: seq 1 returns items.get(0), and a seq larger than the size returns
	 * null.
	 */
	public synchronized AbstractTask getBySeq(Integer seq) {
		if(seq>items.size())
			return null;
		else
			return items.get(seq-1);
	}
	
	public List<AbstractTask> list() {
		
		return items;
	}
	
	public static TaskQueue getInstance() {
		return instance;
	}

}
