// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.spl.resources;

import com.quatafen.common.MessageManager;

/**
 * Messages of the IDE SPL part, read from ideSplMessage*.properties.
 */
public class IdeSplMessage {
	private static final String BUNDLE = "com.quatafen.ide.spl.resources.ideSplMessage";

	public static MessageManager get() {
		return MessageManager.getManager(BUNDLE);
	}
}
