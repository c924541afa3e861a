/*
 * Runs one script for a single DM that ScheduleThread picked, then lowers ScheduleThread.count
 * when done.
 */
package com.quatafen.maintain.monitor.thread;

import com.quatafen.common.Logger;
import com.quatafen.maintain.DmManager;
import com.quatafen.maintain.dm.DM;
import com.quatafen.maintain.monitor.ScheduleThread;

import java.util.ArrayList;

/**
 * Deprecated
 * @deprecated
 */
@Deprecated
public class ExecWorker extends Thread{
	
	private DM dm;
	
	@Override
	public void run(){
		try{
			String splFile=null;
			ArrayList<Object> p=new ArrayList<Object>();
			// Types 3 and 4 both run UpdateData.splx with the table name; any other type leaves
			// splFile null when it reaches execute.
			switch(dm.getType()){
			case 3 :
				p.add(dm.getTableName());
				splFile="UpdateData.splx";
				break;
				
			case 4 :
				p.add(dm.getTableName());
				splFile="UpdateData.splx";
				break;
			}
			DmManager.getInstance().execute(splFile, p);
		}catch(Exception e){
			Logger.debug(e);
		}finally{
			// The decrement sits in finally so the counter drops even when execute throws,
			// matching the increment made before start.
			ScheduleThread.count.getAndDecrement();
		}
	}

	public DM getDm() {
		return dm;
	}

	public void setDm(DM dm) {
		this.dm = dm;
	}
}
