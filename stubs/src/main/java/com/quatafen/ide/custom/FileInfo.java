// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.custom;

import java.io.Serializable;

/** A file or folder of a file listing: type 1 is a folder, 0 a file. */
public class FileInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String filename;
	private long len;
	private long lastModified;
	private int type;
	private int mode;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public long getLen() {
		return len;
	}

	public void setLen(long len) {
		this.len = len;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public void setType(int type) {
		this.type = type;
	}

	/** Read, write and delete bits as the caller combines them. */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isDirectory() {
		return type == 1;
	}

	public boolean isFile() {
		return type == 0;
	}
}
