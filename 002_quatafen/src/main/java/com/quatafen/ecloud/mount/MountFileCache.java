/*
 * Holds the state of one object under a mounted root: the mounted file (cloudFile), a local cache
 * file, block bookkeeping and a count of users. The constructors resolve the object name against
 * the connection's root path, and the first also builds BlockData from the mounted file's size and
 * time. Length, time, existence, delete and move all act on the mounted file through java.io.File.
 * inc and dec count users so that clear and close release the cache only at zero. realyRead reads
 * blocks through the MountFile registered with setBlobFile.
 */
package com.quatafen.ecloud.mount;

import com.quatafen.common.Logger;
import com.quatafen.dm.BaseRecord;
import com.quatafen.ecloud.env.BlockData;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.ImUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.crypto.Cipher;

public class MountFileCache extends FileCache {
	private MountConnect connect;
	private File cloudFile;
	/**
	 * Back-reference set by the MountFile constructor; realyRead depends on it being set.
	 */
	private MountFile nfsFile;
	private MountOption storeOption;

	/**
	 * Number of current users, changed by inc and dec; clear and close act only when it is zero.
	 */
	protected int nUsedSize;

	/**
	 * One leading slash is stripped, so "/a/b.ctx" becomes object "a/b.ctx", and the ".ctx" suffix
	 * marks it as ctx. The local cache path comes from the type and the stripped path. Failures,
	 * including a zero size from createBlockData, are only logged, so the instance can be left
	 * without connect, cloudFile or blockData.
	 */
	public MountFileCache(StoreOption so, String storePath) {
		storeOption = (MountOption) so;

		if (storePath.startsWith("/")) {
			storePath = storePath.substring(1);
		}
		objectName = storePath;
		bucketName = storeOption.getConnect().getRootPath();

		try {
			nUsedSize = 0;
			storeType = so.getType();
			bTypeCtx = objectName.toLowerCase().endsWith(".ctx");
			connect = storeOption.getConnect();
			if (connect == null) {
				throw new Exception("BlobConnection " + EcloudMessage.get().getMessage("cloud.isnull"));
			}

			cloudFile = connect.getNfsFile(objectName);
			fileName = ImUtils.getDataOutFullFile(storeOption.getType(), storePath);
			localFile = new File(fileName);
			ImUtils.mkdirPath(localFile.getParent());

			createBlockData();
		} catch (Exception e) {
			Logger.error("FileCache: " + e.getMessage());
			if (String.valueOf(e.getMessage()).indexOf("Status Code: 404") > 0) {
				Logger.error("FileCache BlobObject " + objectName + " not existed.");
			}
		}
	}

	/**
	 * Used when the local file name is already known. The object name joins the given bucket and
	 * object, while bucketName becomes the connection's root path, and the ctx flag comes from the
	 * local file name. Creates both parent folders and adds a cache-manager record if none exists.
	 * No BlockData is built here.
	 */
	public MountFileCache(MountOption so, String bucketName, String objectName, String localFileName) {
		storeOption = so;
		this.bucketName = so.getConnect().getRootPath();
		this.objectName = ImUtils.getStorePath(bucketName, objectName);
		if (this.objectName.startsWith(("/"))) {
			this.objectName = this.objectName.substring(1);
		}

		fileName = localFileName;
		storeType = so.getType();
		try {
			bTypeCtx = fileName.toLowerCase().endsWith(".ctx");
			localFile = new File(fileName);

			ImUtils.mkdirPath(localFile.getParent());
			connect = storeOption.getConnect();
			if (connect == null) {
				throw new Exception("BlobConnection " + EcloudMessage.get().getMessage("cloud.isnull"));
			}

			cloudFile = connect.getNfsFile(this.objectName);
			File parent = cloudFile.getParentFile();
			if (!parent.exists())
				parent.mkdirs();

			BaseRecord r = cacheMgr.getRecord(this.bucketName, this.objectName);
			if (r == null)
				cacheMgr.addRecord(storeOption.getType(), this.bucketName, this.objectName, localFileName,
						System.currentTimeMillis());
		} catch (Exception e) {
			Logger.error("FileCache2: ", e);
		}
	}

