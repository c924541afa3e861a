package com.quatafen.ecloud.vm.jdbc.server;

/**
 * the interface of a task running in jdbc server
 *
 */
public interface ITask {

	/**
	 * mark the task as accessed
	 */
	public void access();

	/**
	 * reset the access state
	 */
	public void resetAccess();

	/**
	 * get task id
	 */
	public int getTaskID();

	/**
	 * check if task is time out
	 * @param timeout
	 */
	public boolean checkTimeOut(int timeout);

	/**
	 * close task
	 */
	public void close();

	/**
	 * get server cursor manager
	 */
	public RemoteCursorProxyManager getCursorManager();
}
