// Stand-in for the host engine (not rebuilt): f.cursor()/f.import() as a cursor over a text file.
package com.quatafen.expression.mfn.file;

import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.cursor.MemoryCursor;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Expression;

public class CreateCursor {
	/**
	 * A cursor over what f.import@opt() reads from the text file (JDBC's column lookup reads its
	 * first records this way).
	 */
	public static ICursor createCursor(String fnName, FileObject fo, String[] fields, String s, String opt, Context ctx) {
		Context c = new Context();
		c.setParamValue("f", fo);
		Object data = new Expression("f.import@" + (opt == null ? "" : opt) + "()").calculate(c);
		return new MemoryCursor((Sequence) data);
	}
}
