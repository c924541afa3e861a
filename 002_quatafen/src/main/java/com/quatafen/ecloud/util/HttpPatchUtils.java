/*
 * Sends one HTTP PATCH with a JSON content type and returns the response body as a UTF-8 string,
 * or null when there is no entity. A new client is built for each call and closed in finally,
 * while the SSL socket factory is kept in a static field.
 */
package com.quatafen.ecloud.util;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class HttpPatchUtils {
	private static SSLConnectionSocketFactory sslcsf;

	public static String patch(String url, String body,
			HashMap<String, String> requestHeaders) throws Exception {
		// The factory is built on the first call from HttpsSupport's SSL context and hostname
		// verifier, then reused by later calls.
		if (sslcsf == null) {
			sslcsf = new SSLConnectionSocketFactory(HttpsSupport.sslcontext,
					HttpsSupport.ignoreHostnameVerifier);
		}
		CloseableHttpClient client = HttpClientBuilder.create()
				.setSSLSocketFactory(sslcsf).build();
		try {
			HttpPatch httpPatch = new HttpPatch(url);
			// Caller headers are applied afterwards with setHeader, so a caller's Content-Type
			// replaces this one.
			httpPatch.setHeader("Content-Type", "application/json");
			if (requestHeaders != null) {
				Iterator<String> it = requestHeaders.keySet().iterator();
				while (it.hasNext()) {
					String prop = it.next();
					httpPatch.setHeader(prop, requestHeaders.get(prop));
				}
			}
			httpPatch.setEntity(new StringEntity(body));
			HttpResponse response = client.execute(httpPatch);

			HttpEntity entity = response.getEntity();

			if (entity != null) {
				return EntityUtils.toString(entity, "UTF-8");
			}
			return null;
		} finally {
			client.close();
		}
	}
}
