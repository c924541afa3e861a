/*
 * Resolves each page in one order: the cache first, then the page's spill object, then the
 * original object. write, getData and the upload thread all rely on that order, through the shared
 * cacheDatas map and positions list. Writes must be block aligned and never touch raf beyond
 * reading its length. finish() creates an empty target, then a separate thread pipes every page in
 * order into a streamed upload. The target then replaces the original, and spill objects are
 * deleted whether or not this succeeded.
 */
package com.quatafen.ecloud.dw;

import com.quatafen.common.RQException;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.env.CacheFile;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.lib.acloud.function.ImFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads go straight to the original remote object. Writes land in 16 MiB pages keyed by page
 * start, with at most MAX_BUFFER_COUNT pages cached. Evicted pages spill to objects
 * named prefix plus page start. finish() streams every page into a new object and moves it over
 * the original.
 */
public class TemporaryAccessFile2 extends RandomAccessFile {
	/**
	 * Source length and setLength must both be multiples of this page size.
	 */
	private static final int BUFFER_SIZE = 16777216; //16m
	private static final int MAX_BUFFER_COUNT = 16;//数据缓存个数
	/**
	 * Capacity of the pipe between the page-producing thread and the upload in finish.
	 */
	private static final int UPLOAD_BUFFER_SIZE = 268435456;//上传缓存大小 256m
	private String fname;
	/**
	 * Spill object names are this prefix plus the page start, and the prefix carries the
	 * instance's creation time.
	 */
	private String prefix;
	/**
	 * Page starts that currently have a spill object.
	 */
	private Sequence positions;
	private long pos;
	private int blockSize;
	private StoreProvider sp;
	private long newLength = 0;
	/**
	 * Page start to page bytes; getData reads it from the upload thread that finish starts.
	 */
	private ConcurrentHashMap<Long, byte[]> cacheDatas;
	private long srcFileSize;

	public TemporaryAccessFile2(File srcFile, RandomAccessFile raf, FileObject srcFileObject, String mode,
			int blockSize) throws FileNotFoundException {
		// Opened read-only; raf is used only to learn the source length.
		super(srcFile, "r");
		this.pos = 0;
		CacheFile cf = (CacheFile) srcFileObject.getFile();
		FileCache fc = cf.getCache();
		String bucketName = fc.getBucketName();
		String objectName = fc.getObjectName();
		this.sp = RemoteStoreManager.instance().getDefault().getStoreProvider();
		// On a path store the object name is already the whole path; its bucket is the root.
		this.fname = ImFile.isPathStore(sp.getType()) ? objectName : bucketName + "/" + objectName;
		this.prefix = this.fname + "_" + System.currentTimeMillis() + "_";
		this.blockSize = blockSize;
		this.positions = new Sequence();
		this.cacheDatas = new ConcurrentHashMap<>();

		try {
			this.srcFileSize = raf.length();
		} catch (IOException e) {
			throw new RQException(e);
		}
		// Rejects a source whose length is not whole pages, or a block larger than a page.
		if (srcFileSize % BUFFER_SIZE != 0) {
			throw new RuntimeException();
		}
		if (BUFFER_SIZE < blockSize) {
			throw new RuntimeException();
		}
	}

	public void seek(long pos) throws IOException {
		if (pos < 0) {
			throw new IOException("Negative seek offset");
		}
		this.pos = pos;
	}

	public void setLength(long newLength) throws IOException {
		if (newLength % BUFFER_SIZE != 0) {
			throw new RuntimeException();
		}
		this.newLength = newLength;
	}

