package com.quatafen.ecloud.env;

import com.quatafen.dm.Table;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * 远程存储库提供者
 *
 */
public interface StoreProvider {
	/**
	 * 存储库提供者类型
	 * 
	 * @return
	 */
	public String getType();

	/**
	 * 显式地建立option对象
	 * 
	 * @return
	 */
	public StoreOption createOption();

	/**
	 * 创建缓存系统
	 * 
	 * @return
	 */
	public CacheSystem createCacheSystem();

	/**
	 * 列出指定目录下子目录
	 * 
	 * @param option
	 * @param prefix
	 * @return
	 * @throws Exception
	 */
	public List<String> listPaths(StoreOption option, String prefix) throws Exception;

	/**
	 * 列出指定目录下所有文件
	 * 
	 * @param option
	 * @param prefix
	 * @return
	 * @throws Exception
	 */
	public List<String> listFiles(StoreOption option, String prefix) throws Exception;

	/**
	 * 列出远程存储库中的对象
	 * 
	 * @param bucket
	 * @param prefix
	 * @return
	 * @throws Exception
	 */
	public List<String> listObjects(String bucket, String prefix) throws Exception;

	/**
	 * 上传文件
	 * 
	 * @param localFile
	 * @param remoteFile
	 * @throws Exception
	 */
	public void upload(StoreOption option, File localFile, String remoteFile) throws Exception;

	/**
	 * 用流上传文件
	 * 
	 * @param in         输入流
	 * @param size       输入流的长度
	 * @param remoteFile 远程文件路径
	 * @throws Exception
	 */
	public void upload(StoreOption option, InputStream in, long size, String remoteFile) throws Exception;

	/**
	 * 写文件
	 * 
	 * @param remoteFile 远程文件路径
	 * @param content    文件内容
	 * @param overWrite  是否覆盖
	 * @throws Exception 如果远程文件已经存在，且overWrite为false
	 */
	public long upload(StoreOption option, String remoteFile, byte[] content, boolean overWrite) throws Exception;

	/**
	 * 下载文件
	 * 
	 * @param remoteFile
	 * @param localFile
	 * @throws Exception
	 */
	public void download(StoreOption option, String remoteFile, File localFile) throws Exception;

	/**
	 * 下载文件
	 * 
	 * @param remoteFile
	 * @param localFile
	 * @param overWrite  是否覆盖本地文件
	 * @throws Exception
	 */
	public void download(StoreOption option, String remoteFile, File localFile, boolean overWrite) throws Exception;

	/**
	 * Returns nothing, takes an int len and declares no checked exception.
	 */
	public void realyRead(StoreOption option, String path, long start, int len);

	/**
	 * Unlike realyRead, this returns the bytes and takes a long len. It also declares no checked
	 * exception.
	 */
	public byte[] read(StoreOption option, String path, long start, long len);

	/**
	 * 删除文件
	 * 
	 * @param path   文件路径
	 */
	public boolean delete(StoreOption option, String path);

	/**
	 * 在同一个桶内把文件从一个路径移到另一个路径
	 * 
	 * @param bucket
	 * @param srcPath
	 * @param destPath
	 * @return
	 */
	public boolean move(StoreOption option, String bucket, String srcPath, String destPath);

	/**
	 * The caller supplies errorMsg, a list for messages kept apart from the returned map.
	 */
	public Map<String, String> getFiles(StoreOption option, String path, List<String> errorMsg) throws Exception;

	public Map<String, String> getTableMap(StoreOption option, String bucket) throws Exception;

	public Map<String, String> getSplList(StoreOption option, String bucket) throws Exception;

	/**
	 * The cache methods, has and the delete overload below take only a name, with no StoreOption.
	 */
	public FileCache getFileCache(String fileName);

	public CacheFile getCacheFile(String datapath, String filePath);

	public boolean has(String fileName);

	public boolean delete(String fileName);

	/**
	 * 创建bucket
	 * 
	 * @param project
	 * @param name
	 * @return
	 */
	public boolean createBucket(String project, String name);

	/**
	 * The listBuckets and listObjects variants here return a Table, while listObjects(bucket,
	 * prefix) returns names.
	 */
	public Table listBuckets(String project) throws Exception;

	public Table listObjects(String bucket) throws Exception;

	public Table listObjects(String bucket, String prefix, String base, String context) throws Exception;

	public StoreOption getStoreOption();

	/**
	 * May throw, unlike getStoreOption, so a caller must handle a rejected option.
	 */
	public void setStoreOption(StoreOption opt) throws Exception;

	public CacheSystem getCacheSystem();

	public void setCacheSystem(CacheSystem cs);

	/**
	 * Declared as Object, so callers cast to whatever the implementation returns.
	 */
	public Object getApp();

	public void close();

	public void clear();

}
