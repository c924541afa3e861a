/*
 * Asks JDBCS3FileMetadata for the parameter names of the spl text and stores the list as the
 * JDBCTask result before returning it. Any failure is logged and rethrown as a RuntimeException,
 * which execute() reports through onError().
 */
package com.quatafen.ecloud.vm.task.item;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.vm.task.JDBCS3FileMetadata;

import java.util.ArrayList;
import java.util.List;

public class GetSplParamNamesTask extends JDBCTask {
	public String spl;

	@Override
	Object run() throws RuntimeException {
		List<String> jarr = new ArrayList<String>();
		try {
			jarr = JDBCS3FileMetadata.newInstance().getSplParamNames(spl);
		} catch (Exception e) {
			Logger.info(e);
			throw new RuntimeException(e);
		}
		setResult(jarr);
		return jarr;
	}

	public String getSpl() {
		return spl;
	}

	public void setSpl(String spl) {
		this.spl = spl;
	}

}
