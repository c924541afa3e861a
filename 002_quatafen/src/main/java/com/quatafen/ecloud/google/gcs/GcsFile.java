/*
 * Presents one Google Cloud Storage object as a CacheFile and chooses how to hand out its bytes
 * from two switches: whether the object is a ".ctx" file (isCtx) and whether the cache system has
 * caching enabled. Depending on these, reads come from a live cloud stream, an in-memory copy, a
 * downloaded local copy, or random-access wrappers. A static test flag swaps the cloud for fixed
 * local files. The paired GcsFileCache holds bucket, object name, blob metadata and the local
 * path. The inherited inputStream and randomAccessFile fields are shared by read, getInputStream,
 * getRandomAccessFile and close, and close resets them to null.
 */
package com.quatafen.ecloud.google.gcs;

import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.dm.RandomOutputStream;
import com.quatafen.ecloud.env.CacheFile;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.ImHelpInfo;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ecloud.util.InputStreamMem;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * blob object 虚拟文件定义的类
 *
 */
public class GcsFile extends CacheFile {
	/**
	 * Both are resolved once in the constructor; app supplies the GcsConnect used for downloads
	 * and for output streams.
	 */
	private CacheSystem sys;
	private GcsCacheSystem app;

	public GcsFile(FileCache fc) {
		this(fc, null);
	}

	public GcsFile(FileCache fc, String charset) {
		super(fc, charset);
		sys = ImUtils.getCacheSystem();
		// The cast requires the provider's app to be a GcsCacheSystem. The following setBlobFile
		// requires fc to be a GcsFileCache, so that its block reads can call back into this file;
		// otherwise construction fails with ClassCastException.
		app = (GcsCacheSystem) sys.getStoreProvider().getApp();
		((GcsFileCache) fc).setBlobFile(this);
	}

	public GcsFileCache getFileCache ( )
	{
		return (GcsFileCache)fileCache;
	}
	/**
	 * The source is chosen in this order. A ctx object always streams from the cloud. With caching
	 * off, the cloud stream is wrapped in InputStreamMem after any cache file is deleted. With
	 * caching on, the superclass's cached stream wins, and otherwise the object is downloaded and
	 * opened. Exceptions are only logged, so the caller may get null or whatever the field already
	 * held.
	 */
	public InputStream getInputStream() {
		try {
			System.out.println("InputStream HasCache = " + sys.getStoreOption().getCachedEnabled() + "; file=" + fileCache.getFileName());
			if (fileCache.isCtx()) {
				inputStream = getFileCache().getCloundStream();
			} else {
				if (!sys.getStoreOption().getCachedEnabled()) {
					if (GcsFileCache.bTestCtx) {
						String fileName = GcsFileCache.getTestCloudObject(fileCache.getObjectName(), "InputStream memory");
						inputStream = new FileInputStream(fileName);
					} else {
						getFileCache().deleteCacheFile();
						inputStream = new InputStreamMem(getFileCache().getCloundStream(), true);
					}
				} else {
					inputStream = super.getInputStream();
					if (inputStream != null) {
						return inputStream;
					}
					if (GcsFileCache.bTestCtx) {
						String fileName = GcsFileCache.getTestCloudObject(fileCache.getObjectName(), "InputStream cache");
						inputStream = new FileInputStream(fileName);
					} else {
						// With a null target, downloadFile writes to fileCache.getFileName(),
						// which is the path opened on the next line.
						downloadFile(null);
						inputStream = new FileInputStream(fileCache.getFileName());
					}
				}
			}
		} catch (Exception e) {
			Logger.error("BlobFile::getInputStream: " + e);

		}
		return inputStream;
	}

