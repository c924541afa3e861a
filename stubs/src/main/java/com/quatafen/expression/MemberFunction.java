// Stand-in for the host engine (not rebuilt): a function called on an object (left.name(...)); the engine picks it by isLeftTypeMatch.
package com.quatafen.expression;

public abstract class MemberFunction extends Function {
	public abstract boolean isLeftTypeMatch(Object obj);

	public abstract void setDotLeftObject(Object obj);
}
