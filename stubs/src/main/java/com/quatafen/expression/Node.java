// Stand-in for the host engine (not rebuilt): a node of a parsed expression; the engine calls optimize then calculate.
package com.quatafen.expression;

import com.quatafen.dm.Context;

public abstract class Node {
	public Node optimize(Context ctx) {
		return this;
	}

	public abstract Object calculate(Context ctx);
}
