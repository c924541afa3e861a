/*
 * Encodes bytes as URL-safe Base64 and RSA-encrypts strings, either in a single block or in blocks
 * of a shared, settable size whose Base64 pieces are joined by commas. Decryption splits on
 * commas, decrypts each piece and joins the bytes before turning them back into text. Also deletes
 * the split part files belonging to one id.
 */
package com.quatafen.ecloud.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;

import javax.crypto.Cipher;

public class Util {
	/**
	 * The URL-safe alphabet without '=' padding contains no comma, so the separator used by
	 * encrypt cannot clash with ciphertext. The URL decoder accepts the missing padding.
	 */
	static Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
	static Base64.Decoder decoder = Base64.getUrlDecoder();
	/**
	 * 245 matches the PKCS#1 v1.5 plaintext limit for a 2048-bit key (256 - 11 bytes). The field
	 * is static, so setBlockSize changes every later encrypt call in the process.
	 */
	static int block = 245;

	public static String base64(byte[] src) {
		return encoder.encodeToString(src);
	}

	public static byte[] unbase64(String src) {
		return decoder.decode(src);
	}

	public static int getBlockSize(){
		return block;
	}
	
	public static void setBlockSize(int size){
		block=size;
	}
	
	/**
	 * Encrypts in one doFinal, so text longer than one RSA block makes doFinal throw; decrypt1
	 * reverses it.
	 */
	public static String encrypt1(PublicKey pub, String text) throws Exception {
		Cipher c = Cipher.getInstance("RSA");
		c.init(Cipher.ENCRYPT_MODE, pub);
		byte[] d = c.doFinal(text.getBytes("utf-8"));
		return base64(d);
	}

	// 按块加密，各块密文以逗号分隔
	public static String encrypt(PublicKey pub, String text) throws Exception {
		Cipher c = Cipher.getInstance("RSA");
		byte[] src = text.getBytes("utf-8");
		// Ceiling division: 650 bytes with block 245 gives 2 full blocks and 160 bytes left, so
		// count is 3 and the blocks are 245, 245 and 160. Empty text gives count 0 and returns "".
		int count = src.length / block + (src.length % block > 0 ? 1 : 0);
		StringBuilder sb = new StringBuilder(512);
		for (int i = 1; i <= count; i++) {
			c.init(Cipher.ENCRYPT_MODE, pub);
			byte[] data = c.doFinal(src, (i - 1) * block, i < count ? block
					: src.length - (i - 1) * block);
			sb.append(base64(data));
			if(i<count)
				sb.append(",");
		}
		return sb.toString();
	}

	public static String decrypt1(PrivateKey pri, String text) throws Exception {
		byte[] d = unbase64(text);
		Cipher c = Cipher.getInstance("RSA");
		c.init(Cipher.DECRYPT_MODE, pri);
		d = c.doFinal(d);
		return new String(d, "utf-8");
	}

	public static String decrypt(PrivateKey pri, String text) throws Exception {
		String[] data = text.split(",");
		Cipher c = Cipher.getInstance("RSA");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Every piece decrypts on its own and the bytes are joined before UTF-8 decoding, so a
		// multi-byte character split across two blocks comes back whole.
		for (String one : data) {
			byte[] d = unbase64(one);
			c.init(Cipher.DECRYPT_MODE, pri);
			d = c.doFinal(d);
			baos.write(d);
		}
		return new String(baos.toByteArray(), "utf-8");
	}

	public static void main(String... args) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		PublicKey pub = kp.getPublic();
		PrivateKey pri = kp.getPrivate();
		System.out.println(pub.getEncoded().length);
		
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<65;i++)
			sb.append("0123456789");
		String s = sb.toString();
		long t1 = System.currentTimeMillis();
		String t = Util.encrypt(pub, s);
		System.out.println(System.currentTimeMillis() - t1);
		System.out.println(t);
		
		System.out.println(Util.decrypt(pri,t));
		
	}
	
	public static void cleanSplitZipFiles(File zipDir, final String id) {
        FileFilter ff = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Matches by name prefix: id "a1" matches a1__part1.zip and a1__part2.zip.
                return pathname.getName().startsWith(id+"__part");
            }
        };
        File[] fs = zipDir.listFiles(ff);
        for(File file:fs){
            file.delete();
        }
    }
}
