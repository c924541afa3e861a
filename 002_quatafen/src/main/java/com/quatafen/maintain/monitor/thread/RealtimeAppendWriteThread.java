/*
 * Runs 3write.splx for the table of its RealtimeAppendDM every getChoasPeriod seconds, on the
 * first verified cluster node when one has a non-blank URL and otherwise locally through
 * DmManager. An interrupt during the sleep ends the thread; any other failure is reported and the
 * loop continues. dm must be set before start.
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
 * 写任务
 *
 *
 */
public class RealtimeAppendWriteThread extends MonitorThread{
	
	public RealtimeAppendDM dm=null;
	
	@Override
	public void run(){
		while(!stop){			
			Integer choasPeriod = dm.getChoasPeriod();
			String choasPeriodStr = choasPeriod + "";
			// The Integer period becomes a Long by way of its decimal string; the sleep multiplies
			// it by 1000, so 30 gives 30000 ms.
			Long choasPeriodL = Long.valueOf(choasPeriodStr);//间隔时间
			try {
				Thread.sleep(choasPeriodL*1000);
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
					DMSplFileUtil.executeSpl_qvmexec(qva, "3write.splx", p);					
				}
				else{//单机方式运行	
					try {
						DmManager.getInstance().execute("3write.splx",pl);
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
