// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.common;

public class UUID {
	public static java.util.UUID randomUUID() {
		return java.util.UUID.randomUUID();
	}
}
