/*
 * Base for member functions called on a QvsObject: only such a left operand matches, and
 * setDotLeftObject stores it in qvs for subclasses.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.dm.Context;
import com.quatafen.expression.MemberFunction;

/**
 * qvs基类
 */
public class QVSFunction extends MemberFunction {
	QvsObject qvs = null;

	public QVSFunction() {
	}

	public boolean isLeftTypeMatch(Object obj) {
		if (obj instanceof QvsObject) {
			return true;
		}
		return false;
	}

	public void setDotLeftObject(Object obj) {
		qvs = (QvsObject) obj;
	}

	public Object calculate(Context ctx) {
		return null;
	}

}
