/*
 * Sets process-wide HTTPS defaults that accept any server certificate and any hostname. The static
 * block builds one TLS context around MyX509TrustManager. support() installs that context's socket
 * factory and the always-true verifier as HttpsURLConnection defaults, which apply to connections
 * opened afterwards.
 */
package com.quatafen.ecloud.util;

import com.quatafen.common.Logger;

import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

/**
 * https访问支持：信任所有证书，不校验主机名
 */
public class HttpsSupport {
	public static SSLContext sslcontext;

	public static HostnameVerifier ignoreHostnameVerifier = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	static {
		try {
			sslcontext = SSLContext.getInstance("TLS");
			sslcontext.init(null, new TrustManager[] { new MyX509TrustManager() }, new SecureRandom());
		} catch (Throwable th) {
			Logger.error(th.getMessage(), th);
		}
	}

	/**
	 * 设置HttpsURLConnection的缺省SSL工厂和主机名校验
	 */
	public static void support() throws Exception {
		// If the static block failed, sslcontext is still null and this line throws
		// NullPointerException.
		HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(ignoreHostnameVerifier);
	}
}
