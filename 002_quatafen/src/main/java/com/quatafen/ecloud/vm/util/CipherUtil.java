/*
 * Encrypts a string with the QVS public key cached in ComputeEnv, fetching the key first when none
 * is cached. A failed fetch is only logged, so encryption is still attempted.
 */
package com.quatafen.ecloud.vm.util;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.util.Util;

import javax.crypto.BadPaddingException;

public class CipherUtil {
	private int retry = 1;

	/**
	 * 加密
	 * 
	 * @param value
	 * @return 加密后字符串
	 */
	public String encrypt(String value) throws Exception {

		if (ComputeEnv.instance().getQvsPublicKey()==null) {
			try {
				QvsUtil.refreshPubKey();
			} catch (Exception e) {
				Logger.info(e);
				Logger.info("Refresh key failure");
			}
		}

		String encrypted = null;
		try {
			encrypted = Util.encrypt(ComputeEnv.instance().getQvsPublicKey(), value);
		} catch (BadPaddingException e) {
			// A BadPaddingException clears the cached key and recurses, so that call fetches the
			// key again. retry belongs to the instance, so it allows one such retry over the
			// object's whole life, not one per call.
			if (retry > 0) {
				ComputeEnv.instance().setQvsPublicKey(null);
				retry--;
				return encrypt(value);
			}
			Logger.info("BadPaddingException");
			throw e;
		}

		return encrypted;

	}

}
