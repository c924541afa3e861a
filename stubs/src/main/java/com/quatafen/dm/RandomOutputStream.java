// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dm;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that can move its write position.
 */
public abstract class RandomOutputStream extends OutputStream {
	public abstract void position(long pos) throws IOException;
}
