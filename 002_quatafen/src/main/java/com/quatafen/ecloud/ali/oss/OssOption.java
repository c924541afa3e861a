/*
 * Holds the credentials for one object-storage account and owns the single OssConnect built from
 * them. The values are kept under the keys accessKey, secretKey, endPoint and dataKey through set.
 * connect and doConnect create or replace the connection, close the one they replace, and hand the
 * result to OssTransmitData so transfers use it. Liveness is tested by listing buckets.
 */
package com.quatafen.ecloud.ali.oss;

import com.aliyun.oss.OSS;
import com.aliyun.oss.model.Bucket;
import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.resources.EcloudMessage;

import java.util.List;

public class OssOption extends StoreOption {
	private OssConnect connect;

	/**
	 * Seeds the four keys with empty strings so each key exists before any setter runs; an
	 * exception from put is ignored.
	 */
	public OssOption() {
		try {
			jo.put("accessKey", "");
			jo.put("secretKey", "");
			jo.put("endPoint", "");
			jo.put("dataKey", "");
		}catch(Exception x) {}
	}

	public OssOption(String accessKey, String secretKey, String endPoint,String region, String dataKey) {
		init(accessKey, secretKey, endPoint, region, dataKey);
	}

	private void init(String accessKey, String secretKey, String endPoint, String region, String dataKey) {
		set("accessKey", accessKey);
		set("secretKey", secretKey);
		set("endPoint", endPoint);
		// dataKey is stored only when it is not blank, and it is stored trimmed: " k1 " becomes
		// "k1". A null or blank value leaves the key as it was.
		if (dataKey != null && !dataKey.trim().isEmpty()) {
			set("dataKey", dataKey.trim());
		}
	}

	public String getAccessKey() throws Exception{
		return jo.getString("accessKey");
	}

	public void setAccessKey(String accessKey){
		set("accessKey", accessKey);
	}

	public String getSecretKey() throws Exception{
		return jo.getString("secretKey");
	}

	public void setSecretKey(String secretKey){
		set("secretKey", secretKey);
	}

	public String getEndpoint() throws Exception{
		return jo.getString("endPoint");
	}

	public void setEndpoint(String endPoint){
		set("endPoint", endPoint);
	}

	/**
	 * Only accessKey, secretKey and endpoint are compared, so dataKey does not count. Any
	 * exception, such as a null value on this side, gives false.
	 */
	public boolean equal(OssOption opt) {
		try {
			String accessKey = getAccessKey();
			String secretKey = getSecretKey();
			String endPoint = this.getEndpoint();

			if (accessKey.equals(opt.getAccessKey()) && secretKey.equals(opt.getSecretKey())
					&& endPoint.equals(opt.getEndpoint())) {
				return true;
			}else {
				return false;
			}
		} catch (Throwable t) {
			return false;
		}

	}

	/**
	 * Any existing connection is closed before a new one is built from this option. Only a
	 * connection with a client that passes isConnected is published to OssTransmitData.
	 */
	@Override
	public void connect() throws Exception {
		try {
			if (connect != null) {
				connect.close();
			}
			this.connect = new OssConnect(this);
		} catch (Exception e) {
			Logger.error("OssOption.connect: "+e);
		}
		// A failed OssConnect construction is logged, and this.connect then still holds the
		// instance closed above, which has no client: connecting fails.
		if(connect==null || connect.getClient() == null){
			throw new RQException( "OSS " +EcloudMessage.get().getMessage("cloud.connect.false"));
		}else {
			if(!isConnected()) {
				throw new RQException( "OSS " +EcloudMessage.get().getMessage("cloud.connect.false"));
			}
			OssTransmitData.setConnect(connect);
		}
	}

		/**
		 * 按需重建连接，并把连接设置到sopt
		 * @param sopt
		 */
		public void doConnect(OssOption sopt) throws Exception {
			try {
				if (sopt == null) {
					Logger.warn("reConnect OssOption is null.");
					return;
				}

				// A new connection is built when there is none, when the credentials differ, or
				// when the same credentials no longer answer. A failed liveness check counts as
				// no longer answering.
				boolean bNeedConnect = false;
				OssConnect old = null;
				// 判断是否新创建连接
				if (this.connect == null) {
					bNeedConnect = true;
				} else if (!this.equal(sopt)) { // 与原来连接不同
					bNeedConnect = true;
				} else if (!this.answers()) { // 与原来连接相同
					bNeedConnect = true;
				}

				// The connection being replaced is kept in old and closed only after the new one
				// has been installed and published.
				if (bNeedConnect) {
					// 创建新的连接
					old = this.connect;
					this.connect = new OssConnect(sopt);
					// 也要设置原来的
					 sopt.setConnect(this.connect);
				}

				// When no rebuild was needed, sopt shares this option's connection if it has none
				// of its own.
				if (sopt.getConnect() ==null) {
					sopt.setConnect(this.connect);
				}

				OssTransmitData.setConnect(this.connect);
				if (old != null) {
					old.close();
				}
			} catch (Exception e) {
				Logger.error("OssConnect.doConnect: " + e);
			}
		}

		/**
		 * Wraps isConnected so that its exception counts as not answering, which doConnect relies
		 * on.
		 */
		private boolean answers() {
			try {
				return isConnected();
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * 判断是否已连接
		 * 
		 * @return boolean
		 */
		@Override
		public boolean isConnected() {
			try {
				if (this.connect == null)
					return false;
				OSS client = this.connect.getClient();
				if (client == null)
					return false;

				List<Bucket> res = client.listBuckets();
				if (res == null) {
					return false;
				} else {
					return true;
				}
			} catch (Exception e) {
				Logger.error("OssOption.isConnect: ", e);
			}
			throw new RQException( "OssOption " +EcloudMessage.get().getMessage("cloud.connect.false"));
		}

		/**
		 * Closes the connection but keeps the reference; a close error is only logged.
		 */
		@Override
		public void close() {
			try {
				if (connect != null) {
					connect.close();
				}
			} catch (Exception e) {
				Logger.error("OssOption.close: " + e.getMessage());
			}
		}

		/**
		 * May return null when no connection has been made yet.
		 */
		public OssConnect getConnect() {
			if(this.connect==null) {
				return null;
			}else {
				return this.connect;
			}
		}

		public void setConnect( OssConnect conn) {
			this.connect = conn;
		}

}
