/*
 * Keeps a local file copy of one Google Cloud Storage object and fills it block by block. A
 * constructor splits the store path into bucket and object, looks up the blob and builds a
 * BlockData from the blob's size and update time. realyRead then copies a range of blocks from the
 * attached GcsFile into the local file at matching offsets. inc and dec keep a use count, and
 * close and clear check it so the local cache is released only when no one is using it. move
 * copies the object to a new place, moves the cache-manager record to it and then deletes the
 * source.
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
import org.apache.commons.io.IOUtils;

public class GcsFileCache extends FileCache {

	/**
	 * Supplies the blob lookup, the input streams and the Storage client; the constructors take it
	 * from the option and stop if it is null.
	 */
	private GcsConnect connect;
	/**
	 * Blob found in the constructor; later calls reuse it unless getCloudBlob(true) fetches it
	 * again.
	 */
	private Blob cloudBlob;
	private GcsFile blobFile;
	private GcsOption option;
	/**
	 * Number of current users; changed under the object lock by inc and dec, and close and clear
	 * act only when it is zero.
	 */
	protected int nUsedSize;

	/**
	 * The store path must split into exactly two parts or an RQException is thrown. Errors after
	 * that are only logged, so the object can be left with blockData still null.
	 */
	public GcsFileCache(StoreOption so, String storePath) {
		if (so == null) {
			throw new RQException("GcsFileCache StoreOption is null.");
		}
		if (storePath == null) {
			throw new RQException("GcsFileCache storePath is null.");
		}
		Logger.info(new StringBuilder("storePath=").append(storePath)
				.toString());
		option = (GcsOption) so;
		String[] vs = ImUtils.splitS3String(storePath);
		if (vs.length == 2) {
			bucketName = vs[0];
			objectName = vs[1];
			try {
				nUsedSize = 0;
				storeType = so.getType();
				// Case-insensitive, so "bkt/t.CTX" counts as a ctx object.
				bTypeCtx = objectName.toLowerCase().endsWith(".ctx");
				connect = option.getConnect();
				if (connect == null) {
					throw new Exception(new StringBuilder("BlobConnection ")
							.append(EcloudMessage.get().getMessage(
									"cloud.isnull")).toString());
				}
				cloudBlob = connect.getBlob(bucketName, objectName);
				fileName = ImUtils.getDataOutFullFile(option.getType(),
						storePath);
				// The bucket directory and the parent directories must exist before
				// createBlockData, which may preallocate the local file.
				ImUtils.makeBucketPath(bucketName);
				localFile = new File(fileName);
				ImUtils.mkdirPath(localFile.getParent());
				createBlockData();
			} catch (Exception e) {
				Logger.error(new StringBuilder("FileCache: ").append(storePath)
						.append(" ").append(e.getMessage()).toString());
				// The 404 text must appear after the first character of the message to be logged
				// as a missing object.
				if (String.valueOf(e.getMessage()).indexOf("Status Code: 404") > 0) {
					Logger.error(new StringBuilder("FileCache BlobObject ")
							.append(bucketName).append("/").append(objectName)
							.append(" not existed.").toString());
				}
			}
		} else {
			throw new RQException("storePath is not bucketName/objectName");
		}
	}
	
	/**
	 * Uses the given local file name and neither fetches the blob nor builds BlockData. It adds a
	 * cache record only when none exists for the bucket and object, so a second call does not add
	 * a duplicate.
	 */
	public GcsFileCache(GcsOption so, String bucketName, String objectName, String localFileName) {
		option = so;
		this.bucketName = bucketName;
		this.objectName = objectName;
		this.fileName = localFileName;
		this.storeType = so.getType();
		try {
			localFile = new File(fileName);
			bTypeCtx = fileName.toLowerCase().endsWith(".ctx");
			ImUtils.mkdirPath(localFile.getParent());
			connect = option.getConnect();
			if (connect == null) {
				throw new Exception(new StringBuilder("BlobConnection ")
						.append(EcloudMessage.get().getMessage("cloud.isnull"))
						.toString());
			}
			BaseRecord r = cacheMgr.getRecord(bucketName, objectName);
			if (r == null) {
				cacheMgr.addRecord(option.getType(), bucketName, objectName, localFileName,
						System.currentTimeMillis());
			}
		} catch (Exception e) {
			Logger.error("FileCache2: ", e);
		}
	}

	/**
	 * Size and time come from the test file when bTestCtx is set, otherwise from the blob if it
	 * exists with a nonzero size, otherwise from the local file. A size of zero or less throws,
	 * for example when the blob is missing and no local file exists.
	 */
	public void createBlockData() throws Exception {
		long fileSize = 0, nCloudTime = 0;
		if (bTestCtx) {
			String fileName = getTestCloudObject(objectName, "RandomCache100");
			File f = new File(fileName);
			fileSize = f.length();
			nCloudTime = f.lastModified();
		} else {
			// Passing false reuses the blob fetched in the constructor and fetches again only if
			// it is null.
			if (getCloudBlob(false) != null && isBlobExisted()) {
				fileSize = getFileLength();
				nCloudTime = getLastModified();
				cloudLastModified = nCloudTime;
			} else {
				fileSize = localFile.length();
				nCloudTime = localFile.lastModified();
			}
		}
		if (fileSize <= 0) {
			throw new Exception(
					new StringBuilder("BlobObject ")
							.append(EcloudMessage.get().getMessage(
									"cloud.get.false")).toString());
		}
		blockData = new BlockData(this, fileSize, nCloudTime, this.fileName);
		//create cache file 
		if (!localFile.exists() && bTypeCtx && getOption().getCachedEnabled()) {
			resetBlockData();
			saveRecord(System.currentTimeMillis());
			RandomAccessFile raf = ImUtils.createFileWithSize(localFile, fileSize, "rw");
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
	 * An object of size zero counts as not existing.
	 */
	public boolean isBlobExisted() {
		if (cloudBlob != null && cloudBlob.getSize() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Errors are logged, not thrown, so the caller gets the current field, which may be null.
	 */
	public Blob getCloudBlob(boolean bReset) {
		try {
			if (cloudBlob == null || bReset) {
				cloudBlob = connect.getBlob(bucketName, objectName);
			}
			if (cloudBlob == null) {
				throw new Exception(new StringBuilder("cloudBlob ")
						.append(EcloudMessage.get().getMessage("cloud.isnull"))
						.toString());
			}
		} catch (Exception e) {
			Logger.error(new StringBuilder("getObject: ").append(e.getMessage())
					.toString());
		}
		return cloudBlob;
	}

	public InputStream getCloundStream() throws Exception {
		// Always fetches the blob again, so the stream reads the object as it is now.
		Blob blob = getCloudBlob(true);
		if (blob == null) {
			throw new RQException(new StringBuilder("cloundStream: ")
					.append(bucketName).append("/").append(objectName)
					.append(" cloud.isnull").toString());
		}
		InputStream cloudStream = connect.getInputStream(blob);
		if (cloudStream == null) {
			throw new RQException(
					new StringBuilder("blobObject inputStream ").append(
							EcloudMessage.get().getMessage("cloud.isnull"))
							.toString());
		}
		return cloudStream;
	}

	public long getFileLength() {
		try {
			// Returns 0 both when no blob is loaded and when getSize fails.
			if (cloudBlob == null) return 0;
			return cloudBlob.getSize();
		} catch (Exception e) {
			Logger.error(new StringBuilder("BlobFileCache.getFileLength: ").append(e.getMessage())
					.toString());
		}
		return 0;
	}

	public long getLastModified() {
		try {
			// If the blob is null or has no update time, the exception is caught and the local
			// file's time is returned instead.
			return cloudBlob.getUpdateTime();
		} catch (Exception e) {
			Logger.error(new StringBuilder("BlobFileCache.getLastModified: ")
					.append(e.getMessage()).toString());
		}
		return localFile.lastModified();
	}

	/**
	 * Deletes only the cloud object. It returns false without deleting when isBlobExisted is
	 * false.
	 */
	public boolean delete() {
		boolean bDel = false;
		try {
			if (!isBlobExisted()) {
				Logger.warning(new StringBuilder(String.valueOf(bucketName)).append("/")
						.append(objectName).append(" not exited.").toString());
				return bDel;
			}
			bDel = cloudBlob.delete();
			cloudLastModified = 0;
			bTypeCtx = false;
		} catch (Exception e) {
			Logger.error(new StringBuilder("BlobFileCache.delete: ").append(e)
					.toString());
		}
		return bDel;
	}

	public boolean move(String path, String opt) {
		boolean bRet = false;
		// A null path means delete the object, and true is returned whatever delete does.
		if (path == null) {
			bRet = true;
			delete();
			return bRet;
		}

		String dstBucket = null, dstObject = null;
		// A path with no slash keeps the bucket, so "b.ctx" moves to (bucketName, "b.ctx").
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
			String sFileName = ImUtils.getDataOutFullFile(option.getType(),
					new StringBuilder(String.valueOf(dstBucket)).append("/").append(dstObject)
							.toString());
			// The copy comes first, so if it throws, the source and its cache record stay as they
			// were and false is returned.
			copyObject(bucketName, objectName, dstBucket, dstObject);
			cacheMgr.delRecord(bucketName, objectName);
			cacheMgr.addRecord(option.getType(), dstBucket, dstObject, sFileName,
					System.currentTimeMillis());
			delete();
			bRet = true;
		} catch (Exception e) {
			Logger.error(new StringBuilder("BlobFileCache.move:  ").append(
					e.getMessage()).toString());
		}
		return bRet;
	}

	/**
	 * Exceptions are not caught here; move catches them.
	 */
	public void copyObject(String srcBucketName, String srcObjectName,
			String dstBucketName, String dstObjectName) {
		BlobId source = BlobId.of(srcBucketName, srcObjectName);
		BlobId target = BlobId.of(dstBucketName, dstObjectName);
		Storage client = connect.getClient();
		Storage.BlobTargetOption precondition;
		// With doesNotExist or a match on the current generation, the copy is refused if the
		// target is created or changed between this check and the copy.
		if (client.get(dstBucketName, dstObjectName) == null) {
			precondition = Storage.BlobTargetOption.doesNotExist();
		} else {
			precondition = Storage.BlobTargetOption.generationMatch(client.get(
					dstBucketName, dstObjectName).getGeneration());
		}
		client.copy(Storage.CopyRequest.newBuilder().setSource(source)
				.setTarget(target, precondition).build());
	}

	/**
	 * The local cache file is removed only when the use count is zero.
	 */
	void clear() {
		if (nUsedSize == 0) {
			deleteCacheFile();
		}
	}

	synchronized public void inc() {
		nUsedSize++;
	}

	synchronized public void dec() {
		// The count never drops below zero, even after extra dec calls.
		if (nUsedSize > 0) nUsedSize--;
	}

	/**
	 * 释放GcsFileCache
	 */
	synchronized public boolean close() {
		// Returns true even when release is skipped because the file is still in use or no
		// BlockData was built.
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
	 * Sets the use count to zero first, so close releases the cache even while users remain.
	 */
	public void closeEx() {
		nUsedSize = 0;
		close();
	}

	/**
	 * Passes the option's cache-enabled flag to the base class.
	 */
	public void downloadFinished() {
		super.downloadFinished(option.getCachedEnabled());
	}

	public void setBlobFile(GcsFile file) {
		blobFile = file;
	}

	/**
	 * Copies count blocks starting at startBlockNo from blobFile into the local file at the same
	 * offsets; count -1 means through to the last block. Errors are logged and not thrown.
	 */
	public void realyRead(long startBlockNo, int count) {
		try {
			int nFileBlock = blockData.getFileBlockSize();
			if (startBlockNo >= nFileBlock) {
				Logger.warn(new StringBuilder("startBlockNo: ").append(startBlockNo).append(" >= fileBlock: ").
						append(nFileBlock).toString());
				return;
			}
			if (count == -1) {
				count = nFileBlock;
			}
			// The count is cut to the blocks left, e.g. 10 file blocks, start 8, count 5 gives
			// count 2.
			if (startBlockNo+count > nFileBlock) {
				count = nFileBlock-(int)startBlockNo;
			}
			int nBlockSize = ImUtils.getCacheSystem().getBlockBufferSize();
			byte[] buf = new byte[nBlockSize];

			// Byte offset of the first block; with a 4096-byte block, block 3 starts at 12288.
			long nStart = startBlockNo * nBlockSize;
			RandomAccessFile localRaf = new RandomAccessFile(localFile, "rw");
			// Ctx files are read through random access, and other files through a stream that must
			// be skipped forward to the offset.
			if (isCtx()) {
				RandomAccessFile raf = blobFile.getRandomAccessFile();
				if (nStart > raf.length()) {
					return;
				}
				if (nStart > 0) {
					raf.seek(nStart);
					localRaf.seek(nStart);
				}
				int nRead = 0;
				for (int i=0; i<count; i++) {
					nRead = raf.read(buf, 0, nBlockSize);
					localRaf.write(buf, 0, nRead);
				}
			} else {
				InputStream ist = blobFile.getInputStream();
				if (nStart > blobFile.size()) {
					return;
				}
				if (nStart > 0) {
					ImUtils.skip(ist, nStart);
					localRaf.seek(nStart);
				}
				for (int i=0; i<count; i++) {
					// IOUtils.read fills the buffer as far as the stream allows, so a short last
					// block is written with its real length and a read of zero ends the loop.
					int nLen = IOUtils.read(ist, buf, 0, nBlockSize);
					if (nLen == 0) break;
					localRaf.write(buf, 0, nLen);
				}
			}
			// blobFile is closed after each call, so each call gets the stream or file again from
			// blobFile.
			localRaf.close();
			blobFile.close();
			buf = null;
		} catch (Exception e) {
			Logger.error("FileCache.realyRead: ", e);
		}
	}

	// for test
	public static boolean bTestCtx = false;

	/**
	 * Picks a fixed local test file by the object key's suffix and prints the choice. The first
	 * suffix that matches wins, and keys that match none get the default.
	 */
	public static String getTestCloudObject(String objectKey, String loaderInfo) {
		String fileName = "H:/dev/data/3all.ctx";
		if (objectKey.endsWith("all.ctx")) {
			fileName = "H:/dev/data/3all.ctx";
		} else if (objectKey.endsWith("all_row.ctx")) {
			fileName = "H:/dev/data/3all_row.ctx";
		} else if (objectKey.endsWith("all_row.ctx__idx")) {
			fileName = "H:/dev/data/3all_row.ctx__idx";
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
		System.out.println(new StringBuilder(String.valueOf(loaderInfo)).append(" = ").append(fileName).toString());
		return fileName;
	}

}
