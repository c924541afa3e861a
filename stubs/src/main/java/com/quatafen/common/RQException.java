// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.common;

public class RQException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RQException() {
		super();
	}

	public RQException(String msg) {
		super(msg);
	}

	public RQException(Throwable cause) {
		super(cause);
	}

	public RQException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
