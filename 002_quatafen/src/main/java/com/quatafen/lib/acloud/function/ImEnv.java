/*
 * Reads or sets a global variable by name; the value comes back on a read, and on a write the
 * value just stored is returned.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.common.RQException;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.resources.EcloudMessage;

/**
 * Qenv(name) 取QVS的全局变量；Qenv(name, value) 设置全局变量，返回value。
 * 在QVS上直接读写，否则经HTTP访问ComputeEnv中的QVS。
 */
public class ImEnv extends ImFunction {

	/**
	 * Takes the variable name and, for a write, the value, both already evaluated by ImFunction.
	 */
	protected Object doQuery(Object[] objs) {
		if (objs.length < 1 || objs.length > 2) {
			throw new RQException("Qenv " + EcloudMessage.get().getMessage("cloud.paramSize.error"));
		}
		// A null name also fails here, because instanceof is false for null.
		if (!(objs[0] instanceof String)) {
			throw new RQException("Qenv name " + EcloudMessage.get().getMessage("cloud.isnull"));
		}

		String name = objs[0].toString();
		// One argument reads the variable. A second argument, even null, writes it, so Qenv(name,
		// null) stores null rather than reading.
		if (objs.length == 1) {
			return ComputeEnv.instance().getGVar(name);
		}
		ComputeEnv.instance().setGVar(name, objs[1]);
		return objs[1];
	}
}