	/**
	 * Packs bucket, object, a local output path derived from store type and "bucket/object", and
	 * the current cloud length into an ImHelpInfo for CacheFileOutputStream. On any exception it
	 * logs and returns null.
	 */
	public OutputStream getOutputStream(boolean isAppend) {
		try {
			ImHelpInfo info = new ImHelpInfo();
			info.oFile = this;
			info.storeType = getFileCache().getStoreType();
			info.bucketName = getFileCache().getBucketName();
			info.objectName = getFileCache().getObjectName();
			info.fileName = ImUtils.getDataOutFullFile(info.storeType, info.bucketName + "/" + info.objectName);
			info.nEnd = fileCache.getFileLength();
			info.oClient = app.getOption().getConnect();

			CacheFileOutputStream cacheOut = new CacheFileOutputStream(isAppend, info);
			return cacheOut;
		} catch (Exception e) {
			Logger.error("BlobFile::getInputStream: " + e);

		}
		return null;
	}

	public RandomOutputStream getRandomOutputStream(boolean isAppend) {
		return null;
	}

	/**
	 * Only ctx objects get a random-access file; all others get null. With caching on, a cached
	 * superclass file is reused; otherwise a GcsRandomAccessCacheFile is built over the local file
	 * name and a fresh cloud stream. With caching off, a GcsRandomAccessMemoryFile is built from
	 * the cloud stream and the object length. The result stays in randomAccessFile until close
	 * releases it.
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
				if (GcsFileCache.bTestCtx) {
					
					String fileName = GcsFileCache.getTestCloudObject(fileCache.getObjectName(), "RandomCache100");
					randomAccessFile = new GcsRandomAccessCacheFile(fileCache.getFileName(), "rw", new File(fileName).length(), fileCache, new FileInputStream(fileName));
				} else {
					randomAccessFile = new GcsRandomAccessCacheFile(fileCache, getFileCache().getCloundStream());
				}

			} else {
				if (GcsFileCache.bTestCtx) {
					String fileName = GcsFileCache.getTestCloudObject(fileCache.getObjectName(), "MemoryAccessFile100");
					randomAccessFile = new GcsRandomAccessMemoryFile(new FileInputStream(fileName), fileCache, new File(fileName).length());
				} else {
					randomAccessFile = new GcsRandomAccessMemoryFile(
							getFileCache().getCloundStream(), fileCache, getFileCache().getFileLength());
				}
			}
			return randomAccessFile;
		} catch (Exception e) {
			Logger.error("BlobFile.getRandomAccessFile: " + e.getMessage());
			return null;
		}
	}

	public long lastModified() {
		return fileCache.getCloudLastModified();
	}

	/**
	 * Size comes from the cached blob metadata, so it is 0 when the blob could not be fetched.
	 */
	public long size() {
		return fileCache.getFileLength();
	}

	/**
	 * 只关闭打开的流，不删除本地临时文件
	 */
	void close() {
		// Both fields are reset to null so the next read or realyRead obtains fresh sources.
		try {
			Logger.info("GcsFile::close 100...");
			if (randomAccessFile != null) {
				randomAccessFile.close();
				randomAccessFile = null;
			}
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			Logger.info("GcsFile::close 102...");

		} catch (Exception e) {
			Logger.error("blobFile close: " + e.getMessage());
		}
	}

	/**
	 * 重命名
	 */
	public void setFileName(String fileName) {
		fileCache.setFileName(fileName);
	}

