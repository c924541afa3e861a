/*
 * Closes the inherited qvs and returns null.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.dm.Context;

// 关闭qvs
public class Close extends QVSFunction {
	
	@Override
	public Object calculate(Context ctx) {
		qvs.close();
		return null;
	}

}
