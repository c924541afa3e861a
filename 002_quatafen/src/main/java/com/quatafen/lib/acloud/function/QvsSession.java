/*
 * Holds one connection's state: token, gateway and qvm urls, a lifetime in minutes counted from
 * construction, and flags that QvsObject sets from option letters. getToken is the gate for use;
 * it refuses after close and closes the session itself once the lifetime has passed. close clears
 * the token and marks the session closed, which QvsObject.toString reads.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.server.Qva;

public class QvsSession {
	private String token = null;

	private String qvsurl = null;
	/**
	 * Lifetime in minutes, counted from createTimeMill and not renewed by use.
	 */
	private Integer timeout = 0; // 分钟
	/**
	 * Set by option e; makes QvsObject return errors as results.
	 */
	private boolean registerCause = false;// 表示是否要在网关得到连接的原因，包括异常信息
	private long createTimeMill = 0;
	private String qvmurl;
	private boolean closed=false;
	private boolean useSpot = true;
	private boolean clearQvmCache=false;
	private boolean qvsIsQvmMode = false;
	private Qva qva;

	public QvsSession(String qvsurl, String token, String qvmurl,
			Integer timeout) {
		this.token = token;
		this.qvsurl = qvsurl;
		this.timeout = timeout;
		this.createTimeMill = System.currentTimeMillis();
		this.qvmurl = qvmurl;
	}

	/**
	 * Leaves qvsurl null and keeps a Qva reference.
	 */
	public QvsSession(String token, String qvmurl, Integer timeout, Qva qva) {
		this.token = token;
		this.timeout = timeout;
		this.createTimeMill = System.currentTimeMillis();
		this.qvmurl = qvmurl;
		this.qva = qva;
		Logger.debug("connect session created");
		
	}

	
	public void setErrorMode(boolean b) {
		registerCause = b;
	}

	/**
	 * On expiry the session closes itself first, so later calls report "Session closed".
	 */
	public String getToken() {
		if (closed) {
			throw new RuntimeException("Session closed");
		} else if (expired()) {
			this.close();
			throw new RuntimeException("Session expired");
		} else {
			return token;
		}
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getQvsurl() {
		return qvsurl;
	}

	public void setQvsurl(String url) {
		this.qvsurl = url;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	public boolean isRegisterCause() {
		return registerCause;
	}

	public String getQvmurl() {
		return qvmurl;
	}

	public void setQvmurl(String qvmurl) {
		this.qvmurl = qvmurl;
	}

	public boolean expired() {
		// For example, a timeout of 5 gives 5 * 60 * 1000 = 300000 ms, so the session expires five
		// minutes after construction.
		long interval = timeout * 60 * 1000;
		if ((System.currentTimeMillis() - createTimeMill) > interval) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Token is cleared and closed is set; flags and urls are kept.
	 */
	public void close() {
		this.token = null;
		this.closed = true;
	}

	public void setUseSpot(boolean b) {
		this.useSpot = b;
		
	}
	
	public void setClearQvmCache(boolean b) {
		this.clearQvmCache = b;
		
	}

	public boolean isUseSpot() {
		return this.useSpot;
	}
	
	public boolean isClearQvmCache() {
		return this.clearQvmCache;
	}
	public boolean qvsIsQvmMode() {
		return qvsIsQvmMode;
	}

	public void setQvsIsQvmMode(boolean qvmMode) {
		this.qvsIsQvmMode  = qvmMode;
		
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	
}
