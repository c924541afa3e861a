/*
 * Tracks one S3 object, named by bucket and object key, together with its local cache copy: the
 * S3Connect, the last HEAD response, the last GetObject stream and block metadata built from the
 * object's size and modification time. The main constructor splits the store path, derives the
 * local file path, creates directories and calls createBlockData; the second takes an explicit
 * local file name and registers a cache record instead. Metadata getters each send a fresh HEAD
 * request and store it in s3ObjectHead, which isObjectExisted then reads. Its paired S3File
 * supplies the streams that realyRead uses to preload blocks, and nUsedSize counts users so that
 * clear drops the cache file only when none remain.
 */
package com.quatafen.ecloud.aws.s3;

import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.ecloud.env.BlockData;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.ImUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Date;

import javax.crypto.Cipher;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;

/**
 * File cache of an S3 object
 */
public class S3FileCache extends FileCache {
	/**
	 * May be null after the second constructor, which only warns; delete and the two-argument
	 * getObjectHead check for null, while the other calls use it directly.
	 */
	private S3Connect connect = null;
	/**
	 * Last GetObject stream, reused by getCloudInputStream unless a reset is asked for.
	 */
	private ResponseInputStream<GetObjectResponse> s3Object = null;
	/**
	 * Result of the latest getObjectHead() call; null after a failed HEAD.
	 */
	private HeadObjectResponse s3ObjectHead = null;
	/**
	 * Set by the S3File constructor; realyRead depends on it for its streams.
	 */
	private S3File s3File;
	private S3Option storeOption;
	/**
	 * User count changed by the synchronized inc and dec, which never go below 0; clear deletes
	 * the cache file only at 0.
	 */
	protected int nUsedSize = 0;

	/**
	 * bucketName/objectName
	 * 
	 * @param storePath
	 */
	public S3FileCache(StoreOption so, String storePath) {
		// Null arguments and a path that does not split into two parts throw, but failures inside
		// the try are only logged, so the instance may come back without block data.
		if (so == null) {
			throw new RQException("S3FileCache StoreOption is null.");
		}
		if (storePath == null) {
			throw new RQException("S3FileCache storePath is null.");
		}
		Logger.info("storePath=" + storePath);
		this.storeOption = (S3Option) so;
		String[] vs = ImUtils.splitS3String(storePath);
		if (vs.length == 2) {
			this.bucketName = vs[0];
			this.objectName = vs[1];
			try {
				nUsedSize = 0;
				this.storeType = so.getType();
				// The ctx flag comes from the object name's suffix, case-insensitively; the second
				// constructor uses the local file name instead.
				this.bTypeCtx = this.objectName.toLowerCase().endsWith(".ctx");
				connect = storeOption.getConnect();
				if (connect == null) {
					throw new Exception("S3Client " + EcloudMessage.get().getMessage("cloud.isnull"));
				}
				this.fileName = ImUtils.getDataOutFullFile(storeOption.getType(), storePath);
				localFile = new File(fileName);
				ImUtils.makeBucketPath(storeOption.getType() + "/" + bucketName);
				ImUtils.mkdirPath(localFile.getParent());
				this.createBlockData();
			} catch (Exception e) {
				Logger.error("FileCache: " + storePath + " " + e.getMessage());
				// String.valueOf guards against a null message; a 404 status gets an extra log
				// line saying the object does not exist.
				if (String.valueOf(e.getMessage()).indexOf("Status Code: 404") > 0) {
					Logger.error("FileCache S3Object " + bucketName + "/" + objectName
							+ " not existed.");
				}
			}
		}
		else {
			throw new RQException("storePath is not bucketName/objectName");
		}
	}

	/**
	 * Takes the local file path from the caller instead of deriving it, does not build block data,
	 * and adds a cache record only when none exists for this bucket and object.
	 */
	public S3FileCache(StoreOption so, String storePath, String localFileName) {
		this.storeOption = (S3Option) so;
		String[] vs = ImUtils.splitS3String(storePath);
		if (vs.length == 2) {
			this.bucketName = vs[0];
			this.objectName = vs[1];
			this.fileName = localFileName;
			this.storeType = so.getType();
			try {
				this.bTypeCtx = this.fileName.toLowerCase().endsWith(".ctx");
				localFile = new File(fileName);
				ImUtils.mkdirPath(localFile.getParent());
				connect = storeOption.getConnect();
				if (connect == null) {
					Logger.warn("S3Client is null. ");
				}
				BaseRecord r = cacheMgr.getRecord(bucketName, objectName);
				if (r == null) {
					cacheMgr.addRecord(storeOption.getType(), bucketName, objectName, localFileName,
							System.currentTimeMillis());
				}
			} catch (Exception e) {
				Logger.error("FileCache2: ", e);
			}
		}else {
			throw new RQException("storePath is not bucketName/objectName");
		}
	}

