/*
 * Keeps a local, block-tracked copy of one Azure block blob, addressed as a bucket and object
 * pair. A constructor resolves the blob handle and the local file path, then builds BlockData
 * sized from the cloud blob or, failing that, from the local file. realyRead copies ranges of
 * blocks from the attached BlobFile into the local file at the same byte offsets. The inc/dec
 * counter is shared with clear and close, which act only when no user is left. move copies on the
 * server side, swaps the cacheMgr record and then deletes the source.
 */
package com.quatafen.ecloud.microsoft.blob;

import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobInputStream;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CopyState;
import com.microsoft.azure.storage.blob.CopyStatus;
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

/**
 * Azure的缓存文件控制类
 *
 */
public class BlobFileCache extends FileCache {
	
	/**
	 * Used by getCloudBlob and copyBucketObject; taken from storeOption in both constructors and
	 * replaceable through setConnect.
	 */
	private BlobConnect connect; // 当前Cache使用的Azure连接
	private BlobOption storeOption; 	 // 配置项
	
	/**
	 * Number of current users, changed only through inc, dec and closeEx; close and clear do their
	 * work only while it is zero.
	 */
	protected int nUsedSize = 0;
	
	/**
	 * 创建Blob的文件缓存。
	 * @param so  Blob的连接配置
	 * @param storePath   Blob的文件名或者数据文件名
	 */
	public BlobFileCache(StoreOption so, String storePath) {
		if (so == null) {
			throw new RQException("BlobFileCache StoreOption is null."); //$NON-NLS-1$
		}
		
		if (storePath == null) {
			throw new RQException("BlobFileCache storePath is null."); //$NON-NLS-1$
		}
		Logger.info("storePath="+storePath);
	
		storeOption = (BlobOption)so;
		
		// Only a path that splits into exactly two parts (bucket, then object) is accepted; any
		// other count throws here, outside the try block, so the error reaches the caller.
		String []vs = ImUtils.splitS3String(storePath);
		if (vs.length == 2) {
			bucketName = vs[0];
			objectName = vs[1];
		}
		else {
			throw new RQException("storePath is not bucketName/objectName"); //$NON-NLS-1$
		}

		// Failures below are logged, not rethrown, so the object can still be built with connect,
		// cloudBlob or blockData left null.
		try {
			nUsedSize = 0;
			storeType = so.getType();
			// Suffix test ignores case, so "T.CTX" also counts as a ctx object.
			bTypeCtx = (objectName.toLowerCase().endsWith(".ctx"));
			
			connect = storeOption.getConnect();
			if (connect == null) {
				throw new Exception("BlobConnection "+EcloudMessage.get().getMessage("cloud.isnull")); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// The handle must be set before createBlockData, which reads it through
			// getCloudBlob(false) and isBlobExisted.
			cloudBlob = connect.getBlockBlob(bucketName, objectName);
			fileName = ImUtils.getDataOutFullFile(storeOption.getType(), storePath);
			ImUtils.makeBucketPath(bucketName);
			localFile = new File(fileName);
			ImUtils.mkdirPath(localFile.getParent());	
			createBlockData();
		}
		catch (Exception e) {
			Logger.error("FileCache: "+storePath+" "+ e.getMessage());
			// indexOf > 0 means the 404 text is matched only when it does not start the message.
			if (String.valueOf(e.getMessage()).indexOf("Status Code: 404") > 0) {
				Logger.error("FileCache BlobObject "+bucketName+"/"+objectName+" not existed.");
			}
		}
	}
	
	/**
	 * 记录存在本地的文件缓存。
	 * @param so Blob的配置
	 * @param bucketName 对应的bucket名称
	 * @param objectName 文件名
	 * @param localFileName 本地文件名
	 */
	public BlobFileCache(BlobOption so, String bucketName, String objectName, String localFileName) {
		
		// Unlike the other constructor, this one does not split a path or build block data; it
		// only registers a cacheMgr record, stamped with the current time, when none exists yet
		// for this bucket and object.
		storeOption = so;
		this.bucketName = bucketName; 
		this.objectName = objectName; 

		fileName = localFileName; 
		
		storeType = so.getType();

		try {
			// Here the ctx test is made on the local file name rather than on the object name.
			bTypeCtx = (fileName.toLowerCase().endsWith(".ctx"));
			localFile = new File(fileName);
			ImUtils.mkdirPath(localFile.getParent());	
			
			connect = storeOption.getConnect();
			if (connect == null) {
				throw new Exception("BlobConnection "+EcloudMessage.get().getMessage("cloud.isnull")); //$NON-NLS-1$ //$NON-NLS-2$
			}

			BaseRecord r = cacheMgr.getRecord(bucketName, objectName);
			if (r == null) {
				cacheMgr.addRecord(storeOption.getType(), bucketName, objectName, localFileName, System.currentTimeMillis()); // 写到数据库
			}
		}
		catch (Exception e) {
			Logger.error("FileCache2: ", e);
		}
	}
	
	/**
	 * 构建当前数据的分块文件
	 * @throws Exception
	 */
	public void createBlockData() throws Exception {
		// Size and time come from the cloud when the blob exists, otherwise from the local file; a
		// size of 0 throws, so an empty blob or an absent local file gets no block data.
		long fileSize = 0;
		long nCloudTime = 0;
		if (getCloudBlob(false) != null && isBlobExisted() ) { 
			fileSize = getFileLength();
			nCloudTime = getLastModified();
			cloudLastModified = nCloudTime;
		}
		else {
			fileSize = localFile.length(); // 获取本地文件时间为云端时间
			nCloudTime = localFile.lastModified();
		}
		if (fileSize <= 0) {
			throw new Exception("BlobObject "+EcloudMessage.get().getMessage("cloud.get.false")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		blockData = new BlockData(this, fileSize, nCloudTime, fileName);
		if (!isBlobExisted() && !localFile.exists() && bTypeCtx && getOption().getCachedEnabled()) {
			resetBlockData();
			saveRecord(System.currentTimeMillis()); // 获取本地文件时间为云端时间
			RandomAccessFile raf = ImUtils.createFileWithSize(localFile, fileSize, "rw");
			raf.close();
		}
		
		// Ciphers from the cache system, when present, are handed to the new block data.
		Cipher [] cliper = ImUtils.getCacheSystem().getCiphers();
		if (cliper != null && blockData != null) {
			blockData.setCliperDes(cliper);
		}
	}

	/**
	 * 设置当前Collection使用的连接
	 * @param connect
	 */
	public void setConnect(BlobConnect connect) {
		this.connect = connect;
	}
	
	private CloudBlob cloudBlob;
	/**
	 * 获得当前文件在存储上的缓存信息
	 * @param bReset  true 重集一次；false 根据上一次对象返回
	 * @return 返回当前文件在存储上
	 */
	public CloudBlob getCloudBlob(boolean bReset) {
		try {
			// The held handle is reused unless bReset is set. On an exception the error is logged
			// and the previous handle is returned unchanged, so the result can be stale or null.
			if (cloudBlob == null || bReset) {
				cloudBlob = connect.getBlockBlob(bucketName, objectName);		
			}
			if (cloudBlob == null) {
				throw new Exception("cloudBlob "+EcloudMessage.get().getMessage("cloud.isnull")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		catch(Exception e) {
			Logger.error("getObject: "+e.getMessage()); //$NON-NLS-1$
		}
		return cloudBlob;
	}
	
	private BlobFile blobFile;
	/**
	 * 获得云端文件的输入流。
	 * @return 返回云端文件的输入流。
	 * @throws Exception
	 */
	public InputStream getCloundInputStream() throws Exception {
		// A fresh handle is fetched on every call before opening the stream.
		CloudBlob blob = getCloudBlob(true);
		if (blob != null) {
			BlobInputStream stream = blob.openInputStream();
			if (stream != null) return stream;
			throw new RQException("blobObject inputStream cloud.isnull");
		}
		
		throw new RQException("cloundStream: "+bucketName+"/"+objectName+" cloud.isnull");
	}
	
	/**
	 * 获得当前的配置项
	 * @return BlobOption
	 */
	public BlobOption getOption() {
		return storeOption; 
	}
	 
	/**
	 * 判断当前对象是否在Cloud上存在。
	 */
	public boolean isBlobExisted() throws StorageException {
		// exists() queries the service on each call; a null handle counts as missing.
		if (cloudBlob != null && cloudBlob.exists()) return true;
		return false;
	}
	
	/**
	 * 获得当前cloudBlob的大小。
	 * @return cloudBlob的大小，如果cloudBlob = null 返回0。
	 */
	@Override
	public long getFileLength() {
		try {
			// Returns 0 on a null handle or any error, which createBlockData treats as a failed
			// fetch.
			if (cloudBlob == null) return 0;
			return cloudBlob.getProperties().getLength();
		} catch (Exception e) {
			Logger.error("BlobFileCache.getFileLength: "+e.getMessage());
		}
		return 0;
	}
	
	/**
	 * 获得当前cloundBlob在cloud上的更新时间
	 * @return
	 */
	public long getLastModified() {
		try {
			// On any error, including a null handle, the local file's modification time is used
			// instead.
			return cloudBlob.getProperties().getLastModified().getTime();
		}
		catch (Exception e) {
			Logger.error("BlobFileCache.getLastModified: "+e.getMessage());
			return localFile.lastModified();
		}
	}

	/**
	 * 如果cloudBlob存在的话，删除云端的cloudBlob。
	 */
	public boolean delete() {
		boolean bDel = false;
		try {
			if (!isBlobExisted()) {
				Logger.warning(bucketName+"/"+objectName+" not exited.");
				return false;
			}
			else {
				// Up to five attempts, stopping at the first that reports a deletion; the fields
				// below are reset after the loop whether or not one succeeded.
				for (int i=0;i<5;i++) {
					bDel = cloudBlob.deleteIfExists();
					if (bDel) break;
				}
			}
			cloudLastModified = 0;
			bTypeCtx = false;
		}
		catch (Exception e) {
			Logger.error("BlobFileCache.delete: "+e);
		}
		return bDel;
	}
	
	/**
	 * 移动当前缓存的文件
	 * <p>移动后把新的记录保存到数据库中</p>
	 * @param  path  新的文件路径，格式为bucket/objectName	
	 * @param  opt   选项
	 * @return boolean，成功返回true，否则返回false
	 */
	public boolean move(String path, String opt) {
		boolean bRet=false;
		
		// A null path means delete in place; true is returned whatever delete reports.
		if (path == null) {
			bRet = true;
			delete();
		}
		else {
			String dstBucket= null;
			String dstObject= null;
			// A path without "/" keeps the current bucket, e.g. "new.ctx" gives this bucket and
			// object "new.ctx"; a path with "/" that does not split into two parts leaves both
			// targets null.
			if (path.indexOf("/") == -1) {
				dstBucket = bucketName;
				dstObject = path;
			}
			else {
				String []dst = ImUtils.splitS3String(path);
				if (dst.length == 2) {
					dstBucket = dst[0];
					dstObject = dst[1];
				}
			}
			
			try {
				// The name is computed only for the new cache record; the local file itself is not
				// moved here.
				String sFileName = ImUtils.getDataOutFullFile(storeOption.getType(), dstBucket+"/"+dstObject); // $NON-NLS-1$
				// Copying comes first, so a failed copy throws before any record is changed or the
				// source is deleted.
				copyBucketObject(cloudBlob, dstBucket, dstObject); // 拷贝到新文件
								
				cacheMgr.delRecord(bucketName, objectName);
				cacheMgr.addRecord(storeOption.getType(), dstBucket, dstObject, sFileName, System.currentTimeMillis());
				delete(); // 删除原有的文件
				
				bRet = true;
			}
			catch (Exception e) {
				Logger.error("BlobFileCache.move:  "+e.getMessage());
			}
		}
		return bRet;		
	}
		
	/**
	 * 复制一个当前的对象到另一个桶中。
	 * @param blobSrc 源cloudBlob对象
	 * @param toBucket 待复制到的bucketName
	 * @param dstKey 待复制到的objectName
	 * @throws Exception 
	 */
	public void copyBucketObject(CloudBlob blobSrc, String toBucket, String dstKey) throws Exception {
		CloudBlob blobDst = connect.getBlockBlob(toBucket, dstKey);
		if (blobDst == null) {
			throw new Exception(toBucket+" is not existed.");
		}
		else {
			// startCopy begins a server-side copy; the loop refreshes the attributes until the
			// status leaves PENDING, with no pause between polls. A null state ends the wait
			// without error, and any final status other than SUCCESS throws.
			blobDst.startCopy(blobSrc.getUri());
			CopyState state = blobDst.getCopyState();
			while (state != null && state.getStatus() == CopyStatus.PENDING) {
				blobDst.downloadAttributes();
				state = blobDst.getCopyState();
			}
			if (state != null && state.getStatus() != CopyStatus.SUCCESS) {
				throw new Exception(toBucket+"/"+dstKey+" copy "+state.getStatus());
			}
		}
	}
	
	/**
	 * 清理当前Bucket的缓存文件
	 */
	void clear() {
		// The cache file is removed only when no user holds this cache.
		if (nUsedSize == 0 ) {
			deleteCacheFile();
		} 
	}
	
	/**
	 * 增加当前缓存对象的使用量
	 */
	synchronized public void inc() {
		nUsedSize++;
	}
	
	/**
	 * 减少当前缓存对象的使用量
	 */
	synchronized public void dec() {
		// The counter never drops below zero, so an extra dec is ignored.
		if (nUsedSize > 0)
			nUsedSize--;
	}

	
	/**
	 * 关闭当前文件的流处理，存储块描述文件。
	 */
	@Override
	synchronized public boolean close() {
		try {
			// While users remain, the parent close is skipped but true is still returned.
			if (nUsedSize == 0 && blockData != null) {
				super.close();
			}
			return true;
		}
		catch (Exception e) {
			Logger.error("FileCache::close: ", e);
			return false;
		}
	}

	public void closeEx() {
		// Forces the counter to zero so that close releases the file regardless of outstanding
		// users.
		nUsedSize = 0;
		close();
	}
	
	public void downloadFinished() {
		super.downloadFinished(storeOption.getCachedEnabled());
	}
	
	public void setBlobFile(BlobFile file) {
		this.blobFile = file;
	}
	
	/**
	 * 真实读取blob数据块到缓存文件
	 * @param startBlockNo
	 * @param count
	 */
	@Override
	public void realyRead(long startBlockNo, int count) {
		try {
			// The requested range is clipped to the file, e.g. 10 blocks with start 8 and count 5
			// gives count 2. A count of -1 means every block from start, so start 3 gives 10,
			// clipped to 7.
			int nFileBlock = blockData.getFileBlockSize(); // 获取文件的总块数
			if (startBlockNo >= nFileBlock) {
				Logger.warn("startBlockNo: "+startBlockNo+" >= fileBlock: "+nFileBlock);
				return;
			}
			
			if (count == -1 ) count = nFileBlock;
			if (startBlockNo+count > nFileBlock) {
				count = nFileBlock - (int)startBlockNo;
			}
			
			int nRead = 0;
			byte [] buf = null;
			
			int nBlockSize = ImUtils.getCacheSystem().getBlockBufferSize(); // 块大小
			buf = new byte[nBlockSize];

			// The byte offset is block number times block size, e.g. block 3 with 65536-byte
			// blocks starts at 196608.
			long nStart = startBlockNo * nBlockSize;
			RandomAccessFile localRaf = new RandomAccessFile(localFile, "rw");
			try {
			// Ctx objects are read through the BlobFile's random access file; others through its
			// input stream, skipped forward to the same offset.
			if (isCtx()) {
				java.io.RandomAccessFile raf = blobFile.getRandomAccessFile();
				if (nStart > raf.length()) return;
				if (nStart > 0) {
					raf.seek(nStart);
					localRaf.seek(nStart);
				}
				for (int i=0; i <count; i++) {
					nRead = raf.read(buf, 0, nBlockSize);
					localRaf.write(buf, 0, nRead);
				}	
			}
			else {
				InputStream ist = blobFile.getInputStream();
				if (nStart > blobFile.size()) return;
				if (nStart > 0) {
					ImUtils.skip(ist, nStart);
					localRaf.seek(nStart);
				}
				for (int i=0; i <count; i++) {
					int nGot = IOUtils.read(ist, buf, 0, nBlockSize);
					if (nGot > 0) localRaf.write(buf, 0, nGot);
					// A short read marks the end of the data and stops the copy before the
					// remaining count.
					if (nGot < nBlockSize) break;
				}	
			}	
			} finally {
				try {
					localRaf.close();
				} finally {
					blobFile.close();
				}
			}
			buf = null;
		}
		catch(Exception e) {
			Logger.error("FileCache.realyRead: ", e);
		}
	}
	
	/**
	 * When set, BlobRandomAccessCacheFile.previousReadData reads from the local path given by
	 * getTestCloudObject instead of downloading.
	 */
	static public boolean bTestCtx = false;
	/**
	 * Maps an object key to a local file path by the first matching suffix, printing the choice
	 * after loaderInfo; a key matching no suffix gets the default path.
	 */
	static public String getTestCloudObject(String objectKey, String loaderInfo) {
		String fileName = "H:/dev/data/3all.ctx";
		if (objectKey.endsWith("all.ctx")) {
			fileName = "H:/dev/data60/all.ctx";
		}
		else if (objectKey.endsWith("all_row.ctx")) {
			fileName = "H:/dev/data60/all_row.ctx";
		}
		else if (objectKey.endsWith("all_row.ctx__idx")) {
			fileName = "H:/dev/data60/all_row.ctx__idx";
		}
		else if (objectKey.endsWith("all_dt.ctx")) {
			fileName = "H:/dev/data60/all_dt.ctx";
		}
		else if (objectKey.endsWith("all_dt_row.ctx")) {
			fileName = "H:/dev/data60/all_dt_row.ctx";
		}
		else if (objectKey.endsWith("all_dt_row.ctx__idx")) {
			fileName = "H:/dev/data60/all_dt_row.ctx__idx";
		}
		else if (objectKey.endsWith("attach_all_dt.ctx")) {
			fileName = "H:/dev/data/attach_all_dt.ctx";
		}
		else if (objectKey.endsWith("attach_all_dt_row.ctx")) {
			fileName = "H:/dev/data/attach_all_dt_row.ctx";
		}
		else if (objectKey.endsWith("attach_all_dt_row.ctx__idx")) {
			fileName = "H:/dev/data/attach_all_dt_row.ctx__idx";
		}
		else if (objectKey.endsWith("all_10g.ctx")) {
			fileName = "H:/dev/data/all_10g.ctx";
		}
		else if (objectKey.endsWith("all_10g_row.ctx")) {
			fileName = "H:/dev/data/all_10g_row.ctx";
		}
		else if (objectKey.endsWith("all_10g_row.ctx__idx")) {
			fileName = "H:/dev/data/all_10g_row.ctx__idx";
		}
		System.out.println(loaderInfo+" = "+fileName);
		return fileName;
	}
}
