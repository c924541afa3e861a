// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.custom.server;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** The server's answer: named attributes, or an error text and the throwable behind it. */
public class ServerReply implements Serializable {
	private static final long serialVersionUID = 1L;

	private Map<String, Object> attrMap = new HashMap<String, Object>();
	private String error;
	private Throwable throwable;

	public Object getAttr(String name) {
		return attrMap.get(name);
	}

	public void setAttr(String name, Object value) {
		attrMap.put(name, value);
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}
}
