// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ServiceUtil {

	/** The licence service's usage count: always fails, there is no licence service. */
	public static void count(String productId) throws Exception {
		throw new Exception("The licence service is not available.");
	}

	/** The newest version from the licence service: always fails, there is no licence service. */
	public static String getVersion(String productId) throws Exception {
		throw new Exception("The licence service is not available.");
	}

	public static String getURLContent(String url) throws Exception {
		return getURLContent(url, null);
	}

	/** GETs url and returns the body as UTF-8 text; timeout in milliseconds, null for none. */
	public static String getURLContent(String url, Integer timeout) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (timeout != null) {
				con.setConnectTimeout(timeout.intValue());
				con.setReadTimeout(timeout.intValue());
			}
			con.setRequestMethod("GET");
			int code = con.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new Exception("Request " + url + " failed with response code " + code);
			}
			try (InputStream is = con.getInputStream()) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = is.read(buf)) > 0) {
					bos.write(buf, 0, n);
				}
				return new String(bos.toByteArray(), StandardCharsets.UTF_8);
			}
		} finally {
			con.disconnect();
		}
	}
}
