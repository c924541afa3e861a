// Stand-in for the host engine (not rebuilt): uuid() gives a new random UUID string.
package com.quatafen.expression.fn;

import java.util.UUID;

import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class CreateUUID extends Function {
	public Object calculate(Context ctx) {
		return UUID.randomUUID().toString();
	}
}
