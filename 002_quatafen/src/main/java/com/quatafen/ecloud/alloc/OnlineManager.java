/*
 * Tracks logged-in sessions in a map keyed by session token, all guarded by this object's monitor.
 * The login methods verify a user by password, execute password or a mailed one-time token, then
 * store a fresh Online under its token. check looks a token up and records the access, and logout
 * removes it. checkTimeout periodically drops idle plain sessions and asks a VM's console to close
 * idle execute sessions. getXOnlinesJson reports a user's execute sessions that have a VM as a
 * JSON array.
 */
package com.quatafen.ecloud.alloc;

import com.quatafen.common.Escape;
import com.quatafen.common.Logger;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.URLUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class OnlineManager {
	private static OnlineManager instance;
	/**
	 * Token to session; every read and write happens while holding this object's lock.
	 */
	private HashMap<String, Online> onlines = new HashMap<String, Online>(10240);
	/**
	 * Key is "userId:token" and value is the issue time in epoch milliseconds as a decimal string;
	 * each entry is consumed by one loginByToken call.
	 */
	public static HashMap<String, String> forgetPwdTokens = new HashMap<String, String>();

	private OnlineManager() {
	}

	public static OnlineManager getInstance() {
		if (instance == null) {
			instance = new OnlineManager();
		}
		return instance;
	}

	public Online login(String name, String pwd) throws Exception {
		UserManager um = QVA.getUserManager();
		User u = um.getUserByName(name);
		if (u == null) {
			throw new Exception(EcloudMessage.get().getMessage("online.notRegister", name));
		}
		if (u.getPwd() == null) {
			throw new Exception(EcloudMessage.get().getMessage("online.pwdnull"));
		}
		// Stored and supplied passwords match ignoring letter case.
		if (!u.getPwd().equalsIgnoreCase(pwd)) {
			throw new Exception(EcloudMessage.get().getMessage("online.errorpwd"));
		}
		Online o = new Online(u.getId());
		String token = o.getToken();
		synchronized (this) {
			onlines.put(token, o);
		}
		Logger.info(name + " login");
		return o;
	}

	public Online loginByToken(String name, String token) throws Exception {
		UserManager um = QVA.getUserManager();
		User u = um.getUserByName(name);
		if (u == null) {
			throw new Exception(EcloudMessage.get().getMessage("online.notRegister", name));
		}
		token = u.getId() + ":" + token; // a token is kept with the user it was mailed to
		if (!forgetPwdTokens.containsKey(token)) {
			throw new Exception(EcloudMessage.get().getMessage("online.invalidActiveUrl"));
		}
		String tt = forgetPwdTokens.get(token);
		// Removed before the age check, so an expired token is also gone and cannot be retried.
		forgetPwdTokens.remove(token);
		// Limit is 900000 ms (15 minutes); a token stored at 1000 fails at any time after 901000.
		if (System.currentTimeMillis() - Long.parseLong(tt) > (1000 * 60 * 15)) {
			throw new Exception(EcloudMessage.get().getMessage("online.forgetPwdTokenTimeout"));
		}
		Online o1 = new Online(u.getId());
		token = o1.getToken();
		synchronized (this) {
			onlines.put(token, o1);
		}
		return o1;
	}

	public Online xlogin(String name, String xpwd) throws Exception {
		UserManager um = QVA.getUserManager();
		User u = um.getUserByName(name);
		if (u == null) {
			throw new Exception(EcloudMessage.get().getMessage("online.notRegister", name));
		}
		if (u.getXpwd() == null) {
			throw new Exception(EcloudMessage.get().getMessage("online.xpwdnull"));
		}
		if (!u.getXpwd().equalsIgnoreCase(xpwd)) {
			throw new Exception(EcloudMessage.get().getMessage("online.errorpwd"));
		}
		Online o = new Online(u.getId());
		// The execute flag makes checkTimeout use VM idle rules and makes getXOnlinesJson list
		// this session.
		o.setExecute();
		String token = o.getToken();
		synchronized (this) {
			onlines.put(token, o);
		}
		Logger.info(name + " xlogin");
		return o;
	}

	/**
	 * Returns null for an unknown token; a hit refreshes the last access time, which delays its
	 * timeout.
	 */
	public Online check(String token) {
		synchronized (this) {
			Online o = (Online) onlines.get(token);
			if (o != null) {
				o.access();
				return o;
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns true only if a session existed under the token.
	 */
	public synchronized boolean logout(String token) {
		Online o = (Online) onlines.remove(token);
		if (o != null) {
			Logger.info(o.getUserId() + " logout");
			return true;
		} else {
			return false;
		}
	}

	// 调用计算控制台，关闭计算连接
	public String closeOnline(Online o) throws Exception {
		// A session with no VM needs no remote close, and "{}" is returned as an empty result.
		VM vm = o.getVM();
		if (vm == null) {
			return "{}";
		}
		String url = QVAConfig.getVMAccessUrl(vm.getPrivateIP());
		url += ("/task/close?token=" + o.getToken());
		String res = URLUtils.readUrl(url);
		Logger.debug("QVM response message while closing connection: " + res);
		JSONObject jo = new JSONObject(res);
		// The console signals failure with an "error" key, which becomes the exception message.
		if (jo.has("error")) {
			throw new Exception(jo.getString("error"));
		}
		return res;
	}

	// 进行超时控制的代码
	public void checkTimeout() {
		long now = System.currentTimeMillis();
		int timeout = QVAConfig.getManageTimeout();
		synchronized (this) {
			Iterator<Online> it = onlines.values().iterator();
			while (it.hasNext()) {
				Online o = it.next();
				o.getToken();
				// Execute sessions stay in the map; one is closed remotely once its idle time
				// exceeds getMaxIdleTime seconds, for example 60 s means more than 60000 ms. Close
				// failures are swallowed so the scan reaches the remaining sessions.
				if (o.isExecute()) {
					long t2 = o.getIdleStartTime();
					if (t2 > 0 && o.getMaxIdleTime() > 0 && now - t2 > (o.getMaxIdleTime() * 1000)) {
						try {
							closeOnline(o);
						} catch (Throwable th) {
						}
					}
					continue;
				}
				// The timeout is compared as milliseconds against the last access time.
				if (now - o.getLastAccessTime() >= timeout) {
					// 超时关闭连接
					it.remove();
				}
			}
		}
	}

	public String getXOnlinesJson(int userId) {
		User u = QVA.getUserManager().getUser(userId);
		SimpleDateFormat sdf = new SimpleDateFormat(u.getSplDateTimeFormat());
		StringBuffer s = new StringBuffer("");
		synchronized (this) {
		Iterator<String> it = onlines.keySet().iterator();
		while (it.hasNext()) {
			String token = it.next();
			Online o = onlines.get(token);
			// Only this user's execute sessions that have a VM are listed.
			if (o.isExecute() && o.getUserId() == userId && o.getVM() != null) {
				if (s.length() > 0) {
					s.append(",");
				}
				s.append(
						"{\"token\":\"" + token + "\"," + "\"vmIndex\":\"" + o.getVM().getIndex() + "\"," + "\"startTime\":\""
								+ sdf.format(new java.util.Date(o.getCreateTime())) + "\"," + "\"taskId\":\""
								+ o.getTaskId() + "\"," + "\"info\":" + Escape.addEscAndQuote(o.getTaskInfo()) + "," // 添加转义
								+ "\"taskTime\":\"" + (o.getTaskTime() <= 0 ? ""
										: sdf.format(new java.util.Date(o.getTaskTime())))
								+ "\"" + "}");
			}
		}
		}
		s.append("]");
		// The opening bracket is added last, so a user with no matching sessions gets "[]".
		return "[" + s.toString();
	}
}
