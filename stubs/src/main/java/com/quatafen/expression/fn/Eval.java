// Stand-in for the host engine (not rebuilt): eval(exp, args) computes an expression text with args on the compute stack.
package com.quatafen.expression.fn;

import com.quatafen.cellset.ICellSet;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Expression;

public class Eval {
	public static Object calc(String expStr, Sequence args, ICellSet cs, Context ctx) {
		Expression exp = new Expression(cs, ctx, expStr);
		ComputeStack stack = ctx.getComputeStack();
		stack.pushArg(args);
		try {
			return exp.calculate(ctx);
		} finally {
			stack.popArg();
		}
	}
}
