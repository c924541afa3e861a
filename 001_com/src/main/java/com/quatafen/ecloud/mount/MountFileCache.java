/*
 * Keeps a local cache of a file that lives on a mounted NFS path, tracking which fixed-size blocks
 * have been copied into it. A constructor resolves the remote file through the MountConnect taken
 * from the MountOption and works out the local cache path. The first constructor also builds the
 * block map at once through createBlockData, while the second one registers the object with the
 * cache manager. realyRead copies a range of blocks from the MountFile set through setBlobFile
 * into the local file. inc and dec keep a reference count that close and clear check before giving
 * up block data or the cache file.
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
import org.apache.commons.io.IOUtils;

/**
 * 云对象文件缓存类
 *
 */
public class MountFileCache extends FileCache {
	private MountConnect connect;
	private File cloudFile; //nfs3文件
	private MountFile nfsFile; // 获得的mount文件对象
	private MountOption storeOption; // 配置参数
	
	/**
	 * Reference count of current users; close and clear act only when it is 0.
	 */
	protected int nUsedSize; //当前被引用的次数

	public MountFileCache(StoreOption so, String storePath) {
		storeOption = (MountOption)so;
		// Object names are kept relative to the root, so "/a/b.ctx" becomes "a/b.ctx".
		if (storePath.startsWith("/"))
			storePath = storePath.substring(1);
		
		this.objectName = storePath;
		this.bucketName = MountConnect.getRootPath();
		
		try {
			nUsedSize = 0;
			storeType = so.getType();
			// Only names ending in ".ctx" get a preallocated local file and random-access block
			// copying.
			bTypeCtx = this.objectName.toLowerCase().endsWith(".ctx");
			connect = storeOption.getConnect();
			if (connect == null) {
				throw new Exception("BlobConnection " + EcloudMessage.get().getMessage("cloud.isnull"));
			}

			cloudFile = connect.getNfsFile(this.objectName);
			// The local cache path is derived from the store type and the relative path, and its
			// directory is created before any block is written.
			fileName = ImUtils.getDataOutFullFile(storeOption.getType(), storePath);
			localFile = new File(fileName);
			ImUtils.mkdirPath(localFile.getParent());
			
			createBlockData();
		} catch (Exception e) {
			Logger.error("FileCache: " + e.getMessage());
			// A message containing the 404 status gets an extra not-existed line, but only when
			// that text does not start the message.
			if (e.getMessage().indexOf("Status Code: 404") > 0) {
				Logger.error("FileCache BlobObject " + objectName + " not existed.");
			}
		}
	}

	/**
	 * Unlike the first constructor, this one does not build block data; it creates the remote
	 * parent directories and registers a cache record.
	 */
	public MountFileCache(MountOption so, String bucketName, String objectName, String localFileName) {
		this.storeOption = so;
		this.bucketName = MountConnect.getRootPath();
		// The given bucket is folded into the object path, while the bucketName field always holds
		// the mount root.
		this.objectName = ImUtils.getStorePath(bucketName, objectName);
		
		if (this.objectName.startsWith("/")) {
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
			if (!parent.exists()) {
				parent.mkdirs();
			}

			BaseRecord r = cacheMgr.getRecord(this.bucketName, this.objectName);
			// A record is added only when none exists yet, stamped with the current time, so
			// reopening the same object keeps its old record.
			if (r == null) {
				cacheMgr.addRecord(storeOption.getType(), this.bucketName, this.objectName, localFileName, System.currentTimeMillis());
			}
		} catch (Exception e) {
			Logger.error("FileCache2: ", e);
		}
	}
	
