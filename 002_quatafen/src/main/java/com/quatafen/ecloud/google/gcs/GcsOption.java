/*
 * Option object that keeps the credentials, endpoint and dataKey in StoreOption's settings,
 * together with the GcsConnect built from them. connect() and getConnect() create the connection
 * on demand. doConnect rebuilds it when needed and hands it to another option, and isConnected
 * checks it with a bucket listing. Failures in connect, doConnect and close are only logged, so
 * callers must check getConnect() or isConnected afterwards.
 */
package com.quatafen.ecloud.google.gcs;

import java.util.Iterator;

import com.google.api.gax.paging.Page;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.resources.EcloudMessage;

/**
 * 
 * 用于保存Google GCS连接参数(服务账号的credentials json)和连接对像
 *
 */
public class GcsOption extends StoreOption {

	private GcsConnect connect;

	public GcsOption() {
		set("credentials", "");
		set("endPoint", "");
		set("dataKey", "");
	}

	public GcsOption(String credentials, String dataKey) {
		set("credentials", credentials);
		// Here the dataKey is trimmed and stored only when non-blank, and no endPoint is set.
		if (dataKey != null && !dataKey.trim().isEmpty()) {
			set("dataKey", dataKey.trim());
		}
	}

	public String getCredentials() {
		return getString("credentials");
	}

	public void setCredentials(String credentials) {
		set("credentials", credentials);
	}

	/**
	 * 得到数据加密密钥
	 * @return 密钥
	 */
	public String getDataKey() {
		return getString("dataKey");
	}

	/**
	 * 设置数据加密密钥
	 * @param dkey 数据加密密钥
	 */
	public void setDataKey(String dkey) {
		set("dataKey", dkey);
	}

	/**
	 * Compares the credentials only; dataKey is ignored.
	 */
	public boolean equal(GcsOption opt) {
		try {
			if (opt == null) return false;
			// Null credentials on this side throw inside the try and yield false.
			return getCredentials().equals(opt.getCredentials());
		} catch (Throwable th) {
			return false;
		}
	}

	/**
	 * Closes any existing connection before replacing it; a failure is only logged.
	 */
	public void connect() {
		try {
			if (connect != null) connect.close();
			connect = new GcsConnect(this);
		} catch (Exception e) {
			Logger.error("GcsOption.connect: " + e);
		}
	}

	/**
	 * Reconnects when there is no connection, the settings differ, or the connection is not live,
	 * and shares the resulting connection with sopt.
	 */
	public synchronized void doConnect(GcsOption sopt) {
		try {
			if (sopt == null) {
				Logger.warn("doConnect Option is null.");
				return;
			}

			boolean bNeedConnect = false;
			if (connect == null) {
				// Checked in order: no connection, different credentials, then a liveness check.
				bNeedConnect = true;
			} else if (!this.equal(sopt)) {
				bNeedConnect = true;
			} else if (!isAlive()) {
				bNeedConnect = true;
			}

			if (bNeedConnect) {
				GcsConnect old = connect;
				// The new connection is built from sopt's settings; the old one is closed only
				// after the replacement exists.
				connect = new GcsConnect(sopt);
				sopt.setConnect(connect);
				if (old != null)
					old.close();
			}
			if (sopt.getConnect() == null) {
				sopt.setConnect(connect);
			}
		} catch (Exception e) {
			Logger.error("GcsOption.doConnect: " + e);
		}
	}

	/**
	 * Returns false when there is no connection or client; a failure while listing buckets is
	 * logged and rethrown as RQException.
	 */
	public boolean isConnected() {
		try {
			if (connect == null) return false;
			Storage client = connect.getClient();
			if (client == null) return false;
			// Listing the buckets proves the credentials work; a project without buckets is still
			// connected.
			Page<Bucket> page = connect.listBucket(null);
			Iterator<Bucket> iter = page.getValues().iterator();
			// The hasNext result is ignored; only whether the listing throws matters.
			iter.hasNext();
			return true;
		} catch (Exception e) {
			Logger.error("GcsOption.isConnect: ", e);
			// A failure throws instead of returning false.
			throw new RQException(
					"GcsOption " + EcloudMessage.get().getMessage("cloud.connect.false"));
		}
	}


	public void close() {
		try {
			if (connect != null) {
				connect.close();
				// Clearing the field makes the next getConnect reconnect.
				connect = null;
			}
		} catch (Exception e) {
			Logger.error("GcsOption.close: " + e.getMessage());
		}
	}

	/**
	 * Connects lazily on first use; may still return null if connecting failed.
	 */
	public GcsConnect getConnect() {
		if (connect == null)
			connect();
		return connect;
	}

	public void setConnect(GcsConnect conn) {
		connect = conn;
	}

}
