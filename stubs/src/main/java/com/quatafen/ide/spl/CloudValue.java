// Stand-in for the host engine (not rebuilt): a cell or parameter value made fit to send to the IDE.
package com.quatafen.ide.spl;

import java.io.Serializable;

public class CloudValue implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object value;

	public CloudValue(Object value) {
		this.value = value;
	}

	/**
	 * Keeps a serializable value as it is; any other value is sent as its text.
	 */
	public static CloudValue transValue(Object value) {
		if (value == null || value instanceof Serializable) {
			return new CloudValue(value);
		}
		return new CloudValue(String.valueOf(value));
	}

	public Object getValue() {
		return value;
	}
}
