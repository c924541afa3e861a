/*
 * Connects a JDBC-style client to a remote compute service over HTTP, where a login fills token
 * and vmUrl and every later request builds its URL or ServerAsk from them, so a login must succeed
 * first. login posts an RSA-encrypted verify string to the server, while embeddedLogin gets the
 * same JSON reply from QVS in-process. Running a script takes two calls: execute submits the
 * script and parameters and returns a task number, then getResult(taskSeq) fetches the results as
 * a MultiResult. Metadata, cursor and parameter-name calls post a serialized ServerAsk and read a
 * ServerReply through the static getResult, while release, close and cancel read JSON through
 * requestJson and parseJson.
 */
package com.quatafen.ecloud.jdbc;

import com.ralbetix.jdbc.JDBCMessage;
import com.ralbetix.jdbc.MultiResult;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.resources.IdeCloudMessage;
import com.quatafen.ecloud.server.QVS;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ecloud.util.URLUtils;
import com.quatafen.ecloud.util.Util;
import com.quatafen.expression.IParam;
import com.quatafen.expression.ParamParser;
import com.quatafen.ide.common.ServiceUtil;
import com.quatafen.ide.custom.server.ServerAsk;
import com.quatafen.ide.custom.server.ServerReply;
import com.quatafen.util.JSONUtil;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 通道客户端
 *
 */
public class CloudClient {
	/**
	 * Session token from the last successful login; it goes into every URL query and every
	 * ServerAsk.
	 */
	private String token;
	/**
	 * Worker base URL; after a successful login it always ends with "/", so paths such as
	 * "task/close" are appended directly.
	 */
	private String vmUrl;
	/**
	 * Base64 RSA public key, fetched on the first login and replaced whenever the server returns
	 * "newkey".
	 */
	private String pubKey = null;
	/**
	 * Sent as "tasktime" only by execute, and only when it has been set.
	 */
	private Integer taskTimeout = null;
	/**
	 * Used directly as the HttpURLConnection connect and read timeout in milliseconds; when null,
	 * login falls back to DEFAULT_CONNECT_TIMEOUT * 1000 and the static getResult sets no timeout.
	 */
	private Integer connTimeout = null;
	private boolean embedded = false; // logged in in-process (QVS.xpwdLogin)

	public String getUser() {
		return null;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connTimeout = connectTimeout;
	}

	public void setTaskTime(int taskTime) {
		this.taskTimeout = taskTime;
	}

