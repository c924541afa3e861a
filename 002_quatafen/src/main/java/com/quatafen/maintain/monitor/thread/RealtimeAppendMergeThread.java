/*
 * Periodically runs 3merge.splx for the table of its RealtimeAppendDM, either on the first
 * verified cluster node or locally through DmManager. The period comes from level index 2 and
 * interval index 1, and an interrupt during the sleep ends the thread. dm must be set before
 * start.
 */
package com.quatafen.maintain.monitor.thread;

import com.quatafen.common.Logger;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.server.QVS;
import com.quatafen.ecloud.server.Qva;
import com.quatafen.ecloud.server.QvaManager;
import com.quatafen.maintain.DMSplFileUtil;
import com.quatafen.maintain.DmManager;
import com.quatafen.maintain.dm.RealtimeAppendDM;

import java.util.ArrayList;

/**
 * 合并任务
 *
 *
 */
public class RealtimeAppendMergeThread extends MonitorThread{
	
	public RealtimeAppendDM dm=null;
		
	@Override
	public void run(){
		while(!stop){			
			Long m=null;
			Integer level2=(Integer)dm.getLevel().get(2);
			Integer interval=(Integer)dm.getInterval().get(1);
			// There is no case 1, so level 1 and any unknown level count in seconds; level 3 with
			// interval 2 gives 7200 s, then 7200000 ms below.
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
					// In cluster mode a failure reaches the outer catch, which prints it and lets
					// the loop go on.
					DMSplFileUtil.executeSpl_qvmexec(qva, "3merge.splx", p);					
				}
				else{//单机方式运行
					try {
						DmManager.getInstance().execute("3merge.splx",pl);
					} catch (Exception e) {
						Logger.debug(e);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public RealtimeAppendDM getDm() {
		return dm;
	}

	public void setDm(RealtimeAppendDM dm) {
		this.dm = dm;
	}	
}
