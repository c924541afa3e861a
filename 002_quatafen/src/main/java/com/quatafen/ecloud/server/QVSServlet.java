/*
 * Runs a servlet that, in init, sets up the home directory, logging, configuration, a key pair,
 * custom functions, a global lock monitor and a default remote store, then answers requests chosen
 * by the action parameter. Two actions exchange Java-serialized ServerAsk and ServerReply objects,
 * and the others write JSON or script text through a UTF-8 writer. Most actions pass a verify
 * string, usually decrypted with the server's private key, to QVS.checkVerify before they touch
 * shared state held in QVS: global variables, global locks and the key manager. xpwdLogin chains
 * calls to a remote /qva service and then to the allocated VM's /env endpoints, and destroy stops
 * the lock monitor that init started.
 */
package com.quatafen.ecloud.server;

import com.quatafen.app.config.ConfigUtil;
import com.quatafen.app.config.RaqsoftConfig;
import com.quatafen.common.Escape;
import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.DesUtil;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ecloud.util.InitialUtil;
import com.quatafen.ecloud.util.LicenseCheck;
import com.quatafen.ecloud.util.ReadResourceMsgForJS;
import com.quatafen.ecloud.util.URLUtils;
import com.quatafen.ecloud.util.Util;
import com.quatafen.expression.FunctionLib;
import com.quatafen.ide.custom.server.ServerAsk;
import com.quatafen.ide.custom.server.ServerReply;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.security.PublicKey;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * QVS Servlet
 *
 */
public class QVSServlet extends HttpServlet {

