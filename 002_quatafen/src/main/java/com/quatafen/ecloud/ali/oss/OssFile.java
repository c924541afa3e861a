/*
 * Exposes one object in Alibaba Cloud OSS as a CacheFile, and picks how its bytes are served from
 * the cache setting and from whether the cache reports a ctx object. Building an OssFile registers
 * it on its OssFileCache. The cache then pulls blocks through getRandomAccessFile or
 * getInputStream and releases them with close. Ctx objects are read through a random-access
 * wrapper that is cache-backed or memory-backed. Other objects are streamed straight from the
 * cloud or downloaded once into the local cache file. Size, time, existence, delete and move are
 * delegated to the OssFileCache and its OssConnect.
 */
package com.quatafen.ecloud.ali.oss;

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

public class OssFile extends CacheFile {
	/**
	 * The store provider's app is cast to OssCacheSystem when the object is built, so a provider
	 * of any other kind makes construction throw ClassCastException.
	 */
	private CacheSystem sys = ImUtils.getCacheSystem();
	private OssCacheSystem app = (OssCacheSystem) sys.getStoreProvider()
			.getApp();

	public OssFile(FileCache fc) {
		this(fc, null);
	}

	public OssFile(FileCache fc, String charset) {
		// The back-link lets OssFileCache.realyRead call this object's readers and close, so fc
		// must be an OssFileCache.
		super(fc, charset);
		((OssFileCache) fc).setCloudFile(this);
	}

	// 获取私网的FileCache
	public OssFileCache getFileCache() {
		return (OssFileCache) fileCache;
	}

	// 表达式引擎获取私网文件数据时相用inputStream
	public InputStream getInputStream() {
		try {
			if (fileCache.isCtx()) {// 判断是否是私网byte[]的ctx文件
				// Ctx objects return a content stream fetched again from the cloud on every call.
				inputStream = getFileCache().getCloundStream();
			} else { // 一般文件的InputStream访问
				// With caching off, any local cache copy is removed and the object is streamed
				// directly, buffered at ten blocks: a 64 KB block buffer gives a 640 KB stream
				// buffer.
				if (!sys.getStoreOption().getCachedEnabled()) {
					getFileCache().deleteCacheFile();
					inputStream = new BufferedInputStream(getFileCache()
							.getCloundStream(), sys.getBlockBufferSize() * 10);
				} else {
					// With caching on, a local stream from the base class is reused when there is
					// one; otherwise downloadFile(null) fills the cache file name, which is then
					// opened.
					inputStream = super.getInputStream();
					if (inputStream != null)
						return inputStream;
					downloadFile(null); // 下载文件到本地
					inputStream = new FileInputStream(fileCache.getFileName());
				}
			}
		} catch (Exception e) {
			// Errors are only logged, so the caller may get null or a stale stream.
			Logger.error("OssFile::getInputStream: " + e);
		}
		return inputStream;
	}

	/**
	 * Builds the upload context from the store type, the bucket/object path (which also gives the
	 * local data file), the current length as nEnd and the shared connection. The
	 * CacheFileOutputStream does the writing, and null is returned if any step throws.
	 */
	public OutputStream getOutputStream(boolean isAppend) {
		try {
			ImHelpInfo info = new ImHelpInfo();
			info.oFile = this;
			info.storeType = getFileCache().getStoreType();
			info.bucketName = getFileCache().getBucketName();
			info.objectName = getFileCache().getObjectName();
			info.fileName = ImUtils.getDataOutFullFile(info.storeType,
					info.bucketName + "/" + info.objectName);
			info.nEnd = fileCache.getFileLength();
			info.oClient = app.getOption().getConnect();
			CacheFileOutputStream cacheOut = new CacheFileOutputStream(isAppend,
					info);
			return cacheOut;
		} catch (Exception e) {
			Logger.error("OssFile::getInputStream: " + e);
			return null;
		}
	}

