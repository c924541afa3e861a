// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.custom.server;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** A request to the server: an action, the caller's identity and named attributes. */
public class ServerAsk implements Serializable {
	private static final long serialVersionUID = 1L;

	private String action;
	private String token;
	private String user;
	private String userId;
	private Map<String, Object> attrMap;

	public void setAction(String action) {
		this.action = action;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/** The attributes; never null, a new empty map after setAttrMap(null). */
	public Map<String, Object> getAttrMap() {
		if (attrMap == null) {
			attrMap = new HashMap<String, Object>();
		}
		return attrMap;
	}

	public void setAttrMap(Map<String, Object> attrMap) {
		this.attrMap = attrMap;
	}

	public Object getAttr(String name) {
		return attrMap == null ? null : attrMap.get(name);
	}

	public void setAttr(String name, Object value) {
		getAttrMap().put(name, value);
	}
}