	/**
	 * Size and time come from the mounted file when it exists, otherwise from the local file; a
	 * size of 0 or less throws. For a ctx object with caching on and no local file yet, block
	 * state is reset, a record is saved and an empty local file is created. Any ciphers from the
	 * cache system are attached to the block data.
	 */
	public void createBlockData() throws Exception {
		long fileSize = 0;
		long nCloudTime = 0;
		if (getNfs3File(false) != null && isBlobExisted()) { // blob对象
			fileSize = getFileLength();
			nCloudTime = getLastModified();
			cloudLastModified = nCloudTime;
		} else {
			fileSize = localFile.length();
			nCloudTime = localFile.lastModified();
		}
		if (fileSize <= 0) {
			throw new Exception("BlobObject " + EcloudMessage.get().getMessage("cloud.get.false"));
		}

		blockData = new BlockData(this, fileSize, nCloudTime, fileName);
		{
			if (localFile.exists() == false && bTypeCtx && getOption().getCachedEnabled()) { // 不存在，创建空rasf
				resetBlockData();
				saveRecord(System.currentTimeMillis());
				RandomAccessFile raf = ImUtils.createFileWithSize(localFile, 0, "rw");
				raf.close();
			}
		}
		Cipher[] cliper = ImUtils.getCacheSystem().getCiphers();
		if (cliper != null) {
			blockData.setCliperDes(cliper);
		}
	}

	public void setConnect(MountConnect connect) {
		this.connect = connect;
	}

	/**
	 * Resolves the mounted file lazily, or again when bReset is true; a null result is logged and
	 * returned as null.
	 */
	public File getNfs3File(boolean bReset) {
		try {
			if (cloudFile == null || bReset == true)
				cloudFile = connect.getNfsFile(objectName);
			if (cloudFile == null) {
				throw new Exception("cloudFile " + EcloudMessage.get().getMessage("cloud.isnull"));
			}
		} catch (Exception e) {
			Logger.error("getObject: " + e.getMessage());
		}
		return cloudFile;
	}

	/**
	 * Opens a new FileInputStream on every call, which the caller must close; returns null when
	 * the mounted file is missing.
	 */
	public InputStream getCloundStream() {
		try {
			if (cloudFile == null || !cloudFile.exists()) {
				return null;
			}
			return new FileInputStream(cloudFile);
		} catch (Exception e) {
			Logger.error("getObject: " + e.getMessage());
		}
		return null;
	}

	public MountOption getOption() {
		return storeOption;
	}

