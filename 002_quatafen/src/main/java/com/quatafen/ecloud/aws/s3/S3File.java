/*
 * Presents one S3 object as a cache-backed file, choosing how to read it from two switches:
 * whether fileCache.isCtx() holds and whether the store option enables caching. A ctx object with
 * caching on reads through the parent's cache file or a cache wrapper over a fresh cloud stream.
 * Without caching it gets a memory-backed random-access wrapper or a buffered cloud stream, and a
 * non-ctx object with caching on is first downloaded into the local cache file. The inputStream
 * and randomAccessFile fields are shared by the opening methods, read and close, so read opens a
 * handle, drains it, then closes it. The constructor registers itself with its S3FileCache, which
 * calls back into these methods to preload blocks.
 */
package com.quatafen.ecloud.aws.s3;

import com.quatafen.common.Logger;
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

/**
 * 
 * AWS S3 Cloud Storage
 *
 */
public class S3File extends CacheFile {

	/**
	 * Cache system from ImUtils, which supplies the store option, the block buffer size and the
	 * file cache registry.
	 */
	private CacheSystem sys;
	/**
	 * S3 cache system taken from the store provider; its option supplies the S3Connect used for
	 * downloads and uploads.
	 */
	private S3CacheSystem app;

	public S3File(FileCache fc) {
		this(fc, null);
	}

	public S3File(FileCache fc, String charset) {
		super(fc, charset);
		sys = ImUtils.getCacheSystem();
		// Both casts are unchecked, so a provider app that is not an S3CacheSystem, or a cache
		// that is not an S3FileCache, fails here with a ClassCastException.
		app = (S3CacheSystem) sys.getStoreProvider().getApp();
		((S3FileCache) fc).setS3File(this);
	}

	public S3FileCache getFileCache() {
		return (S3FileCache) fileCache;
	}

	/**
	 * On any exception the error is logged and the current field is returned, which may be null or
	 * an earlier stream.
	 */
	public InputStream getInputStream() {
		try {
			System.out.println("InputStream HasCache = " + sys.getStoreOption().getCachedEnabled() + "; file="
					+ fileCache.getFileName());
			if (fileCache.isCtx()) {
				// bReset true makes S3FileCache issue a new GetObject request, so the stream
				// starts at byte 0 rather than where a previous reader stopped.
				inputStream = getFileCache().getCloudInputStream(true);
			} else if (!sys.getStoreOption().getCachedEnabled()) {
				if (S3FileCache.bTestCtx) {
					String fileName = S3FileCache.getTestCloudObject(fileCache.getObjectName(), "InputStream memory");
					inputStream = new FileInputStream(fileName);
				} else {
					// With caching off, a stale local copy is removed first; the buffer is ten
					// blocks, e.g. a 1 MiB block size gives a 10 MiB buffer.
					getFileCache().deleteCacheFile();
					inputStream = new BufferedInputStream(getFileCache().getCloudInputStream(true),
							sys.getBlockBufferSize() * 10);
				}
			} else {
				// Caching on: use the parent's cached stream when it has one; otherwise fetch the
				// whole object into the local cache file and open that.
				inputStream = super.getInputStream();
				if (inputStream != null) {
					return inputStream;
				}
				
				if (S3FileCache.bTestCtx) {
					String fileName = S3FileCache.getTestCloudObject(fileCache.getObjectName(), "InputStream cache");
					inputStream = new FileInputStream(fileName);
				} else {
					downloadFile(null);
					inputStream = new FileInputStream(fileCache.getFileName());
				}
			}
		} catch (Exception e) {
			Logger.error("S3File::getInputStream: " + e);
		}
		return inputStream;
	}

	/**
	 * Describes the object for CacheFileOutputStream; nEnd is the current cloud length, which is 0
	 * when the object does not exist yet.
	 */
	public OutputStream getOutputStream(boolean isAppend) {
		ImHelpInfo info = new ImHelpInfo();
		info.oFile = this;
		info.storeType = this.getFileCache().getStoreType();
		info.bucketName = this.getFileCache().getBucketName();
		info.objectName = this.getFileCache().getObjectName();
		info.fileName = ImUtils.getDataOutFullFile(info.storeType,
				info.bucketName + "/" + info.objectName);
		info.nEnd = fileCache.getFileLength();
		info.oClient = app.getOption().getConnect();

		CacheFileOutputStream cacheOut = new CacheFileOutputStream(isAppend, info);
		return cacheOut;
	}

