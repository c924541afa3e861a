/*
 * Connects one remote NFS file, reached through an NfsConnect, to a local cache file, its
 * cache-manager record and its block data. Both constructors make the object path relative to the
 * connection root and set the ctx flag from a ".ctx" suffix; the second also builds BlockData from
 * the remote file. A reference count changed by inc and dec gates close and clear. realyRead
 * pre-reads blocks through the owning NfsFile, so setBlobFile must have run first, as NfsFile's
 * constructor does.
 */
package com.quatafen.ecloud.nfs;

import com.emc.ecs.nfsclient.nfs.io.Nfs3File;
import com.emc.ecs.nfsclient.nfs.io.NfsFileInputStream;
import com.quatafen.common.Logger;
import com.quatafen.dm.BaseRecord;
import com.quatafen.ecloud.env.BlockData;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.ImUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.crypto.Cipher;

/**
 * Object File Cache
 */
public class NfsFileCache extends FileCache {
	private NfsConnect connect; 	//Connection
	private Nfs3File cloudFile;  	//Remote storage files
	private NfsFile nfsFile; 		//Owning NfsFile
	private NfsOption storeOption; 	//Storage identification
	/**
	 * Raised by inc and lowered by dec; close and clear do nothing while it is above zero, and
	 * closeEx forces it back to zero.
	 */
	protected int nUsedSize; 		//Number of references
	
	public NfsFileCache(NfsOption so, String bucketName, String objectName, String localFileName) {
		storeOption = so;
		this.bucketName = so.getConnect().getRootPath();
		// The bucketName here is the constructor parameter, which shadows the field, so the path
		// joins the caller's bucket with the object name while the field holds the root path.
		this.objectName = ImUtils.getStorePath(bucketName, objectName);
		// Strip a leading slash so the name is relative to the root, e.g. "/a/b.ctx" becomes
		// "a/b.ctx".
		if (this.objectName.startsWith("/")) {
			this.objectName = this.objectName.substring(1);
		}
		fileName = localFileName;
		storeType = so.getType();
		try {
			// Here the ctx flag comes from the local file name; the other constructor takes it
			// from the object name.
			bTypeCtx = (fileName.toLowerCase().endsWith(".ctx"));

			localFile = new File(fileName);
			ImUtils.mkdirPath(localFile.getParent());
			connect = storeOption.getConnect();
			if (connect == null) {
				throw new Exception("BlobConnection " + EcloudMessage.get().getMessage("cloud.isnull"));
			}
			cloudFile = connect.getNfsFile(this.objectName);
			Nfs3File parent = (Nfs3File)cloudFile.getParentFile();
			// Create the remote parent directory if it is absent.
			if (!parent.exists()) {
				parent.mkdirs();
			}
			BaseRecord r = cacheMgr.getRecord(this.bucketName, this.objectName);
			// Add a record only when none exists, so an existing record keeps its timestamp.
			if (r == null) {
				cacheMgr.addRecord(storeOption.getType(), this.bucketName, this.objectName, localFileName, System.currentTimeMillis());
			}
		} catch (Exception e) {
			// Failures are only logged, so any field after the failing step keeps its default, and
			// connect or cloudFile can stay null.
			Logger.error("FileCache2: ", e);
		}
	}
	
