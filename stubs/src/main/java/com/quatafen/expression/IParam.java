// Stand-in for the host engine (not rebuilt): a function's parameter tree, split by ';' then ',' then ':' (see ParamParser).
package com.quatafen.expression;

import com.quatafen.dm.Context;

public interface IParam {
	char Normal = 0; // a leaf
	char Semicolon = ';';
	char Comma = ',';
	char Colon = ':';

	char getType();

	boolean isLeaf();

	int getSubSize();

	/**
	 * The sub parameter at index (0-based); null where that part of the text was empty.
	 */
	IParam getSub(int index);

	Expression getLeafExpression();

	void optimize(Context ctx);
}
