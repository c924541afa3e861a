/*
 * Keeps the ManuallyStopThread instances registered through add so they can later be removed and
 * stopped.
 */
package com.quatafen.ecloud.vm.common;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 监视SPLX服务的关闭
 */
@Component
public class ShutDownListener  {

	
	private List<ManuallyStopThread> list = new ArrayList<ManuallyStopThread>();
	
	
	public void add(ManuallyStopThread t){
		this.list.add(t);
	}
	
	/*同一个方法解决2个方法参数差异问题*/
	public void remove(ManuallyStopThread t,String name){
		// A non-null t takes priority over name; otherwise the first thread with that name is
		// taken. The chosen thread gets stopThread, then interrupt.
		ManuallyStopThread thread=null;
		 if( t!= null ){
			 thread = t;
		}else if( name != null){
			for( int i=0;i<this.list.size();i++ ){
				ManuallyStopThread candidate = this.list.get(i);
				if( name.equals(candidate.getName()) ){
					thread = candidate;
					break;
				}
			}
		}
		if( thread == null )
			return;
		list.remove(thread);
		thread.stopThread();
		thread.interrupt();
	}
}
