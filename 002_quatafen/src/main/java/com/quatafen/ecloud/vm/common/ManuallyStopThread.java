/*
 * Thread base class whose subclasses poll isStop to end cooperatively.
 */
package com.quatafen.ecloud.vm.common;

public class ManuallyStopThread extends Thread{
	protected boolean stop = false;
	public void stopThread(){
		stop = true;
	}
	public boolean isStop(){
		return stop;
	}
}
