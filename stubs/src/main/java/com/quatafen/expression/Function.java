// Stand-in for the host engine (not rebuilt): a script function; the engine sets its parameters, then calls optimize and calculate.
package com.quatafen.expression;

import com.quatafen.cellset.ICellSet;
import com.quatafen.dm.Context;

public abstract class Function extends Node {
	protected IParam param;
	protected String option;
	protected ICellSet cs;

	public void setParam(IParam param) {
		this.param = param;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public ICellSet getCellSet() {
		return cs;
	}

	public Node optimize(Context ctx) {
		if (param != null) {
			param.optimize(ctx);
		}
		return this;
	}
}
