/*
 * Holds the cache-side state of one GCS object: bucket and object names, the fetched Blob
 * metadata, the local cache file path, and a BlockData built from the object's size and update
 * time. The first constructor parses a "bucket/object" store path, fetches the blob and builds the
 * block data. The second constructor only records names, the local file and a cache-manager
 * record. GcsFile drives this class, and realyRead calls back into the registered GcsFile for its
 * streams. nUsedSize counts users through inc and dec, and close and clear act only when it is
 * zero.
 */
package com.quatafen.ecloud.google.gcs;

import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.Storage;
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

import javax.crypto.Cipher;

/**
 * Blob 对象文件缓存子类
 *
 */
public class GcsFileCache extends FileCache {
	private GcsConnect connect;
	/**
	 * Cached metadata that most accessors use without refetching. Only getCloudBlob(true), as
	 * called by getCloundStream, refreshes it.
	 */
	private Blob cloudBlob;
	private GcsFile blobFile;
	private GcsOption option;
	/**
	 * User count; dec never takes it below zero.
	 */
	protected int nUsedSize;

	public GcsFileCache(StoreOption so, String storePath) {
		if (so == null)
			throw new RQException("GcsFileCache StoreOption is null.");
		if (storePath == null)
			throw new RQException("GcsFileCache storePath is null.");
		Logger.info("storePath=" + storePath);
		option = (GcsOption) so;
		// The path must split into exactly two parts, bucket and object; otherwise an RQException
		// is thrown.
		String[] vs = ImUtils.splitS3String(storePath);
		if (vs.length == 2) {
			bucketName = vs[0];
			objectName = vs[1];

			try {
				nUsedSize = 0;
				storeType = so.getType();
				// Ctx detection is a case-insensitive suffix test, so "a/B.CTX" counts.
				bTypeCtx = objectName.toLowerCase().endsWith(".ctx");
				connect = option.getConnect();
				if (connect == null) {
					throw new Exception("BlobConnection " + EcloudMessage.get().getMessage("cloud.isnull"));
				}
				// The blob is fetched before createBlockData, which reads size and update time
				// from it.
				cloudBlob = connect.getBlob(bucketName, objectName);

				fileName = ImUtils.getDataOutFullFile(option.getType(), storePath);
				ImUtils.makeBucketPath(bucketName);
				localFile = new File(fileName);
				ImUtils.mkdirPath(localFile.getParent());
				//用于验证文件是否存在、是否有更新
				createBlockData();

			} catch (Exception e) {
				// Failures here are only logged, so the object can exist with cloudBlob or
				// blockData unset. A message containing "Status Code: 404" after its first
				// character gets an extra not-existed log.
				Logger.error("FileCache: " + storePath + " " + e.getMessage());
				if (String.valueOf(e.getMessage()).indexOf("Status Code: 404") > 0) {
					Logger.error("FileCache BlobObject " + bucketName + "/" + objectName + " not existed.");
				}
			}
		} else {
			throw new RQException("storePath is not bucketName/objectName");
		}
	}

	/**
	 * No blob is fetched and no BlockData is built here. A cache-manager record is added only if
	 * none exists for this bucket and object. Ctx status is judged from the local file name, not
	 * the object name.
	 */
	public GcsFileCache(GcsOption so, String bucketName, String objectName, String localFileName) {
		option = so;
		this.bucketName = bucketName;
		this.objectName = objectName;
		fileName = localFileName;
		storeType = so.getType();
		try {
			localFile = new File(fileName);
			bTypeCtx = fileName.toLowerCase().endsWith(".ctx");
			ImUtils.mkdirPath(localFile.getParent());
			connect = option.getConnect();
			if (connect == null) {
				throw new Exception("BlobConnection " + EcloudMessage.get().getMessage("cloud.isnull"));
			}
			BaseRecord r = cacheMgr.getRecord(bucketName, objectName);
			if (r == null) {
				cacheMgr.addRecord(option.getType(), bucketName, objectName, localFileName, System.currentTimeMillis());
			}
		} catch (Exception e) {
			Logger.error("FileCache2: ", e);
		}
	}

	/**
	 * Size and time come from a test file, from the local file when the blob is missing or empty,
	 * or from the blob itself, which also sets cloudLastModified. A size of zero or less throws.
	 * For a ctx object with caching on and no local file yet, block data is reset, a record is
	 * saved and an empty local file is created. Cache ciphers, when configured, go to the block
	 * data.
	 */
	public void createBlockData() throws Exception {
		long fileSize = 0;
		long nCloudTime = 0;
		if (bTestCtx) {
			String fileName = getTestCloudObject(objectName, "RandomCache100");
			File f = new File(fileName);
			fileSize = f.length();
			nCloudTime = f.lastModified();
		} else if (getCloudBlob(false) == null || !isBlobExisted()) {
			// 判断cloud上是否存在对象
			fileSize = localFile.length();
			nCloudTime = localFile.lastModified();
		} else {
			fileSize = getFileLength();
			nCloudTime = getLastModified();
			cloudLastModified = nCloudTime;
		}

		if (fileSize <= 0) {
			throw new Exception("BlobObject " + EcloudMessage.get().getMessage("cloud.get.false"));
		}

		blockData = new BlockData(this, fileSize, nCloudTime, fileName);
		if (!localFile.exists() && bTypeCtx && getOption().getCachedEnabled()) {
			resetBlockData();
			saveRecord(System.currentTimeMillis());
			//如果是*.ctx文件,先创建空的本地文件
			RandomAccessFile raf = ImUtils.createFileWithSize(localFile, 0, "rw");
			raf.close();
		}
		Cipher[] cliper = ImUtils.getCacheSystem().getCiphers();
		if (cliper != null) {
			blockData.setCliperDes(cliper);
		}
	}

