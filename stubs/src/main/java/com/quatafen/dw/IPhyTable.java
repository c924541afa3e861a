// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dw;

import java.io.IOException;

import com.quatafen.dm.cursor.ICursor;

/**
 * A table of a composite table file.
 */
public interface IPhyTable {
	/** appends the records of the cursor */
	void append(ICursor cursor, String opt) throws IOException;

	/** writes what is pending and closes the file */
	void close();
}
