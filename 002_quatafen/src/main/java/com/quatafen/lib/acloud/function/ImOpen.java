/*
 * Clears the shared cache from ImUtils.getCacheSystem() whenever evaluated and returns null;
 * optimize keeps the node unchanged.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.dm.Context;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.expression.Function;
import com.quatafen.expression.Node;

// 内部云上清空缓存使用
public class ImOpen extends Function {

	public ImOpen() {
	}

	public Node optimize(Context ctx) {
		return this;
	}

	public Object calculate(Context ctx) {
		ImUtils.getCacheSystem().clear();
		return null;
	}

}