	public void setConnect(GcsConnect connect) {
		this.connect = connect;
	}

	public GcsOption getOption() {
		return option;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getObjectName() {
		return objectName;
	}

	/**
	 * 检查 blobObject 是否存在
	 */
	public boolean isBlobExisted() {
		// Zero-size objects count as absent.
		if (cloudBlob != null && cloudBlob.getSize() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 获取 blob 对象
	 *
	 * @param bReset 是否重新从cloud获取
	 * @return
	 */
	public Blob getCloudBlob(boolean bReset) {
		try {
			if (cloudBlob == null || bReset) cloudBlob = connect.getBlob(bucketName, objectName);
			if (cloudBlob == null)
				throw new Exception("cloudBlob " + EcloudMessage.get().getMessage("cloud.isnull"));
		} catch (Exception e) {
			Logger.error("getObject: " + e.getMessage());
		}
		return cloudBlob;
	}

	/**
	 * 获取 blob object InputStream
	 *
	 * @return
	 * @throws Exception
	 */
	public InputStream getCloundStream() throws Exception {
		// The blob is always refetched so the stream matches the current cloud object. A null blob
		// or a null stream throws RQException.
		Blob blob = getCloudBlob(true);
		if (blob == null) {
			throw new RQException("cloundStream: " + bucketName + "/" + objectName + " cloud.isnull");
		}
		InputStream cloudStream = connect.getInputStream(blob);
		if (cloudStream == null) {
			throw new RQException("blobObject inputStream " + EcloudMessage.get().getMessage("cloud.isnull"));
		}
		return cloudStream;
	}

	/**
	 * 获取 blob 文件大小
	 */
	public long getFileLength() {
		try {
			// A return of 0 covers a missing blob and any exception; downloadFile treats it as not
			// existing.
			if (cloudBlob == null) return 0;
			return cloudBlob.getSize();
		} catch (Exception e) {
			Logger.error("BlobFileCache.getFileLength: " + e.getMessage());
			return 0;
		}
	}

	/**
	 * 获取 blob文件的修改时间
	 */
	public long getLastModified() {
		try {
			// A null blob throws here and falls back to the local file's modification time.
			return cloudBlob.getUpdateTime();

		} catch (Exception e) {
			Logger.error("BlobFileCache.getLastModified: " + e.getMessage());
			return localFile.lastModified();
		}
	}

	/**
	 * 删除 blob 文件
	 *
	 * @return
	 */
	public boolean delete() {
		// Only existing, non-empty blobs are deleted. Afterwards cloudLastModified is 0 and the
		// object no longer counts as ctx.
		boolean bDel = false;
		try {
			if (!isBlobExisted()) {
				Logger.warning(bucketName + "/" + objectName + " not exited.");
				return false;
			}
			bDel = cloudBlob.delete();
			cloudLastModified = 0;
			bTypeCtx = false;
		} catch (Exception e) {
			Logger.error("BlobFileCache.delete: " + e);
		}
		return bDel;
	}

	/**
	 * A null path only deletes, yet still returns true. A path without "/" stays in the same
	 * bucket: object x in bucket b moved with path "y" becomes "b/y". The move copies, swaps the
	 * cache-manager record to the new local path, then deletes the source.
	 */
	public boolean move(String path, String opt) {
		boolean bRet = false;

		if (path == null) {
			bRet = true;
			delete();
		} else {
			String dstBucket = null, dstObject = null;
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
				String sFileName = ImUtils.getDataOutFullFile(option.getType(), dstBucket + "/" + dstObject);
				copyObject(bucketName, objectName, dstBucket, dstObject);
				cacheMgr.delRecord(bucketName, objectName);
				cacheMgr.addRecord(option.getType(), dstBucket, dstObject, sFileName, System.currentTimeMillis());
				delete();
				bRet = true;
			} catch (Exception e) {
				Logger.error("BlobFileCache.move:  " + e.getMessage());
			}
		}
		return bRet;
	}

	/**
	 * Server-side copy through connect's Storage client. Failures such as an unmet precondition
	 * propagate, and move catches them.
	 */
	public void copyObject(String srcBucketName, String srcObjectName, String dstBucketName, String dstObjectName) {
		BlobId source = BlobId.of(srcBucketName, srcObjectName);
		BlobId target = BlobId.of(dstBucketName, dstObjectName);
		Storage client = connect.getClient();
		// Set a precondition on the target so the copy fails if the target
		// changes between the lookup and the copy.
		Storage.BlobTargetOption precondition;
		if (client.get(dstBucketName, dstObjectName, new Storage.BlobGetOption[0])
				== null) {
			// For a target object that does not yet exist, set the DoesNotExist
			// precondition.
			precondition = Storage.BlobTargetOption.doesNotExist();
		} else {
			// If the destination already exists, require its current generation.
			precondition = Storage.BlobTargetOption.generationMatch(
					client.get(dstBucketName, dstObjectName, new Storage.BlobGetOption[0]).getGeneration()
			);
		}
		client.copy(
				Storage.CopyRequest.newBuilder()
						.setSource(source)
						.setTarget(target, precondition)
						.build());
	}

	/**
	 * 缓存文件用完后，进行清理
	 */
	void clear() {
		// The local cache file is deleted only when no user holds this cache.
		if (nUsedSize == 0) {
			deleteCacheFile();
		}
	}

	public synchronized void inc() {
		nUsedSize++;
	}

	public synchronized void dec() {
		if ( nUsedSize > 0 )
			nUsedSize --;
	}

	/**
	 * The superclass close runs only when there are zero users and block data is built. Otherwise
	 * true is returned with nothing closed.
	 */
	public synchronized boolean close() 
	{
		try {
			if ( nUsedSize == 0 && blockData != null) {
				super.close();
			}
			return true;
		} catch (Exception e) {
			Logger.error("FileCache::close: ", e);
			return false;
		}
	}

	/**
	 * Forces the count to zero so that close proceeds regardless of outstanding users.
	 */
	public void closeEx() {
		nUsedSize = 0;
		close();
	}
	
	public void downloadFinished() {
		super.downloadFinished(option.getCachedEnabled());
	}
	
	public void setBlobFile(GcsFile file)
	{
		blobFile = file;
	}
	/**
	 * Reads count blocks from startBlockNo and discards the bytes, so the blocks pass through the
	 * GcsFile's random file or stream. A count of -1 means all blocks, and count is clipped to the
	 * block total: with 10 blocks, start 8 and count 5, count becomes 2 and reading starts at byte
	 * 8 × block buffer size. The finally block always closes the GcsFile's sources.
	 */
	public void realyRead(long startBlockNo, int count) {
		try {
			int nFileBlock = blockData.getFileBlockSize();
			if (startBlockNo >= nFileBlock) {
				Logger.warn("startBlockNo: " + startBlockNo + " >= fileBlock: " + nFileBlock);
				return;
			}
			if (count == -1) count = nFileBlock;
			if (startBlockNo + count > nFileBlock) {
				count = nFileBlock - (int) startBlockNo;
			}
			int nRead = 0;
			int nBlockSize = ImUtils.getCacheSystem().getBlockBufferSize();
			byte[] buf = new byte[nBlockSize];
			long nStart = startBlockNo * nBlockSize;
			if (isCtx()) {
				RandomAccessFile raf = blobFile.getRandomAccessFile();
				// Starts past the end return early, but finally still closes the sources.
				if (nStart > raf.length()) {
					return;
				}
				if (nStart > 0) raf.seek(nStart);
				for (int i = 0; i < count; i++) {
					nRead = raf.read(buf, 0, nBlockSize);
				}

			} else {
				InputStream ist = blobFile.getInputStream();
				if (nStart > blobFile.size()) {
					return;
				}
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
			blobFile.close();
		}
	}
	/**
	 * When true, cloud reads are redirected to fixed local files chosen by getTestCloudObject.
	 */
	public static boolean bTestCtx = false;
	/**
	 * Suffixes are tested in order and the first match wins, so a key ending "4all_row.ctx"
	 * matches the "all_row.ctx" branch. Unmatched keys get the default path.
	 */
	public static String getTestCloudObject(String objectKey, String loaderInfo) {
		String fileName = "H:/dev/data/3all.ctx";
		if (objectKey.endsWith("all.ctx")) {
			fileName = "H:/dev/data/3all.ctx";
		} else if (objectKey.endsWith("all_row.ctx")) {
			fileName = "H:/dev/data/3all_row.ctx";
		} else if (objectKey.endsWith("all_row.ctx__idx")) {
			fileName = "H:/dev/data/3all_row.ctx__idx";
		} else if (objectKey.endsWith("4all.ctx")) {
			fileName = "H:/dev/data/4all.ctx";
		} else if (objectKey.endsWith("4all_row.ctx")) {
			fileName = "H:/dev/data/4all_row.ctx";
		} else if (objectKey.endsWith("4all_row.ctx__idx")) {
			fileName = "H:/dev/data/4all_row.ctx__idx";
		} else if (objectKey.endsWith("all_dt.ctx")) {
			fileName = "H:/dev/data60/all_dt.ctx";
		} else if (objectKey.endsWith("all_dt_row.ctx")) {
			fileName = "H:/dev/data60/all_dt_row.ctx";
		} else if (objectKey.endsWith("all_dt_row.ctx__idx")) {
			fileName = "H:/dev/data60/all_dt_row.ctx__idx";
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
		}
		System.out.println(loaderInfo + " = " + fileName);
		return fileName;
	}
}
