/*
 * Controls one virtual machine through a management host's HTTPS API, using the address and login
 * taken from QVAConfig's VM properties. shutdown and startup each call manageLogin for a new
 * session id. They send that id as a SESSION cookie on a PATCH to the action URL built from
 * instanceId, then poll getStatus against the value 2. The public and private addresses are kept
 * equal.
 */
package com.quatafen.ecloud.winhong.vm;

import com.quatafen.ecloud.alloc.QVAConfig;
import com.quatafen.ecloud.alloc.VM;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.HttpPatchUtils;
import com.quatafen.ecloud.util.URLUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class WinhongVM extends VM {
	/**
	 * Posts the user and password as a JSON body and reads sessionId from the JSON reply.
	 * getString throws if that key is missing, and 30000 is passed as the timeout argument.
	 */
	private String manageLogin() throws Exception {
		JSONObject vmp = QVAConfig.getVMProperties();
		String ip = vmp.getString("manageIp");
		String user = vmp.getString("manageUser");
		String pwd = vmp.getString("managePwd");
		String userpwd = new JSONObject().put("user", user).put("pwd", pwd).toString();
		String url = "https://" + ip + "/api/login";
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/json");
		String res = URLUtils.postUrl(url, userpwd, header, "UTF-8", 30000);
		JSONObject jo = new JSONObject(res);
		String sessionId = jo.getString("sessionId");
		return sessionId;
	}

	@Override
	public String getPublicIP() throws Exception {
		return publicIP;
	}

	@Override
	public String getPrivateIP() throws Exception {
		return privateIP;
	}

	/**
	 * Because both fields get the same value, getPublicIP returns whatever private address was
	 * last set.
	 */
	@Override
	public void setPrivateIP(String ip) {
		this.privateIP = ip;
		this.publicIP = ip;
	}
	/*
	 * 调用管理机接口关闭指定虚拟机
	 */
	@Override
	public String shutdown() throws Exception {
		String sessionId = manageLogin();
		JSONObject vmp = QVAConfig.getVMProperties();
		String ip = vmp.getString("manageIp");
		String url = "https://" + ip + "/api/compute/domains/" + this.instanceId + "/act/shutdown";
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/json");
		header.put("Cookie", "SESSION=" + sessionId);
		String res = HttpPatchUtils.patch(url, "", header);
		while(this.getStatus() != 2) {
			//wait vm closed
		}
		return res;
	}
	
	/*
	 * 调用管理机接口开启指定虚拟机
	 */

	@Override
	public String startup() throws Exception {
		String sessionId = manageLogin();
		JSONObject vmp = QVAConfig.getVMProperties();
		String ip = vmp.getString("manageIp");
		String url = "https://" + ip + "/api/compute/domains/" + this.instanceId + "/act/start";
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/json");
		header.put("Cookie", "SESSION=" + sessionId);
		String res = HttpPatchUtils.patch(url, "", header);
		
		// Starting at 2 makes the method fail if every poll throws. Ten polls spaced two seconds
		// apart give the machine about twenty seconds to report a different status before
		// qvm.accessFail is thrown.
		int status = 2;
		for (int i=0; i<10; i++) {
			try {
				status = getStatus();
				if(status != 2) {
					break;
				}
			} catch(Throwable t) {
			}
			try {
				Thread.currentThread().sleep(2000L);
			} catch(Throwable t) {
			}
		}
		if(status == 2) {
			throw new Exception(EcloudMessage.get().getMessage("qvm.accessFail"));
		}
		
		// Set only after the status check passes.
		setLastAccessTime(System.currentTimeMillis());
		return res;
	}

}
