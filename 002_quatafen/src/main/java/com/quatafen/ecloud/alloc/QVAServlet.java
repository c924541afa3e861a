/*
 * Boots a server from a home directory and then answers HTTP requests chosen by the "action"
 * parameter. init resolves the home path, sets up logging, checks the license, reads
 * qvaConfig.xml, loads or creates an RSA key pair, makes sure an admin user exists, and starts the
 * monitors and the Daily thread; destroy stops them again. service sends "action" either to
 * branches that authenticate with a request token or need none, or to a web-page branch that
 * authenticates with the token kept in the HTTP session. All shared state is reached through QVA's
 * static accessors, and user id 0 is treated as the administrator. Replies are JSON text, and any
 * Throwable becomes {"error": message}.
 */
package com.quatafen.ecloud.alloc;

import com.quatafen.app.config.ConfigUtil;
import com.quatafen.app.config.RaqsoftConfig;
import com.quatafen.common.Escape;
import com.quatafen.common.Logger;
import com.quatafen.common.MD5;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.LicenseCheck;
import com.quatafen.ecloud.util.MailUtil;
import com.quatafen.ecloud.util.ReadResourceMsgForJS;
import com.quatafen.ecloud.util.URLUtils;
import com.quatafen.ecloud.util.Util;
import com.quatafen.util.JSONUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class QVAServlet extends HttpServlet {
	/**
	 * Created and started as the last step of init and stopped in destroy; stays null if an
	 * earlier step of init throws.
	 */
	private Daily daily;
	
	/** 
	 * 
	*  @see javax.servlet.GenericServlet#init() 
	*/ 
	public void init() throws ServletException {
		System.out.println("QVA initing ......");
		try{
			ServletConfig sc = getServletConfig();
			ServletContext application = getServletContext();
			//HOME
			String s = sc.getInitParameter("home");
			if (s == null || s.trim().length() == 0) {
				// Used when the "home" init parameter is missing or blank.
				s = "/WEB-INF/home";
			}
			File f = new File(s);
			// A path that does not exist as given and has no colon (so no drive letter) is treated
			// as relative to the web app: "WEB-INF/home" becomes "/WEB-INF/home" and getRealPath
			// maps it into the deployed directory.
			if (!f.exists() && s.indexOf(":") < 0) {
				if (!s.startsWith("/")) {
					s = "/" + s;
				}
				s = application.getRealPath(s);
			}
			QVA.setHome(new File(s));
			
			//日志
			f = new File(s, "log");
			// The log file is <home>/log/ecloud.log. LOG1 writes to the console and LOG2 appends
			// to the file, rolling at 10MB, both at DEBUG.
			f = new File(f, "ecloud.log");
			Properties p = new Properties();
			p.put("Logger", "LOG1,LOG2");
			p.put("LOG1", "Console");
			p.put("LOG1.Level", "DEBUG");
			p.put("LOG2", f.getCanonicalPath());
			p.put("LOG2.Append", "true");
			p.put("LOG2.MaxFileSize", "10MB");
			p.put("LOG2.Level", "DEBUG");
			Logger.setPropertyConfig(p);
			
			//读取授权文件验证授权
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(new File(QVA.getHome(),"raqsoftConfig.xml"));
				RaqsoftConfig config = ConfigUtil.load(QVA.getHome().getAbsolutePath(), fin, true, false);
				// The install path is the fifth ancestor of home: for /r/s/t/u/v/home it is /r.
				File installPath = QVA.getHome().getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
				String ralbetixInstallPath = installPath.getAbsolutePath();
				LicenseCheck.check(config, ralbetixInstallPath);
			}catch (Throwable th) {
				Logger.error(th.getMessage(), th);
				// Rethrowing lets the outer catch log the failure and skip the rest of init, so a
				// failed license check leaves config, keys, users, monitors and the Daily thread
				// unset.
				throw th;
			}finally {
				try { fin.close(); }catch (Exception e) {}
			}

			
			//配置文件
			QVAConfig.readConfig(new File(QVA.getHome(), "qvaConfig.xml"));
			
			//读入RSA密钥对文件
			FileInputStream fis = null;
			// keys.txt is optional and any read failure is swallowed; when no current key results,
			// createKeyPair makes one and writes the file.
			try {
				fis = new FileInputStream(new File(QVA.getHome(), "keys.txt"));
				QVA.getKeyManager().addFrom(fis);
			} catch (Throwable th) {
			} finally {
				try { fis.close(); }catch (Throwable th) {}
			}
			if (QVA.getKeyManager().getCurrent() == null) {
				createKeyPair();
			}
			
			//创建管理员
			File f1 = new File(QVA.getHome(), "cloudUsers.btx");
			// The file name must be set before the user file is read; the file is read only if it
			// exists.
			UserManager.setUserFileName(f1.getAbsolutePath());
			UserManager um = QVA.getUserManager();
			if (f1.exists()) um.read();
			// With no users, an "admin" user is registered. Both passwords are stored as MD5 hex
			// of a fixed default, the same form xpwdLogin hashes to. The date format is MM/dd/yyyy
			// when the default locale language is "en" and yyyy-MM-dd otherwise.
			if (um.getUserCount() == 0) {
				User root = new User();
				root.setId(UserManager.newUserId());
				root.setName("admin");
				root.setEmail("");
				root.setPwd(new MD5().getMD5ofStr("88888888"));//默认admin的密码
				root.setXpwd(new MD5().getMD5ofStr("88888888"));//默认admin的扩展密码
				root.setSplDateFormat("yyyy-MM-dd");
				if (Locale.getDefault().getLanguage().equals("en")) {
					root.setSplDateFormat("MM/dd/yyyy");
				}
				um.reg(root);
			}
			
			//启动用户连接监控
			QVA.startOnlineMonitor();
			//启动虚拟机状态监控
			if (QVA.getRunMode() == 0) {
				QVA.sartVMMonitor();
			}
			
			//启动定时任务线程
			daily = new Daily();
			daily.start();
			
			System.out.println("QVA inited ......");
		}catch(Throwable t){
			// Every failure during startup ends here and is only logged, so init itself never
			// throws a ServletException.
			Logger.error(t.getMessage(), t);
		}
	}

	/**
	 * Adds a new pair to the key manager and then rewrites keys.txt from it with saveTo.
	 * FileOutputStream replaces any earlier file content.
	 */
	private void createKeyPair()throws Exception {
		QVA.getKeyManager().addNew();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(QVA.getHome(), "keys.txt"));
			QVA.getKeyManager().saveTo(fos);
		}finally {
			try {fos.close();}catch (Throwable t) {}
		}
	}

	public void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PrintWriter pw = null;
		// Must come before the first getParameter call, or parameters would not be decoded as
		// UTF-8.
		request.setCharacterEncoding("UTF-8");
		String action = request.getParameter("action");
		try {
			response.setContentType("text/html;charset=UTF-8");
			pw = response.getWriter();
			HttpSession session = request.getSession();
			
			// When isForgetPwd is "1", pwd holds the emailed reset token and goes to loginByToken.
			// The session keeps userId as a string, userName and token for the web-page branch.
			// User id 0 is sent to admin.jsp.
			if ("pwdLogin".equals(action)) {
				String userName = request.getParameter("userName");
				String pwd = request.getParameter("pwd");
				String isForgetPwd = request.getParameter("isForgetPwd");
				Online online = null;
				if ("1".equals(isForgetPwd)) {//忘记密码
					online = QVA.getOnlineManager().loginByToken(userName, pwd);
				}else {//正常登录
					online = QVA.getOnlineManager().login(userName, pwd);
				}
				session.setAttribute("userId", online.getUserId() + "");
				session.setAttribute("userName", userName);
				session.setAttribute("token", online.getToken());
				String page = "index.jsp";
				if (online.getUserId() == 0) {
					page = "admin.jsp";
				}
				pw.print("{\"page\":\"" + page + "\"}");
				
			}else if ("forgetPwd".equals(action)) {//忘记密码
				String userName = request.getParameter("userName");
				User u = QVA.getUserManager().getUserByName(userName);
				if (u == null) {
					throw new Exception(EcloudMessage.get().getMessage("online.notRegister", userName));
				}
				String to = u.getEmail();
				String loginUrl = request.getParameter("loginUrl");
				String token = Online.generateToken();
				// The reset token is stored under "<userId>:<token>" with the current millis as
				// its value. The link is built from the client's loginUrl, so user "a b" and
				// "/login.jsp" give "/login.jsp?user=a+b&token=<token>".
				OnlineManager.forgetPwdTokens.put(u.getId() + ":" + token, System.currentTimeMillis()+"");
				String url = loginUrl + "?user=" + URLEncoder.encode(userName, "UTF-8") + "&token=" + token;
				String content = EcloudMessage.get().getMessage("mail.forgetPwd", url);
				new  MailUtil().sendMail(QVAConfig.getMailSmtp(), QVAConfig.getMailUser(),
						QVAConfig.getMailFrom(), QVAConfig.getMailUser(), QVAConfig.getMailPwd(),
						to, "Reset password", content, null);;
				String msg = EcloudMessage.get().getMessage("mail.prompt", to);
				pw.print("{\"msg\":\"" + msg + "\"}");
				
			}else if ("pubkey".equals(action)) {//公钥
				// Clients use this key to encrypt the "user" and "xpwd" values sent to xpwdLogin.
				String pubkey = QVA.getKeyManager().getCurrent().encodePublicKey();
				pw.print(pubkey);
				
			}else if ("xpwdLogin".equals(action)) {//扩展密码登陆
				String userName = request.getParameter("user");
				try {
					userName = Util.decrypt(QVA.getKeyManager().getCurrent().getPrivateKey(), userName);
				}catch (Throwable t) {//密钥错误，需要更新
					// If decryption fails, the reply carries the current public key instead of an
					// error, so the client can encrypt again and retry.
					pw.print("{\"newkey\":\"" + QVA.getKeyManager().getCurrent().encodePublicKey() + "\"}");
					return;
				}
				User u = QVA.getUserManager().getUserByName(userName);
				if (u == null) {
					throw new Exception(EcloudMessage.get().getMessage("online.notRegister", userName));
				}
				VM vm = null;
				String timeout = request.getParameter("wt");
				//等待时间
				int timeout_i = QVAConfig.getWaitVMTime();
				if (timeout != null && timeout.trim().length() > 0) {
					try {
						// "wt" is in seconds, so wt=30 gives 30000 ms. A non-numeric value keeps
						// the configured default, and 0 or a negative value makes the wait
						// unlimited.
						timeout_i = Integer.parseInt(timeout) * 1000;
					}catch (Throwable t) {
					}
				}
				if (timeout_i <= 0) timeout_i = Integer.MAX_VALUE;
				// removeWait is in the finally block, so the wait count goes back down even when
				// the request times out.
				QVA.addWait();
				try {
					new ConnectPackThread().start();
					long t1 = System.currentTimeMillis();
					while (true) {
						VMManager vmm = QVA.getVMManager();
						// Holding the manager's lock makes the check for status 0 and the switch
						// to 1 one step, so two requests cannot take the same entry. A status-0
						// entry this user already holds is preferred, then getAIdleVM. Without
						// one, the loop polls every 500 ms until the timeout ends it with
						// serverBusy.
						synchronized (vmm) {
							//优先使用此用户已占用且空闲的虚拟机
							List<VM> vms = vmm.getUsedVM(u.getId());
							if(vms.size()!=0) {
								for(int i=0;i<vms.size();i++) {
									if(vms.get(i).getStatus()==0) {
										vm = vms.get(i);
										break;
									}
								}
							}
							if (vm == null) {//找空闲虚拟机
								vm = QVA.getVMManager().getAIdleVM();
							}
							if (vm != null) {
								vm.setStatus(1);
								break;
							}
						}
						if (System.currentTimeMillis() - t1 > timeout_i) {
							throw new Exception(EcloudMessage.get().getMessage("serverBusy"));
						}
						try {Thread.currentThread();
						Thread.sleep(500);}catch (Throwable t) {}
					}
				}finally {
					QVA.removeWait();
				}
				
				Online online = null;
				String vmurl = "";
				try {
					String xpwd = request.getParameter("xpwd");
					// xpwd is decrypted and then MD5-hashed before xlogin. The chosen entry's
					// private-IP URL is then called at /env/createSecretKey with the user id and
					// the new token, and an "error" key in the JSON reply fails the login.
					xpwd = Util.decrypt(QVA.getKeyManager().getCurrent().getPrivateKey(), xpwd);
					xpwd = new MD5().getMD5ofStr(xpwd);
					online = QVA.getOnlineManager().xlogin(userName, xpwd);
					vmurl = QVAConfig.getVMAccessUrl(vm.getPrivateIP());

					String qvmurl = vmurl + "/env/createSecretKey?userId="+u.getId()+"&token="+online.getToken();
					String res = URLUtils.readUrl(qvmurl);
					JSONObject resjo = new JSONObject(res);
					if (resjo.has("error")) {
						throw new Exception(resjo.getString("error"));
					}
				}catch (Throwable th) {
					// Any failure after the claim sets the status back to 0, so the entry can be
					// claimed again.
					vm.setStatus(0);
					throw new Exception(th);
				}
				
				online.setVM(vm);
				online.setVMTime(System.currentTimeMillis());
				// Under the same lock used for claiming, earlier history entries for this user are
				// removed before a new one is added, which leaves exactly one entry for this user
				// on that list.
				synchronized (QVA.getVMManager()) {//记下此用户使用此虚拟机的时间，下次登录优先用它
					vm.getHistoryUser().removeIf(h -> h.userId == u.getId());
					HistoryUser hu = new HistoryUser();
					hu.userId = u.getId();
					hu.useTime = online.getVMTime();
					vm.getHistoryUser().add(hu);
					QVA.getVMManager().modifyVM(vm);
				}
				int lt = QVAConfig.getConnectionMaxIdleTime();
				try {
					// "lt" overrides the configured maximum idle time; a missing or non-numeric
					// value keeps the default. The idle clock starts now.
					lt = Integer.parseInt(request.getParameter("lt"));
				}catch (Throwable t) {
				}
				online.setMaxIdleTime(lt);
				online.setIdleStartTime(System.currentTimeMillis());
				
				if (QVAConfig.getInnerIp() == null || 
						QVAConfig.getInnerIp().trim().length() == 0 ||
						request.getServerName().indexOf(QVAConfig.getInnerIp()) < 0) 
				{
					vmurl = QVAConfig.getVMAccessUrl(vm.getPublicIP());
				}
				pw.print("{\"token\":\"" + online.getToken() + "\",\"vmurl\":\"" + vmurl + "\"}");
				
			}else if ("register".equals(action)) {//注册
				// The fields are stored as received, the id comes from newUserId, and the account
				// starts not canceled.
				String userName = request.getParameter("userName");
				String email = request.getParameter("email");
				String pwd = request.getParameter("pwd");
				String xpwd = request.getParameter("xpwd");
				String dateFormat = request.getParameter("dateFormat");
				User u = new User();
				u.setId(UserManager.newUserId());
				u.setName(userName);
				u.setEmail(email);
				u.setPwd(pwd);
				u.setXpwd(xpwd);
				u.setSplDateFormat(dateFormat);
				u.setCanceled(false);
				QVA.getUserManager().reg(u);
				pw.print("{}");
				
			}else if ("storeType".equals(action)) {
				pw.print("{\"type\":\"" + QVAConfig.getStoreType() + "\"}");
				
			}else if ("runMode".equals(action)) {
				pw.print("{\"mode\":" + QVAConfig.getRunMode() + "}");
				
			}else if ("loadJs".equals(action)) {
				String jsfile = request.getParameter("file");
				// Only names ending in ".js" and free of ".." pass. getResourceAsStream resolves a
				// name without a leading "/" against this class's package, and the output is the
				// message-variable script followed by the file.
				if (jsfile == null || !jsfile.endsWith(".js") || jsfile.contains("..")) {
					throw new Exception("Invalid file");
				}

				String jsvar = ReadResourceMsgForJS.getEcloudJsVar();
				StringBuffer sbjs = new StringBuffer();
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(jsfile)));
					String line = null;
					while ((line = br.readLine()) != null) {
						sbjs.append(line).append("\n");
					}
				}finally {
					try{br.close();}catch (Throwable t) {}
				}
				pw.print(jsvar + "\n" + sbjs.toString());
				
			}else if ("checkToken".equals(action)) {//检查token
				String token = request.getParameter("token");
				// checkOnline throws for an unknown token, which the outer catch turns into an
				// error reply.
				checkOnline(token);
				pw.print("{\"msg\":\"ok\"}");
				
			}else if ("xlogout".equals(action)) {//退出(扩展密码登陆)
				String token = request.getParameter("token");
				Online o = checkOnline(token);
				VM vm = o.getVM();
				// The held entry goes back to status 0. Usage from the Online's creation time to
				// now, in ms, is logged only when no "conError" parameter is present, whatever its
				// value.
				if (vm != null) {
					vm.setStatus(0);
					String connectError = request.getParameter("conError");
					if (connectError==null) {
						QVA.getVMLogManager().log(o.getUserId(),
								vm.getIndex(),
								new Date(o.getCreateTime()),
								new Date(System.currentTimeMillis()),
								(int)(System.currentTimeMillis()-o.getCreateTime()));
					}
				}
				QVA.getOnlineManager().logout(token);
				pw.print("{\"msg\":\"ok\"}");

			}else if ("setCurrentTask".equals(action)) {//提交过任务
				String token = request.getParameter("token");
				Online o = checkOnline(token);
				String tid = request.getParameter("id");
				String info = request.getParameter("info");
				String time = request.getParameter("time");
				// "time" must parse as a long. The idle start is set to 0 here, and taskLog sets
				// it back to the current time.
				o.setCurrentTask(tid, info, Long.parseLong(time));
				o.setIdleStartTime(0);
				pw.print("{\"msg\":\"ok\"}");
				
			}else if ("taskLog".equals(action)) {//任务日志
				String token = request.getParameter("token");
				Online o = checkOnline(token);
				o.setIdleStartTime(System.currentTimeMillis());
				String status = request.getParameter("status");
				String endTime = request.getParameter("endTime");
				String comment = request.getParameter("comment");
				LogManager logger = QVA.getLogManager();
				// The logged duration is endTime minus the task start in ms: a start of 1000 and
				// an end of 4500 give 3500.
				long startTime = o.getTaskTime();
				logger.log(o.getUserId(), 
						o.getVM().getIndex(), 
						Integer.parseInt(status), 
						o.getTaskInfo(), 
						new Date(startTime),
						new Date(Long.parseLong(endTime)), 
						(int)(Long.parseLong(endTime) - startTime), 
						comment);
				pw.print("{\"msg\":\"ok\"}");

			}else {//web页面
				// The actions below authenticate with the session's token rather than a request
				// parameter. webLogout is handled before the check so it works even when the token
				// is no longer valid.
				String token = (String)session.getAttribute("token");
				if ("webLogout".equals(action)) {
					if (token != null) {
						QVA.getOnlineManager().logout(token);
						session.removeAttribute("token");
						session.removeAttribute("userId");
					}
					response.sendRedirect(request.getContextPath() + "/login.jsp");
					return;
				}
				Online o = QVA.getOnlineManager().check(token);
				// An invalid session gets a JSON needLogin reply with the login page path rather
				// than a redirect, since these calls expect JSON.
				if (o == null) {
					String root = request.getContextPath() + "/login.jsp";
					String msg = "{\"needLogin\":\"" + root + "\"}";
					pw.print(msg);
					return;
				}
				String sid = (String)session.getAttribute("userId");
				// The userId attribute is the string pwdLogin stored in the session.
				int userId = Integer.parseInt(sid);
				User u = QVA.getUserManager().getUser(userId);
				if ("modifyUser".equals(action)) {//修改用户参数
					String userName = request.getParameter("userName");
					String email = request.getParameter("email");
					String pwd = request.getParameter("pwd");
					String xpwd = request.getParameter("xpwd");
					String dateFormat = request.getParameter("dateFormat");
					// Every field of the session's user is overwritten with the request values,
					// including empty or absent ones.
					u.setName(userName);
					u.setEmail(email);
					u.setPwd(pwd);
					u.setXpwd(xpwd);
					u.setSplDateFormat(dateFormat);
					QVA.getUserManager().modify(u);
					pw.print("{\"msg\":\"" + EcloudMessage.get().getMessage("manage.modifyUser") + "\"}");
					
					
				}else if ("newKeyPair".equals(action)) {//生成新的密钥对
					requireAdmin(u);
					createKeyPair();
					pw.print("{\"msg\":\"" + EcloudMessage.get().getMessage("manage.newKeyPair") + "\"}");					
					
				}else if ("loadVmTable".equals(action)) {//加载虚拟机列表
					requireAdmin(u);
					pw.print(QVA.getVMManager().listVmsJson());
					
				}else if ("getModifyVmInfo".equals(action)) {//获取虚拟机信息：为了填充到修改界面
					requireAdmin(u);
					String vmIndex = request.getParameter("vmIndex");
					VM vm = QVA.getVMManager().getVM(Integer.parseInt(vmIndex));
					// The reply is built by string concatenation, so the values go out unescaped.
					StringBuffer sb = new StringBuffer("{\"vmid\":\"" + vm.getInstanceId() 
						+ "\",\"pubip\":\"" + vm.getPublicIP() 
						+ "\",\"priip\":\"" + vm.getPrivateIP() + "\"}");
					pw.print(sb.toString());
					
					
				}else if ("addVm".equals(action) || "modifyVm".equals(action)) {//增加或修改虚拟机
					requireAdmin(u);
					String vmid = request.getParameter("vmid");
					String pubip = request.getParameter("pubip");
					String priip = request.getParameter("priip");
					VMManager vmm = QVA.getVMManager();
					// A new entry gets its index from nextVmIndex; modifyVm looks up an existing
					// entry by vmIndex and saves it through modifyVM.
					if ("addVm".equals(action)) {
						VM vm = vmm.newVM();
						vm.setIndex(vmm.nextVmIndex());
						vm.setInstanceId(vmid);
						vm.setPublicIP(pubip);
						vm.setPrivateIP(priip);
						vmm.add(vm);
					}else {
						String vmIndex = request.getParameter("vmIndex");
						VM vm = vmm.getVM(Integer.parseInt(vmIndex));
						vm.setInstanceId(vmid);
						vm.setPublicIP(pubip);
						vm.setPrivateIP(priip);
						vmm.modifyVM(vm);
					}
					pw.print("{}");
					
				}else if ("startVm".equals(action)) {//启动虚拟机
					requireAdmin(u);
					String vmIndex = request.getParameter("vmIndex");
					VM vm = QVA.getVMManager().getVM(Integer.parseInt(vmIndex));
					vm.startup();
					pw.print("{}");
					
				}else if ("stopVm".equals(action)) {//关闭虚拟机
					requireAdmin(u);
					String vmIndex = request.getParameter("vmIndex");
					VM vm = QVA.getVMManager().getVM(Integer.parseInt(vmIndex));
					vm.shutdown();
					pw.print("{}");
					
				}else if ("removeVm".equals(action)) {//删除虚拟机
					requireAdmin(u);
					String vmIndex = request.getParameter("vmIndex");
					VM vm = QVA.getVMManager().getVM(Integer.parseInt(vmIndex));
					// An entry with status 1 is in use and must be released before it can be
					// deleted.
					if (vm.getStatus() == 1) {
						throw new Exception(EcloudMessage.get().getMessage("manage.releaseFirst"));
					}
					QVA.getVMManager().deleteVM(Integer.parseInt(vmIndex));
					pw.print("{}");
					
				}else if ("loadTaskTable".equals(action)) {//加载正在执行任务列表
					// Lists only entries for the current user's id.
					pw.print(QVA.getOnlineManager().getXOnlinesJson(u.getId()));
					
				}else if ("cancelTask_web".equals(action)) {//取消正在执行的任务
					String taskId = request.getParameter("taskId");
					String token_ = request.getParameter("token");
					Online o1 = checkOnline(token_);
					VM vm = o1.getVM();
					// The cancel request goes to the private-IP URL of the entry held by the
					// Online named in the "token" parameter. The current task is cleared only when
					// the reply has no "error" key.
					String url = QVAConfig.getVMAccessUrl(vm.getPrivateIP());
					url += "/task/cancel?token="+token_+"&taskSeq="+taskId;
					String res = URLUtils.readUrl(url);
					JSONObject resjo = new JSONObject(res);
					if (resjo.has("error")) {
						throw new Exception(resjo.getString("error"));
					}
					o1.clearCurrentTask();
					pw.print("{}");
					
				}else if ("releaseVM".equals(action)) {//释放当前持有虚拟机
					String token_ = request.getParameter("token");
					Online o1 = checkOnline(token_);
					// closeOnline's result string is passed to the client unchanged.
					String res = QVA.getOnlineManager().closeOnline(o1);
					pw.print(res);
					
				}else if ("logQuery".equals(action)) {//日志查询
					String scope = request.getParameter("scope");
					String startDate = request.getParameter("startDate");
					String endDate = request.getParameter("endDate");
					// The appended times cover the whole of each day. Both strings are parsed with
					// the user's getSplDateTimeFormat pattern, so the dates must match it.
					startDate+=" 00:00:00";
					endDate+=" 23:59:59";
					int uid = u.getId();
					// Scope "all" needs admin rights and queries with uid -1; any other scope
					// queries only the current user.
					if ("all".equals(scope)) {//全部
						requireAdmin(u);
						uid = -1;
					}
					SimpleDateFormat sdf = new SimpleDateFormat(u.getSplDateTimeFormat());
					Sequence res = QVA.getLogManager().query(uid, sdf.parse(startDate), sdf.parse(endDate));
					if (res == null || res.length() == 0) {//查询数据为空
						// An empty result is signalled by a single marker row whose userId is
						// "no".
						pw.print("[{\"userId\":\"no\"}]");
						return;
					}else {
						JSONArray ja = new JSONArray(JSONUtil.toJSON(res));
						UserManager um = QVA.getUserManager();
						DecimalFormat df = new DecimalFormat("#0.0");
						for (int i=0; i<ja.length(); i++) {
							JSONObject jo = (JSONObject)ja.get(i);
							uid = jo.getInt("userId");
							try {
								// Ids are replaced by user names. If the lookup fails, the numeric
								// id stays.
								jo.put("userId", um.getUser(uid).getName());
							}catch (Throwable t) {}
							int status = jo.getInt("status");
							String stat = "";
							// Status codes -3 to 0 map to messages; any other code leaves an empty
							// string.
							switch (status) {
							case -3:
								stat = EcloudMessage.get().getMessage("task.status.cancel");
								break;
							case -2:
								stat = EcloudMessage.get().getMessage("task.status.timeout");
								break;
							case -1:
								stat = EcloudMessage.get().getMessage("task.status.error");
								break;
							case 0:
								stat = EcloudMessage.get().getMessage("task.status.ok");
								break;
							}
							jo.put("status", stat);
							// Durations are stored in ms and shown in seconds with one decimal:
							// 3500 becomes "3.5".
							jo.put("duration", df.format(jo.getInt("duration")/1000.0));
						}
						pw.print(ja.toString());
					}
					return;
				}else if ("vmlogQuery".equals(action)) {//虚拟机日志查询
					String scope = request.getParameter("scope");
					String startDate = request.getParameter("startDate");
					String endDate = request.getParameter("endDate");
					startDate+=" 00:00:00";
					endDate+=" 23:59:59";
					int uid = u.getId();
					if ("all".equals(scope)) {//全部
						requireAdmin(u);
						uid = -1;
					}
					SimpleDateFormat sdf = new SimpleDateFormat(u.getSplDateTimeFormat());
					// Works like logQuery on the usage log, but its rows have no status column to
					// map.
					Sequence res = QVA.getVMLogManager().query(uid, sdf.parse(startDate), sdf.parse(endDate));
					if (res == null || res.length() == 0) {//查询数据为空
						pw.print("[{\"userId\":\"no\"}]");
						return;
					}else {						
						JSONArray ja = new JSONArray(JSONUtil.toJSON(res));
						UserManager um = QVA.getUserManager();
						DecimalFormat df = new DecimalFormat("#0.0");
						for (int i=0; i<ja.length(); i++) {
							JSONObject jo = (JSONObject)ja.get(i);
							uid = jo.getInt("userId");
							try {
								jo.put("userId", um.getUser(uid).getName());
							}catch (Throwable t) {}
							jo.put("duration", df.format(jo.getInt("duration")/1000.0));
						}
						pw.print(ja.toString());
					}
					return;
				}
			}
			
		}catch (Throwable t) {
			if (pw != null) {
				// The message is escaped and quoted, so the reply stays valid JSON even when it
				// holds quotes. No error reply is written if getWriter itself failed.
				pw.print("{\"error\":" + Escape.addEscAndQuote(t.getMessage()) + "}");
			}
			Logger.error(t.getMessage(), t);
			
		}finally {
			try{pw.close();}catch (Exception e) {};
		}
	}

	private void requireAdmin(User u)throws Exception{
		// Only user id 0 passes.
		if (u.getId() != 0) {
			throw new Exception(EcloudMessage.get().getMessage("manage.norights"));
		}
	}
	private Online checkOnline(String token)throws Exception{
		// Turns an unknown or invalid token into the online.notLogin message.
		Online o = QVA.getOnlineManager().check(token);
		if (o == null) {
			throw new Exception(EcloudMessage.get().getMessage("online.notLogin"));
		}
		return o;
	}
	/** 
	*  
	*  @see javax.servlet.GenericServlet#destroy() 
	*/ 
	@Override
	public void destroy() {
		// Stops the Daily thread, closes the manager while ignoring any error, then stops both
		// monitors.
		daily.stopMe();
		try {
			QVA.getVMManager().close();
		}catch (Exception e) {
		}
		QVA.stopVMMonitor();
		QVA.stopOnlineMonitor();
		super.destroy();
	}
	
	
	
}
