/*
 * Base class for a cloud object mirrored in a local cache file. It holds the object's identity
 * (store type, bucket, object name), the local File and its BlockData. Subclasses supply the
 * length and the actual reads. Download progress is persisted in the cache manager's record as
 * "accessDate" and "binData". Typical use calls initBlockData before reading, saveRecord while
 * writing, and close or downloadFinished at the end. The local file's modification time is kept
 * equal to the cloud time, and that match is what marks a cached copy as current.
 */
package com.quatafen.ecloud.env;

import com.quatafen.common.Logger;
import com.quatafen.dm.BaseRecord;
import com.quatafen.ecloud.util.ImCacheManager;
import com.quatafen.ecloud.util.ImUtils;

import java.io.File;

/**
 * 直接存取有本地缓存的文件抽象
 */
public abstract class FileCache {
	protected String storeType;
	protected String bucketName;
	protected String objectName;
	protected String fileName;     //完整文件名需要的话策略中来实现
	protected String option;//不同策略中得到的配置信息
	protected long cloudLastModified;
	
	protected File localFile;
	protected boolean bTypeCtx; // other file 内置表文件 .ctx
	protected BlockData blockData;//块数据
	protected ImCacheManager cacheMgr = ImCacheManager.getInstance();

	/**
	 * 得到云存储类型
	 * @return String
	 */
	public String getStoreType() {
		return storeType;
	}
	
	/**
	 * 得到存储目录
	 * @return String
	 */
	public String getBucketName() {
		return bucketName;
	}
	
	/**
	 * 得到存储对象名
	 * @return String
	 */
	public String getObjectName() {
		return objectName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	/**
	 * 得到完整文件名
	 * @return String
	 */
	public String getFileName() {
		return fileName;
	}
	
	public void setOptionVal(String option) {
		this.option = option;
	}
	
	public String getOptionVal() {
		return option;
	}
	
	/**
	 * This is a substring test, so an option of "abc" matches key "c".
	 */
	public boolean hasOptionVal(String key) {
		if(option != null && option.contains(key)) {
			return true;
		}
		return false;
	}
	
	public void setLocalFile(File file){
		localFile = file;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == null) {
			return false;
		}else {
			// Two caches are equal when their full file names match; bucket, object and store type
			// are not compared.
			return (o instanceof FileCache) && fileName.equals(((FileCache) o).fileName);
		}
	}
	
	public boolean isCtx() {
		return bTypeCtx;
	}

	public boolean isExisted() {
		if(localFile == null) {
			return false;
		}else {
			return localFile.exists();
		}
	}
	
	abstract public long getFileLength();
	
	/**
	 * 取得下载的数据文件BlockData 正常情况下为大文件分块下载，也可能是一次下载完成
	 * @return BlockData
	 */
	public BlockData getBlockData(){
		return blockData;
	}
	
	/**
	 * 数据块重置
	 */
	public void resetBlockData() {
		if (blockData != null) {
			blockData.reset();
		}
	}
	
	/**
	 * 取得文件最后访问时间
	 * @return long
	 */
	public long lastAccessed(){
		if (blockData != null){
			return blockData.getLastAccssed();
		}else{
			// 无块数据时最后访问时间默认为当前时间
			return System.currentTimeMillis();
		}
	}
	
	/**
	 * 修改文件时间，设置最后访问时间
	 * @param lastAccssed long 为距离1970-1-1的毫数
	 */
	public void setLastAccessed(long lastAccssed){
		if (blockData != null){
			blockData.setAccessTime(lastAccssed);
		}
	}
	
	/**
	 * 取得源云存储文件最后修改时间
	 * @return long 为距离1970-1-1的毫数
	 */
	public long getCloudLastModified(){
		return cloudLastModified;
	}
	
	public void setCloudLastModified(long lastModified){
		this.cloudLastModified = lastModified;
		
		// Stamping the local file with the cloud time is what BlockData.hasExistedWithMark later
		// compares against.
		localFile.setLastModified(lastModified);
	}

	/**
	 * 给定的分块信息设置下载标识完成
	 * @param fromIndex 开始位置
	 * @param count 块数
	 */
	public synchronized void setDown(int fromIndex, int count) {
		blockData.setDown(fromIndex, count);
	}
	
	/**
	 * 判断对应的下载标识
	 * @param index int
	 * @return boolean
	 */
	public synchronized boolean getDown(int index) {
		return blockData.hasBlockMark(index);
	}
	
