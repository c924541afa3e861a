// Stand-in for the host engine (not rebuilt): an expression text, evaluated against a cellset and a context.
package com.quatafen.expression;

import com.quatafen.cellset.ICellSet;
import com.quatafen.dm.Context;

public class Expression {
	private final String exp;
	private final ICellSet cs;
	private final Context ctx;

	public Expression(String exp) {
		this(null, null, exp);
	}

	public Expression(ICellSet cs, Context ctx, String exp) {
		this.cs = cs;
		this.ctx = ctx;
		this.exp = exp;
	}

	/**
	 * The evaluator (literals, names, operators, calls through FunctionLib) is written in a later
	 * round; until then every evaluation fails loudly.
	 */
	public Object calculate(Context ctx) {
		throw new UnsupportedOperationException("Stand-in: expression evaluation is not written yet: " + exp);
	}

	/**
	 * The name written in the expression text, for an expression that is a plain name.
	 */
	public String getIdentifierName() {
		return exp == null ? null : exp.trim();
	}

	public String toString() {
		return exp;
	}
}
