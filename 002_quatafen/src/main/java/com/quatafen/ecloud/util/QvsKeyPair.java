/*
 * Holds one RSA public/private key pair and its creation time. It is built either from a generated
 * KeyPair, stamped with the current time, or from two encoded strings and a stored time. The
 * public key travels as X.509 bytes and the private key as PKCS#8 bytes, passed through
 * Util.base64 and Util.unbase64. This is the form QvsKeyManager writes and reads.
 */
package com.quatafen.ecloud.util;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

public class QvsKeyPair {
	private RSAPublicKey pub;
	private RSAPrivateKey pri;
	public long createTime;

	public QvsKeyPair(KeyPair kp) {
		this.pub = (RSAPublicKey)kp.getPublic();
		this.pri = (RSAPrivateKey)kp.getPrivate();
		this.createTime = System.currentTimeMillis();
	}

	/**
	 * Malformed key text makes KeyFactory throw InvalidKeySpecException.
	 */
	public QvsKeyPair(String pubKey, String priKey, long createTime) throws Exception {
		byte[] d = Util.unbase64(pubKey);
		KeySpec ks = new X509EncodedKeySpec(d);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		this.pub = (RSAPublicKey)kf.generatePublic(ks);

		d = Util.unbase64(priKey);
		ks = new PKCS8EncodedKeySpec(d);
		this.pri = (RSAPrivateKey)kf.generatePrivate(ks);

		this.createTime = createTime;
	}
	
	public RSAPublicKey getPublicKey() {
		return pub;
	}

	public String encodePublicKey() {
		byte[] d = pub.getEncoded();
		return Util.base64(d);
	}

	public RSAPrivateKey getPrivateKey() {
		return pri;
	}
	
	/**
	 * Compares raw X.509 bytes, and QvsKeyManager.find passes already-decoded text here.
	 */
	boolean equalsPublicKey(byte[] bpub) {
		return Arrays.equals(bpub, pub.getEncoded());
	}

	public String encodePrivateKey() {
		byte[] d = pri.getEncoded();
		return Util.base64(d);
	}

	public long getCreateTime() {
		return createTime;
	}

	/**
	 * The output includes the encoded private key.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(120);
		sb.append("pub:").append(encodePublicKey());
		sb.append("; pri:").append(encodePrivateKey());
		sb.append("; createTime:").append(createTime);
		return sb.toString();
	}
	
	public KeyPair toKeyPair() {
		KeyPair kp = new KeyPair(pub, pri);
		return kp;
	}
}