	/**
	 * Takes size and modification time from the remote file when it resolves and exists, and
	 * otherwise from the local copy. A size of 0 throws, so an empty or absent file never gets
	 * block data.
	 */
	public void createBlockData() throws Exception {
		long fileSize = 0, nCloudTime = 0;
		if (getNfs3File(false) == null || !isBlobExisted()) {
			// 本地
			fileSize = localFile.length();
			nCloudTime = localFile.lastModified();
		} else {
			fileSize = getFileLength();
			nCloudTime = getLastModified();
			this.cloudLastModified = nCloudTime;
		}

		if (fileSize <= 0) {
			throw new Exception("BlobObject " + EcloudMessage.get().getMessage("cloud.get.false"));
		}

		blockData = new BlockData(this, fileSize, nCloudTime, fileName);
		// For a ctx file with caching on and no local copy, the marks are reset, the record is
		// saved, and a file of full size is created, so that blocks can later be written at their
		// own offsets.
		if (!localFile.exists() && bTypeCtx && getOption().getCachedEnabled()) {
			// 本地缓存文件不存在时，重置块数据并创建同样大小的本地文件
			resetBlockData();
			saveRecord(System.currentTimeMillis());

			RandomAccessFile raf = ImUtils.createFileWithSize(localFile, fileSize, "rw");
			raf.close();
		}

		// Ciphers come from the cache system and are attached only when present.
		Cipher[] cliper = ImUtils.getCacheSystem().getCiphers();
		if (cliper != null) {
			blockData.setCliperDes(cliper);
		}
	}

	/**
	 * 设置连接
	 * 
	 * @param connect
	 */
	public void setConnect(MountConnect connect) {
		this.connect = connect;
	}
	
	/**
	 * 获得NFS3文件
	 * 
	 * @return
	 */
	public File getNfs3File(boolean bReset) {
		// Passing true forces the remote path to be resolved again. A failure is only logged, so
		// callers must still handle a null result.
		try {
			if (cloudFile == null || bReset) {
				cloudFile = connect.getNfsFile(objectName);
			}

			if (cloudFile == null) {
				throw new Exception("cloudFile " + EcloudMessage.get().getMessage("cloud.isnull"));
			}
		} catch (Exception e) {
			Logger.error("getObject: " + e.getMessage());
		}

		return cloudFile;
	}

	/**
	 * 直接读取NFS3中的文件为输入流
	 * 
	 * @return
	 */
	public InputStream getCloundStream() {
		// Returns null for a remote file that is unresolved or absent, and also when opening
		// fails.
		try {
			if (cloudFile == null) {
				return null;
			} else {
				if (!cloudFile.exists()) {
					return null;
				}
			}

			return new FileInputStream(cloudFile);
		} catch (Exception e) {
			Logger.error("getObject: " + e.getMessage());
		}

		return null;
	}

	/**
	 * 获得配置
	 * 
	 * @return
	 */
	public MountOption getOption() {
		return storeOption;
	}

	/**
	 * cloud对象是否存在
	 */
	public boolean isBlobExisted() throws Exception {
		if (cloudFile != null) {
			if (cloudFile.exists())
				return true;
		}

		return false;
	}
	
	/**
	 * 获得文件长度
	 * 
	 * @return
	 */
	@Override
	public long getFileLength() {
		// A missing remote reference gives length 0, which makes createBlockData reject the file.
		try {
			if (cloudFile == null) {
				return 0;
			} else {
				return cloudFile.length();
			}
		} catch (Exception e) {
			Logger.error("NfsFileCache.getFileLength: " + e.getMessage());
		}
		return 0;
	}
	
	/**
	 * 返回云对象的最后修改时间
	 * 
	 */
	public long getLastModified() {
		try {
			// If the remote reference is unusable, the local file's time is used instead.
			return cloudFile.lastModified();
		} catch (Exception e) {
			Logger.error("BlobFileCache.getLastModified: " + e.getMessage());
			return localFile.lastModified();
		}
	}

	public boolean delete() {
		boolean bDel = false;

		try {
			// An absent remote file is only logged and reported as false.
			if (!isBlobExisted()) {
				Logger.warning(ImUtils.getStorePath(bucketName, objectName) + " not exited.");
				return bDel;
			}
			bDel = cloudFile.delete();
			// After a delete attempt, the cloud time is cleared and the ctx flag is dropped
			// whether or not the delete succeeded.
			this.cloudLastModified = 0;
			bTypeCtx = false;
		} catch (Exception e) {
			Logger.error("BlobFileCache.delete: " + e);
		}

		return bDel;
	}