	/**
	 * 下载标识定义转换为字节数组
	 * @return byte[]
	 */
	public synchronized byte[] downToBytes() {
		return blockData.downToBytes();
	}
	
	/**
	 * 得到VFile文件对象
	 * @return File
	 */
	public File getDataFile(){
		return localFile;
	}
	
	/**
	 * 检查本地文件是否存在并且下载标识完整
	 * @return boolean 文件存在、下载完整并且不为.splx/.spl/.dfx文件时为true
	 */
	public boolean hasExistedWithMark() {
		String obj = objectName.toLowerCase();
		if((blockData != null) && 
		   (!obj.endsWith(".splx")) && (!obj.endsWith(".spl")) && (!obj.endsWith(".dfx"))){
			return blockData.hasExistedWithMark(storeType, fileName, getCloudLastModified());
		}
		return false;
	}
	
	/**
	 * 用云数据更新本地文件下载标识和本地文件
	 * @param position 立即读取数据的位置
	 * @param nLen 猜测读取的数据长度
	 */
	abstract public void realyRead(long position, int nLen);
	
	/**
	 * @param file 为本地文件
	 */
	public void initBlockData(Object file) {
		// Space is reserved for the whole object length before the local file is created or sized
		// to that length.
		checkFreeSpace();
		blockData.initLocalFile(file, getFileLength());
	}
	
	/**
	 * 按文件大小确保缓存有足够的空闲空间
	 */
	public void checkFreeSpace() {
		CacheSystem sys = ImUtils.getCacheSystem();
		sys.setNeedFreeSpace(getFileLength());
		sys.ensureSpace();
	}
	
	public boolean deleteLocalFile() {
		boolean bRet = false;
		// Backslashes are turned into slashes before the check. A file outside the cache path is
		// left in place with its record, and the method reports true.
		String tmp = localFile.getAbsolutePath().replaceAll("\\\\", "/");
		if(! tmp.contains(ImUtils.getCachePath())) {
			return true;
		}
		cacheMgr.delRecord(bucketName, objectName);
		bRet = deleteCacheFile();
		return bRet;
	}
	
	public boolean deleteCacheFile() {
		boolean bRet = false;
		if (localFile.exists()) {
			bRet = localFile.delete();
			if (!bRet) {
				Logger.error("deleteLocalFile false.");
			}
		}
		return bRet;
	}
	
	public void saveRecord(long nAccessTime) {
		// Only an existing record is updated. Each call writes the whole table through saveTable.
		BaseRecord r = cacheMgr.getRecord(bucketName, objectName);
		if(r != null) {
			byte[] data = blockData.downToBytes();
			r.set("accessDate", nAccessTime);
			r.set("binData", data);
			cacheMgr.setRecord(r);
			cacheMgr.saveTable();
		}
	}
	
	public void updateFileAccessTime() {
		if (blockData != null) {
			blockData.setAccessTime(System.currentTimeMillis());
		}
	}
	
	public void checkDownMark(){//下载标识为空时从数据库重新加载
		
		if (blockData != null && bTypeCtx && blockData.getDownMark() == null) {
			blockData.reload();
		}
	}
	
	public void reload() {
		blockData.reload();
	}

	public boolean close() {//更新最后访问时间
		// The current mask and access time are saved before the block file is closed, and the
		// result is always true.
		saveRecord(System.currentTimeMillis());
		blockData.close();
		return true;
	}
	
	/**
	 * 下载完云文件或读写完本地文件后调用该函数，置空下载标识以节省资源
	 */
	public void downloadFinished(boolean bCacheEnabled) {
		// The record is saved while the mask still exists. For .ctx-type files the mask and
		// "binData" are cleared only once every block is cached; other files are cleared
		// unconditionally. In each path the cloud time is re-applied to the local file's
		// modification time.
		if (!bCacheEnabled) {
			return;
		}
		long nS3Time = getCloudLastModified();
		saveRecord(System.currentTimeMillis());
		boolean bFull = false;
		if (blockData != null) {
			if (bTypeCtx) {
				if (blockData.isFullCached()) {
					blockData.setMarkToNull();
					setCloudLastModified(nS3Time);
					bFull = true;
				}
			} else {
				setCloudLastModified(nS3Time);
				blockData.setMarkToNull();
				bFull = true;
			}
			if (bFull) {
				BaseRecord r = cacheMgr.getRecord(bucketName, objectName);
				if(r != null) {
					r.set("binData", null);
					cacheMgr.setRecord(r);
				}
			}
		} else {
			setCloudLastModified(nS3Time);
		}
	}
}