	/* The method to load configuration files of QVS */
	public void init() throws ServletException {
		System.out.println("QVS initing ......");
		try {
			ServletConfig sc = getServletConfig();
			ServletContext application = getServletContext();
			String s = sc.getInitParameter("home");
			if (s == null || s.trim().length() == 0)
				s = "/WEB-INF/home";
			File f = new File(s);
			// A path that does not exist and has no colon is treated as relative to the web
			// application, so "WEB-INF/home" becomes "/WEB-INF/home" and is then mapped to the
			// container's real directory.
			if (!f.exists() && s.indexOf(":") < 0) {
				if (!s.startsWith("/"))
					s = "/" + s;
				s = application.getRealPath(s);
			}
			QVS.setHome(new File(s));

			// The log file is home/log/qvs.log.
			f = new File(QVS.getHome(), "log");
			f = new File(f, "qvs.log");
			Properties p = new Properties();

			// Sets up two loggers, console and file, both at DEBUG; the file logger appends and
			// has a 1024MB size limit.
			p.put("Logger", "LOG1,LOG2");
			p.put("LOG1", "Console"); // Console Logging
			p.put("LOG1.Level", "DEBUG");

			p.put("LOG2", f.getCanonicalPath()); // File logging
			p.put("LOG2.Append", "true");
			p.put("LOG2.MaxFileSize", "1024MB");
			p.put("LOG2.Level", "DEBUG");
			Logger.setPropertyConfig(p);

			FileInputStream fin = null;
			try {
				fin = new FileInputStream(new File(QVS.getHome(), "raqsoftConfig.xml"));
				RaqsoftConfig config = ConfigUtil.load(QVS.getHome().getAbsolutePath(), fin, true, false);
				// Uses the fifth ancestor of home as the install path, so
				// /opt/x/webapps/app/WEB-INF/home gives /opt; home must sit at least five levels
				// deep, or getParentFile returns null.
				File installPath = QVS.getHome().getParentFile().getParentFile().getParentFile().getParentFile()
						.getParentFile();
				String ralbetixInstallPath = installPath.getAbsolutePath();
				LicenseCheck.check(config, ralbetixInstallPath);
			} catch (Throwable th) {
				Logger.info(th.getMessage(), th);
				throw th;
			} finally {
				try {
					fin.close();
				} catch (Exception ex) {
				}
			}

			// Supplies the block size, minimum free space and cache path that the store setup
			// below reads.
			QVSConfig.readConfig(new File(QVS.getHome(), "qvsConfig.xml"));

			FileInputStream fis = null;
			// Any error loading keys.txt, such as a missing file, is ignored, so the check below
			// then creates a fresh key pair.
			try {
				fis = new FileInputStream(new File(QVS.getHome(), "keys.txt"));
				QVS.getKeyManager().addFrom(fis);
			} catch (Throwable t) {
			} finally {
				try {
					fis.close();
				} catch (Throwable t) {
				}
			}
			if (QVS.getKeyManager().getCurrent() == null) {
				// Creating and saving a pair here means later restarts load the same keys from
				// keys.txt.
				createKeys();
			}

			FunctionLib.loadCustomFunctions("splfunctions.properties");
			// Run mode 1 loads two extra function sets on top of the custom functions.
			if (QVS.getRunMode() == 1) {
				InitialUtil.loadAcloudFunctions();
				InitialUtil.loadClientAcloudFunctions();
			}

			// Started here and stopped in destroy.
			QVS.startGLockMonitor();

			// The first verified Qva decides the default remote store; when there is none, no
			// default is set.
			Qva qva = QVS.getQvaManager().getFirstVerify();
			if (qva != null) {
				RemoteStore rs = new RemoteStore();
				String storeType = qva.getStoreType();
				if (storeType != null && storeType.trim().length() > 0) {
					// Without a configured provider, one is built from the store type; otherwise
					// the Qva's own provider and its options are used.
					if (qva.getStoreProvider() == null) {
						rs.setStoreProvider(ComputeEnv.createStoreProvider(storeType));
					} else {
						rs.setStoreProvider(qva.getStoreProvider());
						rs.setStoreOption(qva.getStoreOption());
					}
					CacheSystem cacheSystem = rs.getStoreProvider().createCacheSystem();
					// Block size is configured in KB and minimum free space in GB, so 64 becomes
					// 65536 bytes and 2 becomes 2147483648 bytes.
					cacheSystem.setBlockBufferSize(QVSConfig.getBlockSize() * 1024);
					cacheSystem.setMinFreeSpace(QVSConfig.getMinFreeSpace() * 1024 * 1024 * 1024L);
					String cachePath = QVSConfig.getCachePath();
					// A cache path that exists is used as given; otherwise it is resolved under
					// home and created.
					if (cachePath != null && cachePath.trim().length() > 0) {
						File cf = new File(cachePath);
						if (!cf.exists()) {
							cf = new File(QVS.getHome(), cachePath);
							if (!cf.exists()) {
								cf.mkdirs();
							}
						}
						cacheSystem.setCachePath(cf.getAbsolutePath());
					}
					rs.setCacheSystem(cacheSystem);
				}
				// The store is set as default even when the store type is blank, and then it has
				// no provider or cache system.
				RemoteStoreManager.instance().setDefault(rs);
			}
			ComputeEnv.instance().setIsQvs(true);
			System.out.println("QVS inited ......");
		} catch (Throwable t) {
			// Init errors are logged, not rethrown, so the servlet still starts with only the
			// steps that finished before the failure.
			Logger.error(t.getMessage(), t);
		}
	}

