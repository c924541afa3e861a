/*
 * Opens a QVS session and wraps it in a QvsObject for later member calls. With a url and verify
 * pair as the first parameter, it posts an RSA-encrypted xpwdLogin request to the url plus "qvs"
 * and reads token and vmurl from the JSON reply. With a single verify value it logs in through
 * QVS.xpwdLogin instead. The wait time must be an Integer, and the third value defaults to 120
 * when null. The static pubKey caches the server's public key for all instances and is replaced
 * when a reply carries a new key.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.ecloud.server.QVS;
import com.quatafen.ecloud.util.Util;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;
import com.quatafen.expression.Node;
import com.quatafen.resources.EngineMessage;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;

import org.json.JSONObject;

/**
 * QConnect函数，建立与QVS的session。
 */

public class QConnect extends Function {
	protected static final String qvsServlet = "qvs";
	/**
	 * Shared by all instances; empty means the key is fetched on the next encrypt.
	 */
	public static String pubKey = "";
	public static String secretKey;
	public static Object qvaPublicKey;

	/**
	 * Optimizes the parameter tree in place and keeps this node as it is.
	 */
	public Node optimize(Context ctx) {
		param.optimize(ctx);
		return this;
	}

	public Object calculate(Context ctx) {
		// Exactly three parameters are required, even though the third may evaluate to null.
		if (param.getSubSize() != 3) {// url:verify,waittime,lt
			MessageManager mm = EngineMessage.get();
			throw new RQException("Qconnect" + mm.getMessage("function.invalidParam"));
		}
		IParam url_verify = null;
		IParam wt = null;
		IParam lt = null;// 添加lt参数

		String verifyString = null;
		// 得到url_string,verify,wt
		if (param.getSubSize() == 3) {
			url_verify = param.getSub(0);
			wt = param.getSub(1);
			lt = param.getSub(2);
		} else if (param.getSubSize() == 2) {
			url_verify = param.getSub(0);
			wt = param.getSub(1);
			lt = null;// 兼容旧函数
		}
		Object obj = null;

		// get url and verify
		if (!url_verify.isLeaf()) {// url,verify
			if (wt == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("Qconnect" + mm.getMessage("function.invalidParam"));
			}
			if (url_verify.getSubSize() != 2) {// url,verify
				MessageManager mm = EngineMessage.get();
				throw new RQException("Qconnect" + mm.getMessage("function.invalidParam"));
			}
			IParam url = url_verify.getSub(0);// url exists
			IParam ve = url_verify.getSub(1);// verify exists

			String urlString = null;
			try {
				obj = url.getLeafExpression().calculate(ctx);
				if (!(obj instanceof String)) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("Qconnect" + mm.getMessage("function.paramTypeError"));
				}
				urlString = (String) obj;
			} catch (Exception e) {
			}

			obj = ve.getLeafExpression().calculate(ctx);
			if (!(obj instanceof String)) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("Qconnect" + mm.getMessage("function.paramTypeError"));
			}
			verifyString = (String) obj;

