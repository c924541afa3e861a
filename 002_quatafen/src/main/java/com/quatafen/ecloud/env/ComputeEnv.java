/*
 * Holds the process-wide settings for talking to a QVS server, and sends shared-variable, lock and
 * key operations either to in-process QVS managers or over HTTP. The single object from instance()
 * keeps the server address, the verification code and an RSA public key. Each gvar, lock and
 * unlock request carries the verification code encrypted with that key, and the key is fetched
 * first when it is missing. Global variables travel as serialized ServerAsk/ServerReply objects
 * through askForReply, while locks and key retrieval use the JSON exchange in HttpRequestUtil.
 * Store providers are also created here from a type name.
 */
package com.quatafen.ecloud.env;

import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.ecloud.server.QVS;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ecloud.util.MyX509TrustManager;
import com.quatafen.ecloud.util.Util;
import com.quatafen.ide.custom.server.ServerAsk;
import com.quatafen.ide.custom.server.ServerReply;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

public class ComputeEnv {
	String qva;
	String qvaToken;
	String qvs; // qvs server address
	String qvsVerify; // verification code, sent encrypted with the qvs public key

	/**
	 * RSA key used by encryptWithPublicKey; it stays null until setQvsPublicKey succeeds or
	 * refreshPubKey fills it in.
	 */
	PublicKey qvsPublicKey;

	private static ComputeEnv ce = null;

	/**
	 * The first call creates the shared object and later calls return that same object; there is
	 * no locking around the check.
	 */
	public static ComputeEnv instance() {
		if (ce == null) {
			ce = new ComputeEnv();
		}
		return ce;
	}

	/**
	 * Records each value fetched or set through the remote path; the qvs branch never touches it.
	 */
	Map<String, Object> gVar = new HashMap<String, Object>();

	/**
	 * When true, gvar, lock, unlock and key lookups go to the QVS managers in this process instead
	 * of over HTTP.
	 */
	boolean isQvs = false;

	/**
	 * Remote path: posts the name and encrypted verify code to action=getGVar, then caches and
	 * returns the reply's "value". Any failure, including a reply that never arrives, is logged
	 * and yields null, so callers cannot tell a missing variable from an error.
	 */
	public Object getGVar(String name) {
		try {
			if (isQvs) {
				Object value = QVS.getGVarManager().getVar(name);
				return value;
			}
			Object o = null;
			ServerAsk ask = new ServerAsk();
			ask.setAttr("name", name);
			ask.setAttr("verify", encryptWithPublicKey(qvsVerify));
			ServerReply reply = askForReply(qvs + "/qvs" + "?action=getGVar", ask, 0);
			Throwable retError = reply.getThrowable();
			if (retError != null) {
				Logger.debug("get gvar error1");
				Logger.error(retError);
				return null;
			}
			o = reply.getAttr("value");
			gVar.put(name, o);
			Logger.debug("get gvar ok");
			return o;
		} catch (Throwable e) {
			Logger.debug("get gvar error2");
			Logger.error(e);
			return null;
		}
	}

	/**
	 * The local map is updated before the remote call, so it keeps the new value even when the
	 * server rejects it or encryption fails. An exception wrapped by askForReply is not caught
	 * here and reaches the caller.
	 */
	public void setGVar(String name, Object o) {
		if (isQvs) {
			QVS.getGVarManager().setVar(name, o);
			return;
		}
		gVar.put(name, o);
		ServerAsk ask = new ServerAsk();
		ask.setAttr("name", name);
		ask.setAttr("value", o);
		try {
			ask.setAttr("verify", encryptWithPublicKey(qvsVerify));
		} catch (Exception e1) {
			Logger.debug(e1);
			return;
		}
		ServerReply reply = askForReply(qvs + "/qvs" + "?action=setGVar", ask, 0);
		if (reply == null) {
			Logger.debug("set gvar error");
			return;
		}
		Throwable retError = reply.getThrowable();
		if (retError != null) {
			Logger.error(retError);
			return;
		}
	}


	public void setQva(String s) {
		qva = s;
	}

	public void setQvaToken(String s) {
		Logger.debug("set token");
		qvaToken = s;
	}

	public void setQvs(String s) {
		Logger.debug("set qvs url:" + s);
		qvs = s;
	}

	public void setQvsVerify(String s) {
		qvsVerify = s;
	}