	public RandomOutputStream getRandomOutputStream(boolean isAppend) {
		return null;
	}

	/**
	 * Returns null for non-ctx objects and on any exception, so callers must handle a null result.
	 */
	public RandomAccessFile getRandomAccessFile() {
		try {
			if (!fileCache.isCtx()) {
				return null;
			}
			if (sys.getStoreOption().getCachedEnabled()) {
				randomAccessFile = super.getRandomAccessFile();
				if (randomAccessFile != null) {
					return randomAccessFile;
				}
				else if (S3FileCache.bTestCtx) {
					String fileName = S3FileCache.getTestCloudObject(fileCache.getObjectName(), "RandomCache100");
					randomAccessFile = new S3RandomAccessCacheFile(fileCache, new FileInputStream(fileName));
				}
				else {
					randomAccessFile = new S3RandomAccessCacheFile(fileCache, getFileCache().getCloudInputStream(true));
				}

			}
			else {
				if (S3FileCache.bTestCtx) {
					String fileName = S3FileCache.getTestCloudObject(fileCache.getObjectName(), "MemoryAccessFile100");
					randomAccessFile = new S3RandomAccessMemoryFile(new FileInputStream(fileName), fileCache, fileCache.getFileLength());					
				}
				else {
					randomAccessFile = new S3RandomAccessMemoryFile(getFileCache().getCloudInputStream(true), fileCache,
							getFileCache().getFileLength());
				}
			}
			return randomAccessFile;
		} catch (Exception e) {
			Logger.error("S3File.getRandomAccessFile: " + e.getMessage());
			return null;
		}
	}

	public long lastModified() {
		// Comes from the cached cloudLastModified value rather than a fresh request.
		return fileCache.getCloudLastModified();
	}

	public long size() {
		// Each call sends a HEAD request through S3FileCache.getFileLength and yields 0 when the
		// object is missing.
		return fileCache.getFileLength();
	}

