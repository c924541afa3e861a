/*
 * HTTP helpers for the QVA and QVS services. They report task results, register the current task,
 * log out, fetch the public key, and read or write DM settings through QVS "/maintain". Each
 * request is a form map keyed by "action". When ComputeEnv reports running on QVS, notifyQVS,
 * setCurrTask and xlogout make no request. notifyQVS and setCurrTask are synchronized on the
 * class, so their calls never overlap.
 */
package com.quatafen.ecloud.vm.util;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.vm.config.Consts;
import com.quatafen.ecloud.vm.task.SyncExecMemory;
import com.quatafen.ecloud.vm.task.TaskService;
import com.quatafen.lib.acloud.function.DMSystem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QvsUtil {
	/**
	 * These values are sent as the "status" field of a task log. AbstractTask uses SUCCESS and
	 * EXCEPTION.
	 */
	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_EXCEPTION = -1;
	public static final int STATUS_TIMEOUT = -2;
	public static final int STATUS_CANCEL = -3;
	public static final String qvsServlet = "/qvs";
	public static final String qvaServlet = "/qva";

	public static void notifyQVS(String token, String id, String comment, int status) {
		notifyQVS(token, id, comment, System.currentTimeMillis(), status);
	}

	/**
	 * setReady() runs first, even on QVS. The finally block removes the SyncExecMemory entry for
	 * token and id on every path, including the early return. The id is not sent; it appears only
	 * in the log and in that removal. HTTP failures are logged and never reach the caller.
	 */
	public static synchronized void notifyQVS(String token, String id, String comment, long time, int status) {

		Consts.instance().setReady();
		try {
			if (ComputeEnv.instance().isOnQvs()) {// 运行在QVS上时直接跳过
				return;
			}

			Logger.info("notify qvs endTask " + id);
			String url = ComputeEnv.instance().getQva();
			Map<String, String> map = new HashMap<String, String>();
			map.put("action", "taskLog");
			map.put("endTime", time + "");
			map.put("token", token);
			map.put("comment", comment);
			map.put("status", status + "");

			JSONObject access = null;

			try {
				access = com.quatafen.lib.acloud.function.HttpUtil.access(url, map);
			} catch (Exception e) {
				Logger.info(e);
				e.printStackTrace();
			}

			try {
				// org.json throws JSONException for a missing "error" key, and that exception is
				// ignored here. A QVA that gave no answer is only logged.
				if (access == null) {
					Logger.info("http notify got no answer");
				} else if (access.get("error") != null) {
					Logger.info("http notify meet error " + access.get("error").toString());
				} else {
					Logger.info("notify ok");
				}
			} catch (JSONException e1) {
			}

			// After a report, TaskService is looked up through the bean factory to remove its
			// record; an IOException there is only logged.
			TaskService ts = (TaskService) Consts.instance().beanFactory.getBean(TaskService.class);
			try {
				ts.removeRecord();
			} catch (IOException e) {
				Logger.info(e);
			}

		} finally {
			SyncExecMemory.remove(token, id);
		}
	}

	/**
	 * On QVS this returns {"msg":"ok"}. Otherwise the request uses a 60000 timeout argument, and a
	 * missing or unparsable answer throws a RuntimeException.
	 */
	public static synchronized JSONObject setCurrTask(String token, String id, String info) {
		if (ComputeEnv.instance().isOnQvs()) {// 运行在QVS上时直接跳过
			try {
				return new JSONObject("{\"msg\":\"ok\"}");
			} catch (JSONException e) {
				return null;
			}
		}
		String url = ComputeEnv.instance().getQva();
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "setCurrentTask");
		map.put("token", token);
		map.put("info", info);
		map.put("id", id);
		map.put("time", System.currentTimeMillis() + "");
		JSONObject access = null;

		try {
			String access_j = com.quatafen.lib.acloud.function.HttpUtil.requestString(url, map, 60000);
			access = new JSONObject(access_j);
		} catch (Exception e) {
			Logger.info(e);
			e.printStackTrace();
		}

		if (access == null) {
			throw new RuntimeException("http add task got no answer from " + url);
		}
		try {
			if (access.get("error") != null) {
				Logger.info("http add task meet error " + access.get("error").toString());
			}
			// access.get throws JSONException when "error" is absent, and that path returns the
			// response. So a reply succeeds only when it has no "error" key; a reply with one ends
			// in a RuntimeException.
			throw new RuntimeException("http add task meet error " + access.get("error").toString());
		} catch (JSONException e1) {
			return access;
		}
	}

	/**
	 * Returns null when no QVA address is set or the QVA gives no answer. Otherwise the response
	 * is returned whether or not it carries "error".
	 */
	public static JSONObject xlogout(String token) {
		if (ComputeEnv.instance().isOnQvs()) {
			try {
				return new JSONObject("{\"msg\":\"ok\"}");
			} catch (JSONException e) {
				return null;
			}
		}
		String url = ComputeEnv.instance().getQva();
		if (url == null)
			return null;
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "xlogout");
		map.put("token", token);
		JSONObject access = null;
		
		try {
			access = com.quatafen.lib.acloud.function.HttpUtil.access(url, map);
		} catch (Exception e) {
			Logger.info(e);
			e.printStackTrace();
		}
		if (access == null)
			return null;
		try {
			if (access.get("error") != null) {
				Logger.info("http add task meet error " + access.get("error").toString());
			}
			return access;
		} catch (JSONException e1) {
			return access;
		}

	}

	/**
	 * Caches the fetched key in ComputeEnv. A reply without "pubkey" caches and returns null, while
	 * HTTP failures propagate.
	 */
	public static String refreshPubKey() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "pubkey");
		JSONObject access = com.quatafen.lib.acloud.function.HttpUtil
				.access(ComputeEnv.instance().getQvs() + qvsServlet, map);
		String key = null;

		try {
			// A missing "pubkey" or a null response both end in the catch, so null is cached.
			key = access.getString("pubkey");
		} catch (Exception e1) {
		}
		ComputeEnv.instance().setQvsPublicKey(key);

		return key;
	}

	/**
	 * Returns the raw reply text from QVS "/maintain", using a timeout argument of 0.
	 */
	public static String getDMConfig(String tbl) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "getDMConfig");
		map.put("tbl", tbl);

		return com.quatafen.lib.acloud.function.HttpUtil.requestString(ComputeEnv.instance().getQvs() + "/maintain",
				map, 0);
	}

	/**
	 * Posts the record JSON for the table to QVS "/maintain".
	 */
	public static void setDMConfig(String tbl, String json) throws Exception {

		Map<String, String> map = new HashMap<String, String>();
		map.put("tbl", tbl);
		map.put("record", json);
		map.put("action", "setDMConfig");
		com.quatafen.lib.acloud.function.HttpUtil.postAccess(ComputeEnv.instance().getQvs() + "/maintain", map,
				0);
	}

	/**
	 * A plain number reply such as "3" fails JSON parsing, the exception is dropped, and parseInt
	 * returns 3. An object reply carrying "error" is logged, but the catch also takes the
	 * RuntimeException thrown for it, so parseInt then throws NumberFormatException on the JSON
	 * text.
	 */
	public static Integer getDMType(String tbl) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "getDMType");
		map.put("tbl", tbl);
		String result = com.quatafen.lib.acloud.function.HttpUtil
				.requestString(ComputeEnv.instance().getQvs() + "/maintain", map, 0);
		try {
			JSONObject rj = new JSONObject(result);
			if (rj.get("error") != null) {
				Logger.info("error:" + result);
				throw new RuntimeException(rj.get("error").toString());

			}
		} catch (Exception e1) {
		}
		return Integer.parseInt(result);
	}

	/**
	 * Returns the string form of DMSystem.doGet's result, or null when that result is null.
	 */
	public static String getDmSystem(String string) {
		DMSystem dmsystemFunc = new DMSystem();

		Object doGet = dmsystemFunc.doGet(string);
		if (doGet != null)
			return doGet.toString();
		return null;
	}

	/**
	 * Posts the table name with action "setOld" to QVS "/maintain".
	 */
	public static void setOld(String tbl) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("tbl", tbl);
		map.put("action", "setOld");
		com.quatafen.lib.acloud.function.HttpUtil.postAccess(ComputeEnv.instance().getQvs() + "/maintain", map,
				0);
	}

	/**
	 * Only JSONException is caught, so a reply carrying "error" throws a RuntimeException to the
	 * caller. A reply that is not JSON, or has no "error" key, ends silently.
	 */
	public static void synchronizeAllDm() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "syncAllDm");
		String result = com.quatafen.lib.acloud.function.HttpUtil
				.requestString(ComputeEnv.instance().getQvs() + "/maintain", map, 0);
		try {
			JSONObject rj = new JSONObject(result);
			if (rj.get("error") != null) {
				Logger.info("error:" + result);
				throw new RuntimeException(rj.get("error").toString());
			}
		} catch (JSONException e1) {
		}
	}

}
