/*
 * Binds one object on the NFS store to a local cache file and its block bookkeeping, building on
 * FileCache. The path-only constructor derives the local file from the store type and sizes
 * BlockData from the remote object, falling back to the local file when the remote one is missing.
 * The explicit-file constructor instead makes the remote parent directory and registers a cache
 * record. A use counter changed by inc and dec gates close and clear. move, delete and copy go
 * through NfsConnect and keep the cache record and cloudFile handle aligned.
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
import org.apache.commons.io.IOUtils;

public class NfsFileCache extends FileCache {
	private Nfs3File cloudFile;
	private NfsConnect connect;
	private NfsFile nfsFile;
	private NfsOption storeOption;
	/**
	 * Use count raised by inc and lowered by dec, never below zero; close and clear act only when
	 * it is zero.
	 */
	protected int nUsedSize;

	/**
	 * A leading slash is stripped so the object name is relative to the NFS root. Errors,
	 * including a null connection, are logged rather than thrown, which can leave blockData unset.
	 */
	public NfsFileCache(StoreOption so, String storePath) {
		storeOption = (NfsOption) so;
		if (storePath.startsWith("/"))
			storePath = storePath.substring(1);
		objectName = storePath;
		bucketName = NfsConnect.getRootPath();
		try {
			nUsedSize = 0;
			storeType = so.getType();
			bTypeCtx = objectName.toLowerCase().endsWith(".ctx");
			connect = storeOption.getConnect();
			if (connect == null)
				throw new Exception("BlobConnection " + EcloudMessage.get().getMessage("cloud.isnull"));
			cloudFile = connect.getNfsFile(objectName);
			fileName = ImUtils.getDataOutFullFile(storeOption.getType(), storePath);
			localFile = new File(fileName);
			ImUtils.mkdirPath(localFile.getParent());
			createBlockData();
		} catch (Exception e) {
			Logger.error("FileCache: " + e.getMessage());
			if (e.getMessage().indexOf("Status Code: 404") > 0) {
				Logger.error("FileCache BlobObject " + objectName + " not existed.");
			}
		}
	}
	
	/**
	 * Unlike the path-only constructor, the local file name is given by the caller and BlockData
	 * is not built here.
	 */
	public NfsFileCache(NfsOption so, String bucketName, String objectName, String	localFileName ) {
		storeOption = so;
		this.bucketName = NfsConnect.getRootPath(); 
		this.objectName = ImUtils.getStorePath(bucketName, objectName);
		if (this.objectName.startsWith("/"))
			this.objectName = this.objectName.substring(1);
		fileName=localFileName;
		storeType=so.getType();
		try {			
			bTypeCtx=fileName.toLowerCase().endsWith(".ctx");
			localFile=new File(fileName);
			ImUtils.mkdirPath(localFile.getParent());
			connect=storeOption.getConnect();
			if(connect==null) throw new Exception("BlobConnection "+EcloudMessage.get().getMessage("cloud.isnull"));
			cloudFile=connect.getNfsFile(this.objectName);
			Nfs3File parent=(Nfs3File)cloudFile.getParentFile();
			if(!parent.exists()) {
				parent.mkdirs();
			}
			// Adds a cache record only when none exists for this bucket and object, so repeated
			// construction does not duplicate it.
			BaseRecord r = cacheMgr.getRecord(this.bucketName, this.objectName);
			if (r == null) {
				cacheMgr.addRecord(storeOption.getType(), this.bucketName, this.objectName, localFileName, System.currentTimeMillis());
			}
		} catch (Exception e) {
			Logger.error("FileCache2: ", e);
		}
	}

	/**
	 * Size and modification time come from the remote object when it exists, else from the local
	 * file. A size of zero or less aborts with an exception.
	 */
	public void createBlockData() throws Exception {
		long fileSize = 0, nCloudTime = 0;
		if (getNfs3File(false) == null || !isBlobExisted()) { // 不存在
			fileSize = localFile.length();
			nCloudTime = localFile.lastModified();
		} else { // 存在
			fileSize = getFileLength();
			nCloudTime = getLastModified();// 最后修改时间
			cloudLastModified = nCloudTime;
		}
		if (fileSize <= 0)
			throw new Exception("BlobObject " + EcloudMessage.get().getMessage("cloud.get.false"));
		blockData = new BlockData(this, fileSize, nCloudTime, fileName);
		// For a remote .ctx object not yet cached locally, with caching enabled, the block marks
		// are reset, the record is saved and a local file of the full size is pre-allocated for
		// block writes.
		if (isBlobExisted() && !localFile.exists() && bTypeCtx && getOption().getCachedEnabled()) {
			// 本地本文件不存在 -->生成本地临时ctx文件
			resetBlockData(); // 本地缓存文件
			saveRecord(System.currentTimeMillis());
			RandomAccessFile raf = ImUtils.createFileWithSize(localFile, fileSize, "rw");
			raf.close();
		}
		// Attaches the cache system's ciphers, if any, so block data can be encrypted or
		// decrypted.
		Cipher[] cliper = ImUtils.getCacheSystem().getCiphers();
		if (cliper != null) {
			blockData.setCliperDes(cliper);
		}
	}

	public void setConnect(NfsConnect connect) {
		this.connect = connect;
	}
	
	/**
	 * Resolves the handle again when it is null or bReset is true; resolution errors are logged
	 * and the possibly null handle is still returned.
	 */
	public Nfs3File getNfs3File(boolean bReset) {
		try {
			if (cloudFile == null || bReset ) {
				cloudFile=connect.getNfsFile(objectName);
			}
			if(cloudFile==null) throw new Exception("cloudFile " + EcloudMessage.get().getMessage("cloud.isnull"));		
		} catch (Exception e) {
			Logger.error("getObject: " + e.getMessage());
		}
		return cloudFile;
	}
	
	public InputStream getCloundStream() {
		try {
			return new NfsFileInputStream(cloudFile);
		} catch (Exception e) {
			Logger.error("getObject: " + e.getMessage());
		}
		return null;
	}

	public NfsOption getOption() {
		return storeOption;
	}

	public boolean isBlobExisted() throws Exception {
		if(cloudFile != null && cloudFile.exists()) 
			return true;
		return false;
	}


	/**
	 * Returns 0 both when there is no handle and when the length lookup fails.
	 */
	public long getFileLength() {
		try {
			if(cloudFile==null) return 0;
			return cloudFile.length();
		} catch (Exception e) {
			Logger.error("NfsFileCache.getFileLength: " + e.getMessage());
		} 
		return 0;		
	}
	/**
	 * Falls back to the local file's modification time when the remote lookup throws.
	 */
	public long getLastModified(){
		try {
			return cloudFile.lastModified();
		} catch (Exception e) {
			Logger.error("BlobFileCache.getLastModified: " + e.getMessage());
		}			
		return localFile.lastModified();
	}

	/**
	 * Returns false when the remote object is absent. Otherwise success is judged by checking
	 * existence again after the delete, and the cached modification time and .ctx flag are
	 * cleared.
	 */
	public boolean delete() {
		boolean bDel = false;
		try {
			if (!isBlobExisted()) {
				Logger.warning(ImUtils.getStorePath(bucketName, objectName) + " not exited.");
				return bDel;
			}
			cloudFile.delete();
			bDel = !cloudFile.exists();
			cloudLastModified = 0;
			bTypeCtx=false;
		} catch (Exception e) {
			Logger.error("BlobFileCache.delete: " + e);
		}
		return bDel;
	}
	

	public boolean move(String path, String opt) {
		boolean bRet = false;
		// A null destination deletes the object; the result is true whether or not that delete
		// succeeded.
		if(path==null) {
			bRet = true;
			delete();
		}else {
			try {
				String sFileName = ImUtils.getDataOutFullFile(storeOption.getType(), path);
				bRet = connect.moveFile(objectName, path);
				// After a successful move the cache record is re-keyed to the new path, with a
				// local file name derived from that path.
				if (bRet) {
					cacheMgr.delRecord(bucketName, objectName);
					cacheMgr.addRecord(storeOption.getType(), bucketName, path, sFileName, System.currentTimeMillis());
					objectName = path;
					getNfs3File(true);
				}
			} catch (Exception e) {
				Logger.error("BlobFileCache.move: " + e.getMessage());
			}
		}
		return bRet;
	}

	/**
	 * Creates the destination's parent directories before copying, and returns false on any error.
	 */
	public boolean copyNfs3File(Nfs3File srcFile, String dstKey) throws Exception {
		try {
			Nfs3File dstFile = connect.getNfsFile(dstKey);
			connect.mkdirParentPath(dstFile);
			return connect.copyNfs3File(srcFile, dstFile);
		} catch (Exception e) {
			Logger.error("BlobFileCache copyBucketObject: " + e.getMessage());
		}
		return false;
	}
	/**
	 * Removes the local cache file only when nothing still holds this cache.
	 */
	void clear() {
		if(nUsedSize==0) {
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
	 * Always reports true unless the parent close throws; the parent close runs only with a zero
	 * use count and existing block data.
	 */
	public synchronized boolean close() {
		try {
			if ((nUsedSize == 0) && (blockData != null)) {
				super.close();
			}
			return true;
		} catch (Exception e) {
			Logger.error("FileCache::close: ", e);
		}
		return false;
	}

	/**
	 * Drops every outstanding use so that close really tears down the cache.
	 */
	public void closeEx() {
		nUsedSize=0;
		this.close();
	}
	
	public void downloadFinished() {
		super.downloadFinished(storeOption.getCachedEnabled());
	}
	
	public void setBlobFile(NfsFile file) {
		nfsFile=file;
	}
	
	/**
	 * Copies count blocks, starting at block startBlockNo, from the attached NfsFile into the same
	 * offsets of the local file.
	 */
	public void realyRead(long startBlockNo,int count) {
		try {
			int nFileBlock=blockData.getFileBlockSize();
			if(startBlockNo>=nFileBlock) {
				Logger.warn("startBlockNo: "+startBlockNo+" >= fileBlock: "+nFileBlock);
				return; // 请求开始位置与文件长度
			}
			// A count of -1 means every block, and a range past the end is trimmed: with 10 file
			// blocks, start 8 and count 5, count becomes 2.
			if(count==-1) count=nFileBlock;
			if(startBlockNo+count>nFileBlock) {
				count=nFileBlock-(int)startBlockNo;
			}
			int nRead=0;
			int nBlockSize=ImUtils.getCacheSystem().getBlockBufferSize();
			byte[] buf = new byte[nBlockSize];
			long nStart = startBlockNo * nBlockSize;		
			RandomAccessFile localRaf = new RandomAccessFile(localFile, "rw");
			// .ctx data is copied through a random access file, so the source can seek straight to
			// the start offset.
			if(isCtx()) {
				RandomAccessFile raf=nfsFile.getRandomAccessFile();
				if(nStart>raf.length()) return;
				if(nStart>0) {
					raf.seek(nStart);
					localRaf.seek(nStart);
				}
				for(int i=0;i<count;i++) {
					nRead=raf.read(buf, 0, nBlockSize);
					localRaf.write(buf, 0, nRead);
				}
			}else {
				// Other data comes from a stream that is skipped forward to the start offset, and
				// the copy stops at the first short read, which marks end of stream.
				InputStream ist=nfsFile.getInputStream();
				if(nStart>nfsFile.size()) return;
				if(nStart>0) {
					ImUtils.skip(ist, nStart);
					localRaf.seek(nStart);
				}
				for(int i=0;i<count;i++) {
					int nGot = IOUtils.read(ist, buf, 0, nBlockSize);
					if(nGot>0) localRaf.write(buf, 0, nGot);
					if(nGot<nBlockSize) break;
				}
			}
			localRaf.close();
			nfsFile.close();
			buf=null;
		}catch(Exception e) {
			Logger.error("FileCache.realyRead: ", e);
		}
	}
	
	/**
	 * When set, NfsRandomAccessCacheFile reads blocks from the local files chosen by
	 * getTestCloudObject instead of downloading them.
	 */
	public static boolean bTestCtx = false;
	/**
	 * Suffix tests run in order and the first match wins, so attach_all_dt.ctx is tested before
	 * the shorter all_dt.ctx it also ends with. A key matching none of them gets the first file.
	 */
	public static String  getTestCloudObject(String objectKey, String loaderInfo) {
		String fileName="H:/dev/data/3all.ctx"; 
		if(objectKey.endsWith("all.ctx")) {
			fileName="H:/dev/data/3all.ctx"; 
		}else if(objectKey.endsWith("all_row.ctx")) {
			fileName="H:/dev/data/3all_row.ctx"; 
		}else if(objectKey.endsWith("all_row.ctx__idx")) {
			fileName="H:/dev/data/3all_row.ctx__idx"; 
		}else if(objectKey.endsWith("attach_all_dt.ctx")) {
			fileName="H:/dev/data/attach_all_dt.ctx"; 
		}else if(objectKey.endsWith("attach_all_dt_row.ctx")) {
			fileName="H:/dev/data/attach_all_dt_row.ctx"; 
		}else if(objectKey.endsWith("attach_all_dt_row.ctx__idx")) {
			fileName="H:/dev/data/attach_all_dt_row.ctx__idx"; 
		}else if(objectKey.endsWith("all_10g.ctx")) {
			fileName="H:/dev/data/all_10g.ctx";
		}else if(objectKey.endsWith("all_10g_row.ctx")) {
			fileName="H:/dev/data/all_10g_row.ctx";
		}else if(objectKey.endsWith("all_10g_row.ctx__idx")) {
			fileName="H:/dev/data/all_10g_row.ctx__idx"; 
		}else if(objectKey.endsWith("all_dt_row.ctx__idx")) {
			fileName="H:/dev/data60/all_dt_row.ctx__idx"; 
		}else if(objectKey.endsWith("all_dt.ctx")) {
			fileName="H:/dev/data60/all_dt.ctx"; 
		}else if(objectKey.endsWith("all_dt_row.ctx")) {
			fileName="H:/dev/data60/all_dt_row.ctx"; 
		}
		System.out.println(loaderInfo+ " = " + fileName);
		return fileName;
	}
}