	/**
	 * The fields are nulled after closing so that read and getRandomAccessFile open fresh handles
	 * next time.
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
			Logger.error("S3 close: " + e.getMessage());
		}
	}

	public void setFileName(String fileName) {
		fileCache.setFileName(fileName);
	}
	
	/**
	 * Any failure of the HEAD request counts as not existing.
	 */
	public boolean exists() {
		try {
			if (this.getFileCache().getObjectHead() != null) {
				return true;
			}
		} catch (Exception e) {
			Logger.error("S3File.exists: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Drops the registry entry, then the local copy, then the cloud object; the result reflects
	 * only the cloud delete.
	 */
	public boolean delete() {
		String storePath = getFileCache().getBucketName() + "/" + getFileCache().getObjectName();
		sys.removeFileCache(storePath);
		boolean bRet = fileCache.deleteLocalFile();
		bRet = getFileCache().delete();
		return bRet;
	}

	/**
	 * A null path means delete; otherwise the parent moves the local side and the cloud
	 * copy-and-delete decides the result.
	 */
	public boolean move(String path, String opt) {
		boolean bOk = false;
		try {
			if (path == null) {
				bOk = delete();
			} else {
				String storePath = getFileCache().getBucketName() + "/"
						+ getFileCache().getObjectName();
				sys.removeFileCache(storePath);
				super.move(path, opt);
				bOk = this.getFileCache().move(path, opt);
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
	 * Returns true without downloading when the cache already holds a valid copy; a zero cloud
	 * length is treated as a missing object, and every failure is rethrown as one generic download
	 * exception.
	 */
	public boolean downloadFile(File localFile, boolean bAppend) throws Exception {
		boolean bRet = false;
		try {
			if (fileCache == null) {
				throw new Exception("fileCache " + EcloudMessage.get().getMessage("cloud.isnull"));
			}
			// An existing caller-supplied file that the cache has marked as present is accepted as
			// is.
			if (fileCache.hasExistedWithMark() && localFile != null && localFile.exists()) {
				return true;
			}
			String bucketName = getFileCache().getBucketName();
			String objectName = getFileCache().getObjectName();
			String storePath = bucketName + "/" + objectName;
			long filesize = fileCache.getFileLength();
			if (filesize == 0) {
				throw new Exception(storePath + " " + EcloudMessage.get().getMessage("cloud.not.existed"));
			}
			// Delete the current local cache file before re-download
			boolean bDel = false;
			if (!bAppend) {
				if (localFile == null) {
					localFile = new File(fileCache.getFileName());
				}
				// A valid cache copy only needs the finished mark; otherwise the stale file is
				// deleted so the download starts from empty.
				if (checkCacheFileExisted(localFile)) {
					this.getFileCache().downloadFinished();
					return true;
				} else {
					if (localFile.exists()) {
						bDel = localFile.delete();
						if (!bDel) {
							Logger.warn(localFile.getAbsoluteFile() + " is deleted false.");
						}
					}
				}
			} else {
				// When appending to a caller-supplied file, no check or delete is done and the
				// data is appended to what is already there.
				if (localFile == null) {
					localFile = new File(fileCache.getFileName());
					if (checkCacheFileExisted(localFile)) {
						return true;
					} else {
						if (localFile.exists()) {
							bDel = localFile.delete();
							if (!bDel) {
								Logger.warn(fileCache.getFileName() + " is deleted false...");
							}
						}
					}
				}
			}
			// Creates the parent directories first, since the download writes straight to
			// localFile.
			ImUtils.mkdirPath(localFile.getParent());
			S3Connect c = app.getOption().getConnect();
			bRet = c.download(bucketName, objectName, localFile, bAppend);
			if (bRet) {
				// Paths are compared case-insensitively; when the file differs from the data file,
				// the cache is pointed at the new file.
				if (!fileCache.getDataFile().getAbsolutePath().equalsIgnoreCase(localFile.getAbsolutePath())) {
					fileCache.setLocalFile(localFile);
				}
				this.getFileCache().downloadFinished();
			}
			return bRet;
		} catch (Exception e) {
			Logger.error("S3 Download: ", e);
			throw new Exception("S3Object " + EcloudMessage.get().getMessage("cloud.download.false"));
		}
	}

	public void realyRead(long startBlockNo, int count) {
		fileCache.realyRead(startBlockNo, count);
	}

	/**
	 * Returns the bytes at [pos, pos+count), or null on error; e.g. size 100, pos 90, count 20
	 * clamps count to 10 and returns 10 bytes.
	 */
	public byte[] read(long pos, long count) {
		try {
			int off = 0;
			int nRead = 0;
			// An out-of-range pos is only logged; count then goes negative, the array allocation
			// throws, and the method returns null.
			if (pos > this.size()) {
				Logger.error("pos:" + pos + " has more than " + this.size());
			}
			if (pos + count > this.size()) {
				count = this.size() - pos;
			}
			// The cast limits one read to Integer.MAX_VALUE bytes.
			int nLen = (int) count;
			byte[] buf = new byte[nLen];
			if (fileCache.isCtx()) {
				if (randomAccessFile == null) {
					randomAccessFile = getRandomAccessFile();
				}
				if (pos > 0) {
					randomAccessFile.seek(pos);
				}

				// Loops because a single read may return fewer bytes than asked; it stops when the
				// buffer is full (read returns 0) or at end of stream (-1).
				while ((nRead = randomAccessFile.read(buf, off, nLen)) > 0) {
					off += nRead;
					pos += nRead;
					nLen -= nRead;
				}
			} else {
				// Non-ctx objects have no seek, so a fresh stream is opened and pos bytes are
				// skipped.
				inputStream = null;
				inputStream = getInputStream();
				ImUtils.skip(inputStream, pos);
				while ((nRead = inputStream.read(buf, off, nLen)) > 0) {
					off += nRead;
					pos += nRead;
					nLen -= nRead;
				}
			}
			// Handles are released after each call, so the next read reopens them.
			close();
			return buf;
		} catch (Exception e) {
			Logger.error("S3File read: ", e);
		}
		return null;
	}
}
