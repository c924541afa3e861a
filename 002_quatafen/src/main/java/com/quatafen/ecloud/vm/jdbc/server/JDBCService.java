package com.quatafen.ecloud.vm.jdbc.server;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;

public class JDBCService {
	/**
	 * The context is kept as given at construction.
	 */
	Context ctx;

	public JDBCService(Context ctx) {
		this.ctx = ctx;
	}

	public Object execute(String exp, Sequence params, String token, Integer cursor_timeout) throws Exception {
		return null;
	}

	
}
