/*
 * Caches one HDFS object as a local file. A constructor resolves the object's Path through the
 * HdfsConnect held by the HdfsOption and picks a local cache file; only the first constructor also
 * builds BlockData, sized from the remote file or from the local copy when the remote one is
 * missing. Reads go through getInputStream or realyRead, which pulls blocks through the attached
 * HdfsFile. A use counter changed by inc and dec gates close and clear, so block data and the
 * cache file are released only when it is 0; closeEx forces it to 0 first.
 */
package com.quatafen.ecloud.hdfs;

import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.ecloud.env.BlockData;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.ImUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.crypto.Cipher;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * 云文件操作资源缓存及管理类
 *
 */
public class HdfsFileCache extends FileCache {

	private HdfsConnect connect; // Blob连接
	private Path cloudBlob; // 云对象
	private HdfsFile hdfsFile; // 云对象
	private HdfsOption storeOption; // 配置选项

	/**
	 * Current users of this cache; inc and dec change it under the object lock, dec never takes it
	 * below 0.
	 */
	protected int nUsedSize; // 使用次数

	/**
	 * 缓存管理器
	 * 
	 * @param so
	 *            HdfsOption
	 * @param storePath
	 *            云上路径
	 */
	public HdfsFileCache(StoreOption so, String storePath) {
		if (so == null) {
			throw new RQException("BlobFileCache StoreOption is null.");
		}

		if (storePath == null) {
			throw new RQException("BlobFileCache storePath is null.");
		}

		// The cast needs an HdfsOption; any other StoreOption fails here, before the try block, so
		// the error is thrown rather than logged.
		storeOption = (HdfsOption) so;
		
		//去掉路径中的'/'
		if(storePath.startsWith("/")){
			// Drops a leading slash so the name is relative, e.g. "/data/a.ctx" becomes
			// "data/a.ctx"; the trimmed value also names the local cache file.
			storePath = storePath.substring(1);
		}
		
		objectName = storePath;
		// getConnect builds the connection on first use, so the root path comes from a live
		// HdfsConnect.
		bucketName = storeOption.getConnect().getRootPath();

		try {
			nUsedSize = 0;
			storeType = so.getType();
			// Marks .ctx objects; createBlockData uses the flag to decide whether to pre-create an
			// empty local file.
			bTypeCtx = objectName.toLowerCase().endsWith(".ctx");
			connect = storeOption.getConnect();
			if (connect == null) {
				throw new Exception("BlobConnection " + EcloudMessage.get().getMessage("cloud.isnull"));
			}
			cloudBlob = connect.getPath(objectName);
			fileName = ImUtils.getDataOutFullFile(storeOption.getType(), storePath);
			localFile = new File(fileName);
			ImUtils.mkdirPath(localFile.getParent());

			// createBlockData throws when neither remote nor local file has bytes; the catch below
			// only logs it, so the constructor still returns.
			createBlockData();
		} catch (Exception x) {
			Logger.error("FileCache: " + x.getMessage());
			// String.valueOf keeps a null message from throwing; a message containing "Status
			// Code: 404" past its first character is also logged as a missing object.
			if (String.valueOf(x.getMessage()).indexOf("Status Code: 404") > 0) {
				Logger.error("FileCache BlobObject " + objectName + " not existed.");
			}
		}
	}

	/**
	 * 缓存管理器
	 * 
	 * @param bucketName
	 *            桶名称
	 * @param objectName
	 *            云上对象名称
	 * @param localFileName
	 *            缓存文件名称
	 */
	public HdfsFileCache(HdfsOption so, String bucketName, String objectName, String localFileName) {
		// Unlike the first constructor, no BlockData is built and cloudBlob stays unset until
		// getCloudBlob fetches it; the bucketName argument only feeds getStorePath, while the
		// field becomes the root path.
		storeOption = so;
		this.bucketName = so.getConnect().getRootPath();
		this.objectName = ImUtils.getStorePath(bucketName, objectName);
		
		//去掉路径中的'/'
		if(this.objectName.startsWith("/")){
			this.objectName = this.objectName.substring(1);
		}
		
		this.fileName = localFileName;
		storeType = so.getType();
		try {
			// Here the .ctx test uses the local file name, not the object name.
			bTypeCtx = this.fileName.toLowerCase().endsWith(".ctx");
			localFile = new File(fileName);
			ImUtils.mkdirPath(localFile.getParent());
			connect = storeOption.getConnect(); 
			if (connect == null) {
				throw new Exception("BlobConnection " + EcloudMessage.get().getMessage("cloud.isnull"));
			}
			// A record is added only when none exists for this root path and object, so building
			// the cache again adds no duplicate.
			BaseRecord r = cacheMgr.getRecord(this.bucketName, this.objectName);
			if (r == null) {
				cacheMgr.addRecord(storeOption.getType(), this.bucketName, this.objectName, localFileName, System.currentTimeMillis());
			}
		} catch (Exception x) {
			Logger.error("FileCache2: ", x);
		}
	}

