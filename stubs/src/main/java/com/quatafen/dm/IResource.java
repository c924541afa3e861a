// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dm;

/**
 * A resource that a context or job space closes when it ends.
 */
public interface IResource {
	void close();
}
