/*
 * Holds the Azure Blob account settings (account name, key, endpoint, protocol and an optional
 * data-encryption key) as StoreOption entries, and owns the BlobConnect built from them. The
 * connection is made lazily by getConnect, rebuilt by connect, or reconciled by doConnect.
 * doConnect compares this option with another and either keeps or replaces the connection, so that
 * both options end up pointing at the same BlobConnect. equal ignores the data key, so options
 * that differ only there count as the same settings and keep a shared connection.
 */
package com.quatafen.ecloud.microsoft.blob;

import java.util.Iterator;

import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.resources.EcloudMessage;

/**
 * 
 * 用于保存AZURE Blob连接参数和连接对像
 *
 */
public class BlobOption extends StoreOption {
       
	/**
	 * Connection owned by this option; doConnect and setConnect can make it the same object held
	 * by another option.
	 */
	private BlobConnect connect;
	
	/**
	 * Every setting starts as an empty string, so the getters return "" rather than a missing
	 * value until they are set.
	 */
	public BlobOption() {
		set("accountName", "");
		set("accountKey", "");
		set("endPoint", "");
		set("protocol", "");
		set("dataKey", "");
	}

	/**
	 * Unlike the no-argument constructor, this one stores no default for dataKey when the given
	 * key is blank.
	 */
	public BlobOption(String accountName,String accountKey,String endPoint,String protocol,String dataKey) {
		init( accountName, accountKey, endPoint, protocol, dataKey);		
	}
	
	private void init(String accountName,String accountKey,String endPoint,String protocol, String dataKey) {
		set("accountName", accountName);
		set("accountKey", accountKey);
		set("endPoint", endPoint);
		set("protocol", protocol);
		// A blank or null data key is not stored; a non-blank one is trimmed, so "  k1 " is saved
		// as "k1".
		if (dataKey != null && !dataKey.trim().isEmpty()) {
			set("dataKey", dataKey.trim());
		}
	}
	
	public String getAccountName() {
		return getString("accountName");
	}
	
	public void setAccountName(String name) {
		set("accountName", name);
	}

	public String getAccountKey() {
		return getString("accountKey");
	}
	
	public void setAccountKey(String key) {
		set("accountKey", key);
	}

	public String getEndPoint() {
		return getString("endPoint");
	}
	
	public void setEndPoint(String endPoint) {
		set("endPoint", endPoint);
	}

	public String getProtocol() {
		return getString("protocol");
	}
	
	public void setProtocol(String protocol) {
		set("protocol", protocol);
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
	 * Compares only account name, key, endpoint and protocol; the data key plays no part.
	 */
	public boolean equal(BlobOption opt) {
		// If this option has a null setting, the equals call throws and the catch turns that into
		// false rather than an error.
		try {
			if (opt == null) return false;
			String accountName = getAccountName();
			String accountKey = getAccountKey();
			String endPoint = getEndPoint();
			String protocol = getProtocol();
			
			if (accountName.equals(opt.getAccountName()) && 
					accountKey.equals(opt.getAccountKey()) && 
					endPoint.equals(opt.getEndPoint()) && 
					protocol.equals(opt.getProtocol())) {
				return true;
			} else {
				return false;
			}
		} catch(Throwable th) {
			return false;
		}
	}
	
	/**
	 * Any existing connection is closed before a new one is built from this option's current
	 * settings; failures are only logged.
	 */
	public void connect() {
		try {
			if (connect != null) connect.close();
			connect = new BlobConnect(this);
        } catch (Exception e) {
        	Logger.error("BlobOption.connect: " +e);
        }		
	}	
	
	/**
	 * Reconnects when there is no connection, the settings differ, or the connection is not live,
	 * and shares the resulting connection with sopt. A connection whose check throws is not live.
	 */
	public synchronized void doConnect(BlobOption sopt) {
		try {
			if (sopt == null) {
				Logger.warn("doConnect Option is null.");
				return;
			}

			boolean bNeedConnect = false;
			if (connect == null) {
				bNeedConnect = true;
			} else if (!this.equal(sopt)) {
				bNeedConnect = true;
			} else if (!isAlive()) {
				bNeedConnect = true;
			}

			// The new connection is built from sopt's settings and handed to both options before
			// the old one is closed, so neither option is left holding a connection that is being
			// closed.
			if (bNeedConnect)  {
				BlobConnect old = connect;
				connect = new BlobConnect(sopt);
				sopt.setConnect(connect);
				if (old != null)
					old.close();
			} 
			// When no reconnect was needed, sopt still receives this option's connection if it has
			// none of its own.
			if (sopt.connect == null) {
				sopt.setConnect(connect);
			}
		} catch (Exception e) {
			Logger.error("BlobOption.doConnect: " + e);
		}
	}	
		
	/**
	 * Reaching the service is what counts here: once the container listing is iterated, the method
	 * returns true whether or not any containers exist.
	 */
	public boolean isConnected() {
		try {
			if (connect == null) return false;
			CloudBlobClient client = connect.getClient();
			if (client == null) return false;
			Iterable<CloudBlobContainer> c = client.listContainers();
			Iterator<CloudBlobContainer> iter = c.iterator();
			if (iter.hasNext()) {
				return true;
			} else {
				return true;
			}
		} catch (Exception e) {
			// A failed listing is logged and rethrown as an RQException with the localized
			// connect-failure message, so a caller never sees false for an unreachable service.
			Logger.error("BlobOption.isConnect: ", e);
			throw new RQException(
					"BlobOption " + EcloudMessage.get().getMessage("cloud.connect.false"));
		} 
	}
	
	/**
	 * Clears the field after closing, so the next getConnect builds a fresh connection.
	 */
	public void close() {
		try {
			if (connect != null) {
				connect.close();
				connect = null;
			}
		} catch (Exception e) {
			Logger.error("BlobOption.close: " +e.getMessage());
		}
	}
	
	/**
	 * Connects on first use; if connect fails, the error is only logged and this can still return
	 * null.
	 */
	public BlobConnect getConnect() {		
		if(connect == null)
			connect();
		return connect;
	}
	
	public void setConnect(BlobConnect conn) {
		connect = conn;
	}
	
}
