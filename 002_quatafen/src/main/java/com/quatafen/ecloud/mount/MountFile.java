/*
 * Exposes one object under a mounted root as a CacheFile, choosing between a direct stream from
 * the mounted file, a local cached copy, and random-access wrappers. Its MountFileCache supplies
 * the mounted file, the local cache path and the length, and the cache system's store option says
 * whether caching is on. getInputStream and getRandomAccessFile keep the handle they open in
 * inherited fields, which read() reuses and close() releases. downloadFile copies the mounted
 * object into the local cache through the MountConnect and then marks the download finished.
 */
package com.quatafen.ecloud.mount;

import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.dm.RandomOutputStream;
import com.quatafen.ecloud.env.CacheFile;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.ImHelpInfo;
import com.quatafen.ecloud.util.ImUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class MountFile extends CacheFile {
	/**
	 * Process-wide cache system from ImUtils; its cache flag and block buffer size decide which
	 * kind of stream is opened.
	 */
	private CacheSystem sys;
	/**
	 * The store provider's app, cast to MountCacheSystem; its option's connect is used for
	 * downloads, uploads and path lookup.
	 */
	private MountCacheSystem app;

	public MountFile(FileCache fc) {
		this(fc, null);
	}

	/**
	 * Registers this file on its cache so MountFileCache.realyRead can read back through it; fc
	 * must be a MountFileCache or the cast throws ClassCastException.
	 */
	public MountFile(FileCache fc, String charset) {
		super(fc, charset);
		sys = ImUtils.getCacheSystem();
		app = (MountCacheSystem) sys.getStoreProvider().getApp();
		((MountFileCache) fc).setBlobFile(this);
	}

	public MountFileCache getFileCache() {
		return (MountFileCache) fileCache;
	}

	/**
	 * Ctx objects read straight from the mounted file. With caching off, the local copy is deleted
	 * and the mounted file is wrapped in a buffer ten blocks long, so a 64 KB block size gives 640
	 * KB. Otherwise the parent's cached stream is used, and when that is null the object is
	 * downloaded to the cache file and then opened. Errors are logged, and whatever inputStream
	 * then holds is returned.
	 */
	public InputStream getInputStream() {
		try {
			if (fileCache.isCtx() == true) {
				inputStream = getFileCache().getCloundStream();
			} else if (!sys.getStoreOption().getCachedEnabled()) {
				getFileCache().deleteCacheFile();
				inputStream = new BufferedInputStream(getFileCache().getCloundStream(), sys.getBlockBufferSize() * 10);
			} else {
				inputStream = super.getInputStream();
				if (inputStream != null)
					return inputStream;
				downloadFile(null);
				inputStream = new FileInputStream(fileCache.getFileName());
			}
		} catch (Exception e) {
			Logger.error("MountFile::getInputStream: " + e);
		}

		return inputStream;
	}

	/**
	 * Collects what the upload stream needs in an ImHelpInfo: this file, store type, root and
	 * object names, the local cache file, the current length as nEnd, and the connection. A
	 * failure is logged and gives null.
	 */
	public OutputStream getOutputStream(boolean isAppend) {
		try {
			ImHelpInfo info = new ImHelpInfo();
			info.oFile = this;
			info.storeType = getFileCache().getStoreType();
			info.bucketName = getFileCache().getBucketName();
			info.objectName = getFileCache().getObjectName();
			info.fileName = fileCache.getFileName(); // the local cache copy (bucketName is the mount root itself)
			info.nEnd = fileCache.getFileLength();
			info.oClient = app.getOption().getConnect();

			CacheFileOutputStream cacheOut = new CacheFileOutputStream(isAppend, info);
			return cacheOut;
		} catch (Exception e) {
			Logger.error("MountFile::getInputStream: " + e);
		}
		return null;
	}

	public RandomOutputStream getRandomOutputStream(boolean isAppend) {
		return null;
	}

	/**
	 * Only ctx objects get random access; all others get null. With caching on, the parent's
	 * cached file is reused if it has one, otherwise a cache-backed wrapper is built over the
	 * mounted stream. With caching off, a memory-backed wrapper gets the stream and the length.
	 * When bTestCtx is set, the stream comes from the sample file chosen by getTestCloudObject.
	 */
	public RandomAccessFile getRandomAccessFile() {
		try {
			if (fileCache.isCtx() == false)
				return null;

			if (sys.getStoreOption().getCachedEnabled()) {
				randomAccessFile = super.getRandomAccessFile();
				if (randomAccessFile != null)
					return randomAccessFile;
				if (MountFileCache.bTestCtx) {
					String fileName = MountFileCache.getTestCloudObject(fileCache.getObjectName(), "RandomCache100");
					randomAccessFile = new MountRandomAccessCacheFile(fileCache.getFileName(), "rw",
							new File(fileName).length(), fileCache, new FileInputStream(fileName));
				} else {
						randomAccessFile = new MountRandomAccessCacheFile(fileCache, getFileCache().getCloundStream());
				}

			} else {
				if (MountFileCache.bTestCtx) {
					String fileName = MountFileCache.getTestCloudObject(fileCache.getObjectName(), "MemoryAccess100");
					randomAccessFile = new MountRandomAccessMemoryFile(new FileInputStream(fileName), fileCache,
							fileCache.getFileLength());
				} else {
					randomAccessFile = new MountRandomAccessMemoryFile(getFileCache().getCloundStream(), fileCache,
							getFileCache().getFileLength());
				}
			}

			return randomAccessFile;
		} catch (Exception e) {
			Logger.error("BlobFile.getRandomAccessFile: " + e.getMessage());
		}

		return null;
	}

	public long lastModified() {
		return fileCache.getCloudLastModified();
	}

	public long size() {
		return fileCache.getFileLength();
	}

	/**
	 * Releases the handles opened by the getters and sets them to null, so the next getter opens
	 * fresh ones; read() and MountFileCache.realyRead call this after each use.
	 */
	void close() {
		try {
			if (randomAccessFile != null) {
				randomAccessFile.close();
				randomAccessFile = null;
			}
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (Exception e) {
			Logger.error("blobFile close: " + e.getMessage());
		}
	}

	public void setFileName(String fileName) {
		fileCache.setFileName(fileName);
	}

	public boolean exists() {
		try {
			return getFileCache().isBlobExisted();
		} catch (Exception e) {
			Logger.error("BlobFile.exists: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Drops the cache-system entry keyed "root/object" and removes the local copy, then deletes
	 * the mounted file; the value returned comes from that last deletion.
	 */
	public boolean delete() {
		String storePath = getFileCache().getBucketName() + "/" + getFileCache().getObjectName();
		sys.removeFileCache(storePath);
		boolean bRet = fileCache.deleteLocalFile();
		bRet = getFileCache().delete();
		return bRet;
	}

	/**
	 * A null path means delete. Otherwise the cache entry is dropped under the name from
	 * getNfsFileName, the parent moves its own state, and the mounted file is renamed; bOk
	 * reflects only the rename.
	 */
	public boolean move(String path, String opt) {
		boolean bOk = false;
		try {
			if (path == null) {
				bOk = delete();
			} else {
				MountConnect conn = app.getOption().getConnect();
				String storePath = conn.getNfsFileName(getFileCache().getObjectName());
				sys.removeFileCache(storePath);
				super.move(path, opt);
				bOk = getFileCache().move(path, opt);
			}
		} catch (Exception e) {
			Logger.error("move: " + e.getMessage());
		}
		return bOk;
	}

	public boolean downloadFile(File localFile) throws Exception {
		return downloadFile(localFile, false);
	}

	/**
	 * Copies the object into localFile, or into the cache file when localFile is null, via
	 * MountConnect.download. A marked existing copy at localFile returns true at once. A length of
	 * 0 counts as a missing object. Any exception is logged and rethrown as a generic download
	 * failure.
	 */
	public boolean downloadFile(File localFile, boolean bAppend) throws Exception {
		boolean bRet = false;
		try {
			if (fileCache == null) {
				throw new Exception("fileCache " + EcloudMessage.get().getMessage("cloud.isnull"));
			}
			if (fileCache.hasExistedWithMark()) {
				if (localFile != null && localFile.exists()) {
					return true;
				}
			}
			String storePath = getFileCache().getObjectName();

			long filesize = fileCache.getFileLength();
			if (filesize == 0) {
				throw new RQException(storePath + " " + EcloudMessage.get().getMessage("cloud.not.existed"));
			}

			// In append mode, only a null localFile is resolved to the cache file and checked; a
			// file passed in by the caller is appended to as it is.
			if (bAppend) {
				if (localFile == null) {
					localFile = new File(fileCache.getFileName());
					if (checkCacheFileExisted(localFile)) {
						return true;
					}
					if (localFile.exists()) {
						localFile.delete();
					}
				}
			} else {
				// Without append, a caller's file that checkCacheFileExisted accepts still marks
				// the download finished; any other existing file is deleted so the download starts
				// empty.
				if (localFile == null) {
					localFile = new File(fileCache.getFileName());
				} else {
					if (checkCacheFileExisted(localFile)) {
						getFileCache().downloadFinished();
						return true;
					}
					if (localFile.exists()) {
						localFile.delete();
					}
				}
			}
			ImUtils.mkdirPath(localFile.getParent());

			MountConnect conn = app.getOption().getConnect();
			bRet = conn.download(storePath, localFile, bAppend);
			if (bRet) {
				// The cache is repointed only when the downloaded file differs from its data file,
				// with paths compared ignoring case.
				if (!fileCache.getDataFile().getAbsolutePath().equalsIgnoreCase(localFile.getAbsolutePath())) {
					fileCache.setLocalFile(localFile);
				}
				getFileCache().downloadFinished();
			}
		} catch (Exception e) {
			Logger.error("Blob Download: ", e);
			throw new Exception("Blob " + EcloudMessage.get().getMessage("cloud.download.false"));
		}
		return bRet;
	}

	public void realyRead(long startBlockNo, int count) {
		fileCache.realyRead(startBlockNo, count);
	}

	/**
	 * Returns count bytes from pos, trimmed at the end: with size 100, pos 90 and count 20, count
	 * becomes 10. A pos past the end makes count negative, so the array allocation throws and null
	 * is returned after logging. Ctx objects seek in the random-access file; others open a stream
	 * and skip. The loop fills the buffer until end of data, and close() then releases the handle,
	 * so each call opens it again.
	 */
	public byte[] read(long pos, long count) {
		try {
			int off = 0;
			int nRead = 0;

			if (pos > size()) {
				Logger.error("pos:" + pos + " has more than " + size());
			}

			if (pos + count > size()) {
				count = size() - pos;
			}

			int nLen = (int) count;
			byte[] buf = new byte[nLen];

			if (fileCache.isCtx()) {
				if (randomAccessFile == null)
					randomAccessFile = getRandomAccessFile();
				if (pos > 0) {
					randomAccessFile.seek(pos);
				}
				while ((nRead = randomAccessFile.read(buf, off, nLen)) > 0) {
					off += nRead;
					pos += nRead;
					nLen -= nRead;
				}
			} else {
				inputStream = null;
				inputStream = getInputStream();
				ImUtils.skip(inputStream, pos);
				while ((nRead = inputStream.read(buf, off, nLen)) > 0) {
					off += nRead;
					pos += nRead;
					nLen -= nRead;
				}
			}
			close();

			return buf;

		} catch (Exception e) {
			Logger.error("BlobFile read: ", e);
		}

		return null;
	}
}
