/*
 * Repeatedly picks, from the DMs held by DmManager, the one of type 3 or higher with the earliest
 * nextExecuteTime, sleeps until then and starts an ExecWorker for it. The static count is raised
 * before each worker starts and lowered by the worker when it ends, so it tracks workers in
 * flight. With no such DM it checks again after one second.
 */
package com.quatafen.maintain.monitor;

import com.quatafen.common.Logger;
import com.quatafen.maintain.DmManager;
import com.quatafen.maintain.dm.DM;
import com.quatafen.maintain.monitor.thread.ExecWorker;
import com.quatafen.maintain.monitor.thread.MonitorThread;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Deprecated
 * @deprecated
 */
@Deprecated
public class ScheduleThread extends MonitorThread{
	
	public static AtomicInteger count=new AtomicInteger(0);
		
	@Override
	public void run(){
		while(!stop){
			DM near=null;
			DmManager manager=DmManager.getInstance();
			List<DM> dms=manager.getDms();
			for(DM dm:dms){
				if(dm.getType()<3){
					continue;
				}
				if(near==null){
					near=dm;continue;
				}
				if(Long.compare(near.nextExecuteTime(),dm.nextExecuteTime())>0){
					near=dm;
				}
			}
			if(near==null){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				continue;
			}
			long nextM=near.nextExecuteTime();
			// A due time already in the past gives a negative m, which Math.max clamps to zero so
			// the worker starts at once.
			long m=nextM-System.currentTimeMillis();
			try {
				Thread.sleep(Math.max(0L,m));
			} catch (InterruptedException e) {
				// An interrupt is only logged, so a worker is still started before the loop
				// rechecks stop.
				Logger.debug(e);
			}	
			count.getAndIncrement();
			ExecWorker ew=new ExecWorker();
			ew.setDm(near);
			ew.start();
		}
		Logger.debug("Schedule thread stopped");
	}
}
