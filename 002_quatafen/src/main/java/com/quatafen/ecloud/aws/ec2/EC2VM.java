/*
 * Backs a VM with an EC2 instance, addressed by instanceId, through a static Ec2Client that all
 * instances share. The client is built on first use from the region, accessKey and secretKey in
 * QVAConfig's VM properties. startup() starts the instance, waits for a public IP, and then polls
 * until the status leaves 2. getIP() pages through DescribeInstances to read the addresses and
 * saves them through the VM manager's modifyVM. The IP getters return stored values for a stopped
 * VM and look the addresses up otherwise, until one lookup has succeeded.
 */
package com.quatafen.ecloud.aws.ec2;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.alloc.QVA;
import com.quatafen.ecloud.alloc.QVAConfig;
import com.quatafen.ecloud.alloc.VM;
import com.quatafen.ecloud.resources.EcloudMessage;

import org.json.JSONObject;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.Ec2ClientBuilder;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.Reservation;
import software.amazon.awssdk.services.ec2.model.StartInstancesRequest;
import software.amazon.awssdk.services.ec2.model.StopInstancesRequest;

public class EC2VM extends VM {

	/**
	 * Set once getIP() finds a public IP. startup() clears it so that a restarted instance gets
	 * its addresses fetched again.
	 */
	private boolean ipRead = false;
	/**
	 * Static, so one client serves every EC2VM. EC2VMManager.close() closes it.
	 */
	protected static Ec2Client ec2;
	
	
	/**
	 * Any missing or wrong property is rethrown as a single config error. When the region is empty
	 * or blank, no client is built and ec2 stays null.
	 */
	private void createEc2Client() throws Exception {
		String region = null;
		String ak = null;
		String sk = null;
		
		try {
			JSONObject jo = QVAConfig.getVMProperties();
			region = jo.getString("region");
			ak = jo.getString("accessKey");
			sk = jo.getString("secretKey");
		}catch(Exception e) {
			throw new Exception("vmConfig in qvaConfig.xml is error: "+e.getMessage());			
		}
	
		if(region != null && region.trim().length() > 0) {
			Region rg = Region.of(region);
			AwsCredentials c = AwsBasicCredentials.create(ak, sk);
			StaticCredentialsProvider credential = StaticCredentialsProvider.create(c);
			// the Apache client, as S3Connect: the SDK's default pick (apache5) needs a newer httpclient5
			ec2 = (Ec2Client) ((Ec2ClientBuilder) ((Ec2ClientBuilder) Ec2Client.builder().region(rg))
					.credentialsProvider(credential)).httpClientBuilder(ApacheHttpClient.builder()).build();
		}
	}
	
	@Override
	public String getPublicIP() throws Exception {
		//status 2: stopped
		if(status==2)
			return publicIP==null?"":publicIP;
		
		// After one successful lookup the stored IP is returned without a new request.
		if(!ipRead)
			getIP();
		
		// A running VM that still has no public IP after getIP()'s wait returns "".
		if(publicIP == null)
			publicIP = "";
		return publicIP;
	}
	
	/**
	 * Get the private IP of this VM. 
	 * If the VM is stopped return the stored IP, "" if there is none.
	 * Otherwise this function will lookup on AWS server
	 */
	@Override
	public String getPrivateIP() throws Exception {
		if(status==2)
			return privateIP==null?"":privateIP;
		
		if(!ipRead)
			getIP();
		
		if(privateIP == null)
			privateIP = "";
		return privateIP;
	}

	@Override
	public String shutdown() throws Exception{
		StopInstancesRequest request = StopInstancesRequest.builder()
				.instanceIds(instanceId).build();
		
		if(ec2 == null)
			createEc2Client();
		// Returns as soon as the request is sent. It neither waits for the stopped state nor
		// changes status.
		ec2.stopInstances(request);
		return "ok";
	}
	
	@Override
	public String startup() throws Exception {
		StartInstancesRequest request = StartInstancesRequest.builder()
				.instanceIds(instanceId).build();
		
		if(ec2 == null)
			createEc2Client();
		ec2.startInstances(request);
		
		//Get IP after starting
		ipRead = false;
		// getIP() waits up to about 30 seconds for a public IP. If none appears, the start is
		// treated as failed.
		getIP();
		if(!ipRead)
			throw new Exception("The VM start failed");
		
		//Wait until the VM leaves the stopped status (2)
		int status = 2;
		// Polls up to 10 times, one second apart. Errors from getStatus() are ignored, so the loop
		// retries.
		for(int i=0; i<10; i++) {
			try {
				status = getStatus();
				if(status != 2)
					break;
			}catch(Throwable th){}
			
			try {
	          Thread.currentThread();
	          Thread.sleep(1000);
	        }
	        catch (Throwable localThrowable) {
	        }
		}
		
		if(status == 2)
			throw new Exception(EcloudMessage.get().getMessage("qvm.accessFail"));
		
		// Resets the access time so that VMMonitor's idle timeout counts from this start.
		setLastAccessTime(System.currentTimeMillis());
		return "ok";
	}

	private void getIP() throws Exception {
		if(ec2 == null)
			createEc2Client();
		
		long t1 = System.currentTimeMillis();
		// The outer loop repeats the full scan every 500 ms until an IP is read or more than 30
		// seconds have passed.
		while(true) {
			String nextToken = null; 
			while(true) {
				// Requests pages of up to 1000 instances and follows nextToken until it is null.
				DescribeInstancesRequest drequest = DescribeInstancesRequest.builder()
						.maxResults(1000).nextToken(nextToken).build();
				DescribeInstancesResponse response = ec2.describeInstances(drequest);
				
				boolean foundVM = false;
				for(Reservation reservation : response.reservations()) {
					for(Instance instance : reservation.instances()) {
						if(!instanceId.equals(instance.instanceId()))
							continue;
						
						foundVM = true;
						String pubip = instance.publicIpAddress();
						// The literal text "null" also counts as no address. After the match, the
						// scan still reads any remaining pages.
						if(pubip == null || pubip.trim().length() == 0 || "null".equals(pubip)) {
							break;
						}else {
							Logger.info("Instance "+instanceId+" started, new IP: "+pubip);
							setPublicIP(pubip);
							setPrivateIP(instance.privateIpAddress());
							ipRead = true;
							//For new instances, must modify the config file.
							QVA.getVMManager().modifyVM(this);
							break;
						}						
					}
					if(foundVM)
						break;
				}
				
				nextToken = response.nextToken();
				if(nextToken==null) {
					break;
				}
			}
			
			if(ipRead) {
				break;
			}
			
			//Give up after 30 seconds
			if(System.currentTimeMillis() - t1 > 30000) {
				break;
			}
			
			try {
			  Thread.currentThread();
	          Thread.sleep(500);
	        }
	        catch (Throwable localThrowable) {
	        }
		}
	}
}