	public int read() throws IOException {
		throw new RuntimeException();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		byte[] buf = sp.read(sp.getStoreOption(), fname, pos, len);
		int ret = buf == null ? -1 : buf.length;
		// A null or empty result zero-fills b's range; any other length but len throws.
		if (ret <= 0) {
			Arrays.fill(b, off, off + len, (byte) 0);
		} else if (ret != len) {
			throw new RuntimeException();
		}
		if (ret > 0) {
			System.arraycopy(buf, 0, b, off, len);
		}
		pos += len;
		return len;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int skipBytes(int n) throws IOException {
		throw new RuntimeException();
	}

	public void write(int b) throws IOException {
		throw new RuntimeException();
	}

	@Override
	public void write(byte[] b) throws IOException {
		if (b == null || b.length > blockSize || pos % blockSize != 0) {
			throw new RuntimeException();
		} else {
			write(b, 0, b.length);
		}
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (b == null || len > blockSize || pos % blockSize != 0) {
			throw new RuntimeException();
		}

		ConcurrentHashMap<Long, byte[]> cacheDatas = this.cacheDatas;
		// e.g. pos 20971520 gives offsetPos 4194304 and page start 16777216.
		int offsetPos = (int) (pos % BUFFER_SIZE);
		long basePos = pos - offsetPos;
		if (cacheDatas.containsKey(basePos)) {
			byte[] buf = cacheDatas.get(basePos);
			System.arraycopy(b, off, buf, offsetPos, len);
		} else {
			// Evicts before loading, keeping at most MAX_BUFFER_COUNT pages cached.
			if (cacheDatas.size() >= MAX_BUFFER_COUNT) {
				commitCacheDatas();
			}
			byte[] buf;
			// A page is loaded from its spilled object if it has one, else from the original object
			// if it lies within the original size, else starts as zeros.
			if (positions.contains(basePos, false)) {
				buf = sp.read(sp.getStoreOption(), prefix + basePos, 0, BUFFER_SIZE);
			} else if (basePos < srcFileSize) {
				buf = sp.read(sp.getStoreOption(), fname, basePos, BUFFER_SIZE);
			} else {
				buf = new byte[BUFFER_SIZE];
			}
			System.arraycopy(b, off, buf, offsetPos, len);
			cacheDatas.put(basePos, buf);
		}
		pos += len;
	}

	/**
	 * Uploads cached pages and removes them from the cache. With reuse set, pages that
	 * already have a spill object are skipped. Returns the count uploaded.
	 */
	private int commitCacheDatas(boolean reuse) {
		Sequence positions = this.positions;
		StoreProvider sp = this.sp;
		StoreOption opt = sp.getStoreOption();
		ArrayList<Long> uploadPosArr = new ArrayList<Long>(MAX_BUFFER_COUNT);
		for (Map.Entry<Long, byte[]> entry : cacheDatas.entrySet()) {
			try {
				Long basePos = entry.getKey();
				byte[] data = entry.getValue();
				String filename = prefix + basePos;
				// A page with an existing spill object is uploaded again only when reuse is false,
				// after its old object is deleted.
				if (sp.has(filename)) {
					if (reuse) {
						continue;
					}
					sp.delete(filename);
				}
				sp.upload(opt, filename, data, false);
				uploadPosArr.add(basePos);
				if (!positions.contains(basePos, false)) {
					positions.add(basePos);
				}
			} catch (Exception e) {
				// On failure every spill object recorded so far is deleted before rethrowing.
				deleteTempFiles();
				throw new RQException(e);
			}
		}
		// Only uploaded pages leave the cache; skipped ones stay.
		for (Long pos : uploadPosArr) {
			cacheDatas.remove(pos);
		}
		return uploadPosArr.size();
	}

	/**
	 * Uploads pages without spill objects first; if every cached page already has one, nothing is
	 * freed, so it reuploads them all, e.g. 16 previously spilled pages give 0 then 16.
	 */
	private void commitCacheDatas() {
		int count = commitCacheDatas(true);
		if (count == 0) {
			commitCacheDatas(false);
		}
	}

	private void deleteTempFiles() {
		Sequence positions = this.positions;
		int len = positions.length();
		for (int i = 1; i <= len; i++) {
			Long pos = (Long) positions.get(i);
			String fo = prefix + pos;
			sp.delete(fo);
		}
	}

	/**
	 * Returns one full page, and an original page that does not come back as exactly BUFFER_SIZE
	 * bytes throws.
	 */
	private byte[] getData(long pos) throws IOException {
		if (cacheDatas.containsKey(pos)) {
			return cacheDatas.get(pos);
		}
		//如果需要的数据，已经上传至存储中
		if (positions.contains(pos, true)) {
			return sp.read(sp.getStoreOption(), prefix + pos, 0, BUFFER_SIZE);
		} else {//如果需要的数据，在原存储中
			seek(pos);
			byte[] buf = sp.read(sp.getStoreOption(), fname, pos, BUFFER_SIZE);
			if (buf != null && buf.length == BUFFER_SIZE) {
				return buf;
			} else {
				throw new RuntimeException();
			}
		}
	}

	public void finish() throws IOException {
		String oldFile = fname;
		String newFile = prefix + "ALL";
		Sequence positions = this.positions;
		positions.sort("o");
		try {
			try {
				sp.upload(sp.getStoreOption(), newFile, new byte[0], true);
			} catch (Exception e) {
				throw new RQException(e);
			}
			// The pipe lets pages stream to the store without holding the whole file in memory.
			PipedInputStream in = new PipedInputStream(UPLOAD_BUFFER_SIZE);
			PipedOutputStream os = new PipedOutputStream(in);
			long srcFileSize = this.srcFileSize;
			// Output length is the larger of the source size and the last setLength value.
			if (srcFileSize < newLength) {
				srcFileSize = newLength;
			}
			newUploadDataThread(this, os, srcFileSize).start();
			// Consumes the pipe until srcFileSize bytes are read, while the thread started above
			// fills it.
			sp.upload(sp.getStoreOption(), in, srcFileSize, newFile);

			// The rebuilt object replaces the original.
			sp.move(sp.getStoreOption(), newFile, oldFile, null);
		} catch (Exception e) {
			if (newFile != null) {
				sp.delete(newFile);
			}
			throw new RQException(e);
		} finally {
			deleteTempFiles();
		}
		// Closing happens only after a successful finish.
		close();
	}

	private static void upload(TemporaryAccessFile2 taf, OutputStream os, long srcFileSize) throws IOException {
		// Writes pages in ascending order, e.g. 48 MiB gives pages at 0, 16 MiB and 32 MiB.
		for (long i = 0; i < srcFileSize; i += BUFFER_SIZE) {
			byte[] buf = taf.getData(i);
			os.write(buf);
		}
		// Closing the pipe ends the stream the upload is reading.
		os.close();
	}

	private static Thread newUploadDataThread(final TemporaryAccessFile2 taf, final OutputStream os,
			final long srcFileSize) {
		return new Thread() {
			public void run() {
				try {
					upload(taf, os, srcFileSize);
				} catch (IOException e) {
					throw new RQException(e);
				}
			}
		};
	}

	/**
	 * Walks the pages like finish but on this thread, through a 256 MiB buffered stream, and moves
	 * the result to a fixed target name instead of fname.
	 */
	public void finish2() throws IOException {
		String newFile = prefix + "ALL";
		Sequence positions = this.positions;
		positions.sort("o");
		try {
			try {
				sp.upload(sp.getStoreOption(), newFile, new byte[0], true);
			} catch (Exception e) {
				throw new RQException(e);
			}
			CacheFile cache = sp.getCacheFile(newFile, null);
			FileObject newFo = cache.getFileObject(null);
			OutputStream os = new BufferedOutputStream(newFo.getOutputStream(false), 256 * 1024 * 1024);
			long srcFileSize = this.srcFileSize;
			if (srcFileSize < newLength) {
				srcFileSize = newLength;
			}
			for (long i = 0; i < srcFileSize; i += BUFFER_SIZE) {
				byte[] buf = getData(i);
				os.write(buf);
			}
			os.close();

			sp.move(sp.getStoreOption(), newFile, "demo/temp.ctx", null);
		} catch (Exception e) {
			if (newFile != null) {
				sp.delete(newFile);
			}
			throw new RQException(e);
		} finally {
			deleteTempFiles();
		}
		close();
	}
}
