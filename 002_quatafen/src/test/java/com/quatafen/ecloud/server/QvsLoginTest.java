package com.quatafen.ecloud.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.ide.ECloudClient;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.ReadResourceMsgForJS;
import com.quatafen.ecloud.util.Util;
import com.quatafen.ecloud.vm.util.QvsUtil;
import com.quatafen.lib.acloud.function.QConnect;

/** The pubkey, runMode, xpwdLogin, webLogin and loadJs of /qvs. */
public class QvsLoginTest extends QvsTestBase {
	@BeforeClass
	public static void start() throws Exception {
		startQvs(0);
	}

	@Test
	public void login() throws Exception {
		String pub = QVS.getKeyManager().getCurrent().encodePublicKey();
		assertTrue(new String(Files.readAllBytes(new File(home, "keys.txt").toPath())).startsWith(pub + "\t"));
		assertEquals(pub, new JSONObject(post("/qvs", "action=pubkey")).getString("pubkey"));
		assertEquals(0, new JSONObject(post("/qvs", "action=runMode")).getInt("mode"));
		ComputeEnv.instance().setQvs(url);
		assertEquals(pub, QvsUtil.refreshPubKey());

		// Qconnect's login with a stale key: the QVS answers newkey, the client logs in again with
		// it; with no QVA the QVS answers as the worker, over HTTP and in-process
		QConnect.pubKey = Util.base64(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
		JSONObject jo = new QConnect().getResponse(url + "/qvs", VERIFY, 30, 120);
		assertEquals(pub, QConnect.pubKey);
		assertEquals("", jo.getString("token"));
		assertEquals(url, jo.getString("vmurl"));
		assertEquals("{\"vmurl\":\"\",\"token\":\"\"}", QVS.xpwdLogin(VERIFY, "30", "120").toString());

		// run mode 1: the IDE's login; the verify's store becomes the default store
		QVS.setRunMode(1);
		try {
			RemoteStore before = RemoteStoreManager.instance().getDefault();
			assertTrue(new ECloudClient("qvs", url).login(VERIFY));
			RemoteStore rs = RemoteStoreManager.instance().getDefault();
			assertNotSame(before, rs);
			assertSame(QVS.getQvaManager().getQva(VERIFY).getStoreProvider(), rs.getStoreProvider());
		} finally {
			QVS.setRunMode(0);
		}

		assertEquals("{\"page\":\"index.jsp\"}", post("/qvs", "action=webLogin&pwd=" + VERIFY));
		File js = new File(new File(getClass().getResource("QvsLoginTest.class").toURI()).getParentFile(), "login.js");
		Files.write(js.toPath(), "var page = 1;".getBytes(StandardCharsets.UTF_8));
		try {
			assertEquals(ReadResourceMsgForJS.getQvsJsVar() + "\nvar page = 1;\n", post("/qvs", "action=loadJs&file=login.js"));
		} finally {
			js.delete();
		}
	}

	@Test
	public void refusals() throws Exception {
		String pub = QVS.getKeyManager().getCurrent().encodePublicKey();
		assertEquals(pub, new JSONObject(post("/qvs", "action=xpwdLogin&verify=notEncrypted")).getString("newkey"));
		String unknown = "u".repeat(2 * 245); // a whole number of cipher blocks comes through whole
		assertEquals(EcloudMessage.get().getMessage("qvsconfig.noqva", unknown), new JSONObject(post("/qvs",
				"action=xpwdLogin&verify=" + Util.encrypt(QVS.getKeyManager().getCurrent().getPublicKey(), unknown))).getString("error"));
		assertEquals(EcloudMessage.get().getMessage("online.errorpwd"),
				new JSONObject(post("/qvs", "action=webLogin&pwd=wrong")).getString("error"));
		assertEquals("", post("/qvs", "action=nothing"));
	}
}
