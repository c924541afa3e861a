/*
 * Trust manager whose checks return without inspecting any client or server chain, and which
 * reports no accepted issuers. HttpsSupport builds its TLS context with it.
 */
package com.quatafen.ecloud.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * 信任所有证书的证书管理器，用于访问使用自签名证书的qvm和管理机
 */
public class MyX509TrustManager implements X509TrustManager {

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
