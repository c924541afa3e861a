/*
 * A watchdog thread that sleeps until a task's deadline and then, unless stopped, stops the
 * watched thread and, when not running on QVS, reports the timeout.
 */
package com.quatafen.ecloud.vm.task;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.vm.QVM;
import com.quatafen.ecloud.vm.common.ManuallyStopThread;
import com.quatafen.ecloud.vm.util.QvsUtil;

public class Monitor extends ManuallyStopThread{

	long startTime1;
	long startTime2;
	long timeout;
	Thread thread;
	String token;
	
	Monitor(long t1,long t2,long timeout, Thread thd){
		startTime1=t1;
		startTime2=t2;
		this.timeout=timeout;
		this.thread=thd;
	}
	
	//generally, will end in this method
	@Override
	public void run() {
		try {
			// The deadline counts from startTime1: sent at 1000, monitor created at 1300 and
			// timeout 5000 give a 4700 ms sleep; a deadline already passed gives 0.
			Thread.sleep(Math.max(0, startTime1-startTime2+timeout));
		}
		catch(InterruptedException ie) {
			Logger.info("monitor interrupted:" + token + " "+ seq);
		}
		if(!stop){
			killTask();
		}
	}
	
	private void killTask() {
		// Acts only while QVM still lists a thread for this seq.
		if(QVM.instance().getCurrentTaskThread(seq)!=null) {
			Logger.info("monitor end task");
			thread.stop();
			if(!ComputeEnv.instance().isOnQvs()) {
				//通知qvs任务已经结束
				QvsUtil.notifyQVS(token, seq, "Timeout, killed by monitor "+seq, -1);
				Logger.info("monitor kill:" + seq);
			}
		}
	}

	private String seq;

	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}
}
