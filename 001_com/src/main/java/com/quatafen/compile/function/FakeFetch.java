/*
 * Reads up to 10000 rows from the cursor, closes it, and keeps them for getResult; the static copy
 * is shared by every instance and holds only the latest fetch.
 */
package com.quatafen.compile.function;

import com.quatafen.dm.Context;
import com.quatafen.expression.mfn.cursor.Fetch;

public class FakeFetch extends Fetch {
	private Object obj;
	private static Object result;

	@Override
	public Object calculate(Context ctx) {
		result = obj = cursor.fetch(10000);

		cursor.close();

		return null;
	}

	public Object getResult() {
		return obj;
	}

	public static Object getStaticResult() {
		return result;
	}

	public static void setStaticResult(Object value) {
		result = value;
	}
}