	/**
	 * Creates the block data from the cloud object, or from the local file
	 * when the cloud object is missing
	 * 
	 * @throws Exception
	 */
	public void createBlockData() throws Exception {
		// Size and time come from the cloud when the HEAD succeeds and otherwise from the local
		// file (0 when it is missing); a size of 0 returns early and leaves blockData unset.
		long fileSize = 0, nCloudTime = 0;

		if (getObjectHead()!= null && isObjectExisted()) {
			fileSize = this.getFileLength();
			nCloudTime = getS3LastModified();
			cloudLastModified = nCloudTime;
		}
		else {
			fileSize = localFile.length();
			nCloudTime = localFile.lastModified();
		}
		if (fileSize <= 0) {
			return;
		}
		blockData = new BlockData(this, fileSize, nCloudTime, fileName);

		// For a ctx object with caching on and no local file, block data is reset, a record is
		// saved, and an empty local file is created for blocks to be written into.
		if (!localFile.exists() && this.bTypeCtx && this.getOption().getCachedEnabled()) {
			resetBlockData();
			saveRecord(System.currentTimeMillis());
			RandomAccessFile raf = ImUtils.createFileWithSize(localFile, 0, "rw");
			raf.close();
		}
		// Any ciphers from the cache system are attached to the block data.
		Cipher[] cliper = ImUtils.getCacheSystem().getCiphers();
		if (cliper != null) {
			if (blockData != null) {
				this.blockData.setCliperDes(cliper);
			}
		}
	}

	public void setS3Client(S3Connect connect) {
		this.connect = connect;
	}
	
