// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.resources;

import com.quatafen.common.MessageManager;

/** The messages of engineMessage.properties, shipped with the stand-in. */
public class EngineMessage {
	public static MessageManager get() {
		return MessageManager.getManager("com.quatafen.resources.engineMessage");
	}
}
