/*
 * Plain holder for one received chunk: its number, the client's hash and type, the target path
 * key, an original file name, the absolute path of the stored chunk file and the total chunk
 * count. MultiPartUploadMonitor.partCreater builds the instances, and MultiPartMergeTask reads
 * only partFilePath when joining.
 */
package com.quatafen.ecloud.vm.common.multipart;

public class Part {

	/**
	 * Also the key in the monitor's map; the merge expects numbers starting at 0.
	 */
	Integer part;// 分块序号
	String hash;
	String type;
	String path_file;
	/**
	 * The upload methods shown pass null here.
	 */
	String originFileName;// 原始文件名

	String partFilePath;// 文件保存的绝对路径
	/**
	 * Set through setTotal after construction rather than by the constructor.
	 */
	public Integer total;
	
	public Part(Integer part, String hash, String type, String path_file,
			String originFileName, String partFilePath) {
		super();
		this.part = part;
		this.hash = hash;
		this.type = type;
		this.path_file = path_file;
		this.originFileName = originFileName;
		this.partFilePath = partFilePath;
	}

	public Integer getPart() {
		return part;
	}

	public void setPart(Integer part) {
		this.part = part;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPath_file() {
		return path_file;
	}

	public void setPath_file(String path_file) {
		this.path_file = path_file;
	}

	public String getOriginFileName() {
		return originFileName;
	}

	public void setOriginFileName(String originFileName) {
		this.originFileName = originFileName;
	}

	public String getPartFilePath() {
		return partFilePath;
	}

	public void setPartFilePath(String partFilePath) {
		this.partFilePath = partFilePath;
	}

	public Integer getTotal() {
		return total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}
	
	
	
}
