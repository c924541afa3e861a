// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dm.query.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class JsonUtils {
	/** Writes the JSON text as UTF-8; the stream stays open. */
	public static void writeJsonToStream(OutputStream out, String json) throws IOException {
		out.write(json.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