			obj = wt.getLeafExpression().calculate(ctx);
			if (!(obj instanceof Integer)) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("Qconnect" + mm.getMessage("function.paramTypeError"));
			}
			Integer wt_int = (Integer) obj;
			// A null third value falls back to 120; otherwise it must be an Integer, and its
			// expression is evaluated twice.
			if (lt != null && lt.getLeafExpression().calculate(ctx) != null) {
				obj = lt.getLeafExpression().calculate(ctx);
			} else {
				obj = new Integer(2 * 60);// 默认
			}

			if (!(obj instanceof Integer)) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("Qconnect" + mm.getMessage("function.paramTypeError"));
			}
			Integer lt_int = (Integer) obj;

			// try connect
			JSONObject res = null;
			String token = null;
			String qvmurl = null;
			// Ensures one separator before the servlet name, so both base and base/ become
			// base/qvs.
			if (urlString != null && !urlString.endsWith("/")) {
				urlString += "/";
			}

			// First try to connect to the QVS server
			if (urlString != null) {
				urlString += qvsServlet;// urlServlet默认为"qvs"
				try {
					res = getResponse(urlString, verifyString, wt_int, lt_int);
				} catch (Exception e) {
					Logger.debug(e);
				}
				// A failed request is only logged, so a null reply is what signals an unreachable
				// server.
				if (res == null) {
					throw new RuntimeException("Cannot connect to qvs server.");
				} else {
					try { 
						// A missing token leaves it null, while a missing vmurl ends the call; an
						// empty vmurl is rejected as debug mode.
						token = res.getString("token");
					} catch (Exception e) {
					}
					try {
						qvmurl = res.getString("vmurl");
					} catch (Exception e) {
						if (qvmurl == null) {
							throw new RuntimeException("no vmurl");
						}
					}
					if ("".equals(qvmurl)) {// 如果是调试模式下
						Logger.info("Qvs is in debug mode");
						throw new RuntimeException("Qvs is in debug mode");
					}
				}

				QvsSession qvsSession = new QvsSession(urlString, token, qvmurl, wt_int);
				// An empty token with a non-empty vmurl marks the server as acting as a qvm, and
				// the session gets the fixed token qvsAsQvm instead.
				if ("".equals(token) && !"".equals(qvmurl)) {// 直连qvm本修改
					qvsSession.setQvsIsQvmMode(true);
					qvsSession.setToken("qvsAsQvm");
				}
				return new QvsObject(qvsSession, option, ctx);
			}
		} else {// Connect to the qvm server directly
			// Without a url, the single value is the verify string, which is passed unencrypted to
			// QVS.xpwdLogin below.
			obj = url_verify.getLeafExpression().calculate(ctx);
			if (!(obj instanceof String)) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("Qconnect" + mm.getMessage("function.paramTypeError"));
			}
			verifyString = (String) obj;
		}

		obj = wt.getLeafExpression().calculate(ctx);
		if (!(obj instanceof Integer)) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("Qconnect" + mm.getMessage("function.paramTypeError"));
		}
		Integer wt_int = (Integer) obj;
		if (lt != null && lt.getLeafExpression().calculate(ctx) != null) {
			obj = lt.getLeafExpression().calculate(ctx);
		} else {
			obj = new Integer(2 * 60);// 默认
		}
		if (!(obj instanceof Integer)) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("Qconnect" + mm.getMessage("function.paramTypeError"));
		}
		Integer lt_int = (Integer) obj;
		String unencrypt = verifyString;
		// Login failures are logged and raised as errors.
		String[] token_qvm = xpwdLogin(unencrypt, wt_int, lt_int);
		String token = token_qvm[0];
		String qvmurl = token_qvm[1];

		QvsSession qvsSession = new QvsSession(token, qvmurl, wt_int, null);
		if ("".equals(token) && !"".equals(qvmurl)) {// 直连qvm本修改
			qvsSession.setQvsIsQvmMode(true);
			qvsSession.setToken("qvsAsQvm");
		}

		return new QvsObject(qvsSession, option, ctx);
	}

	/**
	 * Returns token and vmurl from the login reply as a two-element array; any failure, including
	 * a missing key, is logged and rethrown unchecked.
	 */
	private String[] xpwdLogin(String unencryptVerify, int wt_int, int lt_int) {
		String[] oo = new String[2];
		try {
			JSONObject xpwdLogin = QVS.xpwdLogin(unencryptVerify, wt_int + "", lt_int + "");
			oo[0] = xpwdLogin.getString("token");
			oo[1] = xpwdLogin.getString("vmurl");
		} catch (Exception e) {
			Logger.debug(e);
			throw new RuntimeException(e);
		}
		return oo;
	}

	/**
	 * 用本机QVS的公钥加密verify，用于单机QVS登录
	 */
	private String encrypt_local(String verify) throws Exception {// 用key之加密verify
		// Encrypts verify with the local key manager's current public key, cached in pubKey when
		// empty; the base64 key is decoded as an X.509 RSA key, and a BadPaddingException yields
		// null.
		if (pubKey == null || pubKey.length() == 0) {
			pubKey = QVS.getKeyManager().getCurrent().encodePublicKey();
		}
		// 公钥是base64的
		byte[] byteKey = Util.unbase64(pubKey);
		X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(byteKey);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey generatePublic = keyFactory.generatePublic(x509EncodedKeySpec);
		// 加密
		String encrypted = null;
		try {
			encrypted = Util.encrypt(generatePublic, verify);
		} catch (BadPaddingException e) {
			Logger.debug(e);
		}
		return encrypted;

	}

	/**
	 * Posts action, wt, lt and the encrypted verify to the servlet, passing wt + 60 as the third
	 * argument, e.g. wt 30 gives 90.
	 */
	public JSONObject getResponse(String qvsurl, String verify, int wt, int lt) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		// 把链接状态传递给QVS服务器
		map.put("action", "xpwdLogin");
		map.put("wt", wt + "");
		map.put("lt", lt + "");
		String encryptedVerify = encrypt(qvsurl, verify);
		map.put("verify", encryptedVerify);
		JSONObject access = null;
		access = HttpUtil.postAccess(qvsurl, map, wt + 60);// 访问QVS
		try {// QVS返回新公钥时，用新公钥重新加密并登录
			// org.json getString throws when newkey is absent, which the empty catch absorbs
			// before the reply is returned; when present, the key replaces pubKey and the login is
			// retried with it.
			if (access.getString("newkey") != null) {
				pubKey = (String) access.getString("newkey");
				return this.getResponse(qvsurl, verify, wt, lt);
			}
		} catch (Exception ex) {
		}
		return access;
	}

	/**
	 * Fetches the server key on first use, then decodes it from base64 as an X.509 RSA public key;
	 * on BadPaddingException the result is null.
	 */
	private String encrypt(String qvsurl, String verify) throws Exception {// 用key之加密verify
		if (pubKey == null || pubKey.length() == 0) {
			pubKey = this.getPubKey(qvsurl);
		}
		// 公钥是base64的
		byte[] byteKey = Util.unbase64(pubKey);
		X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(byteKey);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey generatePublic = keyFactory.generatePublic(x509EncodedKeySpec);
		// 加密
		String encrypted = null;
		try {
			encrypted = Util.encrypt(generatePublic, verify);
		} catch (BadPaddingException e) {
			Logger.debug(e);
		}
		return encrypted;

	}

	/**
	 * Requests the server's public key with action pubkey and returns the pubkey field of the JSON
	 * reply.
	 */
	private String getPubKey(String qvsurl) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "pubkey");
		JSONObject access = HttpUtil.access(qvsurl, map);
		return (String) access.getString("pubkey");

	}
}