	public boolean isBlobExisted() throws Exception {
		if (cloudFile != null && cloudFile.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Gives 0 without a mounted file; File.length also gives 0 for a missing file, and
	 * downloadFile treats 0 as not existing.
	 */
	public long getFileLength() {
		try {
			if (cloudFile == null)
				return 0;

			return cloudFile.length();
		} catch (Exception e) {
			Logger.error("NfsFileCache.getFileLength: " + e.getMessage());
		}

		return 0;
	}

	/**
	 * When cloudFile is null, the resulting exception is caught and the local file's time is used
	 * instead.
	 */
	public long getLastModified() {
		try {
			return cloudFile.lastModified();
		} catch (Exception e) {
			Logger.error("BlobFileCache.getLastModified: " + e.getMessage());
		}

		return localFile.lastModified();
	}

	/**
	 * Acts only when the mounted file exists. After the delete attempt, the cloud time is reset to
	 * 0 and the ctx flag is cleared, whatever the delete returned.
	 */
	public boolean delete() {
		boolean bDel = false;
		try {
			if (!isBlobExisted()) {
				Logger.warning(ImUtils.getStorePath(bucketName, objectName) + " not exited.");
				return bDel;
			}
			bDel = cloudFile.delete();
			cloudLastModified = 0;
			bTypeCtx = false;
		} catch (Exception e) {
			Logger.error("BlobFileCache.delete: " + e);
		}
		return bDel;
	}

	/**
	 * A null path deletes and returns true. Otherwise the mounted file is renamed to the location
	 * given by getNfsFileName(path), creating its parent first. On success the cache record is
	 * moved: the old key is removed and a new one is added under path, with the destination as its
	 * file name.
	 */
	public boolean move(String path, String opt) {
		boolean bRet = false;
		if (path == null) {
			bRet = true;
			delete();
		} else {
			try {
				String dstObject = connect.getNfsFileName(path);
				File dstParent = new File(dstObject).getParentFile();
				ImUtils.mkdirPath(dstParent);

				bRet = cloudFile.renameTo(new File(dstObject));
				if (bRet) {
					cacheMgr.delRecord(bucketName, objectName);
					cacheMgr.addRecord(storeOption.getType(), bucketName, path, dstObject, System.currentTimeMillis());
				}
			} catch (Exception e) {
				Logger.error("BlobFileCache.move: " + e.getMessage());
			}
		}

		return bRet;
	}

	public boolean copyNfs3File(File srcFile, String dstKey) throws Exception {
		try {
			File dstFile = connect.getNfsFile(dstKey);
			ImUtils.mkdirPath(dstFile.getParent());
			return connect.copyNfs3File(srcFile, dstFile);

		} catch (Exception e) {
			Logger.error("BlobFileCache copyBucketObject: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Removes the local cache file only while no user holds it.
	 */
	void clear() {
		if (nUsedSize == 0) {
			deleteCacheFile();
		}
	}

	public synchronized void inc() {
		++nUsedSize;
	}

	public synchronized void dec() {
		if (nUsedSize > 0) {
			--nUsedSize;
		}
	}

	/**
	 * With users still counted, blockData is kept; true is returned either way, and false only
	 * after an exception.
	 */
	@Override
	public synchronized boolean close() {
		try {
			if (nUsedSize == 0) {
				if (blockData != null) {
					super.close();
				}
			}
			return true;
		} catch (Exception e) {
			Logger.error("FileCache::close: ", e);
		}
		return false;
	}

	/**
	 * Forces the count to zero so that close releases the block data whatever inc and dec left
	 * behind.
	 */
	public void closeEx() {
		nUsedSize = 0;
		close();
	}

	public void downloadFinished() {
		super.downloadFinished(storeOption.getCachedEnabled());
	}

	public void setBlobFile(MountFile file) {
		nfsFile = file;
	}

	/**
	 * Reads count blocks starting at startBlockNo through nfsFile and then discards the buffer. A
	 * count of -1 means every block. With 10 blocks, start 8 and count 5, count is clipped to 2.
	 * The byte offset is startBlockNo times the block buffer size. The finally block closes
	 * nfsFile's handles even on the early returns.
	 */
	public void realyRead(long startBlockNo, int count) {
		try {
			int nFileBlock = blockData.getFileBlockSize();
			if (startBlockNo >= nFileBlock) {
				Logger.warn("startBlockNo: " + startBlockNo + " >= fileBlock: " + nFileBlock);
				return;
			}
			if (count == -1) { // 下载整个文件
				count = nFileBlock;
			}
			if (startBlockNo + count > nFileBlock) {
				count = nFileBlock - (int) startBlockNo;
			}
			int nRead = 0;
			int nBlockSize = ImUtils.getCacheSystem().getBlockBufferSize();
			byte buf[] = new byte[nBlockSize];
			long nStart = startBlockNo * nBlockSize;

			if (isCtx()) {
				RandomAccessFile raf = nfsFile.getRandomAccessFile();
				if (nStart > raf.length())
					return;
				if (nStart > 0) {
					raf.seek(nStart);
				}

				for (int i = 0; i < count; i++) {
					nRead = raf.read(buf, 0, nBlockSize);
				}
			} else {
				InputStream ist = nfsFile.getInputStream();
				if (nStart > nfsFile.size())
					return;
				if (nStart > 0) {
					ist.skip(nStart);
				}
				for (int i = 0; i < count; i++) {
					nRead = ist.read(buf, 0, nBlockSize);
				}
			}

			buf = null;
		} catch (Exception e) {
			Logger.error("FileCache.realyRead: ", e);
		} finally {
			nfsFile.close();
		}
	}

	// Test switch: when set, cloud objects are read from fixed local sample files
	public static boolean bTestCtx = false;

	public static String getTestCloudObject(String objectKey, String loaderInfo) {
		String fileName = "H:/dev/data/3all.ctx";
		if (objectKey.endsWith("all.ctx")) {
			fileName = "H:/dev/data/3all.ctx";
		} else if (objectKey.endsWith("all_row.ctx")) {
			fileName = "H:/dev/data/3all_row.ctx";
		} else if (objectKey.endsWith("all_row.ctx__idx")) {
			fileName = "H:/dev/data/3all_row.ctx__idx";
		} else if (objectKey.endsWith("attach_all_dt.ctx")) {
			fileName = "H:/dev/data/attach_all_dt.ctx";
		} else if (objectKey.endsWith("attach_all_dt_row.ctx")) {
			fileName = "H:/dev/data/attach_all_dt_row.ctx";
		} else if (objectKey.endsWith("attach_all_dt_row.ctx__idx")) {
			fileName = "H:/dev/data/attach_all_dt_row.ctx__idx";
		} else if (objectKey.endsWith("all_10g.ctx")) {
			fileName = "H:/dev/data/all_10g.ctx";
		} else if (objectKey.endsWith("all_10g_row.ctx")) {
			fileName = "H:/dev/data/all_10g_row.ctx";
		} else if (objectKey.endsWith("all_10g_row.ctx__idx")) {
			fileName = "H:/dev/data/all_10g_row.ctx__idx";
		} else if (objectKey.endsWith("all_dt_row.ctx__idx")) {
			fileName = "H:/dev/data60/all_dt_row.ctx__idx";
		} else if (objectKey.endsWith("all_dt.ctx")) {
			fileName = "H:/dev/data60/all_dt.ctx";
		} else if (objectKey.endsWith("all_dt_row.ctx")) {
			fileName = "H:/dev/data60/all_dt_row.ctx";
		}

		System.out.println(loaderInfo + " = " + fileName);
		return fileName;
	}

}
