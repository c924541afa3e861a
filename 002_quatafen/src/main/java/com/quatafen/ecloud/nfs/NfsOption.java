/*
 * Keeps NFS connection settings as named values in the inherited StoreOption map and owns the
 * NfsConnect built from them. Both the constructor and setPath turn backslashes into forward
 * slashes before storing rootPath. getConnect creates a connection on first use, connect replaces
 * it and close drops it, while doConnect lets one option hand its connection to another. Two
 * options count as equal by host and root path only, so user, password, mount flag and data key do
 * not by themselves force a reconnect.
 */
package com.quatafen.ecloud.nfs;

import com.emc.ecs.nfsclient.nfs.nfs3.Nfs3;
import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.resources.EcloudMessage;

/**
 * 只存储作为参数使用，在连接的时候通过此参数生成连接使用
 *
 */
public class NfsOption extends StoreOption {
	
	/**
	 * Live connection built from this option; null until getConnect, connect, doConnect or
	 * setConnect sets it, and reset to null by close.
	 */
	private NfsConnect connect;
	/**
	 * 构造方法 
	 */
	public NfsOption() {
		set("hostName", "");
		set("rootPath", "");
		set("bMount", "");
	}
	
	/**
	 * Nfs 连接方法生成option
	 * @param hostName nfs ip
	 * @param nfsPath nfs路径
	 * @param bMount 是否挂载，true|false
	 * @param dataKey 挂载时的秘盐
	 */
	public NfsOption(String hostName,String nfsPath, boolean bMount, String dataKey) {
		// User name and password are passed as null, so neither key is set here; the data key is
		// stored only when it has non-blank text, and then trimmed.
		this.init(null, null, hostName, nfsPath, bMount, dataKey);
	}
	/**
	 * 设置Nfs的Option参数
	 * @param userName nfs登录用户，当前为空
	 * @param passwd nfs登录密码，当前为空
	 * @param hostName nfs ip
	 * @param nfsPath nfs路径
	 * @param bMount 是否挂载，true|false
	 * @param dataKey 挂载时的秘盐
	 */
	private void init(String userName, String passwd, String hostName,String nfsPath, boolean bMount, String dataKey){
		set("hostName", hostName);
		// Replaces each backslash with a slash, so data\sub is stored as data/sub.
		nfsPath = nfsPath.replaceAll("\\\\", "/");
		set("rootPath", nfsPath);
		set("bMount", bMount);
		if (dataKey != null && !dataKey.trim().isEmpty()) {
			set("dataKey", dataKey.trim());
		}
	}
    /**
     * 获取Nfs用户名 当前为空
     */
	public String getUserName() {
		return getString("userName");
	}
	/**
	 * 设置NFS挂载登用户名
	 * @param name 挂载的用户名
	 */
	public void setUserName(String name) {
		set("userName", name);
	}
	
