/*
 * Holds the parsed parts of a between call and null-aware comparisons for its bounds.
 * checkValidity requires two top-level parameters, with the second split into two, and stores the
 * value, start and end expressions.
 */
package com.quatafen.compile.function;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;
import com.quatafen.resources.EngineMessage;

public class Between_XXX extends Function {

	/**
	 * Filled only by checkValidity, so it must run before these fields are read.
	 */
	protected Expression exp;
	protected Expression startExp;
	protected Expression endExp;

	public void checkValidity() {
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("between" + mm.getMessage("function.missingParam"));
		}
		if (param.getSubSize() != 2) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("between" + mm.getMessage("function.invalidParam"));
		}

		IParam sub0 = param.getSub(0);
		IParam sub1 = param.getSub(1);
		// A missing part, or a second part that does not hold exactly two pieces, is rejected as
		// invalidParam.
		if (sub0 == null || sub1 == null || sub1.getSubSize() != 2) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("between" + mm.getMessage("function.invalidParam"));
		}
		exp = sub0.getLeafExpression();

		IParam startParam = sub1.getSub(0);
		IParam endParam = sub1.getSub(1);
		if (startParam == null || endParam == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("between" + mm.getMessage("function.invalidParam"));
		}
		startExp = startParam.getLeafExpression();
		endExp = endParam.getLeafExpression();
	}

	/**
	 * All three compare methods order null before any value and give 0 for the same reference,
	 * including two nulls. This one truncates through intValue, so 3.7 and 3 compare equal.
	 */
	protected int compareInteger(Object o1, Object o2) {
		if (o1 == o2)
			return 0;
		if (o1 == null)
			return -1;
		if (o2 == null)
			return 1;
		int num1 = ((Number) o1).intValue();
		int num2 = ((Number) o2).intValue();
		return num1 < num2 ? -1 : (num1 == num2 ? 0 : 1);
	}

	protected int compareLong(Object o1, Object o2) {
		if (o1 == o2)
			return 0;
		if (o1 == null)
			return -1;
		if (o2 == null)
			return 1;
		long long1 = ((Number) o1).longValue();
		long long2 = ((Number) o2).longValue();
		return long1 < long2 ? -1 : (long1 == long2 ? 0 : 1);
	}

	protected int compareDouble(Object o1, Object o2) {
		if (o1 == o2)
			return 0;
		if (o1 == null)
			return -1;
		if (o2 == null)
			return 1;
		// Double.compare places NaN above every number and -0.0 below 0.0.
		return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
	}

	@Override
	public Object calculate(Context ctx) {
		throw new RuntimeException();
	}
}
