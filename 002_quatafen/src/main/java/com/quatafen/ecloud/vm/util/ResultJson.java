/*
 * Holds a status, a numeric code and a message and renders them as JSON text by string
 * concatenation, not through a JSON library. The static factories fill an instance and return
 * either the instance or its error form, which puts the message under "error". The instance
 * renderers put it under "msg" and differ only in how the message is escaped or quoted.
 */
package com.quatafen.ecloud.vm.util;

public class ResultJson {

	public static final String STATUS_ERROR = "error";
	public static final String STATUS_OK = "ok";

	public static final int CODE_ERROR = 300;
	public static final int CODE_OK = 200;

	/**
	 * Fixed success text returned by ok() and sent by ReplyUtil.replyOkJson.
	 */
	public static final String OK = "{\"status\":\"ok\", \"code\":200, \"msg\":\"\"}";

	String status;
	int code;
	String msg;

	/**
	 * result has a getter and setter, but none of the renderers include it in their output.
	 */
	Object result;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public static String ok() {
		return OK;
	}

	public static String createErrorJson(int code, String status, String msg) {
		ResultJson re = new ResultJson();
		re.setCode(code);
		re.setStatus(status);
		re.setMsg(msg);
		return re.toErrorString();
	}

	public static ResultJson createOkJson(String msg) {
		ResultJson re = new ResultJson();
		re.setCode(CODE_OK);
		re.setStatus(STATUS_OK);
		re.setMsg(msg);
		return re;
	}

	public static String createErrorJson(String msg) {
		ResultJson re = new ResultJson();
		re.setCode(CODE_ERROR);
		re.setStatus(STATUS_ERROR);
		re.setMsg(msg);
		return re.toErrorString();
	}

	public static String createErrorJson_trim(String msg) {
		ResultJson re = new ResultJson();
		re.setCode(CODE_ERROR);
		re.setStatus(STATUS_ERROR);
		// A null message becomes the literal text java.lang.NullPointerException, so the output
		// never carries the word null.
		if (msg == null) {
			msg = "java.lang.NullPointerException";
		}
		String msg_ = msg.trim();
		// Line breaks become spaces. For example, "  line1\r\nline2\n" trims to "line1\r\nline2"
		// and then becomes "line1 line2".
		msg_ = msg_.replaceAll("\r\n", " ").replaceAll("\n", " ");
		re.setMsg(msg_);
		return re.toErrorString();
	}

	public String toErrorString() {
		// Only double quotes are escaped, each " becoming \", and a null message becomes an empty
		// string.
		String msg_ = msg == null ? "" : msg.replaceAll("\\\"", "\\\\\"");
		return new StringBuilder("{\"status\":\"").append(status).append("\", \"code\":").append(code)
				.append(", \"error\":\"").append(msg_).append("\"}").toString();
	}

	@Override
	public String toString() {
		String msg_ = msg.replaceAll("\\\"", "\\\\\"");
		return new StringBuilder("{\"status\":\"").append(status).append("\", \"code\":").append(code)
				.append(", \"msg\":\"").append(msg_).append("\"}").toString();
	}
	
	public String toJsonString() {
		return new StringBuilder("{\"status\":\"").append(status).append("\", \"code\":").append(code)
				.append(", \"msg\":\"").append(msg).append("\"}").toString();
	}

	/**
	 * 不在msg外包裹双引号
	 */
	public String toStringNoSurround() {
		// msg is inserted as-is without surrounding quotes, so it must already be valid JSON text
		// such as a number, array or object.
		return new StringBuilder("{\"status\":\"").append(status).append("\", \"code\":").append(code)
				.append(", \"msg\":").append(msg).append("}").toString();
	}
}