	public void login(String ipAndPort, String verify, Integer waitTime, Integer idleTime) throws Exception {
		String qvsUrl = "http://" + ipAndPort;

		// 获取QVS的公钥
		if (pubKey == null) {
			pubKey = fetchPublicKey(qvsUrl);
		}

		// A blank key would make encryption meaningless, so login stops here before anything is
		// posted.
		if (!StringUtils.isValidString(pubKey)) {
			throw new SQLException("Failed to get public key.");
		}

		String encryptVerify = encryptWithPubKey(pubKey, verify);
		// The encrypted text is URL-encoded because it is sent as a form field; wt and lt are
		// added only when given.
		String paramStr = "action=xpwdLogin&verify=" + JDBCUtil.urlEncode(encryptVerify);
		if (waitTime != null) {
			paramStr += "&wt=" + waitTime.intValue();
		}
		if (idleTime != null) {
			paramStr += "&lt=" + idleTime.intValue();
		}

		String jsonStr = URLUtils.postUrl(qvsUrl + "/qvs", paramStr, "UTF-8",
				connTimeout == null ? JDBCConsts.DEFAULT_CONNECT_TIMEOUT * 1000 : connTimeout.intValue());

		// parseJson throws SQLException when the reply carries a non-blank "error", so a rejected
		// login ends here.
		JSONObject jo = parseJson(jsonStr);

		// 服务端返回新公钥时，用新公钥重新登录
		if (jo != null) {
			// When the reply carries a non-blank "newkey", the key is stored both here and in the
			// ComputeEnv singleton, and the login is posted again with the verify string encrypted
			// by ComputeEnv; any exception in this retry is logged, and jo then keeps whatever
			// value it last had.
			try {
				if (jo.has("newkey")) {
					String newkey = jo.getString("newkey");
					if (StringUtils.isValidString(newkey)) {
						pubKey = newkey;
						ComputeEnv env = ComputeEnv.instance();
						env.setQvsPublicKey(pubKey);
						encryptVerify = env.encryptWithPublicKey(verify);
						paramStr = "action=xpwdLogin&verify=" + JDBCUtil.urlEncode(encryptVerify);
						if (waitTime != null) {
							paramStr += "&wt=" + waitTime.intValue();
						}
						if (idleTime != null) {
							paramStr += "&lt=" + idleTime.intValue();
						}
						jsonStr = URLUtils.postUrl(qvsUrl + "/qvs", paramStr, "UTF-8",
								connTimeout == null ? JDBCConsts.DEFAULT_CONNECT_TIMEOUT * 1000 : connTimeout.intValue());
						jo = parseJson(jsonStr);
					}
				}
			} catch (Exception ex) {
				Logger.error(ex);

			}
			// org.json getString throws if "token" or "vmurl" is absent, and that exception leaves
			// login uncaught.
			if (jo != null) {
				token = jo.getString("token");
				vmUrl = jo.getString("vmurl");
				if (vmUrl != null && !vmUrl.endsWith("/")) {
					vmUrl += "/";
				}
			}
		}
		// An empty token with a usable worker URL is accepted by switching to a fixed token value.
		if ("".equals(token) && StringUtils.isValidString(vmUrl)) {
			token = "qvsAsQvm"; // no QVA: the QVS answers as the worker, as QConnect takes it
		}

		// Both values are needed by every later call, so a missing or blank one fails the login
		// with a localized message.
		if (!StringUtils.isValidString(token) || !StringUtils.isValidString(vmUrl)) {
			throw new SQLException(IdeCloudMessage.get().getMessage("cloudclient.errormode"));
		}
	}

	public void embeddedLogin(String verify, Integer waitTime, Integer idleTime) throws Exception {
		// Wait and idle times are passed as decimal strings, or as null when not given.
		JSONObject jo = QVS.xpwdLogin(verify, waitTime == null ? null : waitTime.intValue() + "",
				idleTime == null ? null : idleTime.intValue() + "");
		// Set before the reply is checked, so getSplParamNames reads scripts locally even when
		// this login then throws.
		embedded = true;
		if (jo != null) {
			try {
				// Only a non-blank "error" ends the login; other exceptions raised while reading
				// it are ignored.
				if (jo.has("error")) {
					String error = jo.getString("error");
					if (StringUtils.isValidString(error)) {
						throw new SQLException(error);
					}
				}
			} catch (SQLException e) {
				throw e;
			} catch (Exception ex) {
			}
			token = jo.getString("token");
			vmUrl = jo.getString("vmurl");
			if (vmUrl != null && !vmUrl.endsWith("/")) {
				vmUrl += "/";
			}
		}
		if ("".equals(token) && StringUtils.isValidString(vmUrl)) {
			token = "qvsAsQvm";
		}

		if (!StringUtils.isValidString(token) || !StringUtils.isValidString(vmUrl)) {
			throw new SQLException(IdeCloudMessage.get().getMessage("cloudclient.errormode"));
		}
	}

	private String encryptWithPubKey(String pubKeyStr, String verify) throws Exception {
		if (pubKeyStr == null || verify == null) {
			return null;
		} else {
			// The key is Base64 X.509 SubjectPublicKeyInfo, decoded into an RSA PublicKey for
			// Util.encrypt.
			byte[] byteKey = Util.unbase64(pubKeyStr);
			X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(byteKey);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey pubKey = keyFactory.generatePublic(x509EncodedKeySpec);
			String encryptedVerify = Util.encrypt(pubKey, verify);
			return encryptedVerify;
		}
	}

