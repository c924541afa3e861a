package com.quatafen.ecloud.alloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quatafen.ecloud.aws.ec2.EC2VMManager;
import com.quatafen.ecloud.google.gce.GceVMManager;
import com.quatafen.ecloud.local.LocalVMManager;
import com.quatafen.ecloud.winhong.vm.WinhongVMManager;

import standin.ec2.Ec2Server;
import standin.gce.GceServer;
import standin.local.LocalQvm;
import standin.winhong.WinhongServer;

/**
 * Each VM manager, made by QVA for its vm type, lists its VMs with their IPs and status,
 * starts the stopped one and stops the running one, against the stand-in of its cloud's VM API
 * (standin.ec2, standin.gce, standin.winhong; their machines' QVMs answer /requestTest while they
 * run) or, for local, against QVM processes on this machine (standin.local.LocalQvm). A VM's IP
 * is its QVM's 127.0.0.1:port and the accessUrl is http://{ip}.
 */
public class VMManagersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Ec2Server ec2;
	private GceServer gce;
	private WinhongServer winhong;
	private Process qvm1, qvm2;

	@After
	public void stop() throws Exception {
		if (ec2 != null) ec2.stop();
		if (gce != null) gce.stop();
		if (winhong != null) winhong.stop();
		for (Process p : new Process[] { qvm1, qvm2 })
			if (p != null) p.destroyForcibly();
		System.clearProperty("aws.endpointUrlEc2");
		manager(tmp.getRoot(), "none", "{}", ""); // the next test's QVA makes its own manager
	}

	@Test
	public void eachManagerListsStartsAndStopsItsVMs() throws Exception {
		ec2 = new Ec2Server("AKIDQVA").start();
		String ip1 = ec2.addInstance("i-1", true).getIp(), ip2 = ec2.addInstance("i-2", false).getIp();
		System.setProperty("aws.endpointUrlEc2", ec2.getEndpoint());
		VMManager vmm = manager(tmp.newFolder("ec2"), "EC2",
				"{\"region\":\"us-east-1\",\"accessKey\":\"AKIDQVA\",\"secretKey\":\"secret\"}", vm(1, "i-1", ip1) + vm(2, "i-2", ""));
		assertTrue(vmm instanceof EC2VMManager);
		jobs(vmm, ip1, ip2, "", null);
		assertTrue(read(new File(QVA.getHome(), "vmsConfig.xml")).contains(vm(2, "i-2", ip2).replace("/>", "></vm>")));

		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(g.generateKeyPair().getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n";
		gce = new GceServer("quatafen-test", "zone-a").start();
		ip1 = gce.addInstance("vm-1", true).getIp();
		ip2 = gce.addInstance("vm-2", false).getIp();
		JSONObject key = new JSONObject().put("type", "service_account").put("project_id", "quatafen-test")
				.put("private_key_id", "k1").put("private_key", pem).put("client_email", "qva@quatafen-test.iam.gserviceaccount.com")
				.put("client_id", "1").put("token_uri", gce.getTokenUri());
		vmm = manager(tmp.newFolder("gce"), "GCE", new JSONObject().put("project", "quatafen-test").put("zone", "zone-a")
				.put("credentials", key.toString()).put("endpoint", gce.getEndpoint()).toString(), vm(1, "vm-1", ip1) + vm(2, "vm-2", ""));
		assertTrue(vmm instanceof GceVMManager);
		jobs(vmm, ip1, ip2, "", null);

		winhong = new WinhongServer("qva", "pwd").start();
		ip1 = winhong.addDomain("d-1", true).getIp();
		ip2 = winhong.addDomain("d-2", false).getIp();
		vmm = manager(tmp.newFolder("winhong"), "winhong", new JSONObject().put("manageIp", winhong.getManageIp())
				.put("manageUser", "qva").put("managePwd", "pwd").toString(), vm(1, "d-1", ip1) + vm(2, "d-2", ip2));
		assertTrue(vmm instanceof WinhongVMManager);
		jobs(vmm, ip1, ip2, ip2, null);

		File home1 = tmp.newFolder("qvm1"), home2 = tmp.newFolder("qvm2");
		int port1 = LocalQvm.freePort(), port2 = LocalQvm.freePort();
		qvm1 = LocalQvm.launch(home1, port1);
		ip1 = "127.0.0.1:" + port1;
		ip2 = "127.0.0.1:" + port2;
		vmm = manager(tmp.newFolder("local"), "local", "{}", vm(1, home1.getPath(), ip1) + vm(2, "../qvm2", ip2));
		assertTrue(vmm instanceof LocalVMManager);
		jobs(vmm, ip1, ip2, ip2, () -> qvm2 = LocalQvm.launch(home2, port2)); // this machine starts its QVM; the VM's start waits for it
		assertFalse(qvm1.isAlive());
	}

	/** lists both VMs, starts VM 2 (stopped), stops VM 1 (running), lists them again */
	private static void jobs(VMManager vmm, String ip1, String ip2, String ip2Before, Callable<?> beforeStart) throws Exception {
		assertEquals("[" + listed(1, vmm.getVM(1).getInstanceId(), ip1, 0) + "," + listed(2, vmm.getVM(2).getInstanceId(), ip2Before, 2) + "]",
				vmm.listVmsJson());
		if (beforeStart != null) beforeStart.call();
		vmm.getVM(2).startup();
		vmm.listVmsJson(); // the running VM's IPs are read from the cloud
		vmm.getVM(1).shutdown();
		assertEquals("[" + listed(1, vmm.getVM(1).getInstanceId(), ip1, 2) + "," + listed(2, vmm.getVM(2).getInstanceId(), ip2, 0) + "]",
				vmm.listVmsJson());
		vmm.close();
	}

	private static VMManager manager(File home, String type, String props, String vms) throws Exception {
		QVA.setHome(home);
		Files.write(new File(home, "vmsConfig.xml").toPath(), ("<vms>" + vms + "</vms>").getBytes(StandardCharsets.UTF_8));
		QVAConfig.readConfig(new ByteArrayInputStream(("<qvaConfig><vmConfig type=\"" + type + "\" accessUrl=\"http://{ip}\" minQvmNum=\"0\""
				+ " maxIdleTime=\"30\" interval=\"60\" connectPackingRatio=\"3\">" + props + "</vmConfig></qvaConfig>").getBytes(StandardCharsets.UTF_8)));
		Field f = QVA.class.getDeclaredField("vmManager"); // QVA keeps the first manager that it makes
		f.setAccessible(true);
		f.set(null, null);
		return QVA.getVMManager();
	}

	private static String vm(int index, String id, String ip) {
		return "<vm index=\"" + index + "\" id=\"" + id + "\" pubip=\"" + ip + "\" priip=\"" + ip + "\" users=\"\"/>";
	}

	private static String listed(int index, String id, String ip, int status) {
		return "{\"index\":\"" + index + "\",\"vmid\":\"" + id + "\",\"pubip\":\"" + ip + "\",\"priip\":\"" + ip + "\",\"status\":\"" + status + "\"}";
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
