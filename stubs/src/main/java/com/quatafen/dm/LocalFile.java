// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import com.quatafen.common.RQException;

/**
 * A file on the local disk; a relative name is taken under Env.getMainPath().
 */
public class LocalFile implements IFile {
	private String fileName;
	private File file;

	public LocalFile(String fileName) {
		setFileName(fileName);
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
		this.file = resolve(fileName);
	}

	static File resolve(String fileName) {
		File f = new File(fileName);
		if (f.isAbsolute()) {
			return f;
		}
		String main = Env.getMainPath();
		return main == null || main.length() == 0 ? f.getAbsoluteFile() : new File(main, fileName);
	}

	public File file() {
		return file;
	}

	public InputStream getInputStream() {
		try {
			return new BufferedInputStream(new FileInputStream(file));
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	public OutputStream getOutputStream(boolean isAppend) {
		try {
			File parent = file.getParentFile();
			if (parent != null) parent.mkdirs();
			return new BufferedOutputStream(new FileOutputStream(file, isAppend));
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	public RandomOutputStream getRandomOutputStream(boolean isAppend) {
		try {
			File parent = file.getParentFile();
			if (parent != null) parent.mkdirs();
			final RandomAccessFile raf = new RandomAccessFile(file, "rw");
			if (isAppend) {
				raf.seek(raf.length());
			} else {
				raf.setLength(0);
			}
			return new RandomOutputStream() {
				public void write(int b) throws IOException {
					raf.write(b);
				}

				public void write(byte[] b, int off, int len) throws IOException {
					raf.write(b, off, len);
				}

				public void position(long pos) throws IOException {
					raf.seek(pos);
				}

				public void close() throws IOException {
					raf.close();
				}
			};
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	public RandomAccessFile getRandomAccessFile() {
		if (!file.exists()) {
			return null;
		}
		try {
			return new RandomAccessFile(file, "rw");
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	public boolean exists() {
		return file.exists();
	}

	public long size() {
		return file.length();
	}

	public long lastModified() {
		return file.lastModified();
	}

	public boolean delete() {
		return file.delete();
	}

	/** moves the file to path (relative to this file's directory when relative) */
	public boolean move(String path, String opt) {
		File dest = new File(path);
		if (!dest.isAbsolute()) {
			dest = new File(file.getParentFile(), path);
		}
		File parent = dest.getParentFile();
		if (parent != null) parent.mkdirs();
		if (dest.exists() && !dest.delete()) {
			return false;
		}
		return file.renameTo(dest);
	}
}
