/*
 * Spring service with two independent steps. getKey makes a fresh random DES key on every call and
 * stores nothing. decrypt uses whatever key QVM currently holds, so it works only after a key has
 * been stored there.
 */
package com.quatafen.ecloud.vm.service;

import com.quatafen.ecloud.util.DesUtil;
import com.quatafen.ecloud.util.Util;
import com.quatafen.ecloud.vm.QVM;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

import org.springframework.stereotype.Service;

/**
 * DES keys for the settings that the gateway sends to this VM. The gateway fetches the key made
 * by getKey, encrypts with DesUtil, and the VM decrypts with the key kept in QVM.
 */
@Service
public class DesService {

	/**
	 * A new random key, as URL-safe base64 text. DesUtil reads the first eight bytes of that text
	 * as the DES key, so the text itself is the key that both sides pass to DesUtil.
	 */
	public String getKey() throws NoSuchAlgorithmException {
		KeyGenerator kg = KeyGenerator.getInstance("DES");
		// The encoded key bytes are turned into text here; the caller must keep that text, because
		// this service does not.
		byte[] key = kg.generateKey().getEncoded();
		return Util.base64(key);
	}

	/**
	 * Decrypts with the key last stored by QVM.setDesPriKey. A null value stays null.
	 */
	public String decrypt(String src) throws Exception {
		if (src == null) {
			return null;
		}
		String key = QVM.instance().getDesPriKey();
		if (key == null) {
			throw new Exception("The secret key is not created.");
		}
		return DesUtil.decrypt(src, key);
	}

}
