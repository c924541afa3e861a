/*
 * Tracks one OSS object, named by a bucket/object path, together with its local cache file and
 * BlockData. Object metadata comes from HEAD lookups through OssConnect in getObjectHead;
 * getFileLength and getCloudLastModified fall back to the local file when a lookup yields nothing.
 * The first constructor resolves the local path, makes directories and builds the block data,
 * while the second only wires names and the connection for a given local file. The OssFile set by
 * setCloudFile supplies the readers that realyRead drives. A synchronized usage count through inc,
 * dec and close keeps the cache open while users remain.
 */
package com.quatafen.ecloud.ali.oss;

import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;
import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.ecloud.env.BlockData;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.ImUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.crypto.Cipher;

public class OssFileCache extends FileCache {
	private OssConnect connect;
	/**
	 * The last fetched object, reused by getCloudObject unless a reset is requested.
	 */
	private OSSObject ossObject;
	private ObjectMetadata ossHead;

	private OssFile ossFile; // 持有其私网的对象。
	private OssOption storeOption;
	protected int nUsedSize; // 使用计数，用来实现cloudFileCache的清理。

	/**
	 * Null arguments, or a path that does not split into exactly a bucket and an object, throw
	 * RQException. Failures after that point are only logged and leave the cache partly set up,
	 * and a 404 status gets an extra not-existed message.
	 */
	public OssFileCache(StoreOption so, String storePath) {
		if (so == null)
			throw new RQException("OssFileCache StoreOption is null.");
		if (storePath == null)
			throw new RQException("OssFileCache storePath is null.");
		Logger.info("storePath=" + storePath);
		storeOption = (OssOption) so;

		String[] vs = ImUtils.splitS3String(storePath);
		if (vs.length == 2) { // bucketName,objectName
			bucketName = vs[0];
			objectName = vs[1];
			try {
				nUsedSize = 0;

				storeType = so.getType();
				// Ctx status comes from the object name, case-insensitively, so an object named
				// T.CTX counts.
				bTypeCtx = objectName.toLowerCase().endsWith(".ctx");
				connect = storeOption.getConnect();
				if (connect == null)
					throw new Exception("OssClient "
							+ EcloudMessage.get().getMessage("cloud.isnull"));
				// 需要在获取云数据前处理流程建立目录
				fileName = ImUtils.getDataOutFullFile(storeOption.getType(),
						storePath);
				ImUtils.makeBucketPath(storeOption.getType() + "/" + bucketName);
				localFile = new File(fileName);

				// 建立资源访问基本定义
				ImUtils.mkdirPath(localFile.getParent());
				createBlockData();
			} catch (Exception e) {
				Logger.error("FileCache: " + storePath + " " + e.getMessage());
				if (String.valueOf(e.getMessage()).indexOf("Status Code: 404") > 0)
					Logger.error("FileCache OssObject " + bucketName + "/"
							+ objectName + " not existed.");
			}

		} else {
			throw new RQException("storePath is not bucketName/objectName");
		}
	}

	/**
	 * Here ctx status comes from the local file name instead, a missing connection only logs a
	 * warning, and no block data is built.
	 */
	public OssFileCache(StoreOption so, String storePath, String localFileName) {
		storeOption = (OssOption) so;

		String[] vs = ImUtils.splitS3String(storePath);
		if (vs.length == 2) { // bucketName,objectName
			bucketName = vs[0];
			objectName = vs[1];
			fileName = localFileName;

			storeType = so.getType();
			try {
				bTypeCtx = fileName.toLowerCase().endsWith(".ctx");
				localFile = new File(fileName);
				ImUtils.mkdirPath(localFile.getParent());

				connect = storeOption.getConnect();
				if (connect == null)
					Logger.warn("OssClient is null. ");
			} catch (Exception e) {
				Logger.error("FileCache2: ", e);
			}
		} else {
			throw new RQException("storePath is not bucketName/objectName");
		}
	}

	/**
	 * Size and time come from the cloud when a HEAD lookup succeeds, and from the local cache file
	 * otherwise; a size of zero or less aborts. For a ctx object with caching on and no local file
	 * yet, the blocks are reset, a record is saved with the current time and an empty local file
	 * is created. Cache-system ciphers are attached when configured.
	 */
	public void createBlockData() throws Exception {
		long fileSize = 0, nCloudTime = 0;
		// 优先云端文件存在,包括云端文件不存在，本地缓存存在。
		if (getObjectHead() != null && isObjectExisted()) {
			fileSize = getFileLength();
			nCloudTime = getCloudLastModified();
			cloudLastModified = nCloudTime;
		} else { // 云端文件不存在时，即只存在本地的cache文件
			fileSize = localFile.length();
			nCloudTime = localFile.lastModified();
		}

		if (fileSize <= 0)
			throw new Exception("OssObject "
					+ EcloudMessage.get().getMessage("cloud.get.false"));
		// 使用未加密前的fileCache.fileName来处理文件和校验mark
		blockData = new BlockData(this, fileSize,
				nCloudTime, fileName);
		if (!localFile.exists() && bTypeCtx
				&& getOption().getCachedEnabled()) { // 是否直接用内存数据。
			resetBlockData();
			saveRecord(System.currentTimeMillis());
			RandomAccessFile raf = ImUtils.createFileWithSize(localFile,
					0, "rw");
			raf.close();
		}
		// 设置加密
		Cipher[] cliper = ImUtils.getCacheSystem().getCiphers();
		if (cliper != null && blockData != null)
			blockData.setCliperDes(cliper);
	}

