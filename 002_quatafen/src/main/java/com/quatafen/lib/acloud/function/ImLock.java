/*
 * Takes or releases a global lock by name through ComputeEnv and returns that call's result.
 * Option u selects release and allows only the name.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.common.RQException;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.resources.EcloudMessage;

/**
 * Qlock(name) 加QVS的全局锁，锁被占用时一直等待；Qlock(name, s) 最多等待s秒。
 * Qlock@u(name) 解锁。返回是否成功。
 */
public class ImLock extends ImFunction {

	protected Object doQuery(Object[] objs) {
		// With @u a second argument is a size error; without it, one or two arguments are allowed.
		boolean unlock = option != null && option.indexOf('u') != -1;
		if (objs.length < 1 || objs.length > (unlock ? 1 : 2)) {
			throw new RQException("Qlock " + EcloudMessage.get().getMessage("cloud.paramSize.error"));
		}
		// Any non-null value is accepted as the name and converted to a string.
		if (objs[0] == null) {
			throw new RQException("Qlock name " + EcloudMessage.get().getMessage("cloud.isnull"));
		}

		String name = objs[0].toString();
		if (unlock) {
			return ComputeEnv.instance().unlock(name);
		}
		// time stays 0 when s is omitted or is not a number, so Qlock(name, "5") behaves like
		// Qlock(name). A fractional s is truncated, so 2.9 gives 2.
		int time = 0;
		if (objs.length == 2 && objs[1] instanceof Number) {
			time = ((Number) objs[1]).intValue();
		}
		return ComputeEnv.instance().lock(name, time);
	}
}
