// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.app.config;

import java.io.Serializable;
import java.util.List;

/** What the project reads from raqsoftConfig.xml (see ConfigUtil). */
public class RaqsoftConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	private String ralbetixSerialNo;
	private List<String> autoConnectList;
	private List<RemoteStoreConfig> remoteStoreList;
	private String defaultRemoteStore;

	public String getRalbetixSerialNo() {
		return ralbetixSerialNo;
	}

	void setRalbetixSerialNo(String serialNo) {
		this.ralbetixSerialNo = serialNo;
	}

	/** Names of the data sources connected when a job starts. */
	public List<String> getAutoConnectList() {
		return autoConnectList;
	}

	void setAutoConnectList(List<String> list) {
		this.autoConnectList = list;
	}

	public List<RemoteStoreConfig> getRemoteStoreList() {
		return remoteStoreList;
	}

	public void setRemoteStoreList(List<RemoteStoreConfig> list) {
		this.remoteStoreList = list;
	}

	public String getDefaultRemoteStore() {
		return defaultRemoteStore;
	}

	public void setDefaultRemoteStore(String name) {
		this.defaultRemoteStore = name;
	}
}
