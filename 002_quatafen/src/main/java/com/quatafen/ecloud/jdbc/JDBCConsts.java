/*
 * Extends the library's JDBC constants with string keys for request and response fields, labels
 * for the parts of a remote method call, a cursor method action code, a default configuration file
 * name and a default timeout.
 */
package com.quatafen.ecloud.jdbc;

public class JDBCConsts extends com.ralbetix.jdbc.JDBCConsts {

	// zh_CN 查询结果 Description result of query
	public static final String KEY_RESULT = "result";
	public static final String ACTION_CURSOR_METHOD = "5000";

	public static final String METHOD_connId = "Connection id";
	public static final String METHOD_stateId = "Statement id";
	public static final String METHOD_cursorId = "Cursor id";
	public static final String METHOD_methodName = "Method name";
	public static final String METHOD_argValues = "Arg values";
	/**
	 * Not final, so this default can be reassigned at runtime and affects every later reader.
	 */
	public static int DEFAULT_CONNECT_TIMEOUT = 120;

	// zh_CN 请求返回包含错误时显示 Description insert into the response when errors occur
	public static final String KEY_ERROR = "error";
	public static final String KEY_PUBKEY = "pubkey";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_QVM_URL = "vmurl";
	public static final String KEY_TASK_SEQ = "taskSeq";
	public static final String KEY_TIMEOUT = "timeout";
	public static final String DEFAULT_QVS_CONFIG = "qvsConfig.xml";

}
