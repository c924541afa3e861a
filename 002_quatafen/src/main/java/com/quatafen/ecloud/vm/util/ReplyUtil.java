/*
 * Builds a ServerReply from a map of attributes and, in one overload, a Throwable, then writes it
 * to the HTTP response body with Java object serialization and returns it. When the response is
 * null the reply is only built and returned; nothing is written. replyOkJson and replyErrorJson
 * put a JSON status string from ResultJson under the "result" attribute, so the client
 * deserializes the ServerReply and reads that string.
 */
package com.quatafen.ecloud.vm.util;

import com.quatafen.ide.custom.server.ServerReply;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

public class ReplyUtil {

	/**
	 * 公用response 响应
	 * @param th 错误信息
	 * @param replyValues 其他需要传送的信息
	 */
	public static ServerReply commonReply(HttpServletResponse response, Map<String, Object> replyValues, Throwable th) {
		if (response != null) {
			processResponseHeader(response);
		}
		ObjectOutputStream oos = null;
		ServerReply reply = new ServerReply();
		// The throwable's message fills the error field first; an IOException while opening the
		// stream below overwrites it with the I/O message.
		reply.setError(th.getMessage());
		reply.setThrowable(th);
		try {
			if (response != null) {
				oos = new ObjectOutputStream(response.getOutputStream());
			}

			if (replyValues != null) {
				Set<Map.Entry<String, Object>> entrySet = replyValues.entrySet();
				for (Map.Entry<String, Object> entry : entrySet) {
					reply.setAttr(entry.getKey(), entry.getValue());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			reply.setError(e.getMessage());
		}
		try {
			if (response != null) {
				// One object is written per response; the finally block flushes and closes the
				// stream, and closing an ObjectOutputStream also closes the servlet output stream
				// beneath it.
				oos.writeObject(reply);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (oos != null) {
				try {
					oos.flush();
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return reply;
	}
	
	
	/**
	 * 公用response 响应
	 * @param replyValues 其他需要传送的信息
	 */
	public static ServerReply commonReply(HttpServletResponse response, Map<String, Object> replyValues) {
		if (response != null) {
			processResponseHeader(response);
		}
		ObjectOutputStream oos = null;
		ServerReply reply = new ServerReply();
		try {
			if (response != null) {
				oos = new ObjectOutputStream(response.getOutputStream());
			} 
			// Here replyValues must not be null, unlike the overload taking a Throwable, which
			// checks it.
			Set<Map.Entry<String, Object>> entrySet = replyValues.entrySet();
			for (Map.Entry<String, Object> entry : entrySet) {
				reply.setAttr(entry.getKey(), entry.getValue());
			}
		} catch (IOException e) {
			e.printStackTrace();
			reply.setError(e.getMessage());
		}
		try {
			if (response != null) {
				oos.writeObject(reply);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (oos != null) {
				try {
					oos.flush();
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return reply;
	}

	/**
	 * 需要处理跨域等问题的可以在此方法中添加
	 */
	private static void processResponseHeader(HttpServletResponse response) {
	}
	
	
	/**
	 * 直接返回字符串ok json
	 */
	public static void replyOkJson(HttpServletResponse response) {
		Map<String, Object> values = new HashMap<>();
		// The reply carries ResultJson.OK, a fixed JSON text with status ok and code 200.
		values.put("result", ResultJson.OK);
		commonReply(response, values);
	}
	
	public static void replyErrorJson(HttpServletResponse response, int code, String status, Throwable e) {
		Map<String, Object> values = new HashMap<>();
		// Double quotes in the exception message are escaped. For example, code 300, status
		// "error" and message a"b give {"status":"error", "code":300, "error":"a\"b"}.
		String rjs = ResultJson.createErrorJson(code, status, e.getMessage());
		values.put("result", rjs);
		commonReply(response, values, e);
	}
	
}
