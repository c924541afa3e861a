/*
 * Drives one Compute Engine instance for the VM pool: it starts and stops the instance by
 * instanceId and reads its private and public addresses. All objects share one static
 * InstancesClient, which the first call that needs it builds from the credentials, project and
 * zone in QVAConfig's VM properties. startup waits for the start operation, reads the addresses,
 * then polls getStatus until it no longer returns 2. While status is 2 the address getters return
 * the stored values; otherwise they query the instance until a public address has been found.
 */
package com.quatafen.ecloud.google.gce;

import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.api.gax.longrunning.OperationFuture;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.compute.v1.Instance;
import com.google.cloud.compute.v1.InstancesClient;
import com.google.cloud.compute.v1.InstancesSettings;
import com.google.cloud.compute.v1.NetworkInterface;
import com.google.cloud.compute.v1.Operation;
import com.google.cloud.compute.v1.StartInstanceRequest;
import com.google.cloud.compute.v1.StopInstanceRequest;
import com.quatafen.ecloud.alloc.QVAConfig;
import com.quatafen.ecloud.alloc.VM;
import com.quatafen.ecloud.resources.EcloudMessage;

import java.io.ByteArrayInputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class GceVM extends VM {
	private boolean ipRead = false;
	protected static InstancesClient client;

	/**
	 * The credentials property is parsed as service-account JSON; useSystemProxies makes the
	 * client go through any proxy configured in the operating system.
	 */
	private void createClient() throws Exception {
		System.setProperty("java.net.useSystemProxies", "true");
		JSONObject vmp = QVAConfig.getVMProperties();
		ByteArrayInputStream inputStream = new ByteArrayInputStream(vmp.getString("credentials").getBytes("UTF-8"));
		ServiceAccountCredentials credential = ServiceAccountCredentials.fromStream(inputStream);
		InstancesSettings.Builder isb = InstancesSettings.newBuilder()
				.setCredentialsProvider(FixedCredentialsProvider.create(credential));
		if (vmp.has("endpoint")) // optional: another Compute Engine API address, e.g. http://127.0.0.1:8093
			isb.setEndpoint(vmp.getString("endpoint"));
		client = InstancesClient.create(isb.build());
	}

	@Override
	public String getPublicIP() throws Exception {
		if (status == 2)
			return this.publicIP == null ? "" : this.publicIP;
		// ipRead becomes true only once a non-blank public address is seen, so until then every
		// call queries the instance again.
		if (!ipRead)
			getIP();
		// The result is never null: a missing address becomes an empty string.
		if (this.publicIP == null)
			this.publicIP = "";
		return this.publicIP;
	}

	@Override
	public String getPrivateIP() throws Exception {
		// While status is 2 the stored value is returned as it is, without the empty-string
		// substitution applied below.
		if (status == 2)
			return privateIP;
		if (!ipRead) {
			getIP();
		}
		if (privateIP == null)
			privateIP = "";
		return privateIP;
	}

	@Override
	public String shutdown() throws Exception {
		JSONObject vmp = QVAConfig.getVMProperties();
		String project = vmp.getString("project");
		String zone = vmp.getString("zone");
		// Stop an instance in Compute Engine.
		StopInstanceRequest stopInstanceRequest = StopInstanceRequest.newBuilder().setProject(project).setZone(zone)
				.setInstance(this.instanceId).build();
		if (client == null) {
			createClient();
		}

		OperationFuture<Operation, Operation> operation = client.stopAsync(stopInstanceRequest);

		// Blocks up to three minutes for the stop to finish; on timeout, TimeoutException leaves
		// shutdown.
		Operation response = operation.get(3L, TimeUnit.MINUTES);
		return "ok";
	}

	@Override
	public String startup() throws Exception {
		JSONObject vmp = QVAConfig.getVMProperties();
		String project = vmp.getString("project");
		String zone = vmp.getString("zone");

		// This local status hides the field and starts at 2, so if every getStatus call fails the
		// loop ends at 2 and startup throws.
		int i, status = 2;

		// Start an instance in Compute Engine.
		StartInstanceRequest startInstanceRequest = StartInstanceRequest.newBuilder().setProject(project).setZone(zone)
				.setInstance(this.instanceId).build();
		if (client == null){
			createClient();
		}
		OperationFuture<Operation, Operation> operation = client.startAsync(startInstanceRequest);
		Operation response = operation.get(3L, TimeUnit.MINUTES);
		// The addresses are read right after the start operation completes; with no public address
		// yet, ipRead stays false and the start counts as failed.
		getIP();
		if (!ipRead)
			throw new Exception("The VM start failed");

		// 等待虚拟机状态变化，最多10秒
		for (i = 0; i < 10; i++) {
			// Errors from getStatus are ignored and retried after the next one-second sleep.
			try {
				status = getStatus();
				if (status != 2)
					break;
			} catch (Throwable t) {
			}
			try {
				Thread.currentThread();
				Thread.sleep(1000);
			} catch (Throwable t) {
			}
		}

		if (status == 2) {
			throw new Exception(EcloudMessage.get().getMessage("qvm.accessFail"));
		}			
		// The access time is recorded only after the instance has started and left status 2.
		this.setLastAccessTime(System.currentTimeMillis());
		return "ok";
	}

	private void getIP() throws Exception {
		if (client == null)
			createClient();
		long start = System.currentTimeMillis();
		JSONObject vmp = QVAConfig.getVMProperties();
		String project = vmp.getString("project");
		String zone = vmp.getString("zone");

		Instance response = client.get(project, zone, instanceId);
		// Only the first network interface and its first access config are read; the private
		// address is set even when no public one is found.
		NetworkInterface ni = response.getNetworkInterfaces(0);
		setPrivateIP(ni.getNetworkIP());
		String pubip = ni.getAccessConfigs(0).getNatIP();
		// A blank value or the literal text "null" counts as no public address, leaving ipRead
		// false.
		if (pubip != null && pubip.trim().length() != 0 && !"null".equals(pubip)) {
			ipRead = true;
			setPublicIP(pubip);
		}
	}
}
