// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.app.config;

import java.io.Serializable;

/** One remote store of raqsoftConfig.xml. */
public class RemoteStoreConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String type;
	private String option;
	private String cachePath;
	private int minFreeSpace;
	private int blockBufferSize;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/** The store option as JSON text. */
	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public String getCachePath() {
		return cachePath;
	}

	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	public int getMinFreeSpace() {
		return minFreeSpace;
	}

	public void setMinFreeSpace(int minFreeSpace) {
		this.minFreeSpace = minFreeSpace;
	}

	public int getBlockBufferSize() {
		return blockBufferSize;
	}

	public void setBlockBufferSize(int blockBufferSize) {
		this.blockBufferSize = blockBufferSize;
	}
}
