// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.common;

/**
 * A database session: the connection object and the factory that made it.
 */
public class DBSession {
	private Object session;
	private ISessionFactory factory;
	private boolean closed;

	public DBSession(Object session, ISessionFactory factory) {
		this.session = session;
		this.factory = factory;
	}

	/** closes the connection object when it can be closed */
	public void close() {
		if (closed) return;
		closed = true;
		if (session instanceof AutoCloseable) {
			try {
				((AutoCloseable) session).close();
			} catch (Exception e) {
				Logger.error(e.getMessage(), e);
			}
		}
	}
}
