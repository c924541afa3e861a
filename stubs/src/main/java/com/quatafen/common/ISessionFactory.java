// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.common;

/**
 * Makes database sessions.
 */
public interface ISessionFactory {
	DBSession getSession() throws Exception;
}
