// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.spl;

import com.quatafen.dm.Context;
import com.quatafen.dm.JobSpaceManager;

public class Esprocx {
	/** A new context over a new job space of its own. */
	public static Context prepareEnv() {
		Context ctx = new Context();
		ctx.setJobSpace(JobSpaceManager.getSpace(java.util.UUID.randomUUID().toString()));
		return ctx;
	}
}
