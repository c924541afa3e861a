/*
 * Base thread whose public stop flag subclasses poll to end their loops; setStop raises it.
 */
package com.quatafen.maintain.monitor.thread;

public class MonitorThread extends Thread{
	
	public boolean stop;

	public void setStop() {
		this.stop = true;
	}
}
