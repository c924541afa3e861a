/*
 * Common base of the script functions in this package: it evaluates the call's parameter tree into
 * plain values and passes them to doQuery, so subclasses deal only with arrays and never with
 * IParam. Colon groups become nested arrays, which is how ImLoad picks up path:part.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.dm.Context;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;

/**
 * 内部云函数基类
 * Evaluates the parameters and hands their values to doQuery. For f(a,b:c,d) the values are
 * [a, [b, c], d]; a single f(a:b) gives [[a, b]]; no parameter gives an empty array.
 */
public abstract class ImFunction extends Function {
	/**
	 * Kept so that doQuery implementations can reach the calling context. It is overwritten on
	 * each calculate.
	 */
	protected Context m_ctx;

	public Object calculate(Context ctx) {
		m_ctx = ctx;
		Object[] objs;
		if (param == null) {
			objs = new Object[0];
		} else if (param.isLeaf() || param.getType() == ':') {
			objs = new Object[] { getValue(param, ctx) };
		} else {
			// Top-level comma list: each part is evaluated in order, left to right.
			int size = param.getSubSize();
			objs = new Object[size];
			for (int i = 0; i < size; i++) {
				objs[i] = getValue(param.getSub(i), ctx);
			}
		}
		return doQuery(objs);
	}

	/**
	 * A leaf gives its value, an empty part null, and a group an array of its parts' values.
	 */
	private Object getValue(IParam p, Context ctx) {
		// A part left empty, as in f(a,,b), arrives as null, so doQuery sees [a, null, b].
		if (p == null) {
			return null;
		}
		if (p.isLeaf()) {
			return p.getLeafExpression().calculate(ctx);
		}
		int size = p.getSubSize();
		Object[] vals = new Object[size];
		for (int i = 0; i < size; i++) {
			vals[i] = getValue(p.getSub(i), ctx);
		}
		return vals;
	}

	protected abstract Object doQuery(Object[] objs);
}
