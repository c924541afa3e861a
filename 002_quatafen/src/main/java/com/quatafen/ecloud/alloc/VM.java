/*
 * Base for a compute VM: it holds the cloud identity and addresses, a status derived by probing
 * the VM over HTTP, the last access time and a per-user usage history. getStatus probes the
 * private-IP URL built by QVAConfig and adjusts the stored status; accept uses that probe to
 * decide whether a request can be placed here. setStatus records allocation and release and
 * refreshes the access time. Subclasses supply startup and shutdown and may override the IP
 * getters.
 */
package com.quatafen.ecloud.alloc;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.util.URLUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 计算虚拟机(QVM)，子类实现具体云平台的开机和关机
 * 状态：0 空闲, 1 运行, 2 停止
 */
public abstract class VM {
	private static final int S_IDLE = 0; // 空闲
	private static final int S_STOPPED = 2; // 停止

	private static final int PING_TIMEOUT = 3000; // 探测qvm的超时时间，单位毫秒

	private int index; // 序号
	protected String instanceId; // 云平台上的实例id
	protected String publicIP; // 公网IP
	protected String privateIP; // 内网IP
	// 未探测之前按停止处理，停止状态下子类不会到云平台查询IP
	protected int status = S_STOPPED;
	private long lastAccessTime = System.currentTimeMillis(); // 最近一次访问时间
	private List<HistoryUser> historyUsers = new ArrayList<HistoryUser>(); // 使用过的用户

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String id) {
		this.instanceId = id;
	}

	public String getPublicIP() throws Exception {
		return publicIP;
	}

	public void setPublicIP(String ip) {
		this.publicIP = ip;
	}

	public String getPrivateIP() throws Exception {
		return privateIP;
	}

	public void setPrivateIP(String ip) {
		this.privateIP = ip;
	}

	/**
	 * 探测qvm是否可以访问：不可访问为停止(2)；可访问时原来停止的变为空闲(0)，否则保持空闲或运行
	 */
	public int getStatus() {
		// The probe runs outside the lock, so a slow request (up to PING_TIMEOUT) does not block
		// setStatus; any exception counts as not reachable.
		boolean alive = false;
		try {
			String ip = getPrivateIP();
			if (ip != null && ip.trim().length() > 0) {
				String url = QVAConfig.getVMAccessUrl(ip) + "/requestTest";
				// The reply must be exactly "ok" after trimming.
				alive = "ok".equals(URLUtils.readUrl(url, PING_TIMEOUT).trim());
			}
		} catch (Throwable th) {
			Logger.debug("QVM " + index + " is not accessible: " + th.getMessage());
		}
		synchronized (this) {
			// Unreachable always means stopped, even if the VM was marked running; reachable turns
			// stopped into idle and keeps running (1) as it is.
			if (!alive) {
				status = S_STOPPED;
			} else if (status == S_STOPPED) {
				status = S_IDLE;
			}
			return status;
		}
	}

	/**
	 * 分配(1)或释放(0)时设置，同时记为一次访问
	 */
	public synchronized void setStatus(int status) {
		this.status = status;
		this.lastAccessTime = System.currentTimeMillis();
	}

	/**
	 * 能否接受此用户的计算：空闲的可以接受；canStart为true时停止的也可以(需要先开机)
	 */
	public boolean accept(int userId, boolean canStart) {
		// Each call triggers a fresh probe, and a running VM (1) is never accepted.
		int s = getStatus();
		if (s == S_IDLE) {
			return true;
		}
		return canStart && s == S_STOPPED;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public void setLastAccessTime(long time) {
		this.lastAccessTime = time;
	}

	public List<HistoryUser> getHistoryUser() {
		return historyUsers;
	}

	public void setHistoryUser(List<HistoryUser> users) {
		// Null becomes an empty list, so getUserUsetime can always iterate.
		if (users == null) {
			users = new ArrayList<HistoryUser>();
		}
		this.historyUsers = users;
	}

	/**
	 * 用户最近一次使用此虚拟机的时间，没用过返回0
	 */
	public long getUserUsetime(int userId) {
		// Linear scan that returns the first entry for the user.
		for (int i = 0; i < historyUsers.size(); i++) {
			HistoryUser hu = historyUsers.get(i);
			if (hu.userId == userId) {
				return hu.useTime;
			}
		}
		return 0;
	}

	public abstract String startup() throws Exception;

	public abstract String shutdown() throws Exception;
}