	public S3Option getOption() {
		return this.storeOption;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getObjectName() {
		return objectName;
	}

	
	/**
	 * Reflects only the latest HEAD call and makes no request of its own.
	 */
	public boolean isObjectExisted() { 
		if (s3ObjectHead != null) {
			return true;
		}
		return false; 
	}
	
	/**
	 * Before using this method,the storePath must set with setObjectName,
	 * setBucketName.
	 * 
	 * @return
	 */
	public HeadObjectResponse getObjectHead() {
		try {
			s3ObjectHead = connect.getObjectHead(bucketName, objectName);
		} catch (Exception e) {
			s3ObjectHead = null;
			Logger.error("S3FileCache.getObjectHead1: " + bucketName + "/" + objectName + "\n"
					+ e.getMessage());
		}
		return s3ObjectHead;
	}

	/**
	 * Before using this method,the storePath must set with setConnect
	 * 
	 * @return
	 */
	public HeadObjectResponse getObjectHead(String bucket, String objName) {
		HeadObjectResponse s3Head = null;
		try {
			if (connect == null) {
				throw new Exception("getObjectHead::connect is null.");
			}
			s3Head = connect.getObjectHead(bucket, objName);
		} catch (Exception e) {
			Logger.error("S3FileCache.getObjectHead2: " + bucketName + "/" + objectName + "\n"
					+ e.getMessage());
		}
		return s3Head;
	}

	/**
	 * Opens the input stream of the cloud object
	 * 
	 * @param bReset
	 *            true:reset input
	 * @return
	 */
	public InputStream getCloudInputStream(boolean bReset) {
		try {
			if (s3Object == null || bReset) {
				s3Object = connect.getCloudObject(bucketName, objectName);
			}
			if (s3Object == null) {
				throw new Exception("cloudBlob " + EcloudMessage.get().getMessage("cloud.isnull"));
			}
		} catch (Exception e) {
			Logger.error("getObject: " + e.getMessage());
		}
		return s3Object;
	}

	/**
	 * Get file length of the cloud file
	 */
	public long getFileLength() {
		try {
			HeadObjectResponse head = getObjectHead();
			if (head == null) {
				return 0;
			}
			return head.contentLength();
		} catch (Exception e) {
			Logger.error("S3FileCache.getFileLength: " + e.getMessage());
			
		}
		return 0;
	}

	/**
	 * Get last modified date of the cloud file
	 */
	public long getS3LastModified() {
		try {
			HeadObjectResponse head = getObjectHead();
			if (head != null) {
				return Date.from(head.lastModified()).getTime();
			}
		} catch (Exception e) {
			Logger.error("S3FileCache.getS3LastModified: " + e.getMessage());
		}
		return localFile.lastModified();
	}

	/**
	 * Delete the cloud file
	 * 
	 * @return
	 */
	public boolean delete() {
		boolean bDel = false;
		try {
			if (connect == null) {
				throw new Exception("S3Connect is null.");
			}
			bDel = connect.delete(bucketName, objectName);
			cloudLastModified = 0;
			bTypeCtx = false;
		} catch (Exception e) {
			Logger.error("S3FileCache.delete " + bucketName + "/" + objectName + ": " + e);
		}
		return bDel;
	}

	/**
	 * A null path deletes and returns true whatever the delete result is.
	 */
	public boolean move(String path, String opt) throws Exception {
		boolean bRet = false;
		if (path == null) {
			bRet = true;
			delete();
		} else {
			String dstBucket = null;
			String dstObject = null;
			// A path with no slash renames within the same bucket, e.g. "b.ctx" becomes this
			// bucket's object "b.ctx".
			if (path.indexOf("/") == -1) {
				dstBucket = bucketName;
				dstObject = path;
			} else {
				String[] dst = ImUtils.splitS3String(path);
				if (dst.length == 2) {
					dstBucket = dst[0];
					dstObject = dst[1];
				}

			}
			try {
				String sFileName = ImUtils.getDataOutFullFile(storeOption.getType(), dstBucket + "/" + dstObject);
				// An empty result from the copy counts as failure and leaves the source and the
				// records untouched; otherwise the record moves to the destination before the
				// source is deleted.
				if (connect.copyBucketObject(bucketName, objectName, dstBucket, dstObject).isEmpty())
					return bRet;
				cacheMgr.delRecord(bucketName, objectName);
				cacheMgr.addRecord(storeOption.getType(), dstBucket, dstObject, sFileName, System.currentTimeMillis());
				delete();
				bRet = true;
			} catch (Exception e) {
				Logger.error("S3FileCache.move: " + e.getMessage());
			}
		}
		return bRet;
	}

	void clear() {
		if (nUsedSize == 0) {
			deleteCacheFile();
		}
	}

	public synchronized void inc() {
		nUsedSize++;
	}

	public synchronized void dec() {
		if (nUsedSize > 0) {
			nUsedSize--;
		}
	}

	/**
	 * Returns false only when the parent close throws; without block data there is nothing to
	 * close.
	 */
	public synchronized boolean close() {
		try {
			if (blockData != null) {
				super.close();
			}
			return true;
		} catch (Exception e) {
			Logger.error("FileCache::close: ", e);
		}
		return false;
	}

	/**
	 * Resetting the count first lets a later clear delete the cache file even while users remain.
	 */
	public void closeEx() {
		nUsedSize = 0;
		close();
	}

	public void downloadFinished() {
		super.downloadFinished(storeOption.getCachedEnabled());
	}
	
	public void setS3File(S3File file) {
		s3File = file;
	}

	
	/**
	 * Preload given blocks
	 */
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
			if (startBlockNo + count > nFileBlock) {
				count = (int) (nFileBlock - startBlockNo);
			}
			int nRead = 0;
			int nBlockSize = ImUtils.getCacheSystem().getBlockBufferSize();
			byte[] buf = new byte[nBlockSize];
			long nStart = startBlockNo * nBlockSize;
			if (isCtx()) {
				RandomAccessFile raf = s3File.getRandomAccessFile();
				if (nStart > 0) {
					raf.seek(nStart);
				}
				for (int i = 0; i < count; i++) {
					nRead = raf.read(buf, 0, nBlockSize);
				}
			} else {
				InputStream ist = s3File.getInputStream();
				// A start beyond the object size returns early; the finally block still closes the
				// S3File handles.
				if(nStart > s3File.size()) {
					return;
				}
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
			// Always releases the handles opened on s3File, including after an error.
			s3File.close();
		}
	}

	/**
	 * Test switch: when true, S3File reads local files chosen by getTestCloudObject instead of the
	 * cloud.
	 */
	public static boolean bTestCtx = false;
	/**
	 * Maps an object key to a local test file by suffix, with a default for keys that match none;
	 * checks run in order, so the attach_ suffixes are tested before the shorter suffixes they end
	 * with.
	 */
	public static String getTestCloudObject(String objectKey, String loaderInfo) {
		String fileName = "H:/dev/data/3all.ctx";
		fileName = "H:/tmp/data/store.ctx";
		System.out.println("bTestCtx objectKey= " + objectKey);
		if (objectKey.endsWith("all.ctx")) {
			fileName = "H:/dev/data/all_10g.ctx";
		} else if (objectKey.endsWith("all_row.ctx")) {
			fileName = "H:/dev/data/all_10g_row.ctx";
		} else if (objectKey.endsWith("all_row.ctx__idx")) {
			fileName = "H:/dev/data/all_10g_row.ctx__idx";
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