	public boolean move(String path, String opt) {
		boolean bRet = false;
		// A null target means delete; the result is true whatever delete returns.
		if (path == null) {
			bRet = true;
			delete();
			return bRet;
		}

		try {
			// The target is mapped to its mount path, and its parent directories are created so
			// the rename can succeed.
			String dstObject = connect.getNfsFileName(path);
			File dstParent = (new File(dstObject)).getParentFile();
			ImUtils.mkdirPath(dstParent);

			// The cache record is moved to the new path only when renameTo succeeds.
			bRet = cloudFile.renameTo(new File(dstObject));
			if (bRet) {
				cacheMgr.delRecord(bucketName, objectName);
				// The new record stores the mount path of the target as its file name.
				cacheMgr.addRecord(storeOption.getType(), bucketName, path, dstObject, System.currentTimeMillis());
			}
		} catch (Exception e) {
			Logger.error("BlobFileCache.move: " + e.getMessage());
		}

		return bRet;
	}

	/**
	 * Resolves dstKey under the mount and creates its parents, then lets the connection copy. Any
	 * failure is logged and returns false.
	 */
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
	
	void clear() {
		// The cache file is removed only while no user holds a reference.
		if (nUsedSize == 0) {
			deleteCacheFile();
		}
	}

	public synchronized void inc() {
		nUsedSize++;
	}

	public synchronized void dec() {
		// Never goes below zero, so extra dec calls are harmless.
		if (nUsedSize > 0) nUsedSize--;
	}

	@Override
	public synchronized boolean close() {
		try {
			// Returns true even when the close is skipped because references remain or no block
			// data exists.
			if (nUsedSize == 0 && blockData != null) 
				super.close();
			
			return true;
		} catch (Exception e) {
			Logger.error("FileCache::close: ", e);
		}
		
		return false;
	}

	public void closeEx() {
		// Forces the count to zero so the close really happens.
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
	 * Copies blocks from the remote file into the local cache at the same offsets. With 10 blocks
	 * in the file, start 8 and count 5, count is cut to 2; a count of -1 means every block from
	 * start to the end. The offset is start times the block buffer size.
	 */
	@Override
	public void realyRead(long startBlockNo, int count) {
		try {
			int nFileBlock = blockData.getFileBlockSize();
			if (startBlockNo >= nFileBlock) {
				Logger.warn("startBlockNo: " + startBlockNo + " >= fileBlock: " + nFileBlock);
				return;
			}

			if (count == -1) {
				count = nFileBlock;
			}

			if ((startBlockNo + count) > nFileBlock) count = nFileBlock - (int) startBlockNo;
			int nRead = 0;
			int nBlockSize = ImUtils.getCacheSystem().getBlockBufferSize();
			byte[] buf = new byte[nBlockSize];
			long nStart = startBlockNo * nBlockSize;
			RandomAccessFile localRaf = new RandomAccessFile(localFile, "rw");
			try {
			if (isCtx()) {
				RandomAccessFile raf = nfsFile.getRandomAccessFile();
				// An early return here still runs the finally, so both files are closed.
				if (nStart > raf.length()) return;
				
				if (nStart > 0) {
					raf.seek(nStart);
					localRaf.seek(nStart);
				}
	
				for (int i = 0; i < count; ++i) {
					nRead = raf.read(buf, 0, nBlockSize);
					localRaf.write(buf, 0, nRead);
				}
			} else {
				InputStream ist = nfsFile.getInputStream();
				if (nStart > nfsFile.size()) return;

				if (nStart > 0) {
					// Stream sources cannot seek, so the leading bytes are skipped instead.
					ImUtils.skip(ist, nStart);
					localRaf.seek(nStart);
				}

				for (int i = 0; i < count; ++i) {
					int nGot = IOUtils.read(ist, buf, 0, nBlockSize);
					if (nGot > 0) localRaf.write(buf, 0, nGot);
					// A short read means the stream has ended, so the copy stops.
					if (nGot < nBlockSize) break;
				}
			}

			} finally {
				try {
					localRaf.close();
				} finally {
					nfsFile.close();
				}
			}
			buf = null;
		} catch (Exception e) {
			Logger.error("FileCache.realyRead: ", e);
		}
	}
	
	/**
	 * Static switch read by MountRandomAccessCacheFile.previousReadData to use fixed local files
	 * in place of remote range reads.
	 */
	public static boolean bTestCtx = false;
	/**
	 * Maps an object key to a fixed local path by its suffix and prints the choice. Keys that
	 * match no suffix get the first path.
	 */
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