	/**
	 * Construct file cache
	 * @param so 		storage system
	 * @param storePath Storage File Name
	 */
	public NfsFileCache(StoreOption so, String storePath) {
		storeOption = (NfsOption) so;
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
			// The local cache name is derived from the store type and the slash-stripped path.
			fileName = ImUtils.getDataOutFullFile(storeOption.getType(), storePath);
			localFile = new File(fileName);

			ImUtils.mkdirPath(localFile.getParent());
			// This throws when neither the remote nor the local file has a size; the handler below
			// only logs it.
			createBlockData();
		} catch (Exception e) {
			Logger.error("FileCache: " + e.getMessage());
			if (String.valueOf(e.getMessage()).indexOf("Status Code: 404") > 0) {
				Logger.error("FileCache BlobObject " + objectName + " not existed.");
			}
		}
	}

	/**
	 * Generate block data from the remote file, or from the local file if the remote one is missing
	 */
	public void createBlockData() throws Exception {
		// Size and time come from the remote file when it exists, otherwise from the local copy; a
		// size of zero or less throws.
		long fileSize = 0;
		long nCloudTime = 0;
		if (getNfs3File(false) != null && isBlobExisted()) {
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
		
		// For a ctx file with caching on and no local copy yet, reset the blocks, save the record
		// with the current time and create an empty local file.
		if (isBlobExisted() && !localFile.exists()) {
			if (bTypeCtx && getOption().getCachedEnabled()) {
				resetBlockData();
				saveRecord(System.currentTimeMillis());
				RandomAccessFile raf = ImUtils.createFileWithSize(localFile, 0, "rw");
				raf.close();
			}
		}

		// Cipher support is attached only when the cache system supplies ciphers.
		Cipher[] cliper = ImUtils.getCacheSystem().getCiphers(); //Data Encryption Support
		if (cliper != null) {
			blockData.setCliperDes(cliper);
		}
	}

	public void setConnect(NfsConnect connect) {
		this.connect = connect;
	}

	public Nfs3File getNfs3File(boolean bReset) {
		try {
			// bReset forces a fresh lookup; on failure the error is logged and the previous value,
			// possibly null, is returned.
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

	//Get cloud stream
	public InputStream getCloundStream() {
		try {
			// Uses cloudFile as it is, without getNfs3File's lookup, and returns null if the
			// stream cannot be opened.
			return new NfsFileInputStream(cloudFile);
		} catch (Exception e) {
			Logger.error("getObject: " + e.getMessage());
			return null;
		}
	}

	public NfsOption getOption() {
		return storeOption;
	}

	//Check if the remote file exists
	public boolean isBlobExisted() throws Exception {
		if (cloudFile != null && cloudFile.exists())
			return true;
		return false;
	}

	//Get File Size
	@Override
	public long getFileLength() {
		try {
			// A missing remote handle or a failed length call gives 0, which NfsFile.downloadFile
			// treats as a missing object.
			if(cloudFile == null)return 0;
			return cloudFile.length();
		} catch (Exception e) {
			Logger.error("NfsFileCache.getFileLength: " + e.getMessage());
			return 0;
		}
	}

	public long getLastModified() {
		try {
			return cloudFile.lastModified();
		} catch (Exception e) {
			Logger.error("BlobFileCache.getLastModified: " + e.getMessage());
			// Falls back to the local file's time if the remote call fails.
			return localFile.lastModified();
		}
	}

	public boolean delete() {
		boolean bDel = false;
		try {
			// Returns false when the remote file is absent; otherwise true only if it is gone
			// after the delete.
			if (!isBlobExisted()) {
				Logger.warning(ImUtils.getStorePath(bucketName, objectName) + " not exited.");
				return bDel;
			}
			cloudFile.delete();
			bDel = !cloudFile.exists(); 
			// Clear the remote timestamp and the ctx flag once the remote file is deleted.
			cloudLastModified = 0;
			bTypeCtx = false;
		} catch (Exception e) {
			Logger.error("BlobFileCache.delete: " + e);
		}
		return bDel;
	}

	//Rename remote files
	public boolean move(String path, String opt) {
		boolean bRet = false;
		// A null path deletes the object, and bRet is true whatever delete() returns.
		if (path == null) {
			bRet = true; //No target, deleting objects
			delete();
		} else {
			try {
				String sFileName = ImUtils.getDataOutFullFile(storeOption.getType(), path);
				bRet = connect.moveFile(objectName, path);
				// After a successful move the cache record is re-keyed to the new path with the
				// local name derived for it and a fresh timestamp.
				if (bRet) {
					cacheMgr.delRecord(bucketName, objectName);
					cacheMgr.addRecord(storeOption.getType(), bucketName, path, sFileName, System.currentTimeMillis());
				}
			} catch (Exception e) {
				Logger.error("BlobFileCache.move: " + e.getMessage());
			}
		}
		return bRet;
	}

	/**
	 * Resolves dstKey on the connection, creates its parent path, then copies; any error yields
	 * false.
	 */
	public boolean copyNfs3File(Nfs3File srcFile, String dstKey) throws Exception {
		try {
			Nfs3File dstFile = connect.getNfsFile(dstKey);
			connect.mkdirParentPath(dstFile);
			return connect.copyNfs3File(srcFile, dstFile);
		} catch (Exception e) {
			Logger.error("BlobFileCache copyBucketObject: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Delete the cache file when it is no longer referenced
	 */
	void clear() {
		// The cache file is deleted only when nothing still references it.
		if (nUsedSize == 0) {
			deleteCacheFile();
		}
	}

	public synchronized void inc() {
		nUsedSize++;
	}

	public synchronized void dec() {
		// Never goes below zero, so an extra dec leaves the count at 0.
		if (nUsedSize > 0) {
			nUsedSize--;
		}
	}

	@Override
	public synchronized boolean close() {
		try {
			// super.close runs only when the count is zero and block data exists; true is returned
			// even when it is skipped.
			if (nUsedSize == 0 && blockData != null) {
				super.close();
			}
			return true;
		} catch (Exception e) {
			Logger.error("FileCache::close: ", e);
			return false;
		}
	}

	/**
	 * Reset the reference count and close
	 */
	public void closeEx() {
		// Any outstanding references are ignored.
		nUsedSize = 0;
		close();
	}
	
	public void downloadFinished() {
		super.downloadFinished(storeOption.getCachedEnabled());
	}

	public void setBlobFile(NfsFile file) {
		nfsFile = file;
	}
	
	/**
	 * Pre read the specified block data of size nBlockSize
	 * Simultaneously serve as our cache block reading
	 * @param startBlockNo The data block ID, starting from 0 is also the starting position of the pointer
	 * @param count 	Number of data blocks
	 */
	@Override
	public void realyRead(long startBlockNo,int count) {
		// Reads blocks only to warm the cache; the bytes are thrown away.
		try {
			int nFileBlock = blockData.getFileBlockSize();
			if(startBlockNo >= nFileBlock) {
				Logger.warn("startBlockNo: " + startBlockNo + " >= fileBlock: " + nFileBlock);
				return;
			} 
			// -1 means every block, then clipped below.
			if(count == -1) {
				count = nFileBlock;
			}
			// Clip to the file's block count, e.g. 10 blocks, start 8, count 5 gives count 2;
			// start 3 with count -1 gives 10, then 7.
			if(startBlockNo +  count > nFileBlock) {
				count = nFileBlock - (int)startBlockNo;
			}
			int nRead = 0;
			int nBlockSize = ImUtils.getCacheSystem().getBlockBufferSize();
			byte[] buf = new byte[nBlockSize];
			// Byte offset of the first block, e.g. block 2 with a 1024-byte buffer starts at 2048.
			long nStart = startBlockNo * nBlockSize;
			if (isCtx()) {
				RandomAccessFile raf = nfsFile.getRandomAccessFile();
				if(nStart > raf.length()) {
					return;
				}
				if (nStart > 0)
					raf.seek(nStart);
				for(int i = 0;i<count;i++) {
					nRead = raf.read(buf, 0, nBlockSize);
				}
			} else {
				InputStream ist = nfsFile.getInputStream();
				if(nStart > nfsFile.size()) {
					return;
				}
				if (nStart > 0)
					ist.skip(nStart);
				for(int i = 0;i<count;i++) {
					nRead = ist.read(buf, 0, nBlockSize);
				}				
			}
			buf = null;
		} catch (Exception e) {
			Logger.error("FileCache.realyRead: ", e);
		} finally {
			// Closes the owning file's random access file and input stream, which this method
			// opened through it.
			nfsFile.close();
		}
	}

	/**
	 * When set, NfsFile reads ctx data from local files chosen by getTestCloudObject instead of
	 * the remote stream.
	 */
	public static boolean bTestCtx = false;
	/**
	 * Maps an object key to a local file by its suffix; the first match wins, so
	 * "attach_all_dt.ctx" is caught before "all_dt.ctx", and a key with no matching suffix keeps
	 * the default.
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