	/**
	 * Sizes BlockData from the remote object when it exists, otherwise from the local file; e.g. a
	 * remote size of 4096 gives BlockData(this, 4096, remote time, fileName) and sets
	 * cloudLastModified. A size of 0 from the chosen source throws.
	 */
	public void createBlockData() throws Exception {
		long fileSize = 0;
		long nCloudTime = 0;

		if (getCloudBlob(false) != null && isBlobExisted()) {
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

		// For a remote .ctx with no local copy and caching on, the block state is reset, a record
		// saved, and a local file of length 0 created.
		if (isBlobExisted() && !localFile.exists() && bTypeCtx && getOption().getCachedEnabled()) {
			resetBlockData();
			saveRecord(System.currentTimeMillis());
			RandomAccessFile raf = ImUtils.createFileWithSize(localFile, 0L, "rw");
			raf.close();
		}

		Cipher[] cliper = ImUtils.getCacheSystem().getCiphers();
		if (cliper != null) {
			blockData.setCliperDes(cliper);
		}
	}

	/**
	 * 设置HdfsConnect
	 * 
	 * @param connect
	 */
	public void setConnect(HdfsConnect connect) {
		this.connect = connect;
	}

	/**
	 * 获取云对象
	 * 
	 * @param bReset
	 *            是否重新获取云对象
	 * @return
	 */
	public Path getCloudBlob(boolean bReset) {
		// Errors are only logged; the current cloudBlob, possibly null, is returned, so callers
		// must check it.
		try {
			if (cloudBlob == null || bReset) {
				cloudBlob = connect.getPath(objectName);
			}
			if (cloudBlob == null) {
				throw new Exception("cloudBlob " + EcloudMessage.get().getMessage("cloud.isnull"));
			}
		} catch (Exception e) {
			Logger.error("getObject: " + e.getMessage());
			
		}
		return cloudBlob;
	}

	/**
	 * 获取云对象Stream输入流
	 * 
	 * @param bReset
	 *            是否重置云对象
	 * @return
	 * @throws IOException
	 */
	public InputStream getInputStream(boolean bReset) throws IOException {
		// bReset fetches the path again first. Returns null when no path is available.
		if (bReset) {
			getCloudBlob(true);
		}
		if (cloudBlob == null) {
			return null;
		}
		// Opens a new stream on the connection's FileSystem on each call; the caller owns and
		// closes it.
		FileSystem fs  = connect.getClient();
		return fs.open(cloudBlob);
	}

	/**
	 * 获取配置选项
	 * 
	 * @return
	 */
	public HdfsOption getOption() {
		return storeOption;
	}

	/**
	 * 判断云对象是否存在
	 * 
	 * @return 云对象存在true
	 * @throws Exception
	 */
	public boolean isBlobExisted() throws Exception {
		// A null path counts as missing without asking HDFS.
		if (cloudBlob == null || !connect.hasPath(cloudBlob)) {
			return false;
		}
		return true;
	}

	/**
	 * 获取文件比特长度
	 */
	@Override
	public long getFileLength() {
		try {
			// Returns 0 for a missing path or any error, which createBlockData treats as failure.
			if (cloudBlob == null)
				return 0L;

			return connect.getHdfsFileSize(cloudBlob);
		} catch (Exception e) {
			Logger.error("BlobFileCache.getFileLength: " + e.getMessage());
		}
		return 0L;
	}

	/**
	 * 获取云上文件的最新修改时间
	 */
	public long getLastModified() {
		try {
			return connect.getLastModified(cloudBlob);
		} catch (Exception e) {
			Logger.error("BlobFileCache.getLastModified: " + e.getMessage());
		}
		// Falls back to the local file's time, which is 0 when that file does not exist.
		return localFile.lastModified();
	}

	/**
	 * 删除桶中文件
	 * 
	 * @return
	 */
	public boolean delete() {
		boolean bDel = false;
		try {
			// Returns false when the object is missing; on success the remote time is reset to 0
			// and the .ctx flag cleared.
			if (!isBlobExisted()) {
				Logger.warning(ImUtils.getStorePath(bucketName, objectName) + " not exited.");
				return bDel;
			}
			bDel = connect.deletePath(cloudBlob.toUri().getPath());
			cloudLastModified = 0L;
			bTypeCtx = false;
		} catch (Exception e) {
			Logger.error("BlobFileCache.delete: " + e);
		}
		return bDel;
	}

	/**
	 * 移动云上文件到指定的路径，路径为null时删除
	 * 
	 * @param path
	 *            移动的目标路径
	 * @param opt
	 *            选项
	 * @return
	 */
	public boolean move(String path, String opt) {
		boolean bRet = false;
		if (path == null) {
			// A null path means delete; true is reported whatever delete returns.
			bRet = true;
			delete();
		} else {
			String dstObject = path;
			try {
				String sFileName = ImUtils.getDataOutFullFile(storeOption.getType(), dstObject);
				// The rename result is returned; the cache record is then re-keyed from
				// (bucketName, objectName) to ("hdfs", dstObject) with a local name derived from
				// dstObject.
				bRet = connect.rename(cloudBlob.toUri().getPath(), dstObject);
				cacheMgr.delRecord(bucketName, objectName);
				cacheMgr.addRecord(storeOption.getType(), "hdfs", dstObject, sFileName, System.currentTimeMillis());
			} catch (Exception e) {
				Logger.error("BlobFileCache.move: " + e.getMessage());
			}
		}
		return bRet;
	}

	/**
	 * The cache file is deleted only when no user holds this cache.
	 */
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
	 * Returns true without releasing anything while users remain; false only when super.close
	 * throws.
	 */
	@Override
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
	 * Zeroing the count lets close release block data even if callers never called dec; only close
	 * itself is synchronized.
	 */
	public void closeEx() {
		nUsedSize = 0;
		close();
	}

	public void downloadFinished() {
		super.downloadFinished(storeOption.getCachedEnabled());
	}

	/**
	 * realyRead reads through this file and closes it, so it must be set before each read.
	 */
	public void setBlobFile(HdfsFile file) {
		hdfsFile = file;
	}

	@Override
	public void realyRead(long startBlockNo, int count) {
		try {
			// Clamps the block range to the file's block count: with 10 blocks, startBlockNo 8 and
			// count 5 give count 2; count -1 means all blocks, then clamped the same way.
			int nFileBlock = blockData.getFileBlockSize();
			if (startBlockNo >= nFileBlock) {
				Logger.warn("startBlockNo: " + startBlockNo + " >= fileBlock: " + nFileBlock);
				return;
			}

			if (count == -1) {
				count = nFileBlock;
			}

			if ((startBlockNo + count) > nFileBlock) {
				count = nFileBlock - (int) startBlockNo;
			}

			int nRead = 0;
			int nBlockSize = ImUtils.getCacheSystem().getBlockBufferSize();
			byte[] buf = new byte[nBlockSize];
			// The byte offset is block number times the cache system's block buffer size, e.g.
			// block 3 with 65536-byte blocks starts at 196608.
			long nStart = startBlockNo * nBlockSize;

			// .ctx files are read through a RandomAccessFile with seek; others through a stream
			// skipped to the offset.
			if (isCtx()) {
				RandomAccessFile raf = hdfsFile.getRandomAccessFile();
				if (nStart > raf.length()) {
					return;
				}
				if (nStart > 0)
					raf.seek(nStart);

				for (int i = 0; i < count; i++) {
					nRead = raf.read(buf, 0, nBlockSize);					
				}
			} else {
				InputStream ist = hdfsFile.getInputStream();
				if (nStart > hdfsFile.size()) {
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
			// Runs on every path, including early returns and errors.
			hdfsFile.close();
		}

	}

	/**
	 * 仅用之测试
	 */
	public static boolean bTestCtx = false;

	/**
	 * Suffixes are tested in order and the first match wins; a key ending in attach_all_dt.ctx
	 * hits its own branch before the later all_dt.ctx one. Unmatched keys keep the default name,
	 * and the choice is printed with loaderInfo.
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
