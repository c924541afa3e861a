/*
 * DES-encrypts and decrypts streams, byte arrays and strings with DES/ECB/PKCS5Padding. The key is
 * the UTF-8 bytes of a string, and DESKeySpec uses the first 8 of them, throwing
 * InvalidKeyException if there are fewer. The stream methods do the work; the byte-array and
 * string overloads wrap them with in-memory streams, and strings travel as base64.
 */
package com.quatafen.ecloud.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesUtil {

	/**
	 * Pipes in through a CipherInputStream into out. Padding makes the output the input length
	 * rounded up to the next multiple of 8, with a whole extra block when the input is already a
	 * multiple of 8: 5 bytes become 8 and 8 bytes become 16. Closing cis also closes in, while out
	 * is only flushed.
	 */
	public static void encrypt(InputStream in, OutputStream out, String dataKey, int bufSize) throws IOException,
			NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException, NoSuchPaddingException {
		SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
		DESKeySpec spec = new DESKeySpec(dataKey.getBytes("utf-8"));
		SecretKey sk = skf.generateSecret(spec);
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, sk);
		CipherInputStream cis = new CipherInputStream(in, cipher);
		// Rounds bufSize up to a multiple of 8: 10 gives 1 + 1 = 2, then 16, while 16 stays 16.
		bufSize = bufSize / 8 + (bufSize % 8 == 0 ? 0 : 1);
		bufSize *= 8;
		byte[] buf = new byte[bufSize];
		for (;;) {
			int len = cis.read(buf);
			if (len == -1)
				break;
			out.write(buf, 0, len);
		}
		out.flush();
		cis.close();
	}

	/**
	 * Mirror of encrypt using DECRYPT_MODE; the input must be data encrypted with the same key, or
	 * reading fails on the padding.
	 */
	public static void decrypt(InputStream in, OutputStream out, String dataKey, int bufSize) throws IOException,
			NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException, NoSuchPaddingException {
		SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
		DESKeySpec spec = new DESKeySpec(dataKey.getBytes("utf-8"));
		SecretKey sk = skf.generateSecret(spec);
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, sk);
		CipherInputStream cis = new CipherInputStream(in, cipher);
		bufSize = bufSize / 8 + (bufSize % 8 == 0 ? 0 : 1);
		bufSize *= 8;
		byte[] buf = new byte[bufSize];
		for (;;) {
			int len = cis.read(buf);
			if (len == -1)
				break;
			out.write(buf, 0, len);
		}
		out.flush();
		cis.close();
	}

	/**
	 * Re-encrypts under newKey without writing out the plaintext. The inner stream decrypts with
	 * oldKey and the outer stream encrypts what it yields with newKey. Neither in nor out is
	 * closed here; out is only flushed.
	 */
	public static void changeKey(InputStream in, OutputStream out, String oldKey, String newKey, int bufSize)
			throws IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException,
			NoSuchPaddingException {
		SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
		DESKeySpec spec = new DESKeySpec(oldKey.getBytes("utf-8"));
		SecretKey oldsk = skf.generateSecret(spec);

		Cipher undesCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		undesCipher.init(Cipher.DECRYPT_MODE, oldsk);

		spec = new DESKeySpec(newKey.getBytes("utf-8"));
		SecretKey newsk = skf.generateSecret(spec);
		Cipher desCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		desCipher.init(Cipher.ENCRYPT_MODE, newsk);

		CipherInputStream cis = new CipherInputStream(in, undesCipher);
		cis = new CipherInputStream(cis, desCipher);
		bufSize = bufSize / 8 + (bufSize % 8 == 0 ? 0 : 1);
		bufSize *= 8;
		byte[] buf = new byte[bufSize];
		for (;;) {
			int len = cis.read(buf);
			if (len == -1)
				break;
			out.write(buf, 0, len);
		}
		out.flush();
	}

	/**
	 * In-memory wrapper around the stream encrypt, using a 10240-byte buffer, which is already a
	 * multiple of 8.
	 */
	public static byte[] encrypt(byte[] binData, String dataKey) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(binData);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		encrypt(bais, baos, dataKey, 10240);
		return baos.toByteArray();
	}

	public static byte[] decrypt(byte[] binData, String dataKey) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(binData);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		decrypt(bais, baos, dataKey, 10240);
		return baos.toByteArray();
	}

	/**
	 * The string is encoded as UTF-8, encrypted, and returned as base64 through Util.base64;
	 * decrypt(String, String) reverses these steps.
	 */
	public static String encrypt(String src, String dataKey) throws Exception {
		byte[] buf = encrypt(src.getBytes("UTF-8"), dataKey);
		return Util.base64(buf);
	}

	public static String decrypt(String src, String dataKey) throws Exception {
		byte[] buf = decrypt(Util.unbase64(src), dataKey);
		return new String(buf, "UTF-8");
	}

	/**
	 * Encrypts a sample string, decrypts it again and prints both results.
	 */
	public static void main(String... args) throws Exception {
		String src = "中国人abc789真牛！";
		String s = encrypt(src, "jbxxzysjr");
		System.out.println(s);
		String s1 = decrypt(s, "jbxxzysjr");
		System.out.println(s1);
	}
}