	public RandomOutputStream getRandomOutputStream(boolean isAppend) {
		// Random writes are not offered for OSS objects; this always returns null.
		return null;
	}

	/**
	 * Only ctx objects get random access; any other object gets null. When OssFileCache.bTestCtx
	 * is set, a local file chosen by getTestCloudObject replaces the cloud stream in either mode.
	 */
	public RandomAccessFile getRandomAccessFile() {
		try {
			if (!fileCache.isCtx())
				return null;
			if (sys.getStoreOption().getCachedEnabled()) {
				randomAccessFile = super.getRandomAccessFile();
				if (randomAccessFile != null)
					return randomAccessFile;
				if (OssFileCache.bTestCtx) {
					String fileName = OssFileCache.getTestCloudObject(
							fileCache.getObjectName(), "RandomCache100");
					randomAccessFile = new OssRandomAccessCacheFile(fileCache,
							new FileInputStream(fileName));
				} else {
					randomAccessFile = new OssRandomAccessCacheFile(fileCache,
							getFileCache().getCloundStream());
				} 
			} else { // 不做cache，直接内存模式访问
				if (OssFileCache.bTestCtx) {
					String fileName = OssFileCache.getTestCloudObject(
							fileCache.getObjectName(), "MemoryAccess100");
					randomAccessFile = new OssRandomAccessMemoryFile(
							new FileInputStream(fileName), fileCache,
							fileCache.getFileLength());
				} else {
					randomAccessFile = new OssRandomAccessMemoryFile(
							getFileCache().getCloundStream(), fileCache,
							getFileCache().getFileLength());
				}
			}
			return randomAccessFile;
		} catch (Exception e) {
			Logger.error("OssFile.getRandomAccessFile: " + e.getMessage());
			return null;
		}
	}

	public long lastModified() {
		return fileCache.getCloudLastModified();
	}

	public long size() {
		return fileCache.getFileLength();
	}

