/*
 * Holds one uploaded chunk: its number, hash, type, target path, original name and the path of the
 * temp file holding its bytes. The monitor keys parts by number within the table for their target
 * path. The merge reads only partFilePath, in number order, and total carries the expected part
 * count, set after construction by partCreater.
 */
package com.quatafen.ecloud.server.debug.file.multipart;

public class Part {
	Integer part;
	String hash;
	String type;
	String pathFile;

	String originFileName;

	/**
	 * Temp file with this chunk's bytes; the merge copies and then deletes it.
	 */
	String partFilePath;
	public Integer total;

	public Part(Integer part, String hash, String type, String path_file, String originFileName, String partFilePath) {
		super();
		this.part = part;
		this.hash = hash;
		this.type = type;
		this.pathFile = path_file;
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
		return pathFile;
	}

	public void setPath_file(String path_file) {
		this.pathFile = path_file;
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
