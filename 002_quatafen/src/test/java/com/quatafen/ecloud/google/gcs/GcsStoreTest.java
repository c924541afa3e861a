package com.quatafen.ecloud.google.gcs;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.quatafen.ecloud.env.StoreJobsTestBase;
import com.quatafen.ecloud.env.StoreOption;

import standin.gcs.GcsServer;

/**
 * The store jobs through the "gcs" provider against the stand-in of the GCS JSON API
 * (standin.gcs.GcsServer), started here on 127.0.0.1. The option's endPoint points the client at
 * it; the credentials are a service-account key made here with a fresh RSA key, whose public half
 * the server checks the token request against.
 */
public class GcsStoreTest extends StoreJobsTestBase {
	static final String EMAIL = "store-jobs@quatafen-test.iam.gserviceaccount.com";

	static GcsServer server;
	static String credentials;
	private static int runs;
	private int run;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new GcsServer().start();
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		server.addAccount(EMAIL, kp.getPublic());
		String pem = "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(kp.getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n";
		JSONObject key = new JSONObject();
		key.put("type", "service_account");
		key.put("project_id", "quatafen-test");
		key.put("private_key_id", "test-key-1");
		key.put("private_key", pem);
		key.put("client_email", EMAIL);
		key.put("client_id", "1");
		key.put("token_uri", server.getTokenUri());
		credentials = key.toString();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	protected String storeType() {
		return "gcs";
	}

	protected void fillOption(StoreOption so) throws Exception {
		so.set("credentials", credentials);
		so.set("endPoint", server.getEndpoint());
		run = ++runs; // each run in a bucket of its own
	}

	protected String bucket() {
		return "gcs-jobs" + run;
	}

	protected String emptyOptionField() {
		return "credentials";
	}

	protected String dataKey() {
		return "gcsDataKey";
	}
}