	/**
	 * 上网获取QVS的公钥
	 * 
	 * @param qvsUrl
	 * @return
	 * @throws Exception
	 */
	private String fetchPublicKey(String qvsUrl) throws Exception {
		// The server answers with JSON whose "pubkey" field holds the key; a blank reply yields
		// null, which login rejects.
		String getPKUrl = qvsUrl + "/qvs?action=pubkey";
		JSONObject jo = requestJson(getPKUrl);
		if (jo != null) {
			return jo.getString("pubkey");
		} else {
			return null;
		}
	}

	/**
	 * 关闭通道上的计算任务
	 * 
	 * @param taskSeq 任务号
	 * @throws SQLException
	 */
	public void closeStatement(String taskSeq) throws SQLException {
		String closeUrl = vmUrl;
		// taskSeq is appended without URL encoding.
		closeUrl += "task/release?token=" + token + "&taskSeq=" + taskSeq;
		try {
			JSONObject jo = requestJson(closeUrl);
			Logger.info("Statement.close: " + (jo == null ? "" : jo.toString()));
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}
			// Non-SQL failures such as I/O errors are wrapped, so callers only see SQLException.
			throw new SQLException(e);
		}
	}

	/**
	 * 登出通道客户端
	 * 
	 * @throws SQLException
	 */
	public void close() throws SQLException {
		String closeUrl = vmUrl;
		// Ends the session identified by token on the worker; the reply is only logged.
		closeUrl += "task/close?token=" + token;
		try {
			JSONObject jo = requestJson(closeUrl);
			Logger.info("Connection.close: " + (jo == null ? "" : jo.toString()));
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}
			throw new SQLException(e);
		}
	}

	/**
	 * 执行脚本或者调用存储过程
	 * 
	 * @param spl        SPL脚本或存储过程格式串
	 * @param parameters 参数集
	 * @return SPL任务号
	 * @throws Exception
	 */
	public String execute(String spl, ArrayList<?> parameters) throws Exception {
		byte splType = JDBCUtil.getJdbcSqlType(spl);
		// The type code is taken before trimming, from the untrimmed text.
		spl = JDBCUtil.trimSql(spl);
		boolean isExp = true;

		String nameParam[] = null;
		Sequence params;
		// 4：多个存储过程调用，3：单个存储过程调用
		if (splType == 4) {
			params = JDBCUtil.prepareCallsArg(parameters);
			nameParam = JDBCUtil.getCallsNameParam(spl, parameters);
			isExp = false;
		} else {
			params = JDBCUtil.prepareArg(parameters);
			if (splType == 3) {
				nameParam = JDBCUtil.getCallNameParam(spl);
				isExp = false;
			}
		}

		// For a call, nameParam[0] becomes the script name sent, and nameParam[1], the text of its
		// argument list, is parsed as expressions.
		if (!isExp && nameParam != null) {
			spl = nameParam[0];
			String paramStr = nameParam[1];
			if (StringUtils.isValidString(paramStr)) {
				Context ctx = new Context();
				ComputeStack stack = ctx.getComputeStack();
				// The prepared params are pushed as call arguments so the expressions can refer to
				// them; popping in finally keeps the stack balanced when evaluation throws.
				try {
					stack.pushArg(params);

					// 复制参数集
					Sequence newParams = new Sequence(params);
					IParam param = ParamParser.parse(paramStr, null, ctx);
					if (param != null) {
						int size = param.getSubSize();
						// Sub i's value replaces position i + 1 of the 1-based Sequence: with two
						// subs and three params, positions 1 and 2 are recomputed and 3 keeps its
						// value, and a null sub leaves its position unchanged.
						for (int i = 0; i < size; i++) {
							IParam sub = param.getSub(i);
							if (sub != null) {
								Object obj = sub.getLeafExpression().calculate(ctx);

								// 同步修改参数
								newParams.set(i + 1, obj);
							}
						}
					}
					params = newParams;
				} finally {
					stack.popArg();
				}
			}
		}

		ServerAsk ask = createAsk(null);
		// An empty parameter set is sent as an empty string rather than JSON.
		String paramsJsonStr = params.length() == 0 ? null : JSONUtil.toJSON(params);
		if (paramsJsonStr == null) {
			paramsJsonStr = "";
		}
		Map<String, Object> attrMap = ask.getAttrMap();
		attrMap.put("token", token);
		attrMap.put("spl", spl);
		attrMap.put("params", paramsJsonStr);
		// True only for plain scripts; calls of either kind send false.
		attrMap.put("jdbcx", isExp);
		if (taskTimeout != null) {
			attrMap.put("tasktime", taskTimeout);
		}

		// 提交SPL任务到通道
		String execUrl = vmUrl + "jdbc/task/splTask";
		// The reply stores the task number under "taskSeq" instead of the default "result" key.
		Object taskSeq = getResult(execUrl, ask, connTimeout, "taskSeq");
		return taskSeq == null ? null : (String) taskSeq;
	}

	/**
	 * 获取计算任务的返回结果
	 * 
	 * @param taskSeq 任务号
	 * @return 执行结果
	 * @throws Exception
	 */
	public Object getResult(String taskSeq) throws Exception {
		// Also a POST, but the task number travels in the query string, and the ServerAsk carries
		// only token and connection attributes.
		String surl = vmUrl + "jdbc/task/exec?token=" + token + "&taskSeq=" + taskSeq;
		ServerAsk ask = createAsk(null);
		Sequence seq = (Sequence) getResult(surl, ask, connTimeout);
		if (seq != null) {
			int len = seq.length();
			for (int i = 1; i <= len; i++) {
				Object obj = seq.get(i);
				// A RemoteCursor needs this client so its later reads can go back through
				// executeMethod with the same token and URL.
				if (obj instanceof RemoteCursor) {
					((RemoteCursor) obj).setCloudClient(this);
				}
			}
		}
		// The MultiResult is built even when the reply holds no result and seq is null.
		MultiResult mr = new MultiResult(seq);
		return mr;
	}

	/**
	 * 取消计算任务
	 * 
	 * @param taskSeq 任务号
	 * @throws Exception
	 * @return 是否成功
	 */
	public boolean cancelStatement(String taskSeq) throws Exception {
		// No task means nothing to cancel, so no request is made; otherwise the result is true
		// unless requestJson throws.
		if (taskSeq == null) {
			return true;
		}
		String cancelUrl = vmUrl + "task/cancel?token=" + token + "&taskSeq=" + taskSeq;
		requestJson(cancelUrl);
		return true;
	}

	/**
	 * 获取存储过程清单
	 * 
	 * @param procedureNamePattern 存储过程名称模式
	 * @return 存储过程清单
	 * @throws SQLException
	 */
	public Table getProcedures(String procedureNamePattern) throws SQLException {
		// Each pattern is URL-encoded, and every extra parameter string begins with "&" because
		// getTable appends it after the token.
		String params = "&pattern=" + JDBCUtil.urlEncode(procedureNamePattern);
		return getTable("getProceduresTask", params);
	}

	/**
	 * 获取存储过程的参数
	 * 
	 * @param procedureNamePattern 存储过程名称模式
	 * @param columnNamePattern    参数名称模式
	 * @return 参数信息
	 * @throws SQLException
	 */
	public Table getProcedureColumns(String procedureNamePattern, String columnNamePattern) throws SQLException {
		String params = "&p_pattern=" + JDBCUtil.urlEncode(procedureNamePattern) + "&c_pattern="
				+ JDBCUtil.urlEncode(columnNamePattern);
		return getTable("getProcedureColumnsTask", params);
	}

	/**
	 * 获取表的清单
	 * 
	 * @param tableNamePattern 表名模式
	 * @return 表清单
	 * @throws SQLException
	 */
	public Table getTables(String tableNamePattern) throws SQLException {
		// The "types" filter is always sent empty.
		String params = "&pattern=" + JDBCUtil.urlEncode(tableNamePattern) + "&types=";
		return getTable("getTablesTask", params);
	}

	/**
	 * 获取字段的清单
	 * 
	 * @param tableNamePattern  表名模式
	 * @param columnNamePattern 字段名称模式
	 * @return 字段信息
	 * @throws SQLException
	 */
	public Table getColumns(String tableNamePattern, String columnNamePattern) throws SQLException {
		String params = "&t_pattern=" + JDBCUtil.urlEncode(tableNamePattern) + "&c_pattern="
				+ JDBCUtil.urlEncode(columnNamePattern);
		return getTable("getColumnsTask", params);
	}

	/**
	 * 获取SPL对象的参数清单
	 * 
	 * @param splName SPL对象名称
	 * @return 参数名清单
	 * @throws Exception
	 */
	public List<String> getSplParamNames(String splName) throws Exception {
		// An in-process session reads the parameter names itself instead of asking the worker.
		if (embedded) { // in-process: the script file under this process's main path
			return JDBCUtil.getSplParamNames(splName);
		}
		String getParamsUrl = vmUrl + "jdbc/task/getSplParamNamesTask?token=" + token + "&spl="
				+ JDBCUtil.urlEncode(splName);
		ServerAsk ask = createAsk(null);
		List<String> paramNames = (List<String>) getResult(getParamsUrl, ask, connTimeout);
		return paramNames;
	}

	/**
	 * 请求通道数据表，例如获取存储过程/表/字段信息
	 * 
	 * @param action 动作名称
	 * @param params 参数
	 * @return 数据表
	 * @throws SQLException
	 */
	private Table getTable(String action, String params) throws SQLException {
		try {
			// The action name becomes the last path segment, for example
			// "jdbc/task/getTablesTask?token=...&pattern=...".
			String getMDUrl = vmUrl + "jdbc/task/" + action + "?token=" + token + params;
			ServerAsk ask = createAsk(null);
			Table result = (Table) getResult(getMDUrl, ask, connTimeout);
			return result;
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}
			throw new SQLException(e);
		}
	}

	/**
	 * 调用服务端游标上的函数
	 * 
	 * @param cursorId   游标号
	 * @param methodName 函数名称
	 * @param argValues  参数组
	 * @return 函数执行结果
	 * @throws Exception
	 */
	public Object executeMethod(int cursorId, String methodName, Object[] argValues) throws Exception {
		// Cursor id, method name and arguments ride as attributes of one ServerAsk posted to
		// "jdbc/cursor"; the value is read from "result".
		ServerAsk ask = createAsk("5000");
		ask.setAttr("Cursor id", cursorId);
		ask.setAttr("Method name", methodName);
		ask.setAttr("Arg values", argValues);
		String cursorUrl = vmUrl + "jdbc/cursor";
		return getResult(cursorUrl, ask, connTimeout);
	}

	/**
	 * 服务器请求对象
	 * 
	 * @param action 动作名称
	 * @return 服务器请求对象
	 */
	private ServerAsk createAsk(String action) {
		// Each ServerAsk carries the current token, vmUrl and timeout, so it must be built after
		// login.
		ServerAsk ask = new ServerAsk();
		ask.setToken(token);
		ask.setAction(action);
		ask.setAttr("timeout", connTimeout);
		ask.setAttr("vmurl", vmUrl);
		if (connTimeout != null) {
			ask.setAttr("timeout", connTimeout);
		}
		return ask;
	}

	/**
	 * 请求JSON格式的数据
	 * 
	 * @param surl 请求URL
	 * @return JSON对象
	 * @throws Exception
	 */
	private JSONObject requestJson(String surl) throws Exception {
		// ServiceUtil fetches the URL with the connection timeout, and the body goes through the
		// same error check as the login reply.
		String jsonStr = ServiceUtil.getURLContent(surl, connTimeout);
		return parseJson(jsonStr);
	}

	/**
	 * 解析JSON字符串 如果出错，抛SQLException
	 * 
	 * @param jsonStr JSON字符串
	 * @return JSON对象
	 * @throws Exception
	 */
	private JSONObject parseJson(String jsonStr) throws Exception {
		// A blank body returns null instead of failing, so callers must handle a null JSONObject.
		if (!StringUtils.isValidString(jsonStr)) {
			return null;
		}
		String error = null;
		try {
			JSONObject jo = new JSONObject(jsonStr);
			try {
				// getString throws when "error" is absent; that case is ignored and treated as no
				// error.
				error = jo.getString("error");
			} catch (Exception ex) {
			}
			if (StringUtils.isValidString(error)) {
				throw new SQLException(error);
			}
			return jo;
		} catch (Exception ex) {
			if (ex instanceof SQLException) {
				throw (SQLException) ex;
			}
			// Malformed JSON is wrapped, so this method only ever throws SQLException.
			throw new SQLException(ex);
		}
	}

	/**
	 * 根据指定请求对象，取指定URL的返回结果
	 * 
	 * @param surl           URL
	 * @param ask            请求对象
	 * @param connectTimeout 连接超时时间
	 * @return 调用结果
	 * @throws Exception
	 */
	public static Object getResult(String surl, ServerAsk ask, Integer connectTimeout) throws Exception {
		// Most callers read the reply's "result" attribute, so this overload supplies that key.
		return getResult(surl, ask, connectTimeout, "result");
	}

	/**
	 * 根据指定请求对象，取指定URL的返回结果
	 * 
	 * @param surl           URL
	 * @param ask            请求对象
	 * @param connectTimeout 连接超时时间
	 * @param key            取值的属性名
	 * @return 调用结果
	 * @throws Exception
	 */
	public static Object getResult(String surl, ServerAsk ask, Integer connectTimeout, String key) throws Exception {
		HttpURLConnection con = null;
		OutputStream os = null;
		ObjectOutputStream oos = null;
		InputStream is = null;
		ObjectInputStream ois = null;
		try {
			URL url = new URL(surl);
			con = (HttpURLConnection) url.openConnection();
			// The same value bounds both connecting and reading; with null, neither timeout is
			// set.
			if (connectTimeout != null) {
				con.setConnectTimeout(connectTimeout.intValue());
				con.setReadTimeout(connectTimeout.intValue());
			}
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestMethod("POST");
			con.setUseCaches(false);
			// The body is one Java-serialized ServerAsk, and the reply is read as one serialized
			// ServerReply.
			con.setRequestProperty("Content-type", "application/x-java-serialized-object");

			os = con.getOutputStream();
			oos = new ObjectOutputStream(os);
			oos.writeObject(ask);

			int responseCode = con.getResponseCode();
			// Any status other than 200 fails with a message naming the URL and code, before the
			// body is read.
			if (responseCode != 200) {
				throw new SQLException(
						JDBCMessage.get().getMessage("jdbcutil.errorrescode", url, Integer.valueOf(responseCode)));
			} else {
				is = con.getInputStream();
				ois = ImUtils.newObjectInputStream(is);
				ServerReply reply = (ServerReply) ois.readObject();
				if (reply == null) {
					throw new SQLException("No response: " + surl);
				}
				String error = reply.getError();
				Throwable t = reply.getThrowable();
				// A reply fails when it holds either a non-blank error text or a Throwable, and
				// the Throwable becomes the cause.
				if (StringUtils.isValidString(error) || t != null) {
					throw new SQLException(error, t);
				}
				Object result = reply.getAttr(key);
				return result;
			}
		} finally {
			// Each stream is closed separately, and close errors are ignored so they cannot hide
			// the result or the first exception.
			if (os != null) {
				try {
					os.close();
				} catch (Exception ex) {
				}
			}
			if (oos != null) {
				try {
					oos.close();
				} catch (Exception ex) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
				}
			}
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception ex) {
				}
			}
		}
	}
}
