/*
 * Adds a result slot, so callers can read back what run() produced after execute() finishes.
 */
package com.quatafen.ecloud.vm.task.item;

public abstract class JDBCTask extends AbstractTask {
	private Object result;

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

}
