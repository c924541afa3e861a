/*
 * StoreOption for a mounted local root: rootPath, dataKey, userName and passwd are stored by key,
 * and backslashes in paths become forward slashes. It also holds the MountConnect built from
 * itself. getConnect creates it lazily, connect() replaces it, and doConnect shares a connection
 * with another option, rebuilding it when the root paths differ.
 */
package com.quatafen.ecloud.mount;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.StoreOption;

public class MountOption extends StoreOption {
	private MountConnect connect;

	public MountOption() {
		set("rootPath", "");
	}

	/**
	 * "C:\data" is stored as "C:/data"; dataKey is stored trimmed, and only when it is not blank.
	 */
	public MountOption(String localPath, String dataKey) {
		init(null, null, localPath, dataKey);
	}

	private void init(String userName, String passwd, String localPath, String dataKey) {
		localPath = localPath.replaceAll("\\\\", "/");
		set("rootPath", localPath);
		if (dataKey != null && !dataKey.trim().isEmpty())
			set("dataKey", dataKey.trim());
	}

	public String getUserName() {
		return getString("userName");
	}

	public void setUserName(String name) {
		set("userName", name);
	}

	public String getPasswd() {
		return getString("passwd");
	}

	public void setPasswd(String key) {
		set("passwd", key);
	}

	public String getPath() {
		return getString("rootPath");
	}

	public void setPath(String localPath) {
		localPath = localPath.replaceAll("\\\\", "/");
		set("rootPath", localPath);
	}

	/**
	 * Anything other than a Boolean under bCacheEnable (the key StoreOption reads), including no value, reads as false.
	 */
	public boolean getCacheEnabled() throws Exception {
		Object o = get("bCacheEnable");
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		return false;
	}

	public String getDataKey() {
		return getString("dataKey");
	}

	public void setDataKey(String dkey) {
		set("dataKey", dkey);
	}

	/**
	 * Compares only the root paths; null, or any throwable such as a missing path here, gives
	 * false.
	 */
	public boolean equal(MountOption opt) {
		try {
			if (opt == null)
				return false;

			String localPath = getPath();

			return localPath.equals(opt.getPath());

		} catch (Throwable th) {
			return false;
		}
	}

	public void connect() {
		try {
			if (connect != null)
				connect.close();
			connect = new MountConnect(this);
		} catch (Exception e) {
			Logger.error("MountOption.connect: " + e);
		}
	}

	/**
	 * Builds a connection from sopt when this option has none or the roots differ. It installs it
	 * on both options before closing the old one. Finally, sopt is given this option's connection
	 * if it still has none.
	 */
	public synchronized void doConnect(MountOption sopt) {
		try {
			if (sopt == null) {
				Logger.warn("doConnect Option is null.");
				return;
			}

			boolean bNeedConnect = false;

			if (connect == null) {
				bNeedConnect = true;
			} else if (!equal(sopt)) {
				bNeedConnect = true;
			} else if (!isConnected()) {
				bNeedConnect = true;
			}

			if (bNeedConnect) {
				MountConnect old = connect;
				connect = new MountConnect(sopt);
				sopt.setConnect(connect);
				if (old != null)
					old.close();
			}

			if (sopt.connect == null)
				sopt.setConnect(connect);
		} catch (Exception e) {
			Logger.error("MountOption.doConnect:  " + e);
		}
	}

	/**
	 * Only checks that a connection object is held; nothing is probed.
	 */
	@Override
	public boolean isConnected() {
		if (connect != null)
			return true;

		return false;
	}

	@Override
	public void close() {
		try {
			if (connect != null) {
				connect.close();
				connect = null;
			}
		} catch (Exception e) {
			Logger.error("MountOption.close: " + e.getMessage());
		}
	}

	/**
	 * Creates the connection on first use; it stays null if MountConnect construction threw.
	 */
	public MountConnect getConnect() {
		if (connect == null)
			connect();
		return connect;
	}

	public void setConnect(MountConnect conn) {
		connect = conn;
	}

}
