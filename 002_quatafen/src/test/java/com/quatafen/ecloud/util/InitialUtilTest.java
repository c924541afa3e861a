/*
 * Checks that the script functions registered by InitialUtil can be called from scripts and
 * expressions. Each test gets a fresh temporary main path and a fake QVS on a free local port that
 * records every request's path and parameters. The fake answers pubkey with a fresh RSA public key
 * and xpwdLogin with a token and a vm url pointing back at itself. The Qconnect test then checks
 * what the login and close requests carried, and the second test checks the message each function
 * gives for a wrong parameter count.
 */
package com.quatafen.ecloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Env;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.vm.service.SPLService;
import com.quatafen.expression.Expression;
import com.quatafen.lib.acloud.function.QConnect;
import com.quatafen.lib.acloud.function.QvsObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** The project's script functions are registered by class name and reached from scripts. */
public class InitialUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private KeyPair keys;
	/** each request the fake QVS got: its path and its parameters */
	private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
	private String oldMainPath;

	@Before
	public void startFakeQvs() throws Exception {
		// Env's main path is global, so it is saved here and restored after the test.
		oldMainPath = Env.getMainPath();
		Env.setMainPath(tmp.getRoot().getAbsolutePath());
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		keys = gen.generateKeyPair();
		// Port 0 lets the system pick a free port, and base reads the port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		// QConnect.pubKey is static and shared by every test in the JVM, so it is set again before
		// each test connects.
		QConnect.pubKey = "";
	}

	@After
	public void stopFakeQvs() {
		server.stop(0);
		Env.setMainPath(oldMainPath);
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void answer(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("path", ex.getRequestURI().getPath());
		String query = ex.getRequestURI().getRawQuery();
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		// Parameters come from the query string when there is one, otherwise from the form body.
		// Values are kept as sent, without URL-decoding.
		String form = query != null ? query : body.toString("UTF-8");
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			// eq > 0 skips empty pieces and pieces with no key.
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		synchronized (requests) {
			requests.add(params);
		}
		// Every action other than the two below answers an empty JSON object.
		String reply = "{}";
		if ("pubkey".equals(params.get("action"))) {
			reply = "{\"pubkey\":\"" + Util.base64(keys.getPublic().getEncoded()) + "\"}";
		} else if ("xpwdLogin".equals(params.get("action"))) {
			// The vm url points back at this fake under /vm, so the later close request lands here
			// too.
			reply = "{\"token\":\"tok-1\",\"vmurl\":\"" + base() + "vm\"}";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	/**
	 * Answers the first recorded request with that action, or fails and lists all the requests
	 * received.
	 */
	private Map<String, String> request(String action) {
		synchronized (requests) {
			for (Map<String, String> r : requests) {
				if (action.equals(r.get("action"))) {
					return r;
				}
			}
		}
		fail("the fake QVS got no " + action + " request: " + requests);
		return null;
	}

	@Test
	public void qconnectInAScriptReachesQConnectWithItsParametersAndOption() throws Exception {
		InitialUtil.loadClientAcloudFunctions();
		Files.write(new File(tmp.getRoot(), "connect.splx").toPath(), ("#param url,verify\n"
				+ "=Qconnect@r(url:verify,30,60)\n"
				+ ">A1.close()\n"
				+ "return A1\n").getBytes(StandardCharsets.UTF_8));

		Object result = new SPLService().executeSPL("connect.splx", new Context(),
				new Sequence(new Object[] { base(), "user-secret" }), null, null);

		assertTrue(String.valueOf(result), result instanceof QvsObject);
		Map<String, String> login = request("xpwdLogin");
		assertEquals("/qvs", login.get("path"));
		assertEquals("30", login.get("wt"));
		assertEquals("60", login.get("lt"));
		// The script's verify value arrives encrypted with the public key the fake gave out, so
		// decrypting it with the private half gives back the script's second parameter.
		assertEquals("user-secret", Util.decrypt(keys.getPrivate(), login.get("verify")));
		// A1.close() is the member function Close; option r asks the server to clear its cache.
		Map<String, String> close = request("close");
		assertEquals("/vm/task/close", close.get("path"));
		assertEquals("tok-1", close.get("token"));
		assertEquals("true", close.get("clearCache"));
	}

	@Test
	public void allFunctionsRegisterAndAWrongParameterCountGivesTheMessage() throws Exception {
		// Both loaders are needed, since the expressions below use functions from each.
		InitialUtil.loadAcloudFunctions();
		InitialUtil.loadClientAcloudFunctions();
		String msg = EcloudMessage.get().getMessage("cloud.paramSize.error");
		for (String exp : new String[] { "Qfile()", "Qdirectory(\"a\",\"b\")", "Qload()", "Qenv()",
				"Qlock@u(\"a\",1)", "Qsortx(1)" }) {
			try {
				new Expression(exp).calculate(new Context());
				fail(exp + " ran");
			} catch (RQException e) {
				// The expected text is the function name without its arguments or the @u option,
				// then the message. For example "Qlock@u(\"a\",1)" gives "Qlock " followed by the
				// message.
				assertEquals(exp.substring(0, exp.indexOf('(')).replace("@u", "") + " " + msg, e.getMessage());
			}
		}
	}
}
