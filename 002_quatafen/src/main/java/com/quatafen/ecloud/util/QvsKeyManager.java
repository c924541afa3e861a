/*
 * Keeps an in-memory list of RSA key pairs in the order they were added, with the newest one as
 * current. Every method that touches the list synchronizes on the manager. Key generation and
 * writing happen outside the lock, and saveTo works on a copy of the list. saveTo writes one line
 * per pair (encoded public key, encoded private key and creation time, separated by tabs), and
 * addFrom reads that layout back and appends the pairs.
 */
package com.quatafen.ecloud.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

public class QvsKeyManager {

	private ArrayList<QvsKeyPair> kplist = new ArrayList<QvsKeyPair>();

	/**
	 * The last pair added is current. Returns null when the list is empty.
	 */
	public synchronized QvsKeyPair getCurrent() {
		int s = kplist.size();
		if (s == 0) return null;
		return kplist.get(s - 1);
	}

	public synchronized List<QvsKeyPair> getAll() {
		// A shallow copy, so callers can iterate it without the lock while still sharing the pair
		// objects.
		return  (List<QvsKeyPair>)kplist.clone();
	}

	public QvsKeyPair addNew() throws Exception {
		// The 2048-bit RSA pair is generated before the lock is taken, so other callers do not
		// wait on generation.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		QvsKeyPair qkp = new QvsKeyPair(kp);
		synchronized (this) {
			kplist.add(qkp);
		}
		return qkp;
	}

	public QvsKeyPair find(String pubKey) {
		// Compares decoded public-key bytes, and the earliest matching pair in the list wins.
		byte[] d = Util.unbase64(pubKey);
		synchronized (this) {
			for (QvsKeyPair qkp : kplist) {
				if (qkp.equalsPublicKey(d)) return qkp;
			}
		}
		return null;
	}

	public synchronized void clear() {
		kplist.clear();
	}

	public void saveTo(OutputStream out) throws IOException {
		// Lines are separated by newLine with none after the last. The stream is flushed but not
		// closed, so the caller keeps ownership.
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, "utf-8"));
		List<QvsKeyPair> list = getAll();
		boolean first = true;
		for (QvsKeyPair kp : list) {
			if (first) {
				first = false;
			} else {
				bw.newLine();
			}
			bw.write(kp.encodePublicKey());
			bw.write('\t');
			bw.write(kp.encodePrivateKey());
			bw.write('\t');
			bw.write(Long.toString(kp.getCreateTime()));
		}
		bw.flush();
	}

	public synchronized void addFrom(InputStream in) throws Exception, NoSuchAlgorithmException,
			InvalidKeySpecException {
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "utf-8"));
		while (true) {
			String line = br.readLine();
			// Reading stops at end of input or at the first blank line. A line with fewer than
			// three fields throws, and any pairs added before it stay in the list.
			if (line == null || line.trim().length() == 0) break;
			String[] f = line.split("\t");
			QvsKeyPair kp = new QvsKeyPair(f[0], f[1], Long.parseLong(f[2]));
			kplist.add(kp);
		}
	}
	
	/**
	 * Demonstrates generating three pairs, finding the second by its encoded public key, and a
	 * round trip through Util.encrypt and Util.decrypt.
	 */
	public static void main(String ... args) throws Exception{
		QvsKeyManager qkm = new QvsKeyManager();
		QvsKeyPair qkp1 = qkm.addNew();
		System.out.println(qkp1);
		QvsKeyPair qkp2 = qkm.addNew();
		System.out.println(qkp2);
		QvsKeyPair qkp3 = qkm.addNew();
		System.out.println(qkp3);
		
		System.out.println(qkm.getCurrent());
		
		System.out.println(qkm.find(qkp2.encodePublicKey()));
		
		String s = "中国人民从此站起来了";
		String s1 = Util.encrypt(qkp2.getPublicKey(), s);

		String s2 = Util.decrypt(qkp2.getPrivateKey(), s1);
		
		System.out.println(s2);
	}
	
}