	/**
	 * 获取密码 当前为空
	 */
	public String getPasswd() {
		return getString("passwd");
	}
	/**
	 * 设置密码
	 * @param key
	 */
	public void setPasswd(String key) {
		set("passwd", key);
	}
	/**
	 * 是否挂载磁盘
	 */
	public String isMount() {
		return getString("bMount");
	}
	/**
	 * 设置挂盘
	 * @param bMount 是否挂盘
	 */
	public void setMount(String bMount) {
		set("bMount", bMount);
	}
	/**
	 * 获取缓存启用标记
	 */
	public boolean getCacheEnabled() throws Exception {
		// Only a Boolean stored under bCacheEnable counts; a missing key or any other type, such
		// as the string "true", gives false.
		Object o = get("bCacheEnable");
		if (o instanceof Boolean) {
			return (Boolean)o;
		} else {
			return false;
		}
	}
	/**
	 * 设置缓存启用标记
	 * @param bEnabled true|false
	 */
	public void setCacheEnabled(Boolean bEnabled) {
		set("bCacheEnable", bEnabled);
	}
   /**
    * 取对应云端的路径
    * @return 返回根路径
    */
	public String getPath() {
		return getString("rootPath");
	}
   /**
    * 设置路径
    * @param nfsPath 根路径
    */
	public void setPath(String nfsPath) {
		nfsPath = nfsPath.replaceAll("\\\\", "/");
		set("rootPath", nfsPath);
	}
	/**
	 * 获取Host IP
	 */
	public String getHost() {
		return getString("hostName");
	}
   /**
    * 设置Host
    * @param hostName nfs ip地址
    */
	public void setHost(String hostName) {
		set("hostName", hostName);
	}
	/**
	 * 获取秘盐
	 */
	public String getDataKey() {
		return getString("dataKey");
	}
	/**
	 * 设置秘盐
	 * @param dkey 秘盐
	 */
	public void setDataKey(String dkey) {
		set("dataKey", dkey);
	}
    /**
     * 判断两个Option所对应的Nfs连接路径和IP是否相等
     * @param opt 要匹较的option
     * @return 相等返回true，否则返回fasle
     */
	public boolean equal(NfsOption opt) {
		// A null host or path on this option makes the comparison throw, and the catch turns that
		// into false.
		try {
			if (opt == null) {
				return false;
			}
            String hostName = getHost();
            String nfsPath = getPath();
			if (hostName.equals(opt.getHost()) && nfsPath.equals(opt.getPath())) {
				return true;
			} else {
				return false;
			}
		} catch(Throwable th) {
			return false;
		}
	}
	/**
	 * 生成Nfs连接
	 */
	public void connect() {
		try {
			// Closes any previous connection first; a failure while closing or building the new
			// one is logged and not rethrown.
			if (connect != null) {
				connect.close();
			}
			connect = new NfsConnect(this);
		} catch(Exception e) {
			Logger.error("BlobOption.connect: " + e);
		}
	}
	/**
	 * 比较sopt，如果Nfs参数一致，则保持连接，否则变更参数，并重新连接
	 * @param sopt 比较的option
	 */
	public synchronized void doConnect(NfsOption sopt) {
		try {
			 if (sopt == null) {
				 Logger.warn("doConnect Option is null.");
				 return;
			 }
			 // A new connection is needed when none exists, when sopt names a different host or
			 // root path, or when isAlive reports the current one dead.
			 boolean bNeedConnect = false;
			 if (connect == null) {
				 bNeedConnect = true;
			 } else if (!equal(sopt)) {
				 bNeedConnect = true;
			 } else if (!this.isAlive()) {
				 bNeedConnect = true;
			 }
			 if (bNeedConnect) {
				 // The new connection is built from sopt and given to both options before the old
				 // one is closed, so neither refers to the old one afterwards.
				 NfsConnect old = connect;
				 connect = new NfsConnect(sopt);
				 sopt.setConnect(connect);
				 if (old != null) {
					 old.close();
				 }
			 }
			 // When no reconnect happened, sopt still receives this option's connection if it has
			 // none of its own.
			 if (sopt.connect == null) {
				 sopt.setConnect(connect);
			 }
		} catch(Exception e) {
			Logger.error("NfsOption.doConnect:  " + e);
		}	
	}
	/**
	 * 判断连接是否可用
	 */
	public boolean isConnected() {
		try {
			if (connect == null) {
				return false;
			}
			Nfs3 client = connect.getClient();
			if (client == null) {
				return false;
			}
			// A file system info reply counts as connected; any exception is logged and turned
			// into an RQException instead of false.
			if (client.getNfsFsInfo() != null) {
				return true;
			} else {
				return false;
			}
		} catch(Exception e) {
			Logger.error("BlobOption.isConnect: ", e);
			throw new RQException("BlobOption " + EcloudMessage.get().getMessage("cloud.connect.false"));
		}
	}
	/**
	 * 关闭连接
	 */
	public void close() {
		try {
			if (connect != null) {
				connect.close();
				connect = null;
			}
		} catch(Exception e) {
			Logger.error("BlobOption.close: " + e.getMessage());
		}
	}
	/**
	 * Nfs连接
	 * @return 返回当前Nfs连接
	 */
	public NfsConnect getConnect() {
		// If connect fails while building, the error is only logged and null is returned.
		if (connect == null) {
			connect();
		}
		return connect;
	}
	/**
	 * 设置连接
	 */
	public void setConnect(NfsConnect conn) {
		this.connect = conn; 
	}
}
