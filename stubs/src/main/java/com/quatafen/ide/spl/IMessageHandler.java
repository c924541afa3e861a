// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.spl;

/**
 * Receives progress messages, for example from a download.
 */
public interface IMessageHandler {
	void output(String message);
}
