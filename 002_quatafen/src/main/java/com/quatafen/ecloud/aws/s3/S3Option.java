/*
 * Holds the S3 connection settings (access key, secret key, region, endpoint and an optional data
 * key) in the inherited `jo` object, and owns one `S3Connect` built from them. `connect()` builds
 * a fresh connection from this option. `doConnect(sopt)` reuses the current connection when the
 * settings match and a client exists, and otherwise replaces it. On success both paths hand the
 * connection to `S3TransmitData`, and `doConnect` also shares it with the option it was given.
 * `isConnected()` checks only that a client object exists and does not contact the service.
 */
package com.quatafen.ecloud.aws.s3;

import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.resources.EcloudMessage;

import software.amazon.awssdk.services.s3.S3Client;

/**
 * 数据存储点选项定义;
 */
public class S3Option extends StoreOption {

	private S3Connect connect;

	/**
	 * Seeds every key with an empty string so the getters find each key; any exception from `put`
	 * is ignored.
	 */
	public S3Option() {
		try {
			jo.put("accessKey", "");
			jo.put("secretKey", "");
			jo.put("region", "");
			jo.put("endPoint", "");
			jo.put("dataKey", "");
		} catch (Exception e) {

		}
	}

	/**
	 * 初始化S3Option。
	 * 
	 * @param accessKey    访问键ID
	 * @param secretKey    秘密访问键
	 * @param endPoint     服务端点
	 * @param region       区域
	 * @param dataKey      数据键，为空时不设置
	 */
	public S3Option(String accessKey, String secretKey, String endPoint, String region, String dataKey) {
		init(accessKey, secretKey, endPoint, region, dataKey);
	}

	/**
	 * A null or whitespace-only `dataKey` is skipped, so the key keeps whatever value it already
	 * had; a non-blank one is stored trimmed, e.g. " k1 " becomes "k1".
	 */
	private void init(String accessKey, String secretKey, String endPoint, String region, String dataKey) {
		set("accessKey", accessKey);
		set("secretKey", secretKey);
		set("endPoint", endPoint);
		set("region", region);
		if (dataKey != null && !dataKey.trim().isEmpty())
			set("dataKey", dataKey.trim());
	}

	public String getAccessKey() throws Exception {
		return jo.getString("accessKey");
	}

	public void setAccessKey(String accessKey) {
		set("accessKey", accessKey);
	}

	public String getSecretKey() throws Exception {
		return jo.getString("secretKey");
	}

	public void setSecretKey(String secretKey) {
		set("secretKey", secretKey);
	}

	/**
	 * Endpoint and region fall back to "" when the key is absent, while the access and secret key
	 * getters read the key directly.
	 */
	public String getEndpoint() throws Exception {
		if (jo.has("endPoint")) {
			return jo.getString("endPoint");
		}
		return "";
	}

	public void setEndpoint(String endPoint) {
		set("endPoint", endPoint);
	}

	public String getRegion() throws Exception {
		if (jo.has("region")) {
			return jo.getString("region");
		}
		return "";
	}

	public void setRegion(String region) {
		set("region", region);
	}

	/**
	 * Compares only access key, secret key, endpoint and region; `dataKey` is not part of the
	 * test. A null `opt` or any getter error lands in the catch and yields false.
	 */
	public boolean equal(S3Option opt) {
		try {
			String accessKey = getAccessKey();
			String secretKey = getSecretKey();
			String endPoint = getEndpoint();
			String region = getRegion();
			if (accessKey.equals(opt.getAccessKey()) && secretKey.equals(opt.getSecretKey())
					&& endPoint.equals(opt.getEndpoint()) && region.equals(opt.getRegion()))
				return true;
		} catch (Throwable th) {
			return false;
		}
		return false;
	}

	@Override
	public void connect() throws Exception {
		// Any earlier connection is closed before it is replaced. A creation error is logged and
		// leaves no client, so connecting fails.
		try {
			if (connect != null)
				connect.close();
			connect = new S3Connect(this);
		} catch (Exception e) {
			Logger.error("S3Option.connect: " + e);
		}
        // Even when construction succeeded, a connection without a client is treated as a failure;
        // only a usable connection is published to `S3TransmitData`.
        if(connect != null && connect.getClient() != null) {
            if(!isConnected())
                throw new RQException("S3 "+EcloudMessage.get().getMessage("cloud.connect.false"));
            S3TransmitData.setConnect(connect);
        } else {
            throw new RQException("S3 "+EcloudMessage.get().getMessage("cloud.connect.false"));
        }
	}

	/**
	 * 连接服务
	 * @param sopt 数据存储对照
	 * @throws Exception
	 */
	public void doConnect(S3Option sopt) throws Exception {
		try {
			// 入参可以为空
			if (sopt == null) {
				Logger.warn("reConnect S3Option is null.");
				return;
			}

			// A reconnect is needed when there is no connection, when `sopt` differs in any
			// compared setting, or when the current connection has no client.
			boolean bNeedConnect = false;
			if (connect == null)
				bNeedConnect = true;
			else {
				if (!equal(sopt)) {
					bNeedConnect = true;
				}

				else {
					// 连接异常的时候需要重新连一下
					if (!isConnected()) {
						bNeedConnect = true;
					}
				}
			}

			// The new connection is built before the old one is closed, so a construction error
			// leaves the old connection in place; the error is only logged by the catch below.
			if (bNeedConnect) {
				S3Connect old = connect;
				connect = new S3Connect(sopt);
				sopt.setConnect(connect);
				if (old != null)
					old.close();
			}

			// When no reconnect happened, `sopt` still receives this option's connection if it has
			// none of its own.
			if (sopt.getConnect() == null)
				sopt.setConnect(connect);

			S3TransmitData.setConnect(connect);
		} catch (Exception e) {
			Logger.error("S3Connect.doConnect: " + e);
		}
	}

	/**
	 * Returns true as soon as a client object exists, without a round trip to the service; an
	 * error from `getClient` is logged and rethrown as `RQException`.
	 */
	@Override
	public boolean isConnected() {
		try {
			if (connect == null)
				return false;
			S3Client client = connect.getClient();
			if (client != null)
				return true;
		} catch (Exception e) {
			Logger.error("S3Option.isConnect: ", e);
			throw new RQException("S3Option "+EcloudMessage.get().getMessage("cloud.connect.false"));
		}
		return false;
	}

	@Override
	public void close() {
		try {
			if (connect != null)
				connect.close();
		} catch (Exception e) {
			Logger.error("S3Option.close: " + e.getMessage());
		}
	}

	public S3Connect getConnect() {
		if (connect == null)
			return null;
		return connect;
	}

	/**
	 * Replaces the held connection without closing the previous one.
	 */
	public void setConnect(S3Connect conn) {
		this.connect = conn;
	}
}
