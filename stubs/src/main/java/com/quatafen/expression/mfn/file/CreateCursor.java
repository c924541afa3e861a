// Stand-in for the host engine (not rebuilt): f.cursor()/f.import() as a cursor over a text file.
package com.quatafen.expression.mfn.file;

import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.cursor.ICursor;

public class CreateCursor {
	/**
	 * Text-file cursors are not part of the stand-in (see ENGINE-STANDIN.md: no other file
	 * formats); the call fails with that reason.
	 */
	public static ICursor createCursor(String fnName, FileObject fo, String[] fields, String s, String opt, Context ctx) {
		throw new UnsupportedOperationException("Stand-in: " + fnName + "@" + opt + " cursor over " + fo.getFileName() + " is not supported");
	}
}
