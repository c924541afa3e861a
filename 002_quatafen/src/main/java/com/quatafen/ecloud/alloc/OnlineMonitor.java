/*
 * Singleton thread that calls OnlineManager.checkTimeout every interval seconds until stopIt is
 * called.
 */
package com.quatafen.ecloud.alloc;

public class OnlineMonitor extends Thread {
	private static OnlineMonitor instance;
	private volatile boolean running = true;
	private int interval = 10; // 单位秒

	private OnlineMonitor() {
	}

	public static OnlineMonitor getInstance() {
		if (instance == null) {
			instance = new OnlineMonitor();
		}
		return instance;
	}

	public void start() {
		running = true;
		super.start();
	}

	public void stopIt() {
		running = false;
		interrupt();
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void run() {
		OnlineManager mgr = QVA.getOnlineManager();
		// The interval is read once here, so setInterval after start has no effect.
		int intv = interval * 1000;
		while (running) {
			try {
				sleep(intv);
			} catch (Throwable e) {
			}
			// Checked again because stopIt interrupts the sleep; this skips a final check after
			// stopping.
			if (running) {
				mgr.checkTimeout();
			}
		}
	}
}