	/**
	 * Expects a base64 X.509 SubjectPublicKeyInfo for an RSA key. Passing null clears the key, but
	 * an undecodable key is only logged and leaves the previous key in place.
	 */
	public void setQvsPublicKey(String publicKeyString) {
		if (publicKeyString == null) {
			qvsPublicKey = null;
			return;
		}
		byte[] encodedKey = Util.unbase64(publicKeyString);
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encodedKey);
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			qvsPublicKey = keyFactory.generatePublic(keySpec);
		} catch (NoSuchAlgorithmException e) {
			Logger.debug(e);
		} catch (InvalidKeySpecException e) {
			Logger.debug(e);
		}
	}

	/**
	 * A missing provider raises RQException, while a failure inside the provider is logged and
	 * returns null.
	 */
	public StoreOption getStoreOption() {
		if (getStoreProvider() == null) {
			throw new RQException("getStoreOption storeProvider is null.");
		}

		try {
			return getStoreProvider().getStoreOption();
		} catch (Exception e) {
			Logger.debug(e);
			return null;
		}
	}

	public StoreProvider getStoreProvider() {
		return RemoteStoreManager.instance().getDefault().getStoreProvider();
	}

	public String getQva() {
		return qva;
	}

	public String getQvaToken() {
		return qvaToken;
	}

	public String getQvs() {
		return qvs;
	}

	public String getQvsVerify() {
		return qvsVerify;
	}

	public PublicKey getQvsPublicKey() {
		return qvsPublicKey;
	}

	/**
	 * time is in seconds. Locally it becomes milliseconds, so 30 gives 30000L. Remotely it is sent
	 * unchanged and the JSON "result" decides the outcome, with any failure returning false.
	 */
	public boolean lock(Object obj, int time) {
		if (isQvs) {
			return QVS.getGLockManager().lock(obj, time * 1000L); // seconds, as the QVS reads "time"
		}
		String verify = null;
		try {
			verify = encryptWithPublicKey(qvsVerify);
		} catch (Exception e1) {
			Logger.debug(e1);
			return false;
		}
		HttpRequestUtil httpUtil = new HttpRequestUtil();
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			map.put("action", "lock");
			map.put("name", obj);
			map.put("time", time);
			map.put("verify", verify);
			JSONObject jo = httpUtil.access(qvs + "/qvs", map);
			httpUtil.parseError(jo);
			return jo.getBoolean("result");
		} catch (Exception e) {
			Logger.debug(e);
			return false;
		}
	}

	/**
	 * Mirrors lock without a time; an encryption or transport failure returns false rather than
	 * throwing.
	 */
	public boolean unlock(Object obj) {
		if (isQvs) {
			return QVS.getGLockManager().unlock(obj);
		}
		String verify = null;
		try {
			verify = encryptWithPublicKey(qvsVerify);
		} catch (Exception e1) {
			Logger.debug(e1);
			return false;
		}
		HttpRequestUtil httpUtil = new HttpRequestUtil();
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			map.put("action", "unlock");
			map.put("name", obj);
			map.put("verify", verify);
			JSONObject jo = httpUtil.access(qvs + "/qvs", map);
			httpUtil.parseError(jo);
			return jo.getBoolean("result");
		} catch (Exception e) {
			Logger.debug(e);
			return false;
		}
	}

	class HttpRequestUtil {
		public static final String OK = "ok";

		public JSONObject access(String url, Map<String, Object> params) throws Exception {
			
			if (url.startsWith("https://")) {
				return access(url, params, 0, true);
			}
			return access(url, params, 0, false);
		}

		/**
		 * Every parameter is appended to the query string: '?' goes before the first one unless
		 * the url already has one, and '&' goes before the rest. For example, "h/qvs" with
		 * action=lock and name=a gives "h/qvs?action=lock&name=a", in HashMap order. Values are
		 * UTF-8 URL-encoded, keys are not, and a null value leaves "key=".
		 */
		public JSONObject access(String url, Map<String, Object> params, int timeout, boolean https) throws Exception {
			StringBuilder urlBuffer = new StringBuilder(128);
			urlBuffer.append(url);
			boolean noQues = url.indexOf('?') < 0;
			if (params != null) {
				Set<Map.Entry<String, Object>> set = params.entrySet();
				for (Map.Entry<String, Object> e : set) {
					if (noQues) {
						urlBuffer.append('?');
						noQues = false;
					} else {
						urlBuffer.append('&');
					}
					urlBuffer.append(e.getKey()).append('=');
					Object val = e.getValue();
					if (val != null) {
						urlBuffer.append(URLEncoder.encode(val.toString(), "utf-8"));

					}
				}
			}
			Logger.info("url = " + urlBuffer);

			URL u = new URL(urlBuffer.toString());
			InputStream in = null;
			// On https the same parameters are also posted as a JSON body, so params must be
			// non-null on this branch.
			if (https) {
				SSLContext sslContext = SSLContext.getInstance("SSL");

				TrustManager[] tm = { new MyX509TrustManager() };
				sslContext.init(null, tm, new java.security.SecureRandom());
				SSLSocketFactory ssf = sslContext.getSocketFactory();
				HttpsURLConnection conn = null;
				conn = (HttpsURLConnection) u.openConnection();
				
				conn.setRequestMethod("POST");
		        // 发送POST请求必须设置如下两行
		        conn.setDoOutput(true);
		        conn.setDoInput(true);
				
				conn.setSSLSocketFactory(ssf);
				conn.setUseCaches(false);
				conn.setInstanceFollowRedirects(true);
		        conn.setRequestProperty("Content-Type", "application/json");
		        conn.setRequestProperty("accept", "*/*");
		        conn.setRequestProperty("Accept-Charset", "utf-8");
		        conn.setRequestProperty("contentType", "utf-8");
		        PrintWriter out = new PrintWriter(conn.getOutputStream());
		        JSONObject jo = new JSONObject();
		        for(String key : params.keySet()) {
		        	jo.put(key, params.get(key));
		        }
		        out.print(jo.toString());
		        out.flush();
				in = conn.getInputStream();
			} else {
				// Plain http is a GET whose read timeout is timeout seconds converted to
				// milliseconds; 0 means no timeout.
				URLConnection conn = null;				
				conn = u.openConnection();
				conn.setReadTimeout(timeout * 1000);
				conn.setDoInput(true);
				in = conn.getInputStream();
			}
			// Reads the whole body in 4096-byte chunks before decoding it as UTF-8, so a body that
			// is not a JSON object makes the JSONObject constructor throw.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			byte[] buf = new byte[4096];
			try {
				int n;
				while ((n = in.read(buf)) >= 0) {
					baos.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
			String res = new String(baos.toByteArray(), "utf-8");
			Logger.debug("qvs response " + res);
			return new JSONObject(res);
		}

		/**
		 * Returns the "error" string, or OK when the key is absent or not a string.
		 */
		public String parseError(JSONObject jo) {
			String error = null;
			try {
				error = jo.getString("error");
			} catch (Exception ex) {
				return OK;
			}
			return error;
		}
	}

	/**
	 * A failed refresh is only logged, so encryption then runs with whatever key is set. A
	 * BadPaddingException is logged and rethrown, and any other exception from Util.encrypt
	 * propagates.
	 */
	public String encryptWithPublicKey(String data) throws Exception {
		if (qvsPublicKey == null) {
			try {
				refreshPubKey();
			} catch (Exception e) {
				Logger.debug(e);
				Logger.debug("Refresh key failure");
			}
		}

		String encrypted = null;
		try {
			encrypted = Util.encrypt(qvsPublicKey, data);
		} catch (BadPaddingException e) {
			Logger.debug("BadPaddingException");
			throw e;
		}
		return encrypted;
	}

	/**
	 * Updates the singleton through instance(), not necessarily this object. In qvs mode the key
	 * comes from the current key of the local key manager; otherwise action=pubkey is requested
	 * and the "pubkey" field is used.
	 */
	private void refreshPubKey() throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("action", "pubkey");
		HttpRequestUtil requestUtil = new ComputeEnv.HttpRequestUtil();
		if (isQvs) {
			String pubKey = QVS.getKeyManager().getCurrent().encodePublicKey();
			instance().setQvsPublicKey(pubKey);
			return;
		}
		JSONObject access = requestUtil.access(instance().getQvs() + "/qvs", map);
		String key = access.getString("pubkey");
		instance().setQvsPublicKey(key);
	}

	/**
	 * Writes the ServerAsk as a Java-serialized POST body. timeout goes straight to
	 * setReadTimeout, so it is in milliseconds and 0 waits indefinitely. A status other than 200
	 * returns null. Only the request streams are closed, so the connection stays readable.
	 */
	private HttpURLConnection getConnection(String url, ServerAsk ask, int timeout) throws Exception {
		OutputStream os = null;
		ObjectOutputStream oos = null;
		HttpURLConnection uc = null;
		try {
			URL u = new URL(url);
			uc = (HttpURLConnection) u.openConnection();
			uc.setDoOutput(true);
			uc.setDoInput(true);
			uc.setRequestMethod("POST");
			uc.setUseCaches(false);
			uc.setRequestProperty("Content-type", "application/x-java-serialized-object");
			uc.setReadTimeout(timeout);
			os = uc.getOutputStream();
			oos = new ObjectOutputStream(os);
			oos.writeObject(ask);
			oos.flush();

			int responseCode = uc.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				return null;
			}
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException ex) {
				}
			}
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException ex) {
				}
			}
		}
		return uc;
	}

	/**
	 * Returns null for a non-200 status or an empty body (EOF). Any other failure is rethrown
	 * unchecked. The streams are closed and the connection is disconnected in every case.
	 */
	public ServerReply askForReply(String url, ServerAsk ask, int timeout) {
		InputStream is = null;
		ObjectInputStream ois = null;
		ServerReply reply = null;
		HttpURLConnection uc = null;
		try {
			uc = getConnection(url, ask, timeout);
			if (uc == null) {
				return null;
			}
			is = uc.getInputStream();
			ois = ImUtils.newObjectInputStream(is);
			reply = (ServerReply) ois.readObject();
		} catch (EOFException eofex) {
			Logger.debug("End of file read.");
			return null;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
				}
			}
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException ex) {
				}
			}
			if (uc != null) {
				try {
					uc.disconnect();
				} catch (Exception ex) {
				}
			}
		}
		return reply;
	}

	/**
	 * Matches the type case-insensitively and loads the provider class by reflection, with "nnfs"
	 * and "mount" sharing one class. An unknown type logs a warning and returns null, and a class
	 * that cannot be loaded or instantiated also returns null.
	 */
	public static StoreProvider createStoreProvider(String storeType) {
		StoreProvider sp = null;
		try {
			if ("S3".equalsIgnoreCase(storeType)) {
				sp = (StoreProvider) Class.forName("com.quatafen.ecloud.aws.s3.S3Provider").newInstance();
			} else if ("azure".equalsIgnoreCase(storeType)) {
				sp = (StoreProvider) Class.forName("com.quatafen.ecloud.microsoft.blob.BlobProvider").newInstance();
			} else if ("gcs".equalsIgnoreCase(storeType)) {
				sp = (StoreProvider) Class.forName("com.quatafen.ecloud.google.gcs.GcsProvider").newInstance();
			} else if ("winhong".equalsIgnoreCase(storeType)) {
				sp = (StoreProvider) Class.forName("com.quatafen.ecloud.winhong.s3.WinhongProvider").newInstance();
			} else if ("nfs".equalsIgnoreCase(storeType)) {
				sp = (StoreProvider) Class.forName("com.quatafen.ecloud.nfs.NfsProvider").newInstance();
			} else if ("nnfs".equalsIgnoreCase(storeType) || "mount".equalsIgnoreCase(storeType)) {
				sp = (StoreProvider) Class.forName("com.quatafen.ecloud.mount.MountProvider").newInstance();
			} else if ("hdfs".equalsIgnoreCase(storeType)) {
				sp = (StoreProvider) Class.forName("com.quatafen.ecloud.hdfs.HdfsProvider").newInstance();
			} else if ("oss".equalsIgnoreCase(storeType)) {
				sp = (StoreProvider) Class.forName("com.quatafen.ecloud.ali.oss.OssProvider").newInstance();
			} else {
				Logger.warn("storeType: " + storeType + " not existed.");
			}
			return sp;
		} catch (Exception e) {
			Logger.debug(e);
			return null;
		}
	}
	
	/**
	 * Must be set before the first remote call for routing to be consistent, since each method
	 * checks the flag again on every call.
	 */
	public void setIsQvs(boolean b) {
		this.isQvs = b;
	}
	
	public Boolean isOnQvs() {
		return isQvs;
	}

	/**
	 * Clears only the server address, key and verify code; qva, the token, the qvs flag and the
	 * gVar cache remain. setQvs must be called again before remote use, and the next encryption
	 * fetches the key anew.
	 */
	public void clean() {
		qvs = null;
		qvsPublicKey = null;
		qvsVerify = null;
	}
}
