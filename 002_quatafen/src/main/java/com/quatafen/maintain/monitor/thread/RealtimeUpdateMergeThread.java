/*
 * Periodically runs 4merge.splx for the table of its RealtimeUpdateDM, on the first verified
 * cluster node when one has a non-blank URL and otherwise locally. The period comes from level
 * index 2 and interval index 1, using the same units as the append merge thread. An interrupt
 * during the sleep ends the thread.
 */
package com.quatafen.maintain.monitor.thread;

import com.quatafen.common.Logger;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.server.QVS;
import com.quatafen.ecloud.server.Qva;
import com.quatafen.ecloud.server.QvaManager;
import com.quatafen.maintain.DMSplFileUtil;
import com.quatafen.maintain.DmManager;
import com.quatafen.maintain.dm.RealtimeUpdateDM;

import java.util.ArrayList;

public class RealtimeUpdateMergeThread extends MonitorThread{
	
	public RealtimeUpdateDM dm;
	
	@Override
	public void run(){
		while(!stop){			
			Long m=null;
			Integer level2=(Integer)dm.getLevel().get(2);
			Integer interval=(Integer)dm.getInterval().get(1);
			// Level 4 with interval 1 gives 86400 s, that is 86400000 ms after the multiply below.
			switch(level2){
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
				return;
			}
			
			try{			
				ArrayList<Object> pl = new ArrayList<Object>();
				pl.add(dm.getTableName());
				QvaManager qvaManager = QVS.getQvaManager();
				Qva qva = qvaManager.getFirstVerify();			
				if(qva != null && qva.getUrl() != null && qva.getUrl().trim().length() != 0){//集群方式运行
					Sequence p = new Sequence();
					p.add(dm.getTableName());
					DMSplFileUtil.executeSpl_qvmexec(qva, "4merge.splx", p);					
				}
				else{//单机方式运行
					// Unlike the append threads, the local call has no inner catch; a failure in
					// either branch is logged by the outer catch and the loop goes on.
					DmManager.getInstance().execute("4merge.splx",pl);	
				}

			}catch(Exception e){
				Logger.debug(e);
			}
		}
	}
	public RealtimeUpdateDM getDm() {
		return dm;
	}

	public void setDm(RealtimeUpdateDM dm) {
		this.dm = dm;
	}
}
