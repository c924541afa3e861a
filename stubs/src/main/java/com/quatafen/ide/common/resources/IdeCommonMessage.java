// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.common.resources;

import com.quatafen.common.MessageManager;

/**
 * Messages of the IDE common part, read from ideCommonMessage*.properties.
 */
public class IdeCommonMessage {
	private static final String BUNDLE = "com.quatafen.ide.common.resources.ideCommonMessage";

	public static MessageManager get() {
		return MessageManager.getManager(BUNDLE);
	}
}
