/*
 * Keeps HDFS settings (url, user, optional data key, root path, recursive flag) as keyed values in
 * the StoreOption base and owns the HdfsConnect built from them. getConnect connects lazily;
 * doConnect reuses the current connection for an option with the same url and user while it is
 * alive, otherwise opens one from the passed option, shares it and closes the old one. close drops
 * the connection so the next getConnect rebuilds it.
 */
package com.quatafen.ecloud.hdfs;

import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.resources.EcloudMessage;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * 云存储对象Hdfs配置选项
 *
 */
public class HdfsOption extends StoreOption {

	/**
	 * Null until the first connect and after close.
	 */
	private HdfsConnect connect; // Hdfs连接

	public HdfsOption() {
		set("urlName", "");
		set("userName", "");
	}

	/**
	 * 初始化
	 * @param urlName HDFS url
	 * @param userName Hdfs 用户
	 * @param dataKey data key
	 */
	public HdfsOption(String urlName, String userName, String dataKey) {
		init(urlName, userName, dataKey);
	}

	private void init(String urlName, String userName, String dataKey) {
		set("urlName", urlName);
		set("userName", userName);
		
		// A null or blank key leaves dataKey unset; otherwise it is stored trimmed, e.g. " k1 "
		// becomes "k1".
		if(null != dataKey &&!dataKey.trim().isEmpty()){
			set("dataKey", dataKey.trim());
		}
	}
	/**
	 * 获取URL名称
	 * @return
	 */
	public String getUrlName() {
		return getString("urlName");
	}

	/**
	 * 设置URL名称
	 * @param url
	 */
	public void setUrlName(String url) {
		set("urlName", url);
	}

	/**
	 * 获取用户名
	 * @return
	 */
	public String getUserName() {
		return getString("userName");
	}

	public void setUserName(String name) {
		set("userName", name);
	}

	/**
	 * 获取key
	 * @return
	 */
	@Override
	public String getDataKey() {
		return getString("dataKey");
	}

	@Override
	public void setDataKey(String dkey) {
		set("dataKey", dkey);
	}
	
	/**
	 * 获取HDFS上的路径
	 * @return path of HDFS
	 */
	public String getPath() {
		return getString("rootPath");
	}
	
	/**
	 * 设置HDFS上的路径
	 * @param nfsPath
	 */
	public void setPath(String nfsPath){
		// Normalizes separators, e.g. "a\b" becomes "a/b"; a null argument throws.
		nfsPath = nfsPath.replaceAll("\\\\", "/"); //替换反斜杠，统一使用"/"作为分隔符
		set("rootPath", nfsPath);
	}
	
	/**
	 * 获取参数bRecursive
	 * @return true|false
	 */
	public boolean getRecursive() {
		// False when the key is absent, holds a non-Boolean such as the string "true", or reading
		// fails.
		try {
			if(!jo.has("bRecursive")){
				return false;
			}
			Object o = get("bRecursive");
			if (! (o instanceof Boolean))
				return false;
			return (Boolean)o;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 设置Hdfs路径参数bRecursive判断hdfs的参数recursive是否递归
	 * @param bRecursive true|false
	 */
	public void setRecursive(boolean bRecursive){
		 set("bRecursive", bRecursive);
	}

	/**
	 * 判断Hdfs配置选项与自身配置是否相同
	 * 
	 * @param opt Hdfs配置选项
	 * @return 相同true
	 */
	public boolean equal(HdfsOption opt) {
		try {
			if (opt == null) {
				return false;
			}
			String urlName = getUrlName();
			String userName = getUserName();

			// Only url and user are compared, so options differing in data key or root path still
			// count as equal; a null url or user here is caught and gives false.
			if (urlName.equals(opt.getUrlName())
					&& userName.equals(opt.getUserName())) {
				return true;
			}
			return false;
		} catch (Throwable th) {
			return false;
		}
	}

	/**
	 * 根据配置选项连接Hdfs
	 */
	@Override
	public void connect() {
		try {
			if (connect != null) {
				connect.close();
			}
			connect = new HdfsConnect(this);
		} catch (Exception e) {
			Logger.error("BlobOption.connect: " + e);
		}
	}

	/**
	 * 连接Hdfs，判断现有连接是否与新选项相同，如果相同重用，如果不同重新连接
	 * 
	 * @param sopt
	 */
	public synchronized void doConnect(HdfsOption sopt) {
		try {
			if (sopt == null) {
				Logger.warn("doConnect Option is null.");
				return;
			}
			boolean bNeedConnect = false;
			// A new connection is needed on first use, when url or user differ, or when the
			// current one is not alive.
			if (connect == null) { // 第1次连接
				bNeedConnect = true;
			} else if (!equal(sopt)) { // 比较新旧连接
				bNeedConnect = true;
			} else if (!isAlive()) { // 现有连接不可用
				bNeedConnect = true;
			}

			if (bNeedConnect) {
				// The old connection is closed only after the new one is stored here and in sopt.
				HdfsConnect old = connect;
				connect = new HdfsConnect(sopt);
				sopt.setConnect(connect);
				if (old != null)
					old.close();
			}
			// sopt.getConnect builds its own connection when it has none, so this assignment runs
			// only if that attempt leaves it null.
			if (sopt.getConnect() == null) {
				sopt.setConnect(connect);
			}
		} catch (Exception e) {
			Logger.error("HdfsOption.doConnect:  " + e);
		}
	}

	/**
	 * 判断是否已连接Hdfs
	 */
	@Override
	public boolean isConnected() {
		try {
			if (connect == null) {
				return false;
			}
			FileSystem client = connect.getClient();
			if (client == null) {
				return false;
			} else {
				// Probes the link by checking that the root path "/" exists.
				return client.exists(new Path("/"));
			}
		} catch (Exception e) {
			Logger.error("HdfsOption.isConnect: ", e);
			// Errors are rethrown as RQException, so callers get an exception rather than false.
			throw new RQException("HdfsOption " + EcloudMessage.get().getMessage("cloud.connect.false"));
		}
	}


	/**
	 * 关闭连接
	 */
	@Override
	public void close() {
		try {
			if (connect != null) {
				connect.close();
				// Clearing the field lets getConnect reconnect later.
				connect = null;
			}
		} catch (Exception e) {
			Logger.error("BlobOption.close: " + e.getMessage());
		}
	}

	/**
	 * 获取HdfsConnect
	 * 
	 * @return
	 */
	public HdfsConnect getConnect() {
		// If connecting fails the error is only logged and null is returned.
		if (connect == null)
			connect();
		return connect;
	}

	/**
	 * 设置连接
	 * 
	 * @param conn
	 *            Hdfs连接
	 */
	public void setConnect(HdfsConnect conn) {
		connect = conn;
	}
}
