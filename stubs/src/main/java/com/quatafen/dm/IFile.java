// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dm;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * The storage behind a FileObject.
 */
public interface IFile {
	void setFileName(String fileName);

	InputStream getInputStream();

	OutputStream getOutputStream(boolean isAppend);

	RandomOutputStream getRandomOutputStream(boolean isAppend);

	/** null when random access is not offered */
	RandomAccessFile getRandomAccessFile();

	boolean exists();

	long size();

	long lastModified();

	boolean delete();

	boolean move(String path, String opt);
}