	/**
	 * Package-private, called from read and from OssFileCache.realyRead's finally. Each reader is
	 * nulled after closing so the next read opens a new one; the first close that throws stops the
	 * rest and is logged.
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
			Logger.error("Oss close: " + e.getMessage());
		}
	}

	public void setFileName(String fileName) {
		fileCache.setFileName(fileName);
	}

	public boolean exists() {
		// True only when a HEAD lookup returns metadata; lookup failures count as absent.
		try {
			if (getFileCache().getObjectHead() != null)
				return true;
			return false;
		} catch (Exception e) {
			Logger.error("OssFile.exists: " + e.getMessage());
			return false;
		}
	}

	public boolean delete() {
		// Evicts the bucket/object entry from the cache system and drops the local copy before the
		// cloud delete; the returned value comes from the cloud delete alone.
		String storePath = getFileCache().getBucketName() + "/"
				+ getFileCache().getObjectName();
		sys.removeFileCache(storePath);
		boolean bRet = fileCache.deleteLocalFile();
		bRet = getFileCache().delete();
		return bRet;
	}

	public boolean move(String path, String opt) {
		boolean bOk = false;
		try {
			// A null target means delete. Otherwise the cache entry is evicted and the local
			// record renamed before the cloud copy-and-delete, and any exception yields false.
			if (path == null) {
				bOk = delete();
			} else {
				String storePath = getFileCache().getBucketName() + "/"
						+ getFileCache().getObjectName();
				sys.removeFileCache(storePath);
				super.move(path, opt); // 修改本地信息

				bOk = getFileCache().move(path, opt); // 修改云端信息
			}
		} catch (Exception e) {
			Logger.error("move: " + e.getMessage());
		}
		return bOk;
	}

	public boolean downloadFile(File localFile) throws Exception {
		return downloadFile(localFile, false);
	}

	// 下载aliyun对象到本地文件
	public boolean downloadFile(File localFile, boolean bAppend)
			throws Exception {
		boolean bRet = false;
		try {
			if (fileCache == null)
				throw new Exception("fileCache "
						+ EcloudMessage.get().getMessage("cloud.isnull"));
			// A cache marked complete together with an existing target means there is nothing to
			// fetch.
			if (fileCache.hasExistedWithMark() && localFile != null
					&& localFile.exists())
				return true;
			String bucketName = getFileCache().getBucketName();
			String objectName = getFileCache().getObjectName();
			String storePath = bucketName + "/" + objectName;
			long filesize = fileCache.getFileLength();
			// A length of zero is treated as a missing object and aborts the download.
			if (filesize == 0)
				throw new Exception(storePath + " "
						+ EcloudMessage.get().getMessage("cloud.not.existed"));
			boolean bDel = false;
			// In overwrite mode an old target is deleted so the download writes a new file; if
			// another caller already finished it, only the completion mark is recorded.
			if (!bAppend) {
				if (localFile == null)
					localFile = new File(fileCache.getFileName());
				// 下载前再判断一次本地缓存文件是否已存在，以便在并发访问中只处理一次

				if (checkCacheFileExisted(localFile)) {
					getFileCache().downloadFinished();
					return true;
				}
				if (localFile.exists())
					bDel = localFile.delete();
			} else if (localFile == null) { // localFile为空，表示下载到fileCache.getFileName()
				localFile = new File(fileCache.getFileName());
				if (checkCacheFileExisted(localFile))
					return true;
				if (localFile.exists())
					bDel = localFile.delete();
			}
			ImUtils.mkdirPath(localFile.getParent()); // 测试时有不存在
			OssConnect c = app.getOption().getConnect();
			bRet = c.download(bucketName, objectName, localFile, bAppend);
			// On success, a target that differs case-insensitively from the cache's data file
			// becomes the cache's local file, and only then is completion recorded.
			if (bRet) {
				if (!fileCache.getDataFile().getAbsolutePath()
						.equalsIgnoreCase(localFile.getAbsolutePath()))
					fileCache.setLocalFile(localFile);
				getFileCache().downloadFinished(); // 下载成功才记录数据信息
			}
			return bRet;
		} catch (Exception e) {
			Logger.error("Oss Download: ", e);
			// Every failure, including the early checks above, is logged and rethrown as a generic
			// download failure.
			throw new Exception("OssObject "
					+ EcloudMessage.get().getMessage("cloud.download.false"));
		}
	}

	public void realyRead(long startBlockNo, int count) {
		fileCache.realyRead(startBlockNo, count);
	}

	/**
	 * Returns count bytes from pos, clipped at the object end: size 100, pos 90, count 20 gives a
	 * 10-byte buffer. Ctx objects seek the random-access reader; others get a stream that skips
	 * pos bytes. The loop reads until the buffer is full or the source ends. Both readers are
	 * closed afterwards, so each call reopens them, and null is returned on any error.
	 */
	public byte[] read(long pos, long count) {
		try {
			int off = 0, nRead = 0;
			if (pos > size())
				Logger.error("pos:" + pos + " has more than " + size());
			if (pos + count > size())
				count = size() - pos;
			int nLen = (int) count;
			byte[] buf = new byte[nLen];
			if (fileCache.isCtx()) {
				if (randomAccessFile == null)
					randomAccessFile = getRandomAccessFile();
				if (pos > 0)
					randomAccessFile.seek(pos);
				while ((nRead = randomAccessFile.read(buf, off, nLen)) > 0) {
					off += nRead;
					nLen -= nRead;
					pos += nRead;
				}
			} else {
				inputStream = null;
				inputStream = getInputStream();
				ImUtils.skip(inputStream, pos);
				while ((nRead = inputStream.read(buf, off, nLen)) > 0) {
					off += nRead;
					nLen -= nRead;
					pos += nRead;
				}
			}
			close();
			return buf;
		} catch (Exception e) {
			Logger.error("OssFile read: ", e);
			return null;
		}
	}
}
