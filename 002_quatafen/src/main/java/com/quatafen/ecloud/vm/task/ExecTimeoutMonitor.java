/*
 * Starts a Monitor thread that may stop the given task thread once its timeout elapses, and
 * registers that monitor with the shared shutdown listener.
 */
package com.quatafen.ecloud.vm.task;

import com.quatafen.ecloud.vm.common.ShutDownListener;
import com.quatafen.ecloud.vm.config.Consts;

public class ExecTimeoutMonitor {
	/**
	 * 
	 * @param startTime1 发送任务的时间
	 * @param timeout 最大运行时长
	 * @param thread 任务运行的线程
	 */
	public Monitor init(String token,long startTime1,long timeout,Thread thread,String seq) {
		Monitor m=new Monitor(startTime1, System.currentTimeMillis(), timeout, thread);
		m.setSeq(seq);
		m.start();
		// Assigned after start(); the monitor reads token only when its sleep ends or is
		// interrupted.
		m.token = token;
		ShutDownListener sl = null;
		sl = Consts.getShutDownListener();
		sl.add(m);
		return m;
	}
	
}
