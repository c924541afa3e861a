/*
 * Script task whose file, parameters and option are set through setters before run. run passes the
 * task's ctx, sequence number and token to QVM along with the file and parameters.
 */
package com.quatafen.ecloud.vm.task.item;

import com.quatafen.common.Logger;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.vm.QVM;

/**
 * Runs a script file through QVM with the given parameters. The script result is what execute
 * returns.
 */
public class SplTask extends AbstractTask {
	protected String splFile;
	protected Sequence params;
	protected String option;

	/**
	 * QVM.execute reports failures as a string starting with "error:". That string is turned back
	 * into an exception here, so execute reports it through onError.
	 */
	@Override
	Object run() throws RuntimeException {
		Logger.info("spl task run " + getSeq() + " " + splFile);
		// The trailing null and false are fixed for every run. Any result other than an "error:"
		// string, null included, is returned unchanged.
		Object o = QVM.instance().execute(ctx, getSeq(), splFile, params, token, null, false);
		if (o instanceof String && o.toString().startsWith("error:")) {
			throw new RuntimeException(o.toString());
		}
		return o;
	}

	public void setSplFile(String splFile) {
		this.splFile = splFile;
	}

	public void setParams(Sequence params) {
		this.params = params;
	}

	public void setOption(String option) {
		this.option = option;
	}

}
