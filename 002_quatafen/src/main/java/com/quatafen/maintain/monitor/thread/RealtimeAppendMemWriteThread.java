/*
 * Periodically runs the write script and then the merge script for the table of its
 * RealtimeAppendMemDM, sleeping between rounds. The period comes from level index 1 and interval
 * index 1 of the DM. Each round either sends the scripts to the first verified cluster node
 * through DMSplFileUtil or runs them locally through DmManager. dm must be set before start.
 */
package com.quatafen.maintain.monitor.thread;

import com.quatafen.common.Logger;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.server.QVS;
import com.quatafen.ecloud.server.Qva;
import com.quatafen.ecloud.server.QvaManager;
import com.quatafen.maintain.DMSplFileUtil;
import com.quatafen.maintain.DmManager;
import com.quatafen.maintain.dm.RealtimeAppendMemDM;

import java.util.ArrayList;

/**
 * 写任务
 *
 *
 */
public class RealtimeAppendMemWriteThread extends MonitorThread{
	
	public RealtimeAppendMemDM dm=null;;
	
	
	@Override
	public void run(){
		while(!stop){			
			Long m=null;
			Integer level1=(Integer)dm.getLevel().get(1);
			Integer interval=(Integer)dm.getInterval().get(1);
			// The level picks the unit: 1 seconds, 2 minutes, 3 hours, 4 days, any other value
			// seconds; for example level 2 with interval 5 gives 300 s, then 300000 ms below.
			switch(level1){
			case 1:
				m=1L*interval;break;
			case 2:
				m=60L*interval;break;
			case 3:
				m=3600L*interval;break;
			case 4:
				m=3600L*24*interval;break;
			default:
				m=1L*interval;break;
			}
			m=m*1000;
			try {
				Thread.sleep(m);
			} catch (InterruptedException e1) {
				// An interrupt ends the thread at once, which is how ThreadManager stops it while
				// it sleeps.
				return;
			}
			
			try{			
				ArrayList<Object> pl = new ArrayList<Object>();
				pl.add(dm.getTableName());
				QvaManager qvaManager = QVS.getQvaManager();
				Qva qva = qvaManager.getFirstVerify();			
				// Cluster mode is chosen only when the first verified node has a non-blank URL.
				if(qva != null && qva.getUrl() != null && qva.getUrl().trim().length() != 0){//集群方式运行
					Sequence p = new Sequence();
					p.add(dm.getTableName());
					
					// Each script has its own try, so merge still runs when write fails.
					try {
						DMSplFileUtil.executeSpl_qvmexec(qva, "5write.splx", p);
					} catch (Exception e) {
						Logger.debug(e);
					}					
					try {
						DMSplFileUtil.executeSpl_qvmexec(qva, "5merge.splx", p);
					} catch (Exception e) {
						Logger.debug(e);
					}					
				}
				else{//单机方式运行
					try {
						DmManager.getInstance().execute("5write.splx",pl);
					} catch (Exception e) {
						Logger.debug(e);
					}
					try {
						DmManager.getInstance().execute("5merge.splx",pl);
					} catch (Exception e) {
						Logger.debug(e);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public RealtimeAppendMemDM getDm() {
		return dm;
	}

	public void setDm(RealtimeAppendMemDM dm) {
		this.dm = dm;
	}	
}
