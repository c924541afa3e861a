/*
 * Holds one verification entry: the verify string a login must match, the user, password and
 * address for a remote QVA, that QVA's cached RSA public key, and the store type, provider and
 * option used to build a remote store. The servlet reads these fields during init and xpwdLogin.
 */
package com.quatafen.ecloud.server;

import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.util.Util;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Manage verification
 *
 */
public class Qva {
	
	/**
	 * The key QvaManager uses to match and replace entries.
	 */
	private String verify;
	private String user;
	private String password;
	private String url;
	/**
	 * Stays null until setPublicKey is called; the servlet fills it lazily from the QVA.
	 */
	private PublicKey publicKey;
	private String storeType;
	/**
	 * When set, the servlet uses this provider and storeOption in place of creating one from
	 * storeType.
	 */
	private StoreProvider storeProvider;
	private StoreOption storeOption;
	
	public Qva(){
		// The default type is "S3", so an entry with no explicit type still gets a store built.
		this.storeType = "S3";
	}
	
	/**
	 * Get verification
	 * @return
	 */
	public String getVerify(){
		return this.verify;
	}
	
	/**
	 * Set verification
	 * @param verify
	 */
	public void setVerify(String verify){
		this.verify = verify;
	}
	
	/**
	 * Get user parameters
	 * @return
	 */
	public String getUser(){
		return this.user;
	}
	
	/**
	 * Set user parameters
	 * @param user
	 */
	public void setUser(String user){
		this.user = user;
	}
	
	/**
	 * Get password
	 * @return
	 */
	public String getPassword(){
		return this.password;
	}
	
	/**
	 * Set password
	 * @param pwd
	 */
	public void setPassword(String pwd){
		this.password = pwd;
	}
	
	/**
	 * Get QVA service address
	 * @return
	 */
	public String getUrl(){
		return this.url;
	}
	
	/**
	 * Set up QVA service address
	 * @param url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Get public key
	 * @return PublicKey 
	 */
	public PublicKey getPublicKey(){
		return publicKey;
	}
	
	/**
	 * 设置公钥
	 * @param key
	 * @throws Exception
	 */
	public void setPublicKey(String key) throws Exception {
		// The key is base64 of an X.509-encoded RSA public key. Decoding happens before the
		// assignment, so bad input throws and keeps the previous key.
		byte[] d = Util.unbase64(key);
		KeySpec ks = new X509EncodedKeySpec(d);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		publicKey = (RSAPublicKey) kf.generatePublic(ks);
	}

	/**
	 * Access type, e.g. S3/HDFS/FTP
	 * @return
	 */
	public String getStoreType() {
		return storeType;
	}
	
	/**
	 * Set access type, e.g. S3/HDFS/FTP
	 * @param type
	 */
	public void setStoreType(String type) {
		this.storeType = type;
	}

	/**
	 * Get source provider 
	 * @return StoreProvider
	 */
	public StoreProvider getStoreProvider() {
		return storeProvider;
	}

	/**
	 * Set source provider 
	 * @param sp StoreProvider
	 */
	public void setStoreProvider(StoreProvider sp) {
		storeProvider = sp;
	}

	/**
	 * Get remote file storage options
	 * @return StoreOption
	 */
	public StoreOption getStoreOption() {
		return storeOption;
	}

	/**
	 * Set up remote file storage options
	 * @param so StoreOption
	 */
	public void setStoreOption(StoreOption so) {
		storeOption = so;
	}

}
