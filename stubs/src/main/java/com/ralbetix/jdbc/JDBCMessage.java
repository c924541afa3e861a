// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.ralbetix.jdbc;

import com.quatafen.common.MessageManager;

/** The messages of jdbcMessage.properties, shipped with the stand-in. */
public class JDBCMessage {
	public static MessageManager get() {
		return MessageManager.getManager("com.ralbetix.jdbc.jdbcMessage");
	}
}
