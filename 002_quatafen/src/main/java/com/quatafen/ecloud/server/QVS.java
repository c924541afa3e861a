/*
 * Static entry point of the server. init reads the XML config, from a file path or else a
 * classpath resource, and adds a key pair. From the Qva given by getFirstVerify it then builds the
 * default remote store and its cache. xpwdLogin logs a verify code in at its QVA, then sends the
 * store settings, encrypted, to the allocated worker. Run mode, home, key manager and lock monitor
 * are shared static state. setHome should come before init so that relative cache paths resolve
 * against it.
 */
package com.quatafen.ecloud.server;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.DesUtil;
import com.quatafen.ecloud.util.QvsKeyManager;
import com.quatafen.ecloud.util.QvsKeyPair;
import com.quatafen.ecloud.util.URLUtils;
import com.quatafen.ecloud.util.Util;

import java.io.File;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.json.JSONObject;

public class QVS {
	public static final int M_SERVICE = 0;
	public static final int M_DEBUG = 1;
	private static int runMode = M_SERVICE;
	private static File home;
	private static QvsKeyManager keyManager; // key pairs used when
												// communicating with QVA
	private static GLockMonitor glockMonitor;

	public static void setHome(File h) {
		home = h;
	}

	public static File getHome() {
		return home;
	}

	public static int getRunMode() {
		return runMode;
	}

	public static void setRunMode(int mode) {
		runMode = mode;
	}

	public static QvsKeyManager getKeyManager() {
		if (keyManager == null) {
			keyManager = new QvsKeyManager();
		}
		return keyManager;
	}

	public static PrivateKey getPrivateKey() {
		QvsKeyPair qkp = getKeyManager().getCurrent();
		if (qkp == null)
			return null;
		return qkp.getPrivateKey();
	}

	public static QvaManager getQvaManager() {
		return QvaManager.instance();
	}

	public static GVarManager getGVarManager() {
		return GVarManager.instance();
	}

	public static GLockManager getGLockManager() {
		return GLockManager.instance();
	}

	public static void startGLockMonitor() {
		if (glockMonitor == null) {
			glockMonitor = new GLockMonitor(QVSConfig.getGlockMonitorInterval(),
					QVSConfig.getGlockMonitorMaxLife());
		}
		// Thread.start throws IllegalThreadStateException on a thread already started, so a second
		// call needs stopGLockMonitor in between.
		glockMonitor.start();
	}

	public static void stopGLockMonitor() {
		if (glockMonitor == null)
			return;
		glockMonitor.stopMe();
		glockMonitor = null; // a stopped thread cannot start again: the next start makes a new one
	}
	
	public static String getUrl(){
		return QVSConfig.getUrl();
	}

	public static void init(String configFilePath) throws Exception {
		File cfg = new File(configFilePath);
		if (cfg.exists()) {
			QVSConfig.readConfig(cfg);
		} else {
			InputStream is = QVS.class.getResourceAsStream(configFilePath);
			QVSConfig.readConfig(is);
		}
		// xpwdLogin sends getCurrent()'s public key to the worker, so this must run before any
		// login.
		getKeyManager().addNew();

		Qva qva = getQvaManager().getFirstVerify();
		if (qva != null) {
			RemoteStore rs = new RemoteStore();
			String storeType = qva.getStoreType();
			if (storeType != null && storeType.trim().length() > 0) {
				// A provider built while parsing the config comes with its option. Otherwise a
				// provider is made from the type alone and gets no option.
				if (qva.getStoreProvider() == null) {
					rs.setStoreProvider(ComputeEnv.createStoreProvider(storeType));
				} else {
					rs.setStoreProvider(qva.getStoreProvider());
					rs.setStoreOption(qva.getStoreOption());
				}
				CacheSystem cacheSystem = rs.getStoreProvider()
						.createCacheSystem();
				// The configured block size is in KB. The default 1024 gives 1048576 bytes.
				cacheSystem.setBlockBufferSize(QVSConfig.getBlockSize() * 1024);
				// Converts GB to bytes, with the last factor a long. The default 2 gives
				// 2147483648, which is beyond the int range.
				cacheSystem.setMinFreeSpace(QVSConfig.getMinFreeSpace() * 1024 * 1024
						* 1024L);
				String cachePath = QVSConfig.getCachePath();
				// The path is used as given if it exists. Otherwise it is taken relative to home
				// and created if missing.
				if (cachePath != null && cachePath.trim().length() > 0) {
					File cf = new File(cachePath);
					if (!cf.exists()) {
						cf = new File(getHome(), cachePath);
						if (!cf.exists()) {
							cf.mkdirs();
						}
					}
					cacheSystem.setCachePath(cf.getAbsolutePath());
				}
				rs.setCacheSystem(cacheSystem);
			}
			RemoteStoreManager.instance().setDefault(rs);
		}
		ComputeEnv.instance().setIsQvs(true);
	}

