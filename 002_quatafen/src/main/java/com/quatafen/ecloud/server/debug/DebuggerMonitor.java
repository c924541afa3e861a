/*
 * Background thread that expires idle debug sessions. Every interval (one minute by default) it
 * closes and removes each session whose last access is at least timeout (ten minutes by default)
 * old. stopIt only takes effect after the current sleep ends.
 */
package com.quatafen.ecloud.server.debug;

import java.util.HashSet;
import java.util.Set;

public class DebuggerMonitor extends Thread {
	private long interval = 1 * 60 * 1000;
	private long timeout = 10 * 60 * 1000;
	private boolean stopped = false;

	public long getInterval() {
		return interval;
	}

	public void setInterval(long i) {
		interval = i;
	}

	public long getTimeout() {
		return timeout;
	}

	/**
	 * Despite its name, this sets the timeout in milliseconds.
	 */
	public void getTimeout(long t) {
		timeout = t;
	}

	public void stopIt() {
		stopped = true;
	}

	/**
	 * 关闭debugger，释放资源
	 */
	public void stopDebugger(Debugger d) {
		stopDebugger(d.getId());
	}

	/**
	 * 根据id关闭debugger，释放资源
	 */
	public void stopDebugger(int id) {
		DebuggerManager debuggerManager = DebuggerManager.getInstance();
		debuggerManager.closeDebugger(id);
		// Closing alone leaves the entry in the manager, so it is removed here as well.
		debuggerManager.remove(id);
	}

	@Override
	public void run() {
		while (!stopped) {
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			DebuggerManager dm = DebuggerManager.getInstance();
			// 复制一份，遍历时会移除超时的debugger
			Set<Integer> debuggersSet = new HashSet<Integer>(dm.debuggersSet());
			for (Integer id : debuggersSet) {
				Debugger debugger = dm.findDebugger(id);
				// E.g. last access at 12:00:00 with the default timeout is stopped by the first
				// check at or after 12:10:00.
				if (debugger != null && System.currentTimeMillis() - debugger.getLastAccess() >= timeout) {
					stopDebugger(id);
				}
			}
		}
	}
}