	/**
	 * 检查 blobObject 是否存在
	 */
	public boolean exists() {
		try {
			return getFileCache().isBlobExisted();
		} catch (Exception e) {
			Logger.error("BlobFile.exists: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Drops the cache entry keyed "bucket/object", deletes the local copy, then deletes the cloud
	 * object. The returned value is that of the cloud delete alone, since bRet is overwritten.
	 */
	public boolean delete() {
		String storePath = getFileCache().getBucketName() + "/" + getFileCache().getObjectName();
		sys.removeFileCache(storePath);
		boolean bRet = fileCache.deleteLocalFile();
		bRet = getFileCache().delete();
		return bRet;
	}

	/**
	 * A null path means delete. Otherwise the cache entry under the old "bucket/object" key is
	 * removed before the superclass and GcsFileCache moves. Any exception yields false.
	 */
	public boolean move(String path, String opt) {
		boolean bOk = false;
		try {
			if (path == null) {
				bOk = delete();
			} else {
				String storePath = getFileCache().getBucketName() + "/" + getFileCache().getObjectName();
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
	 * Returns true without downloading when the cache marks the file present and the given file
	 * exists, or when checkCacheFileExisted accepts the target. A length of 0 (blob missing or
	 * empty) is an error. In non-append mode an existing target is replaced; append mode does so
	 * only when no target was given. Every failure is logged and rethrown as a generic
	 * download-failure Exception.
	 */
	public boolean downloadFile(File localFile, boolean bAppend) throws Exception {
		boolean bRet = false;
		try {
			if (fileCache == null) {
				throw new Exception("fileCache " + EcloudMessage.get().getMessage("cloud.isnull"));
			}
			if (fileCache.hasExistedWithMark() && localFile != null && localFile.exists()) {
				return true;
			}
			// 检查cloud object是否存在
			String storePath = getFileCache().getBucketName() + "/" + getFileCache().getObjectName();
			long filesize = fileCache.getFileLength();
			if (filesize == 0) {
				throw new RQException(storePath + " " + EcloudMessage.get().getMessage("cloud.not.existed"));
			}
			// 检查文件是否已被下载
			boolean bDel = false;
			if (!bAppend) {
				if (localFile == null) {
					localFile = new File(fileCache.getFileName());
				}
				if (checkCacheFileExisted(localFile)) {
					getFileCache().downloadFinished();
					return true;
				}
				if (localFile.exists()) {
					bDel = localFile.delete();
					if (bDel == false) Logger.warn(localFile.getAbsoluteFile() + " is deleted false.");
				}
			} else {
				if (localFile == null) {
					localFile = new File(fileCache.getFileName());
					if (checkCacheFileExisted(localFile)) {
						return true;
					}
					if (localFile.exists()) {
						bDel = localFile.delete();
						if (bDel == false) Logger.warn(localFile.getAbsoluteFile() + " is deleted false...");
					}
				}
			}

			ImUtils.mkdirPath(localFile.getParent());

			// 通过connect连接对象下载
			GcsConnect conn = app.getOption().getConnect();
			bRet = conn.download(storePath, localFile, bAppend);
			if (bRet) {
				// If the download went somewhere other than the cache's data file, the cache is
				// pointed at the new file before being marked finished.
				if (!fileCache.getDataFile().getAbsolutePath().equalsIgnoreCase(localFile.getAbsolutePath())) {
					fileCache.setLocalFile(localFile);
				}
				getFileCache().downloadFinished();
			}
			return bRet;
		} catch (Exception e) {
			Logger.error("Blob Download: ", e);
			throw new Exception("Blob " + EcloudMessage.get().getMessage("cloud.download.false"));
		}
	}

	public void realyRead(long startBlockNo, int count) {
		fileCache.realyRead(startBlockNo, count);
	}

	/**
	 * Reads count bytes at pos, clipped to size(). For example, size 100, pos 90 and count 20 give
	 * count 10 and a 10-byte buffer. If pos exceeds size, count turns negative, the allocation
	 * throws, and null is returned after logging. The loop ends when nLen reaches 0 or the source
	 * returns 0 or -1.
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
			// A ctx object seeks its random-access file. Any other object reopens the input stream
			// and skips pos bytes.
			if (fileCache.isCtx()) {
				if (randomAccessFile == null) {
					randomAccessFile = getRandomAccessFile();
				}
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

			// 一次读完文件后，关闭打开的流
			close();
			return buf;
		} catch (Exception e) {
			Logger.error("BlobFile read: ", e);
		}
		return null;
	}


}