	public void setCloudClient(OssConnect connect) {
		this.connect = connect;
	}

	public OssOption getOption() {
		return storeOption;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getObjectName() {
		return objectName;
	}

	public boolean isObjectExisted() {
		if (ossHead != null)
			return true;
		return false;
	}

	public ObjectMetadata getObjectHead() {
		try {
			// A lookup that throws leaves ossHead at its previous value, so isObjectExisted can
			// still report an earlier result.
			ossHead = connect.getObjectHead(bucketName, objectName);
		} catch (Exception e) {
			Logger.error("OssFileCache.getObjectHead1: " + bucketName + "/"
					+ objectName + "\n" + e.getMessage());
		}
		return ossHead;
	}

	/**
	 * Looks up any object without touching ossHead; it returns null on failure or when there is no
	 * connection.
	 */
	public ObjectMetadata getObjectHead(String bucket, String objName) {
		ObjectMetadata ossHead = null;
		try {
			if (connect == null)
				throw new Exception("getObjectHead::connect is null.");
			ossHead = connect.getObjectHead(bucket, objName);
		} catch (Exception e) {
			Logger.error("OssFileCache.getObjectHead2: " + bucketName + "/"
					+ objectName + "\n" + e.getMessage());
		}
		return ossHead;
	}

	public OSSObject getCloudObject(boolean bReset) {
		try {
			if (ossObject == null || bReset)
				ossObject = connect.getCloudObject(bucketName,
						objectName);
			if (ossObject == null)
				throw new Exception("cloudBlob "
						+ EcloudMessage.get().getMessage("cloud.isnull"));

		} catch (Exception e) {
			Logger.error("getObject: " + e.getMessage());
		}
		return ossObject;
	}

	public InputStream getCloundStream() {
		// Fetching the object again gives each caller a new content stream that starts at byte 0.
		OSSObject cloudObject = getCloudObject(true); // 重新获取对象
		if (cloudObject == null)
			throw new RQException("cloundStream: " + bucketName + "/"
					+ objectName + " cloud.isnull");
		return cloudObject.getObjectContent();
	}

	/**
	 * Every call makes a HEAD request. When that yields nothing, the local file length is used,
	 * and 0 is returned if an exception escapes.
	 */
	@Override
	public long getFileLength() {
		try {
			ObjectMetadata head = getObjectHead();
			if (head != null)
				return head.getContentLength();
		} catch (Exception e) {
			Logger.error("OssFileCache.getFileLength: " + e.getMessage());
			return 0;
		}
		return localFile.length();
	}

	/**
	 * Like getFileLength, this falls back to the local file's timestamp when no metadata is
	 * returned.
	 */
	@Override
	public long getCloudLastModified() {
		try {
			ObjectMetadata head = getObjectHead();
			if (head != null)
				return head.getLastModified().getTime();
		} catch (Exception e) {
			Logger.error("OssFileCache.getOssLastModified: " + e.getMessage());
		}
		return localFile.lastModified();
	}

	// 仅仅删除云端的对象
	public boolean delete() {
		// Clearing cloudLastModified and the ctx flag marks the cache as no longer backed by a
		// cloud object.
		boolean bDel = false;
		try {
			if (connect == null)
				throw new Exception("OssConnect is null.");
			bDel = connect.delete(bucketName, objectName);
			cloudLastModified = 0;
			bTypeCtx = false;
		} catch (Exception e) {
			Logger.error("OssFileCache.delete " + bucketName + "/" + objectName
					+ ": " + e);
		}
		return bDel;
	}

	// 修改私网的文件信息，如同一个bucket下移动或跨bucket
	public boolean move(String path, String opt) throws Exception {
		// A target without '/' stays in the source bucket, while "b2/x" moves to bucket b2 as
		// object x. The move is copy-then-delete, so a failed copy leaves the source in place and
		// returns false.
		boolean bRet = false;
		if (path == null) {
			bRet = true;
			delete();
		} else {
			String dstBucket = null;
			String dstObject = null;
			if (path.indexOf("/") == -1) {
				dstBucket = bucketName;
				dstObject = path;
			} else { // 如：src, quatafen/src
				String[] dst = ImUtils.splitS3String(path);
				if (dst.length == 2) {
					dstBucket = dst[0];
					dstObject = dst[1];
				}
			}
			try {
				if (!connect.copyBucketObject(bucketName, objectName, dstBucket,
						dstObject))
					return bRet;
				delete(); // 复制成功后删除源文件
				bRet = true;
			} catch (Exception e) {
				Logger.error("OssFileCache.move: " + e.getMessage());
			}

		}
		return bRet;
	}

	// 在文件IO流关闭后不能清除缓存文件，而要等其它资源用完后才能清除。
	// 清理对象之前，需要判断是否无使用者
	void clear() {
		if (nUsedSize == 0)
			deleteCacheFile();
	}

	/**
	 * inc, dec and close synchronize on this cache, and dec never takes the count below zero.
	 */
	public synchronized void inc() {
		nUsedSize++;
	}

	public synchronized void dec() {
		if (nUsedSize > 0)
			nUsedSize--;
	}

	/**
	 * Only a cache with no remaining users and built block data is actually closed; otherwise this
	 * still returns true.
	 */
	public synchronized boolean close() {
		try {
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
	 * Closes whatever users remain, by resetting the count first.
	 */
	public void closeEx() {
		nUsedSize = 0;
		close();
	}

	public void downloadFinished() {
		// The cache-enabled setting decides how the base class records the completed download.
		super.downloadFinished(storeOption.getCachedEnabled());
	}

	public void setCloudFile(OssFile file) {
		ossFile = file;
	}

	@Override
	public void realyRead(long startBlockNo, int count) {
		try {
			int nFileBlock = blockData.getFileBlockSize();
			if (startBlockNo >= nFileBlock) {
				Logger.warn("startBlockNo: " + startBlockNo + " >= fileBlock: "
						+ nFileBlock);
				return;
			}
			if (count == -1)
				count = nFileBlock;
			if (startBlockNo + count > nFileBlock)
				count = nFileBlock - (int) startBlockNo;
			int nRead = 0;
			int nBlockSize = ImUtils.getCacheSystem().getBlockBufferSize();
			byte[] buf = new byte[nBlockSize];

			long nStart = startBlockNo * nBlockSize;
			if (isCtx()) {
				RandomAccessFile raf = ossFile.getRandomAccessFile();
				if (nStart > raf.length()) // 超出范围,不记录缓存
					return;
				if (nStart > 0)
					raf.seek(nStart);
				for (int i = 0; i < count; i++) {
					nRead = raf.read(buf, 0, nBlockSize);
				}
			} else {
				InputStream ist = ossFile.getInputStream();
				if (nStart > ossFile.size()) // 超出范围,不记录缓存
					return;
				if (nStart > 0)
					ist.skip(nStart);
				for (int i = 0; i < count; i++) {
					nRead = ist.read(buf, 0, nBlockSize);
				}
			}
			buf = null;
		} catch (Exception e) {
			Logger.error("FileCache.realyRead: ", e);
		} finally {
			ossFile.close();
		}
	}

	// 为true时从本地测试文件读取ctx对象
	public static boolean bTestCtx = false;

	/**
	 * Maps an object key to a fixed local file by checking suffixes in order, and prints the
	 * choice with loaderInfo. The first match wins, so a key ending in attach_all_dt.ctx never
	 * reaches the all_dt.ctx case, and an unmatched key gets the default path.
	 */
	public static String getTestCloudObject(String objectKey, String loaderInfo) {
		String fileName = "H:/dev/data/3all.ctx";
		if (objectKey.endsWith("all.ctx"))
			fileName = "H:/dev/data/3all.ctx";
		else if (objectKey.endsWith("all_row.ctx"))
			fileName = "H:/dev/data/3all_row.ctx";
		else if (objectKey.endsWith("all_row.ctx__idx"))
			fileName = "H:/dev/data/3all_row.ctx__idx";
		else if (objectKey.endsWith("attach_all_dt.ctx"))
			fileName = "H:/dev/data/attach_all_dt.ctx";
		else if (objectKey.endsWith("attach_all_dt_row.ctx"))
			fileName = "H:/dev/data/attach_all_dt_row.ctx";
		else if (objectKey.endsWith("attach_all_dt_row.ctx__idx"))
			fileName = "H:/dev/data/attach_all_dt_row.ctx__idx";

		else if (objectKey.endsWith("all_10g.ctx"))
			fileName = "H:/dev/data/all_10g.ctx";
		else if (objectKey.endsWith("all_10g_row.ctx"))
			fileName = "H:/dev/data/all_10g_row.ctx";
		else if (objectKey.endsWith("all_10g_row.ctx__idx"))
			fileName = "H:/dev/data/all_10g_row.ctx__idx";

		else if (objectKey.endsWith("all_dt_row.ctx__idx"))
			fileName = "H:/dev/data60/all_dt_row.ctx__idx";
		else if (objectKey.endsWith("all_dt.ctx"))
			fileName = "H:/dev/data60/all_dt.ctx";
		else if (objectKey.endsWith("all_dt_row.ctx"))
			fileName = "H:/dev/data60/all_dt_row.ctx";

		System.out.println(loaderInfo + " = " + fileName);
		return fileName;
	}

}
