/*
 * Runs a QVA end to end against a real QVS, a real QVM and a GreenMail SMTP sink. start rewrites
 * the shipped QVA home, starts a second Tomcat that serves the web app with the QVAServlet
 * replaced, and registers u1. The tests run in name order (job1 to job7, then refusals) and share
 * static state: the key manager, the users and their passwords, VM statuses, log files and one web
 * session cookie per user. Later jobs rely on what earlier ones left, such as u2's changed
 * password or the second key pair. Every request goes through call, which POSTs forms to /qva, and
 * xpwdLogin encrypts credentials the way the QVS does.
 */
package com.quatafen.ecloud.alloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.quatafen.common.MD5;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.local.LocalVM;
import com.quatafen.ecloud.mount.MountProvider;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.server.QVS;
import com.quatafen.ecloud.server.Qva;
import com.quatafen.ecloud.server.QvsTestBase;
import com.quatafen.ecloud.util.ReadResourceMsgForJS;
import com.quatafen.ecloud.util.Util;
import com.quatafen.ecloud.vm.QvmTestBase;
import com.quatafen.ecloud.vm.config.Consts;
import com.quatafen.ecloud.vm.controller.QvmJobsTest;
import com.quatafen.expression.FunctionLib;
import com.quatafen.lib.acloud.function.QConnect;
import com.quatafen.lib.acloud.function.QvsObject;
import com.quatafen.lib.acloud.function.QvsSession;

import standin.local.LocalQvm;

