/*
 * Wraps a platform X509ExtendedTrustManager and passes every check through, except socket-based
 * server checks from the configured IP, which return without validation. Each instance also adds
 * its IP, lower-cased, to a static set shared by all instances. CustomHostnameVerifier accepts any
 * host in that set and passes all others to DefaultHostnameVerifier. The set only grows, so an IP
 * stays accepted by the verifier after its trust manager is gone.
 */
package com.quatafen.ecloud.aws.s3;

import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

public class CustomTrustManager extends X509ExtendedTrustManager {
	private String m_whileIp;
	/**
	 * Static and concurrent: every constructor writes to it and every verifier reads it.
	 */
	private static final Set<String> s_whileIps = ConcurrentHashMap.newKeySet();
    private X509ExtendedTrustManager x509ExtendedTrustManager;

    public CustomTrustManager(X509ExtendedTrustManager x509ExtendedTrustManager,String whileIp) {
    	m_whileIp = whileIp;
    	if (whileIp != null) {
    		s_whileIps.add(whileIp.toLowerCase(Locale.ROOT));
    	}
    	this.x509ExtendedTrustManager = x509ExtendedTrustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType, Socket socket) throws CertificateException {
    	// authType 包括 RSA,DSA,EC等
        x509ExtendedTrustManager.checkClientTrusted(x509Certificates, authType, socket);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType, Socket socket) throws CertificateException {
    	//authType 包括 RSA,DSA,EC等为选择的服务端加密算法
    	//白名单IP跳过证书校验
    	InetAddress inetAddress = socket.getInetAddress();
    	// getHostAddress gives the peer's numeric address text, so only an IP written the same way
    	// matches, ignoring case.
    	String hostAddress = inetAddress.getHostAddress();
	    if(m_whileIp != null && m_whileIp.equalsIgnoreCase(hostAddress)) {
	       return;
	    }
        x509ExtendedTrustManager.checkServerTrusted(x509Certificates, authType, socket);
    }

    /**
     * The SSLEngine and certificate-only variants have no exemption and always delegate.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType, SSLEngine sslEngine) throws CertificateException {
        x509ExtendedTrustManager.checkClientTrusted(x509Certificates, authType, sslEngine);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType, SSLEngine sslEngine) throws CertificateException {
        x509ExtendedTrustManager.checkServerTrusted(x509Certificates, authType, sslEngine);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        x509ExtendedTrustManager.checkClientTrusted(x509Certificates, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        x509ExtendedTrustManager.checkServerTrusted(x509Certificates, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return x509ExtendedTrustManager.getAcceptedIssuers();
    }
    
    public static class CustomHostnameVerifier implements HostnameVerifier {
        private DefaultHostnameVerifier defaultHostnameVerifier;
    	public CustomHostnameVerifier(DefaultHostnameVerifier defaultHostnameVerifier) {
    		this.defaultHostnameVerifier = defaultHostnameVerifier;
        }

		@Override
		public boolean verify(String host, SSLSession session) {
			// 白名单IP直接通过, 其余交给默认校验
			if(s_whileIps.contains(host.toLowerCase(Locale.ROOT))) {
				return true;
			}
			return defaultHostnameVerifier.verify(host, session);
		}
	}
}
