// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.ralbetix.dql.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class JSONUtils {
	/** Reads the whole stream as UTF-8 JSON text; the stream stays open. */
	public static String readJson(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}
}