/**
 * The jobs of the QVA. The shipped web app (QvsTestBase: the QVS in an embedded Tomcat on
 * 127.0.0.1) is served a second time by a Tomcat of the QVA's own, where the web.xml's QVAServlet
 * runs as a subclass whose init does only what the real init does after the licence check (its
 * home /WEB-INF/qvahome: qvaConfig.xml, keys.txt, cloudUsers.btx with admin, monitors, Daily).
 * The home is the shipped one, set here to vm type local with two VMs that are the same real QVM
 * (QvmTestBase, its calls to the QVA sent here; private IP 127.0.0.1:port, public IP localhost:port,
 * accessUrl http://{ip}); admin used VM 2 before. The inner IP is 127.0.0.1, so a QVA reached as
 * 127.0.0.1 hands out private IPs, one reached as localhost (the QVS's) public ones. Mail goes to
 * GreenMail.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QvaJobsTest extends QvsTestBase {
	/**
	 * Lets a class that already extends QvsTestBase use QvmTestBase's startQvm and qvm through one
	 * static call.
	 */
	static class Qvm extends QvmTestBase {
		static String start() throws Exception {
			startQvm();
			return qvm;
		}
	}

	/**
	 * Fixed when the class loads as now plus 24 hours (86,400,000 ms). It is the end date of the
	 * log manager queries and the out-of-range day in job6.
	 */
	static final Date TOMORROW = new Date(System.currentTimeMillis() + 86400000L); // a query to it adds today's log
	static Tomcat tomcat;
	/**
	 * qva is set only after the QVA's Tomcat has bound its port; qvm comes from Qvm.start.
	 */
	static String qva, qvm; // http://127.0.0.1:port
	static int qvmPort;
	static GreenMail mail;
	static Daily daily;
	/**
	 * Keyed by the who argument of call. A null who neither sends nor stores a cookie.
	 */
	static final Map<String, String> cookies = new HashMap<String, String>(); // a web session each

	@BeforeClass
	public static void start() throws Exception {
		startQvs(0);
		qvm = Qvm.start(); // after the QVS: the QVM's globals (not on the QVS) win
		// Only the port is kept, so both VM entries can name the same QVM under two host names.
		qvmPort = new URL(qvm).getPort();
		// dynamicPort lets GreenMail bind a free SMTP port, which is read back when the config is
		// rewritten.
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		mail.start();
		File home = new File(root, "webapp/WEB-INF/qvahome");
		File cfg = new File(home, "qvaConfig.xml");
		Files.write(cfg.toPath(), read(cfg).replace("{ip}:8091", "{ip}").replace("<innerIp></innerIp>", "<innerIp>127.0.0.1</innerIp>")
				.replace("127.0.0.1:25", "127.0.0.1:" + mail.getSmtp().getPort()).getBytes(StandardCharsets.UTF_8));
		// Both entries share this id and these addresses, so VM 1 and VM 2 are one QVM process.
		// The QVA hands out pubip or priip depending on the address it was reached at.
		String vm = "id=\"qvm\" pubip=\"localhost:" + qvmPort + "\" priip=\"127.0.0.1:" + qvmPort + "\"";
		// VM 1 has an empty users list and VM 2 a non-empty one that includes admin's id, which is
		// why job1 expects admin on VM 2.
		Files.write(new File(home, "vmsConfig.xml").toPath(), ("<vms><vm index=\"1\" " + vm + " users=\"\"/><vm index=\"2\" " + vm
				+ " users=\"0,1000\"/></vms>").getBytes(StandardCharsets.UTF_8));

		// The base dir sits under root, so Tomcat's work files stay inside the test's folder.
		tomcat = new Tomcat();
		tomcat.setBaseDir(new File(root, "qva-tomcat").getAbsolutePath());
		tomcat.setHostname("127.0.0.1");
		// Port 0 binds a free port, which getLocalPort reports after start.
		tomcat.getConnector().setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		// Without Tomcat's default web.xml, only the app's own web.xml declares servlets.
		tomcat.setAddDefaultWebXmlToWebapp(false);
		// Context path "" puts the app at the root, so the QVA answers at /qva.
		Context ctx = tomcat.addWebapp("", new File(root, "webapp").getAbsolutePath());
		((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
		// CONFIGURE_START_EVENT comes after web.xml has been parsed, so findChild finds both
		// wrappers, and before servlets are loaded. A servlet instance set on a wrapper is used
		// instead of one built from its class.
		ctx.addLifecycleListener(e -> {
			if (Lifecycle.CONFIGURE_START_EVENT.equals(e.getType())) {
				((Wrapper) ctx.findChild("QVSServlet")).setServlet(new HttpServlet() { // served by QvsTestBase's Tomcat
				});
				((Wrapper) ctx.findChild("QVAServlet")).setServlet(new QVAServlet() {
					// Replaces QVAServlet's init entirely and runs only the steps in
					// initBehindLicence.
					public void init() throws ServletException {
						try {
							// init may throw only ServletException, so any other failure is
							// wrapped and Tomcat reports the servlet as failed.
							initBehindLicence(this);
						} catch (Exception ex) {
							throw new ServletException(ex);
						}
					}
				});
			}
		});
		tomcat.start();
		// The URL uses the port Tomcat actually bound, which is unknown until start returns.
		qva = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
		String pub = call(null, "action=pubkey"); // the first call inits it
		// The key served over HTTP must equal the one created in initBehindLicence, which shows
		// that init ran inside this Tomcat.
		assertEquals(QVA.getKeyManager().getCurrent().encodePublicKey(), pub);
		// The QVM sends its calls to this QVA.
		Consts.instance().setQvaUrl(qva);
		Qva q = QVS.getQvaManager().getQva(VERIFY);
		// The QVS reaches this QVA as localhost, not as the inner IP, so its logins get the public
		// addresses. The user and password match the admin created in initBehindLicence.
		q.setUrl(qva.replace("127.0.0.1", "localhost"));
		q.setUser("admin");
		q.setPassword("88888888");
		// Both passwords travel as MD5 hex strings. Later jobs log u1 in with p1 on the web and x1
		// through xpwdLogin.
		call(null, "action=register&userName=u1&email=u1@localhost&pwd=" + md5("p1") + "&xpwd=" + md5("x1") + "&dateFormat=yyyy-MM-dd");
	}

	/** QVAServlet.init from the line after LicenseCheck.check */
	static void initBehindLicence(QVAServlet s) throws Exception {
		// The home comes from the servlet's "home" init parameter, resolved to a real path inside
		// the web app.
		QVA.setHome(new File(s.getServletContext().getRealPath(s.getInitParameter("home"))));
		QVAConfig.readConfig(new File(QVA.getHome(), "qvaConfig.xml"));
		QVA.getKeyManager().addNew(); // no keys.txt yet
		// keys.txt starts with this one key, so job4 can expect exactly two lines after
		// newKeyPair.
		try (OutputStream out = new FileOutputStream(new File(QVA.getHome(), "keys.txt"))) {
			QVA.getKeyManager().saveTo(out);
		}
		UserManager.setUserFileName(new File(QVA.getHome(), "cloudUsers.btx").getAbsolutePath());
		// admin is the first user registered. job2 expects its task rows under user id 0.
		User root = new User();
		root.setId(UserManager.newUserId());
		root.setName("admin");
		root.setEmail("");
		root.setPwd(md5("88888888"));
		root.setXpwd(md5("88888888"));
		// The date format depends on the default locale's language: "en" gives MM/dd/yyyy,
		// anything else yyyy-MM-dd. job5 and job6 format admin's query dates as MM/dd/yyyy.
		root.setSplDateFormat(Locale.getDefault().getLanguage().equals("en") ? "MM/dd/yyyy" : "yyyy-MM-dd");
		QVA.getUserManager().reg(root);
		QVA.startOnlineMonitor();
		QVA.sartVMMonitor();
		// daily is kept in a static field so job6 can interrupt it.
		daily = new Daily();
		daily.start();
		// The field is set by reflection so QVAServlet.destroy, run when Tomcat stops, can reach
		// the Daily started here.
		Field f = QVAServlet.class.getDeclaredField("daily"); // for destroy
		f.setAccessible(true);
		f.set(s, daily);
	}

	@AfterClass
	public static void stopQva() throws Exception {
		tomcat.stop(); // QVAServlet.destroy
		// destroy after stop releases the connector and the context. GreenMail is stopped last.
		tomcat.destroy();
		mail.stop();
	}

	@Test
	public void job1KeyAndSessionForTheQvs() throws Exception {
		// reached as 127.0.0.1 (the inner IP): the private IP; admin used VM 2 before
		JSONObject jo = xpwdLogin("admin", "88888888", QVA.getKeyManager().getCurrent().encodePublicKey());
		assertEquals("http://127.0.0.1:" + qvmPort, jo.getString("vmurl"));
		Online o = QVA.getOnlineManager().check(jo.getString("token"));
		// Status 1 while a login holds the VM; the asserts below see it return to 0 after logout.
		assertEquals(2, o.getVM().getIndex());
		assertEquals(1, o.getVM().getStatus());
		// u1 used none: the first idle one
		JSONObject u1 = xpwdLogin("u1", "x1", QVA.getKeyManager().getCurrent().encodePublicKey());
		assertEquals("http://127.0.0.1:" + qvmPort, u1.getString("vmurl"));
		assertEquals(u1.getString("token"), ComputeEnv.instance().getQvaToken()); // the QVM's createSecretKey
		// conError=1 frees VM 1 without writing a VM log row.
		assertEquals("{\"msg\":\"ok\"}", call(null, "action=xlogout&conError=1&token=" + u1.getString("token")));
		assertEquals(0, QVA.getVMManager().getVM(1).getStatus());
		assertFalse(vmLog().exists()); // a connection error writes no VM log
		assertEquals("{\"msg\":\"ok\"}", call(null, "action=xlogout&token=" + jo.getString("token")));
		assertNull(QVA.getOnlineManager().check(jo.getString("token")));
		assertEquals(0, o.getVM().getStatus());
		// Only admin's normal logout wrote a VM log row, so exactly one row is counted.
		assertEquals(1, QVA.getVMLogManager().query(0, null, TOMORROW).length());

		// the QVS's xpwdLogin with this QVA (reached as localhost: the public IP), through QConnect
		jo = new QConnect().getResponse(url + "/qvs", VERIFY, 30, 120);
		assertEquals("http://localhost:" + qvmPort, jo.getString("vmurl"));
		assertEquals(2, QVA.getOnlineManager().check(jo.getString("token")).getVM().getIndex());
		assertEquals(VERIFY, ComputeEnv.instance().getQvsVerify()); // the QVM's store is set up
		assertTrue(RemoteStoreManager.instance().getDefault().getStoreProvider() instanceof MountProvider);
		assertEquals(store.getAbsolutePath(), ComputeEnv.instance().getStoreOption().getString("rootPath"));
		assertEquals(url, ComputeEnv.instance().getQvs());
		// Logs out so both VMs are idle for job2.
		call(null, "action=xlogout&token=" + jo.getString("token"));
	}

	@Test
	public void job2TaskReportsFromTheQvm() throws Exception {
		// The script multiplies its two parameters.
		File f = new File(store, "jobs/mul.splx"); // the QVM reads scripts from the store that the QVS set up
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "#param a,b\nreturn a*b\n".getBytes(StandardCharsets.UTF_8));
		JSONObject jo = new QConnect().getResponse(url + "/qvs", VERIFY, 30, 120);
		String token = jo.getString("token");
		QvsObject q = new QvsObject(new QvsSession(url + "/qvs", token, jo.getString("vmurl"), 10), null, new com.quatafen.dm.Context(), true);
		// 6 times 7 gives 42.
		assertEquals(42, q.exec("jobs/mul.splx", null, new Sequence(new Object[] { 6, 7 }), 30));
		// The task row may be written after exec returns, so the test polls for it.
		waitFor(() -> QVA.getLogManager().query(0, null, TOMORROW).length() > 0);
		Sequence log = QVA.getLogManager().query(0, null, TOMORROW);
		// Index 1 is the first record. The row shows admin (0), VM 2, status 0, the task text and
		// the "returned" comment.
		assertEquals("[0, 2, 0, exec:jobs/mul.splx, returned]", "[" + field(log, 1, "userId") + ", " + field(log, 1, "vmIndex") + ", "
				+ field(log, 1, "status") + ", " + field(log, 1, "taskInfo") + ", " + field(log, 1, "comment") + "]");
		assertTrue(new File(QVA.getHome(), "userLogs/taskLog_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".btx").exists());
		// Counted before close, so the one extra VM log row written by the logout can be checked.
		int vmLogs = QVA.getVMLogManager().query(0, null, TOMORROW).length();
		q.close(); // the QVM's /task/close sends xlogout
		assertNull(QVA.getOnlineManager().check(token));
		assertEquals(0, QVA.getVMManager().getVM(2).getStatus());
		assertEquals(vmLogs + 1, QVA.getVMLogManager().query(0, null, TOMORROW).length());
	}

	@Test
	public void job3WebAccounts() throws Exception {
		// Each pwdLogin stores a session cookie under the name passed to call. The answer names
		// the page for that user.
		assertEquals("{\"page\":\"admin.jsp\"}", call("admin", "action=pwdLogin&userName=admin&pwd=" + md5("88888888")));
		assertEquals("{\"page\":\"index.jsp\"}", call("u1", "action=pwdLogin&userName=u1&pwd=" + md5("p1")));
		// An empty JSON object is the answer to a successful register.
		assertEquals("{}", call(null, "action=register&userName=u2&email=u2@localhost&pwd=" + md5("p2") + "&xpwd=" + md5("x2") + "&dateFormat=yyyy-MM-dd"));
		assertEquals("{\"page\":\"index.jsp\"}", call("u2", "action=pwdLogin&userName=u2&pwd=" + md5("p2")));
		// Changes u2's password to p3 and its date format. Reading the user file afterwards shows
		// the change was persisted.
		assertEquals("{\"msg\":\"" + EcloudMessage.get().getMessage("manage.modifyUser") + "\"}", call("u2",
				"action=modifyUser&userName=u2&email=u2@example.com&pwd=" + md5("p3") + "&xpwd=" + md5("x3") + "&dateFormat=dd.MM.yyyy"));
		QVA.getUserManager().read(); // from cloudUsers.btx
		assertEquals("u2@example.com dd.MM.yyyy", QVA.getUserManager().getUserByName("u2").getEmail() + " "
				+ QVA.getUserManager().getUserByName("u2").getSplDateFormat());
		assertEquals("{\"page\":\"index.jsp\"}", call("u2", "action=pwdLogin&userName=u2&pwd=" + md5("p3")));

		// forgetPwd mails a link with a single-use token that lives 15 minutes
		assertEquals("{\"msg\":\"" + EcloudMessage.get().getMessage("mail.prompt", "u1@localhost") + "\"}",
				call(null, "action=forgetPwd&userName=u1&loginUrl=http://qva.example/login.jsp"));
		assertTrue(mail.waitForIncomingEmail(10000, 1));
		// Removes quoted-printable soft line breaks so the link with its token is back on one
		// line.
		String body = GreenMailUtil.getBody(mail.getReceivedMessages()[0]).replaceAll("=\r?\n", "");
		assertEquals("u1@localhost", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
		// The token is everything after "token=" to the end of the body.
		String token = body.substring(body.indexOf("token=") + 6).trim();
		assertTrue(body, body.contains(EcloudMessage.get().getMessage("mail.forgetPwd", "http://qva.example/login.jsp?user=u1&token=" + token)));
		// The token is bound to u1, so u2 cannot use it.
		assertEquals(error("online.invalidActiveUrl"), call("u2", "action=pwdLogin&isForgetPwd=1&userName=u2&pwd=" + token));
		assertEquals("{\"page\":\"index.jsp\"}", call("u1", "action=pwdLogin&isForgetPwd=1&userName=u1&pwd=" + token));
		// Single use: the same token a second time is refused.
		assertEquals(error("online.invalidActiveUrl"), call("u1", "action=pwdLogin&isForgetPwd=1&userName=u1&pwd=" + token));
		// Puts a token "old" for u1 under the key "id:token", with a timestamp 16 minutes in the
		// past. 16 minutes is more than the 15-minute life, so the login times out.
		OnlineManager.forgetPwdTokens.put(QVA.getUserManager().getUserByName("u1").getId() + ":old", (System.currentTimeMillis() - 16 * 60000) + "");
		assertEquals(error("online.forgetPwdTokenTimeout"), call("u1", "action=pwdLogin&isForgetPwd=1&userName=u1&pwd=old"));

		JSONObject jo = xpwdLogin("u1", "x1", QVA.getKeyManager().getCurrent().encodePublicKey());
		assertEquals("{\"msg\":\"ok\"}", call(null, "action=checkToken&token=" + jo.getString("token")));
		call(null, "action=xlogout&token=" + jo.getString("token"));
		assertEquals("{\"type\":\"mount\"}", call(null, "action=storeType"));
		assertEquals("{\"mode\":0}", call(null, "action=runMode"));
		// qva.js is written next to this class file, in the same folder as the compiled class, and
		// deleted in finally.
		File js = new File(new File(getClass().getResource("QvaJobsTest.class").toURI()).getParentFile(), "qva.js");
		Files.write(js.toPath(), "var page = 2;".getBytes(StandardCharsets.UTF_8));
		try {
			// loadJs answers with the script variables, then the file's content followed by a
			// newline.
			assertEquals(ReadResourceMsgForJS.getEcloudJsVar() + "\nvar page = 2;\n", call(null, "action=loadJs&file=qva.js"));
		} finally {
			js.delete();
		}
		// call does not follow redirects, so the 302 is seen, and the host is stripped from its
		// location.
		assertEquals("302 /login.jsp", call("u2", "action=webLogout"));
		// After webLogout, u2's stored cookie no longer counts as a login.
		assertEquals("{\"needLogin\":\"/login.jsp\"}", call("u2", "action=loadTaskTable"));
	}

	@Test
	public void job4VmAdministration() throws Exception {
		call("admin", "action=pwdLogin&userName=admin&pwd=" + md5("88888888"));
		String oldKey = QVA.getKeyManager().getCurrent().encodePublicKey();
		// Adds a key pair without dropping the old one, so keys.txt has two lines.
		assertEquals("{\"msg\":\"" + EcloudMessage.get().getMessage("manage.newKeyPair") + "\"}", call("admin", "action=newKeyPair"));
		assertEquals(2, read(new File(QVA.getHome(), "keys.txt")).split("\n").length);
		String pub = QVA.getKeyManager().getCurrent().encodePublicKey();
		// A client that sends the old key gets only the new one back and no login.
		assertEquals("{\"newkey\":\"" + pub + "\"}", xpwdLogin("u1", "x1", oldKey).toString()); // a client with the old key gets the new one

		String ip1 = "127.0.0.1:" + qvmPort, ip2 = "localhost:" + qvmPort;
		// Both VMs are listed idle (status 0), with the same id and addresses.
		assertEquals("[" + listed(1, "qvm", ip2, ip1, 0) + "," + listed(2, "qvm", ip2, ip1, 0) + "]", call("admin", "action=loadVmTable"));
		assertEquals("{\"vmid\":\"qvm\",\"pubip\":\"" + ip2 + "\",\"priip\":\"" + ip1 + "\"}", call("admin", "action=getModifyVmInfo&vmIndex=2"));
		File home3 = new File(root, "qvm3");
		int port = LocalQvm.freePort();
		// A separate QVM process on a free port, with home qvm3, to be added as VM 3.
		Process p = LocalQvm.launch(home3, port);
		try {
			String ip = "127.0.0.1:" + port;
			// addVm takes a placeholder id. modifyVm then sets the id to the home path, which is
			// what the local VM type uses.
			assertEquals("{}", call("admin", "action=addVm&vmid=x&pubip=" + ip + "&priip=" + ip));
			assertEquals("{}", call("admin", "action=modifyVm&vmIndex=3&vmid=" + home3.getPath() + "&pubip=" + ip + "&priip=" + ip));
			assertTrue(read(new File(QVA.getHome(), "vmsConfig.xml")).contains("index=\"3\" id=\"" + home3.getPath() + "\" pubip=\"" + ip));
			assertTrue(QVA.getVMManager().getVM(3) instanceof LocalVM);
			assertEquals("{}", call("admin", "action=startVm&vmIndex=3"));
			assertEquals(0, QVA.getVMManager().getVM(3).getStatus());
			assertEquals("{}", call("admin", "action=stopVm&vmIndex=3"));
			// stopVm must make the launched process exit within 10 seconds.
			assertTrue(p.waitFor(10, TimeUnit.SECONDS)); // stopped: no longer answers, then exits
			// After the stop, VM 3 is listed with status 2.
			assertTrue(call("admin", "action=loadVmTable").endsWith(listed(3, home3.getPath(), ip, ip, 2) + "]"));

			JSONObject jo = xpwdLogin("u1", "x1", pub); // holds VM 1
			// Removal is refused while a user holds the VM.
			assertEquals(error("manage.releaseFirst"), call("admin", "action=removeVm&vmIndex=1"));
			call(null, "action=xlogout&token=" + jo.getString("token"));
			assertEquals("{}", call("admin", "action=removeVm&vmIndex=3"));
			assertNull(QVA.getVMManager().getVM(3));
			assertFalse(read(new File(QVA.getHome(), "vmsConfig.xml")).contains("index=\"3\""));
		} finally {
			// Forcibly ends the launched process even when an assertion above failed.
			p.destroyForcibly();
		}
	}

	@Test
	public void job5TasksAndLogs() throws Exception {
		// Makes sleep callable from the script, using the function class from QvmJobsTest.
		FunctionLib.addFunction("sleep", QvmJobsTest.Sleep.class.getName());
		File f = new File(store, "jobs/sleep.splx");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "#param ms\n>sleep(ms)\nreturn \"woke\"\n".getBytes(StandardCharsets.UTF_8));
		call("admin", "action=pwdLogin&userName=admin&pwd=" + md5("88888888"));
		call("u1", "action=pwdLogin&userName=u1&pwd=" + md5("p1"));
		JSONObject jo = new QConnect().getResponse(url + "/qvs", VERIFY, 30, 120);
		String token = jo.getString("token");
		QvsObject q = new QvsObject(new QvsSession(url + "/qvs", token, jo.getString("vmurl"), 10), null, new com.quatafen.dm.Context(), true);
		// exec blocks for the 3000 ms sleep, so it runs on its own thread. Its exception is
		// ignored because the cancel below ends the task.
		Thread running = new Thread(() -> {
			try {
				q.exec("jobs/sleep.splx", null, new Sequence(new Object[] { 3000 }), 120);
			} catch (Exception e) {
			}
		});
		running.start();
		// Polls until admin's task table shows a task id in its first row.
		waitFor(() -> new JSONArray(call("admin", "action=loadTaskTable")).getJSONObject(0).getString("taskId").length() > 0);
		JSONObject task = new JSONArray(call("admin", "action=loadTaskTable")).getJSONObject(0);
		assertEquals(token + " 2 exec:jobs/sleep.splx", task.getString("token") + " " + task.getString("vmIndex") + " " + task.getString("info"));
		// u1 sees an empty table because the task is not u1's.
		assertEquals("[]", call("u1", "action=loadTaskTable"));
		assertEquals("{}", call("admin", "action=cancelTask_web&token=" + token + "&taskId=" + task.getString("taskId")));
		// field with -1 reads the last log row. Status -3 marks the cancelled task.
		waitFor(() -> "-3".equals(String.valueOf(field(QVA.getLogManager().query(0, null, TOMORROW), -1, "status"))));
		assertEquals("", new JSONArray(call("admin", "action=loadTaskTable")).getJSONObject(0).getString("taskId"));
		// releaseVM ends the token's login from the admin side.
		assertEquals("ok", new JSONObject(call("admin", "action=releaseVM&token=" + token)).getString("status"));
		assertNull(QVA.getOnlineManager().check(token));
		running.join(20000); // the cancel stops the task's monitor; its worker runs on to the script's end

		// admin's date format, MM/dd/yyyy, with start and end both today.
		String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date()), range = "&startDate=" + today + "&endDate=" + today;
		JSONArray logs = new JSONArray(call("admin", "action=logQuery&scope=user" + range));
		JSONObject last = logs.getJSONObject(logs.length() - 1);
		assertEquals("admin 2 " + EcloudMessage.get().getMessage("task.status.cancel") + " exec:jobs/sleep.splx cancel", last.getString("userId")
				+ " " + last.getInt("vmIndex") + " " + last.getString("status") + " " + last.getString("taskInfo") + " " + last.getString("comment"));
		assertEquals(logs.length(), new JSONArray(call("admin", "action=logQuery&scope=all" + range)).length());
		// A query with no rows answers [{"userId":"no"}]. u1's dates are given in u1's own
		// yyyy-MM-dd format.
		assertEquals("[{\"userId\":\"no\"}]", call("u1", "action=logQuery&scope=user&startDate=2020-01-01&endDate=2020-01-31"));
		assertEquals("[{\"userId\":\"no\"}]", call("admin", "action=logQuery&scope=all&startDate=01/01/2020&endDate=01/31/2020"));
		JSONArray vmlogs = new JSONArray(call("admin", "action=vmlogQuery&scope=all" + range));
		assertEquals("admin 2", vmlogs.getJSONObject(vmlogs.length() - 1).getString("userId") + " " + vmlogs.getJSONObject(vmlogs.length() - 1).getInt("vmIndex"));
		// Each duration is written with one decimal digit.
		assertTrue(vmlogs.getJSONObject(0).getString("duration").matches("\\d+\\.\\d"));
		today = new SimpleDateFormat("yyyy-MM-dd").format(new Date()); // u1's date format
		// u1's own-scope query holds no row of admin's.
		assertFalse(call("u1", "action=vmlogQuery&scope=user&startDate=" + today + "&endDate=" + today).contains("admin"));
	}

	@Test
	public void job6PastDaysLogsAndTheMonthlyMerge() throws Exception {
		GregorianCalendar gc = new GregorianCalendar(); // the 1st of last month: rows of users 0 and 1, and today's day files moved to its name
		gc.add(GregorianCalendar.MONTH, -1);
		gc.set(GregorianCalendar.DAY_OF_MONTH, 1);
		Date past = gc.getTime();
		for (int uid = 0; uid < 2; uid++) {
			// These rows are written to today's day files, which the move below renames to the
			// past date.
			QVA.getLogManager().log(uid, 2, 0, "past", past, past, 0, "");
			QVA.getVMLogManager().log(uid, 2, past, past, 0);
		}
		SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd"), admin = new SimpleDateFormat("MM/dd/yyyy"); // admin's date format
		File logs = new File(QVA.getHome(), "userLogs");
		for (String log : new String[] { "taskLog_", "vmLog_" })
			Files.move(new File(logs, log + ymd.format(new Date()) + ".btx").toPath(), new File(logs, log + ymd.format(past) + ".btx").toPath());
		call("admin", "action=pwdLogin&userName=admin&pwd=" + md5("88888888"));
		String range = "&startDate=" + admin.format(past) + "&endDate=" + admin.format(past);
		for (String q : new String[] { "action=logQuery", "action=vmlogQuery" }) {
			JSONArray rows = new JSONArray(call("admin", q + "&scope=user" + range));
			assertEquals("1 admin", rows.length() + " " + rows.getJSONObject(0).getString("userId"));
			assertEquals(2, new JSONArray(call("admin", q + "&scope=all" + range)).length());
			String after = "&startDate=" + admin.format(TOMORROW) + "&endDate=" + admin.format(TOMORROW);
			assertEquals("[{\"userId\":\"no\"}]", call("admin", q + "&scope=all" + after)); // not today's rows
		}
		daily.interrupt(); // its monthly step merges last month's day files into the month's files
		// Waits until the VM log day file is gone, meaning Daily has merged it into the month's
		// file.
		waitFor(() -> !new File(logs, "vmLog_" + ymd.format(past) + ".btx").exists());
		// The same two rows are still found after the merge, now read from the month files.
		assertEquals(2, new JSONArray(call("admin", "action=logQuery&scope=all" + range)).length());
		assertEquals(2, new JSONArray(call("admin", "action=vmlogQuery&scope=all" + range)).length());
	}

	@Test
	public void job7NextLoginPrefersTheVmUsedLast() throws Exception {
		// u3 has no VM history yet.
		call(null, "action=register&userName=u3&email=u3@localhost&pwd=" + md5("p3") + "&xpwd=" + md5("x3") + "&dateFormat=yyyy-MM-dd");
		String pub = QVA.getKeyManager().getCurrent().encodePublicKey(), t1 = xpwdLogin("u1", "x1", pub).getString("token"); // VM 1
		String t3 = xpwdLogin("u3", "x3", pub).getString("token");
		// u1 holds VM 1, so VM 2 is the only idle one.
		assertEquals(2, QVA.getOnlineManager().check(t3).getVM().getIndex());
		call(null, "action=xlogout&token=" + t1);
		call(null, "action=xlogout&token=" + t3);
		// With both VMs idle, u3 gets VM 2 again because u3 used it last.
		t3 = xpwdLogin("u3", "x3", pub).getString("token"); // both idle
		assertEquals(2, QVA.getOnlineManager().check(t3).getVM().getIndex());
		call(null, "action=xlogout&token=" + t3);
		int id = QVA.getUserManager().getUserByName("u3").getId();
		// The regular expression checks that VM 2's line in vmsConfig.xml has u3's id in its users
		// list, followed by a comma and digits.
		assertTrue(read(new File(QVA.getHome(), "vmsConfig.xml")).matches("(?s).*index=\"2\"[^\n]*users=\"[^\"]*\\b" + id + ",\\d+.*"));
	}

	@Test
	public void refusals() throws Exception {
		// a wrong password
		assertEquals(error("online.errorpwd"), call("u1", "action=pwdLogin&userName=u1&pwd=" + md5("wrong")));
		String pub = QVA.getKeyManager().getCurrent().encodePublicKey();
		// The error text ends with the wrong-password message.
		assertTrue(xpwdLogin("u1", "wrong", pub).getString("error").endsWith(EcloudMessage.get().getMessage("online.errorpwd")));
		// The failed xpwdLogin gives back VM 1, which it had taken.
		assertEquals(0, QVA.getVMManager().getVM(1).getStatus()); // given back
		// a user who is not the administrator on an admin action
		call("u1", "action=pwdLogin&userName=u1&pwd=" + md5("p1"));
		assertEquals(error("manage.norights"), call("u1", "action=newKeyPair"));
		// The user-scope logQuery is allowed for u1, but scope=all is refused to anyone but admin.
		assertEquals(error("manage.norights"), call("u1", "action=logQuery&scope=all&startDate=2020-01-01&endDate=2020-01-01"));
		// no login
		assertEquals("{\"needLogin\":\"/login.jsp\"}", call(null, "action=loadVmTable"));
		assertEquals(error("online.notLogin"), call(null, "action=checkToken&token=none"));
		assertEquals(error("online.notLogin"), call(null, "action=setCurrentTask&token=none&id=1&info=x&time=1"));
		// both VMs taken: a login that waits (wt seconds) for one gets serverBusy
		String t1 = xpwdLogin("u1", "x1", pub).getString("token"), t2 = xpwdLogin("admin", "88888888", pub).getString("token");
		try {
			assertEquals(error("serverBusy"), call(null, "action=xpwdLogin&wt=1&user=" + Util.encrypt(QVA.getKeyManager().getCurrent().getPublicKey(), "u1")));
		} finally {
			call(null, "action=xlogout&token=" + t1);
			call(null, "action=xlogout&token=" + t2);
		}
	}

	/** the QVS's xpwdLogin call (wait 10 s for a VM): user and xpwd encrypted with that public key */
	static JSONObject xpwdLogin(String user, String xpwd, String pubkey) throws Exception {
		// A Qva is built only to turn the encoded public key string into the key that Util.encrypt
		// takes.
		Qva k = new Qva();
		k.setPublicKey(pubkey);
		return new JSONObject(call(null, "action=xpwdLogin&wt=10&lt=120&user=" + Util.encrypt(k.getPublicKey(), user) + "&xpwd="
				+ Util.encrypt(k.getPublicKey(), xpwd)));
	}

	/** POSTs a form to /qva in the web session of who (null: none); the answer, or "302 location" */
	static String call(String who, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(qva + "/qva").openConnection();
		// Redirects are not followed, so the 302 can be reported as it is.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The cookie is sent only for a user that already has one.
		if (who != null && cookies.containsKey(who)) c.setRequestProperty("Cookie", cookies.get(who));
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		String sc = c.getHeaderField("Set-Cookie");
		// Only the first name=value pair of Set-Cookie is kept, and each new one replaces the old.
		if (who != null && sc != null) cookies.put(who, sc.split(";")[0]);
		if (c.getResponseCode() == 302) return "302 " + c.getHeaderField("Location").replaceFirst("^http://[^/]*", "");
		// For status 400 or above the error stream is read, so error bodies come back as text too.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String error(String key) {
		// Builds the exact JSON string the QVA answers with, so asserts can compare whole answers.
		return new JSONObject().put("error", EcloudMessage.get().getMessage(key)).toString();
	}

	static String md5(String s) {
		return new MD5().getMD5ofStr(s);
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static File vmLog() {
		return new File(QVA.getHome(), "userLogs/vmLog_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".btx");
	}

	/** field of the i-th record (negative: from the end) */
	static Object field(Sequence seq, int i, String name) {
		// Indexes are 1-based. Negative i counts from the end: with 5 records, -1 maps to 5 + 1 -
		// 1 = 5, the last.
		return ((com.quatafen.dm.BaseRecord) seq.get(i < 0 ? seq.length() + 1 + i : i)).getFieldValue(name);
	}

	static String listed(int index, String id, String pub, String pri, int status) {
		// Every value is quoted as a string, in the key order of the loadVmTable answer, so whole
		// strings can be compared.
		return "{\"index\":\"" + index + "\",\"vmid\":\"" + id + "\",\"pubip\":\"" + pub + "\",\"priip\":\"" + pri + "\",\"status\":\"" + status + "\"}";
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		// Up to 100 tries, 100 ms apart, about 10 seconds.
		for (int i = 0; i < 100 && !c.call(); i++)
			Thread.sleep(100);
		// Checks once more, so a condition that never turns true fails as an assertion.
		assertTrue(c.call());
	}
}
