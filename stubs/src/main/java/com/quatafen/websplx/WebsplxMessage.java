// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.websplx;

import com.quatafen.common.MessageManager;

/** The messages of websplxMessage.properties, shipped with the stand-in. */
public class WebsplxMessage {
	public static MessageManager get() {
		return MessageManager.getManager("com.quatafen.websplx.websplxMessage");
	}
}