	/**
	 * Login QVA with xlogin type. Use PKI safe communication. 'verify' is using
	 * to get from configuration file. 'wt' maybe timeout seconds. The returned
	 * JSONObject contains 'token' pair, it is allocated token. Also contains
	 * 'vmurl' pair, it is allocated QVM URL.
	 */
	public static JSONObject xpwdLogin(String verify, String wt, String it)
			throws Exception {
		// This default is returned when the Qva has no URL: an empty token and this server's own
		// URL.
		String json = "{\"token\":\"\",\"vmurl\":\"" + (getUrl() == null ? "" : getUrl().trim()) + "\"}"; // no QVA: the QVS is the worker
		if (getRunMode() == M_DEBUG) {
			throw new Exception(EcloudMessage.get().getMessage(
					"qvs.notdebug"));
		}
		Qva qva = checkVerify(verify);

		String qvaUrl = qva.getUrl();
		if (null != qvaUrl && qvaUrl.trim().length() > 0) {
			String url = qvaUrl + "/qva";
			PublicKey pubkey = qva.getPublicKey();
			// The QVA's public key is fetched once and then cached on the Qva.
			if (pubkey == null) {
				String pkey = URLUtils.readUrl(url + "?action=pubkey");
				qva.setPublicKey(pkey);
				pubkey = qva.getPublicKey();
			}
			// The HTTP timeout is wt + 60 seconds, or 120 when wt is not a number. For example, wt
			// "30" gives 90000 ms.
			int wt_i = 120;
			try {
				wt_i = Integer.parseInt(wt) + 60;
			} catch (Throwable th) {
			}
			
			JSONObject resjo;
			String res, params;
			// The credentials are encrypted again on each round. A "newkey" reply replaces the key
			// and retries, an "error" reply throws, and anything else ends the loop.
			while (true) {
				params = "action=xpwdLogin&user=" + Util.encrypt(pubkey, qva.getUser())
						+ "&xpwd=" + Util.encrypt(pubkey, qva.getPassword())
						+ "&wt=" + wt + "&lt=" + it;

				res = URLUtils.postUrl(url, params, "UTF-8", wt_i * 1000);
				resjo = new JSONObject(res);
				if (resjo.has("error")) {
					throw new Exception(resjo.getString("error"));
				} else if (resjo.has("newkey")) {
					qva.setPublicKey(resjo.getString("newkey"));
					pubkey = qva.getPublicKey();
					Logger.debug("QVA send new public key to QVS");
				} else {
					break;
				}
			}
			String token = resjo.getString("token");
			String vmurl = resjo.getString("vmurl");

			Logger.debug("Allocated VM url: " + vmurl);

			String qvmurl = vmurl + "/env/getSecretKey?token=" + token;
			// The DES key comes from the worker for this token and encrypts the verify code, store
			// option and QVS URL below.
			String deskey = URLUtils.readUrl(qvmurl);

			qvmurl = vmurl + "/env/setStoreOption";
			String qvsurl = "inner_qvs_no_url"; // 没配置URL时传的默认值
			String configUrl = getUrl();
			if (configUrl != null && configUrl.trim().length() > 0) {
				qvsurl = configUrl.trim();
			}
			String option = "{}";
			// option stays "{}" when the Qva has no store option.
			try {
				option = qva.getStoreOption().getJson().toString();
			} catch (Throwable th) {
			}
			params = "token=" + token + "&verify="
					+ DesUtil.encrypt(verify, deskey) + "&type="
					+ qva.getStoreType() + "&option="
					+ DesUtil.encrypt(option, deskey) + "&qvsurl="
					+ DesUtil.encrypt(qvsurl, deskey) + "&pubkey="
					+ getKeyManager().getCurrent().encodePublicKey();

			res = URLUtils.postUrl(qvmurl, params, "UTF-8", wt_i * 1000);
			JSONObject resjo1 = new JSONObject(res);
			if (resjo1.has("error")) {
				throw new Exception(resjo1.getString("error"));
			}
			// Token and vmurl are joined into the JSON text as received.
			json = "{\"token\"" + ":" + "\"" + token + "\"" + ", " + "\"vmurl\""
					+ ":" + "\"" + vmurl + "\"" + "}";

			Logger.debug("Verify '" + verify + "' xlogin success.");
		}
		return new JSONObject(json);
	}

	/**
	 * check verify code, if it is valid return Qva
	 */
	public static Qva checkVerify(String verify) throws Exception {
		// An unknown code throws a localized message instead of returning null.
		Qva qva = QVS.getQvaManager().getQva(verify);
		if (qva == null) {
			throw new Exception(EcloudMessage.get().getMessage(
					"qvsconfig.noqva", verify));
		}
		return qva;
	}
}
