/*
 * Background thread that calls the shared lock manager's purge every interval ms. stopMe ends the
 * loop at its next check, after the current sleep.
 */
package com.quatafen.ecloud.server;

public class GLockMonitor extends Thread {
	/**
	 * The constructor always overwrites both defaults.
	 */
	private long interval = 60 * 1000; // 1 minute
	private long maxLife = 300 * 60 * 1000; // 5 hours
	private boolean running = true;

	public GLockMonitor(long inter, long maxlife) {
		interval = inter;
		maxLife = maxlife;
	}

	public void run() {
		while (running) {
			QVS.getGLockManager().purge(maxLife);
			try {
				Thread.currentThread();
				Thread.sleep(interval);
			} catch (Throwable th) {
			}
		}
	}

	public void stopMe() {
		running = false;
	}
}
