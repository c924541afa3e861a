/*
 * Provides OSS-backed caching on top of a CacheSystem that holds FileCache entries by store path
 * along with the store option (connection settings and the cipher key). The lookup methods are
 * synchronized. Each first drops the entry and its cache record when the local file has
 * disappeared, then reuses or creates an OssFileCache and wraps it in OssFile when a file is asked
 * for. Listing and existence checks go directly to the connection held by the option.
 */
package com.quatafen.ecloud.ali.oss;

import com.aliyun.oss.model.BucketList;
import com.aliyun.oss.model.OSSObjectSummary;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.ecloud.env.CacheFile;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.ImCacheManager;
import com.quatafen.ecloud.util.ImUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OssCacheSystem {
	public CacheSystem sys = new CacheSystem();
	
	/**
	 * 初始化缓存方法配置
	 * @param storeOption 对象连接配置
	 * @throws Exception
	 */
	public OssCacheSystem(StoreOption storeOption) throws Exception {
		// With a null option neither cipher nor option is set, so setOption must supply them
		// before connected calls.
		if(storeOption != null) {
			sys.initCipher(storeOption.getString("dataKey"));
			sys.setStoreOption(storeOption);
		}
	}
	
	public CacheSystem getCacheSystem() {
		return this.sys;
	}
	/**
	 * 设置缓存对象
	 * @param cacheSystem 缓存系统
	 */
	public void setCacheSystem(CacheSystem cacheSystem) {
		this.sys = cacheSystem;
	}
	
	/****************************************FileCache管理****************************************/
	/**
	 * 是否存在缓存文件，即是否已经缓存文件信息
	 * @param storePath 云端存储路径
	 * @return true为存在，false为没有存在
	 */
	private boolean hasFileCache(String storePath) {
		return sys.hasFileCache(storePath);
	}
	
	/**
	 * 判断本地文件是否已被删除掉或因为空间问题移除出去
	 * @param storePath 云端对象存储路径
	 */
	private void checkLocalFileExisted(String storePath) {
		// The local path is derived from the store type and the store path.
		String localFile = ImUtils.getDataOutFullFile(sys.getStoreOption().getType(), storePath);
		
		File f = new File(localFile);
		
		if(!f.exists()) {//判断本地文件是否已经被移除出去
			//移除缓存对象
			sys.removeFileCache(storePath);
			
			//移除缓存文件记录
			ImCacheManager mg = ImCacheManager.getInstance();
			String[] parts = ImUtils.splitS3String(storePath);
			// The cache record is deleted only when the path splits into exactly two parts.
			if(parts.length == 2)
				mg.delRecord(parts[0], parts[1]);
		}	
	}

	/**
	 * 根据对象名获取阿里云文件缓存对象，若没找到，返回null，不自动创建
	 * @param storePath
	 * @return FileCache
	 * @throws Exception
	 */
	public synchronized FileCache getFileCache(String storePath) throws Exception {
		//新建文件缓存对象
		FileCache fc = null;
		OssFileCache ossfc = null;
		//判断本地文件是否已被删除掉
		checkLocalFileExisted(storePath);
		
		// An existing entry is refreshed: the client is set again, the object info is reread, and
		// block data is created or reloaded.
		if(hasFileCache(storePath)) {//判断是否已经缓存文件信息
			fc = sys.getFileCache(storePath);
			ossfc = (OssFileCache) fc;
			//设置缓存流对象
			ossfc.setCloudClient(getOption().getConnect());
			//获取云对象信息
			ossfc.getCloudObject(false);
	
			if(fc.getBlockData() == null)
				ossfc.createBlockData();
			else
				ossfc.reload();					
			
		} else {
			fc = new OssFileCache(sys.getStoreOption(), storePath);
			ossfc = (OssFileCache) fc;
			// A new entry is cached only if the object exists; otherwise nothing is stored and
			// null is returned.
			if(!ossfc.isObjectExisted()) {//请求的云对象不存在
				fc = null;
				return null;
			}
			
			sys.setFileCache(storePath, fc);
		}
		
		// Both paths run the download-mark check before the entry is returned.
		ossfc.checkDownMark();
		
		return fc;
	}
	
	/**
	 * 根据对象名获取阿里云缓存文件对象CacheFile，若没找到，返回null，不自动创建云对象
	 * @param fileName 对象名
	 * @return 云缓存文件对象 CacheFile
	 * @throws Exception
	 */
	public synchronized CacheFile getCacheFile(String fileName) throws Exception {
		
		FileCache fc = getFileCache(fileName);
		// A null result means the object does not exist, and no OssFile is built.
		if(fc == null) return null;
		
		return new OssFile(fc);
	}
		
	/**
	 * 根据对象名获取阿里云对象缓存文件OssFile，本地路径为空且云对象不存在时返回null
	 * @param storePath 云端存储路径
	 * @param localFile 本地路径
	 * @return OssFile
	 * @throws Exception
	 */
	
	public synchronized OssFile getCacheFile(String storePath, String localFile) throws Exception {

		FileCache fc = null;
		
		checkLocalFileExisted(storePath);	
		
		if(hasFileCache(storePath)) {
			fc = sys.getFileCache(storePath);
			OssFileCache ossfc = (OssFileCache) fc;
			//设置缓存流对象
			ossfc.setCloudClient(getOption().getConnect());
			//设置本地缓存文件
			if(localFile == null) {
				localFile = ImUtils.getDataOutFullFile(getOption().getType(), storePath);
				fc.setFileName(localFile);
			}	
		} else {
			fc = new OssFileCache(sys.getStoreOption(), storePath, localFile);
			
			// When a local path is given, the entry is created even if the object does not exist
			// yet.
			if(localFile == null && !((OssFileCache) fc).isObjectExisted()) {//请求的云对象不存在则不自动创建
				fc = null;
				return null;
			}
			
			sys.setFileCache(storePath, fc);
		}
		
		// Free space is checked for both reused and new entries.
		fc.checkFreeSpace();
		
		return new OssFile(fc);
	}

	
	public void setOption(StoreOption sopt) {
		try {
			if(sopt == null) {
				// A null option is reported as a RuntimeException through the catch below.
				throw new Exception("OssOption " + EcloudMessage.get().getMessage("cloud.isnull"));
			}else if(getOption() == null) {
				sys.setStoreOption(sopt);
			}
			getOption().doConnect((OssOption)sopt);
			sys.initCipher(sopt.getString("dataKey"));//设置加密
			sys.setStoreOption(sopt);
			// After reconnecting, the cache system is reset, so entries made under the previous
			// option are not reused.
			sys.reset();
	    } catch (Exception e) {
			Logger.error("Connect Oss: ", e);
			throw new RuntimeException(e);
		}
	}
	
	public OssOption getOption() {
		return (OssOption) sys.getStoreOption();
	}
	
	/**OSS对象相关接口*/
	
	/**
	 * 获取数据对象列表
	 * @param bucketName 资源桶
	 * @param prefix 对象前缀，与资源桶组合区分对象
	 * @param delimiter 分隔符
	 * @return
	 */
	public List<OSSObjectSummary> getObjectList(String bucketName, String prefix, String delimiter) throws Exception {
		//获取连接对象
		OssConnect connect = getOption().getConnect();	
		
		return connect.getObjectList(bucketName, prefix, delimiter);
	}
	/**
	 * 获取数据对象列表的对象名列表
	 * @param bucketName 资源桶
	 * @param prefix 对象前缀，与资源桶组合区分对象
	 * @param delimiter 分隔符
	 * @return List<String>
	 * @throws Exception
	 */
	public List<String> getObjectKeys(String bucketName, String prefix, String delimiter) throws Exception{
		List<String> ret = new ArrayList<String>();
		//获取对象列表
		List<OSSObjectSummary> objs = getObjectList(bucketName, prefix, delimiter);
		// Keys keep the order in which the listing returned them.
		for(OSSObjectSummary obj:objs) {
			//获取Key添加到集合
			ret.add(obj.getKey());
		}
		return ret;
	}		
	
	/**OSS桶相关接口*/
	/**
	 * 获取阿里云储存桶列表
	 * @return BucketList
	 */
	public BucketList getBucketList() {
		//获取连接
		OssConnect connect = getOption().getConnect();
		
		return connect.getBucketList();
	}
	
	public boolean has(String bucketName, String objectName) throws Exception{
		//获取连接器
		OssConnect connect = getOption().getConnect();
		// A blank object name means the bucket itself is checked.
		if(StringUtils.isSpaceString(objectName)) {//桶
			return connect.hasBucket(bucketName);
		} else {//对象
			return connect.hasObject(bucketName, objectName);
		}
	}
	
	
	/**
	 * OSS连接关闭，清除FileCache
	 */
	public void close() {
		if(sys != null) {
			// Clearing drops all cached entries; the connection is left open.
			sys.clear();
		}
	}
}
