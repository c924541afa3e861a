// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.ralbetix.jdbc;

/** The engine's JDBC constants; built files only extend it with their own. */
public class JDBCConsts {
}
