// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dm;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.RQException;
import com.quatafen.util.CellSetUtil;

/**
 * A file by name. The storage is the IFile handed over, else a local file (a relative name is
 * taken under Env.getMainPath(), inside the partition's directory when a partition is set).
 * Option s also looks for a relative name on the class path when it is not found locally.
 */
public class FileObject {
	private String fileName;
	private String opt;
	private Integer partition;
	private IFile file;

	public FileObject(String name) {
		this(name, null);
	}

	public FileObject(String name, String opt) {
		this.fileName = name;
		this.opt = opt;
	}

	/** a file object over storage that the caller supplies */
	public FileObject(IFile file, String name, String opt) {
		this.file = file;
		this.fileName = name;
		this.opt = opt;
	}

	public String getFileName() {
		return fileName;
	}

	public void setPartition(Integer partition) {
		this.partition = partition;
		if (!(file instanceof LocalFile)) {
			return;
		}
		file = null;
	}

	/** a new empty file in the temporary directory (Env.getTempPath(), else java.io.tmpdir) */
	public static FileObject createTempFileObject() {
		try {
			String tmp = Env.getTempPath();
			File dir = tmp == null ? new File(System.getProperty("java.io.tmpdir")) : LocalFile.resolve(tmp);
			dir.mkdirs();
			File f = File.createTempFile("tmpdata", null, dir);
			return new FileObject(f.getAbsolutePath());
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	public synchronized IFile getFile() {
		if (file == null) {
			String name = fileName;
			if (partition != null && partition.intValue() > 0 && !new File(name).isAbsolute()) {
				name = partition + File.separator + name;
			}
			file = new LocalFile(name);
		}
		return file;
	}

	public LocalFile getLocalFile() {
		IFile f = getFile();
		if (f instanceof LocalFile) {
			return (LocalFile) f;
		}
		throw new RQException(fileName + ": not a local file");
	}

	/** the class path resource for option s, when the file is not found locally */
	private URL getResource() {
		if (opt == null || opt.indexOf('s') == -1 || fileName == null || new File(fileName).isAbsolute()) {
			return null;
		}
		if (getFile().exists()) {
			return null;
		}
		String name = fileName.replace('\\', '/');
		while (name.startsWith("/")) name = name.substring(1);
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) cl = FileObject.class.getClassLoader();
		return cl.getResource(name);
	}

	public boolean isExists() {
		return getFile().exists() || getResource() != null;
	}

	public boolean delete() {
		return getFile().delete();
	}

	public InputStream getInputStream() {
		URL url = getResource();
		if (url != null) {
			try {
				return url.openStream();
			} catch (IOException e) {
				throw new RQException(e.getMessage(), e);
			}
		}
		return getFile().getInputStream();
	}

	public OutputStream getOutputStream(boolean isAppend) {
		return getFile().getOutputStream(isAppend);
	}

	public OutputStream getBufferedOutputStream(boolean isAppend) {
		OutputStream os = getOutputStream(isAppend);
		return os instanceof BufferedOutputStream ? os : new BufferedOutputStream(os);
	}

	/**
	 * Reads bytes from start up to end (0-based, end inclusive; negative end reads to the end of
	 * the file). Option b returns the bytes, otherwise a UTF-8 string.
	 */
	public Object read(long start, long end, String opt) {
		byte[] bytes;
		try (InputStream in = getInputStream()) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			long skip = start;
			while (skip > 0) {
				long n = in.skip(skip);
				if (n <= 0) break;
				skip -= n;
			}
			long remain = end < 0 ? Long.MAX_VALUE : end - start + 1;
			int n;
			while (remain > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, remain))) > 0) {
				bos.write(buf, 0, n);
				remain -= n;
			}
			bytes = bos.toByteArray();
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
		if (opt != null && opt.indexOf('b') != -1) {
			return bytes;
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** reads the script (text format) that the file holds */
	public PgmCellSet readPgmCellSet() {
		try (InputStream in = getInputStream()) {
			return CellSetUtil.readPgmCellSet(in);
		} catch (RQException e) {
			throw e;
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	/** option b: writes the sequence as a binary table file (Java serialization) */
	public void exportSeries(Sequence seq, String opt, Object selectExps) {
		if (opt == null || opt.indexOf('b') == -1) {
			throw new RQException("export: only option b is supported");
		}
		try (ObjectOutputStream out = new ObjectOutputStream(getOutputStream(false))) {
			out.writeObject(seq);
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	/** option b: reads a binary table file written by exportSeries */
	public Sequence importSeries(String opt) {
		try {
			return importSeries(1, -1, null, null, null, opt);
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	/**
	 * option b: reads a binary table file written by exportSeries, keeping the members from
	 * position start (1-based; 0 is taken as 1) to end (inclusive; negative means to the last).
	 */
	public Sequence importSeries(long start, long end, Object fields, Object types, String s, String opt)
			throws IOException {
		if (opt == null || opt.indexOf('b') == -1) {
			throw new RQException("import: only option b is supported");
		}
		Sequence seq;
		try (ObjectInputStream in = new ObjectInputStream(getInputStream())) {
			seq = (Sequence) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new RQException(e.getMessage(), e);
		}
		int len = seq.length();
		if (start < 1) start = 1;
		if (end < 0 || end > len) end = len;
		if (start == 1 && end == len) {
			return seq;
		}
		for (int i = len; i > end; i--) seq.delete(i);
		for (long i = start - 1; i > 0; i--) seq.delete(1);
		return seq;
	}

	public String toString() {
		return fileName;
	}
}
