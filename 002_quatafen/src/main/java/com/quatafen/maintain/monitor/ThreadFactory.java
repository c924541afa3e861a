/*
 * Builds a monitor thread by reflectively creating, with its no-argument constructor, the class of
 * the given simple name in the thread package. It registers the thread with ThreadManager under
 * the given name and returns it without starting it.
 */
package com.quatafen.maintain.monitor;

import com.quatafen.maintain.monitor.thread.MonitorThread;
import com.quatafen.maintain.monitor.thread.ThreadManager;

public class ThreadFactory {
	private static ThreadFactory tf=null;
	public static ThreadFactory getInstance(){
		if(tf==null){
			tf=new ThreadFactory();
		}
		return tf;
	}
	public Thread create(String name,String type){
		Thread t=null;
		try {
			t=(Thread)Class.forName("com.quatafen.maintain.monitor.thread."+type).newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// These asserts are checked only when assertions are enabled with -ea; a failed
		// instantiation leaves t null.
		assert t!=null;
		assert t instanceof MonitorThread;		
		ThreadManager.getInstance().put(name, (MonitorThread)t);
		return t;
	}	
}