	/* Create public key and private key, save to local file */
	private void createKeys() throws Exception {
		// Generates a new pair in the key manager, then writes all its keys to keys.txt, replacing
		// the file's previous contents.
		QVS.getKeyManager().addNew();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(QVS.getHome(), "keys.txt"));
			QVS.getKeyManager().saveTo(fos);
		} finally {
			try {
				fos.close();
			} catch (Throwable t) {
			}
		}
	}

	/* Process request */
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PrintWriter pw = null;
		// Must run before any getParameter call so parameters are decoded as UTF-8.
		request.setCharacterEncoding("UTF-8");
		String action = request.getParameter("action");
		try {
			// The client sends a ServerAsk with an encrypted verify, a name and a value. The reply
			// is written in finally, so an error inside the try returns as the reply's throwable
			// rather than as an HTTP error.
			if ("setGVar".equals(action)) {// Request to register a global variable
				ObjectInputStream ois = null;
				ObjectOutputStream oos = null;
				ServerReply sr = new ServerReply();
				try {
					ois = ImUtils.newObjectInputStream(request.getInputStream());
					response.setContentType("application/x-java-serialized-object");
					oos = new ObjectOutputStream(response.getOutputStream());
					ServerAsk ask = (ServerAsk) ois.readObject();
					QVS.checkVerify(Util.decrypt(QVS.getPrivateKey(), (String) ask.getAttr("verify")));
					String name = (String) ask.getAttr("name");
					Object value = ask.getAttr("value");
					QVS.getGVarManager().setVar(name, value);
				} catch (Throwable t) {
					sr.setThrowable(t);
				} finally {
					oos.writeObject(sr);
					try {
						ois.close();
					} catch (Throwable t) {
					}
					try {
						oos.close();
					} catch (Throwable t) {
					}
				}
				// Returning here skips the text response setup, which would conflict with the
				// binary stream already in use.
				return;
			} else if ("getGVar".equals(action)) {// Request to get a global variable
				ObjectInputStream ois = null;
				ObjectOutputStream oos = null;
				ServerReply sr = new ServerReply();
				try {
					ois = ImUtils.newObjectInputStream(request.getInputStream());
					response.setContentType("application/x-java-serialized-object");
					oos = new ObjectOutputStream(response.getOutputStream());
					ServerAsk ask = (ServerAsk) ois.readObject();
					QVS.checkVerify(Util.decrypt(QVS.getPrivateKey(), (String) ask.getAttr("verify")));
					String name = (String) ask.getAttr("name");
					// The value found for the name travels back in the reply's "value" attribute.
					Object value = QVS.getGVarManager().getVar(name);
					sr.setAttr("value", value);
				} catch (Throwable t) {
					sr.setThrowable(t);
				} finally {
					oos.writeObject(sr);
					try {
						ois.close();
					} catch (Throwable t) {
					}
					try {
						oos.close();
					} catch (Throwable t) {
					}
				}
				return;
			}
			// Every later action answers with text through this writer.
			response.setContentType("text/html;charset=UTF-8");

			pw = response.getWriter();
			HttpSession session = request.getSession();

			if ("webLogin".equals(action)) {

				String pwd = request.getParameter("pwd");

				try {
					// Unlike the other actions, pwd is checked without decryption, and any failure
					// is replaced by the localized wrong-password message.
					QVS.checkVerify(pwd);
				} catch (Throwable t) {
					throw new Exception(EcloudMessage.get().getMessage("online.errorpwd"));
				}
				// A successful login marks the session user as admin and tells the client to open
				// index.jsp.
				session.setAttribute("userId", "admin");
				String page = "index.jsp";
				pw.print("{\"page\":\"" + page + "\"}");
			} else if ("xpwdLogin".equals(action)) {

				String verify = request.getParameter("verify");
				try {
					// When decryption fails, for example because the client used an out-of-date
					// public key, the current public key is sent as "newkey" so the client can
					// encrypt again and retry.
					verify = Util.decrypt(QVS.getPrivateKey(), verify);
				} catch (Throwable t) {
					Logger.debug(t);
					pw.print("{\"newkey\":\"" + QVS.getKeyManager().getCurrent().encodePublicKey() + "\"}");
					return;
				}
				Qva qva = QVS.checkVerify(verify);

				if(QVS.getRunMode()==1) {//如果是ACloud则本机不分配主机，直接返回。
					// Uses the same store setup as init, but replaces the default store with this
					// Qva's store and answers with an empty token and vmurl.
					RemoteStore rs = new RemoteStore();
					String storeType = qva.getStoreType();
					if (storeType != null && storeType.trim().length() > 0) {
						if (qva.getStoreProvider() == null) {
							rs.setStoreProvider(ComputeEnv.createStoreProvider(storeType));
						} else {
							rs.setStoreProvider(qva.getStoreProvider());
							rs.setStoreOption(qva.getStoreOption());
						}
						CacheSystem cacheSystem = rs.getStoreProvider().createCacheSystem();
						cacheSystem.setBlockBufferSize(QVSConfig.getBlockSize() * 1024);
						cacheSystem.setMinFreeSpace(QVSConfig.getMinFreeSpace() * 1024 * 1024 * 1024L);
						String cachePath = QVSConfig.getCachePath();
						if (cachePath != null && cachePath.trim().length() > 0) {
							File cf = new File(cachePath);
							if (!cf.exists()) {
								cf = new File(QVS.getHome(), cachePath);
								if (!cf.exists()) {
									cf.mkdirs();
								}
							}
							cacheSystem.setCachePath(cf.getAbsolutePath());
						}
						rs.setCacheSystem(cacheSystem);
					}
					RemoteStoreManager.instance().setDefault(rs);
					pw.print("{\"token\":\"\",\"vmurl\":\"\"}");
					return ;
				}

				String qvaUrl = qva.getUrl();
				if (qvaUrl == null || qvaUrl.trim().length() == 0) {// 如果没有配置QVA，则QVS根据配置的QVS地址返回
					String token = "qvsAsQvm";
					String vmurl = "";
					String configUrl = QVS.getUrl();
					if (configUrl != null && configUrl.trim().length() > 0) {
						vmurl = configUrl.trim();
					} else {
						vmurl = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
								+ request.getContextPath();
					}
					Logger.debug("QVS as QVM url: " + vmurl);
					pw.print("{\"token\":\"\",\"vmurl\":\"" + vmurl + "\"}");
				} else {
					String url = qvaUrl + "/qva";

					PublicKey pubkey = qva.getPublicKey();
					// The remote service's public key is fetched once through action=pubkey and
					// then cached on the Qva.
					if (pubkey == null) {
						String pkey = URLUtils.readUrl(url + "?action=pubkey");
						qva.setPublicKey(pkey);
						pubkey = qva.getPublicKey();
					}

					String wt = request.getParameter("wt");
					String lt = request.getParameter("lt");

					// Timeout in seconds is wt plus 60, or 120 when wt is missing or not a number;
					// wt=30 gives 90, so each post waits up to 90000 ms.
					int wt_i = 120;
					try {
						wt_i = Integer.parseInt(wt) + 60;
					} catch (Throwable t) {
					}

					// The loop repeats only when the remote service answers "newkey", and the user
					// and password are then encrypted again with that key. An "error" answer
					// throws, and a success breaks out.
					while (true) {
						String params = "action=xpwdLogin&user=" + Util.encrypt(pubkey, qva.getUser()) + "&xpwd="
								+ Util.encrypt(pubkey, qva.getPassword()) + "&wt=" + wt + "&lt=" + lt;
						String res = URLUtils.postUrl(url, params, "UTF-8", wt_i * 1000);
						JSONObject resjo = new JSONObject(res);
						if (resjo.has("error")) {
							throw new Exception(resjo.getString("error"));
						} else if (resjo.has("newkey")) {
							qva.setPublicKey(resjo.getString("newkey"));
							pubkey = qva.getPublicKey();
							Logger.debug("QVA send new public key to QVS");
							continue;
						}

						String token = resjo.getString("token");
						String vmurl = resjo.getString("vmurl");
						Logger.debug("Allocated VM url: " + vmurl);

						try {
							// Once a VM is allocated, its DES key is fetched with the token.
							// Verify, store option and QVS url are then sent encrypted with that
							// key, and this server's public key is sent unencrypted.
							String qvmurl = vmurl + "/env/getSecretKey?token=" + token;
							String deskey = URLUtils.readUrl(qvmurl);
							qvmurl = vmurl + "/env/setStoreOption";

							String qvsurl = "";
							String configUrl = QVS.getUrl();
							if (configUrl != null && configUrl.trim().length() > 0) {
								qvsurl = configUrl.trim();
							} else {
								qvsurl = request.getScheme() + "://" + request.getServerName() + ":"
										+ request.getServerPort() + request.getContextPath();
							}
							// Stays "{}" when the Qva has no store option or its JSON cannot be
							// built.
							String option = "{}";
							try {
								option = qva.getStoreOption().getJson().toString();
							} catch (Throwable t) {
							}
							String args = "token=" + token + "&verify=" + DesUtil.encrypt(verify, deskey) + "&type="
									+ qva.getStoreType() + "&option=" + DesUtil.encrypt(option, deskey) + "&qvsurl="
									+ DesUtil.encrypt(qvsurl, deskey) + "&pubkey="
									+ QVS.getKeyManager().getCurrent().encodePublicKey();
							String res1 = URLUtils.postUrl(qvmurl, args, "UTF-8", wt_i * 1000);
							JSONObject resjo1 = new JSONObject(res1);
							if (resjo1.has("error")) {
								throw new Exception(resjo1.getString("error"));
							}
						} catch (Throwable t) {
							// On any handshake failure, the token is logged out at the remote
							// service with conError=1, and the error is rethrown so the client
							// gets an error JSON.
							URLUtils.readUrl(url + "?action=xlogout&token=" + token + "&conError=1");
							throw t;
						}

						pw.print("{\"token\":\"" + token + "\",\"vmurl\":\"" + vmurl + "\"}");
						Logger.debug("Verify xlogin success.");
						break;
					}
				}

			} else if ("pubkey".equals(action)) {
				String pubkey = QVS.getKeyManager().getCurrent().encodePublicKey();
				pw.print("{\"pubkey\":\"" + pubkey + "\"}");
			} else if ("runMode".equals(action)) {
				pw.print("{\"mode\":" + QVS.getRunMode() + "}");
			} else if ("lock".equals(action)) {
				String verify = request.getParameter("verify");
				verify = Util.decrypt(QVS.getPrivateKey(), verify);
				QVS.checkVerify(verify);
				String name = request.getParameter("name");
				String times = request.getParameter("time");
				// Lock time arrives in seconds and is converted to milliseconds, so time=5 gives
				// 5000; it defaults to 20000 when missing or not a number.
				int tt = 20000;
				try {
					tt = Integer.parseInt(times) * 1000;
				} catch (Throwable t) {
				}
				// The manager's boolean result is returned to the caller as is.
				boolean result = QVS.getGLockManager().lock(name, tt);
				pw.print("{\"result\":" + result + "}");
				Logger.info("Add a Qlock named " + name);
			} else if ("unlock".equals(action)) {
				String verify = request.getParameter("verify");
				verify = Util.decrypt(QVS.getPrivateKey(), verify);
				QVS.checkVerify(verify);
				String name = request.getParameter("name");
				boolean result = QVS.getGLockManager().unlock(name);
				pw.print("{\"result\":" + result + "}");
				Logger.info("Remove a Qlock named " + name);
			} else if ("loadJs".equals(action)) {
				String jsfile = request.getParameter("file");
				// Only names ending in .js and containing no ".." are accepted. A name without a
				// leading "/" is resolved relative to this class's package.
				if (jsfile == null || !jsfile.endsWith(".js") || jsfile.indexOf("..") >= 0) {
					throw new Exception("Invalid file: " + jsfile);
				}
				String jsvar = ReadResourceMsgForJS.getQvsJsVar();
				StringBuffer sbjs = new StringBuffer();
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream(jsfile)));
					String line = null;
					while ((line = br.readLine()) != null) {
						sbjs.append(line).append("\n");
					}
				} finally {
					try {
						br.close();
					} catch (Throwable t) {
					}
				}
				// The message variables are placed before the script text so the script can use
				// them.
				pw.print(jsvar + "\n" + sbjs.toString());
			}
		} catch (Throwable t) {
			// pw is null only if the failure came before getWriter; the error is then only logged.
			// Otherwise the message goes back escaped and quoted as JSON.
			if (pw != null)
				pw.print("{\"error\":" + Escape.addEscAndQuote(t.getMessage()) + "}");
			Logger.error(t.getMessage(), t);
		} finally {
			try {
				pw.close();
			} catch (Exception ex) {
			}
		}

	}

	/* Destroy */
	@Override
	public void destroy() {
		// The monitor is stopped before the container releases the servlet.
		QVS.stopGLockMonitor();
		super.destroy();
	}

}
