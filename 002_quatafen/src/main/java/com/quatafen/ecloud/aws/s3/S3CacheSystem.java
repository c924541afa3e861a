/*
 * Manages a cache of Amazon S3 objects, keyed by object path such as bucket/test.txt, on top of a
 * CacheSystem that holds the store option, the data cipher and the FileCache entries. The two
 * getCacheFile methods and getFileCache first drop any entry whose local file has vanished, then
 * reuse the cached S3FileCache or create and register a new one. Every S3 call takes its client
 * from the option's S3Connect, so a connected option must be set, here or by setOption, first.
 * Listing and existence checks pass straight through to S3Connect.
 */
package com.quatafen.ecloud.aws.s3;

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

import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * Amazon S3存储文件系统管理器类
 *
 */
public class S3CacheSystem {
	/**
	 * 存储区信息
	 */
	public CacheSystem sys = new CacheSystem();

	/**
	 * A null option sets nothing here, so neither the cipher nor the option is set by this
	 * constructor.
	 */
	public S3CacheSystem(StoreOption so) throws Exception {
		if (so != null) {
			sys.initCipher( so.getString("dataKey") );
			sys.setStoreOption(so);
		}
	}

	/**
	 * 获取文件系统管理器
	 * 
	 * @return CacheSystem
	 */
	public CacheSystem getCacheSystem() {
		return sys;
	}

	public void setCacheSystem(CacheSystem cs) {
		sys = cs;
	}

	/**
	 * 获取某个FileCache是否存在
	 * 
	 * @param storePath String 对象名，如：bucket/test.txt
	 * @return boolean
	 */
	private boolean hasFileCache(String storePath) {
		return sys.hasFileCache(storePath);
	}

	/**
	 * 本地缓存文件不存在时，移除对应的FileCache及缓存记录
	 * 
	 * @param storePath String 对象名
	 */
	private void checkLocalFileExisted(String storePath) {
		// The expected local cache path comes from the store type plus the object name.
		String localFile = ImUtils.getDataOutFullFile(sys.getStoreOption().getType(), storePath);
		File f = new File(localFile);
		if (!f.exists()) {
			sys.removeFileCache(storePath);
			ImCacheManager mg = ImCacheManager.getInstance();
			// Only a two-part split deletes an ImCacheManager record; other shapes still remove
			// the FileCache entry but leave records alone.
			String[] vs = ImUtils.splitS3String(storePath);
			if (vs.length == 2)
				mg.delRecord(vs[0], vs[1]);
		}
	}

	/**
	 * 根据某个对象名获取FileCache动态下载。
	 * 
	 * @param storePath String 对象名，如：bucket/test.txt
	 * @return 返回FileCache对象
	 * @throws Exception
	 */
	synchronized public FileCache getFileCache(String storePath) throws Exception {
		FileCache fc = null;
		S3FileCache s3fc = null;
		// This runs first so that an entry whose local file is gone is rebuilt as a new
		// S3FileCache below, not reused.
		checkLocalFileExisted(storePath);
		if (this.hasFileCache(storePath)) {
			fc = sys.getFileCache(storePath);
			s3fc = (S3FileCache) fc;
			// A cached entry is given the current client, since setOption may have replaced the
			// connection after the entry was created.
			s3fc.setS3Client(this.getOption().getConnect());
			s3fc.getCloudInputStream(false);
			// An entry without block data builds it; one that has block data reloads it instead.
			if (fc.getBlockData() == null) {
				s3fc.createBlockData();
			} else {
				s3fc.reload();
			}
		} else {
			fc = new S3FileCache(sys.getStoreOption(), storePath);
			s3fc = (S3FileCache) fc;
			sys.setFileCache(storePath, fc);
		}
		// Both branches, reused and new, end with the download-mark check.
		s3fc.checkDownMark();
		return fc;
	}

	/**
	 * 获取CacheFile对象
	 * 
	 * @param fileName S3中的路径：bucket/test.txt
	 * @return CacheFile
	 * @throws Exception
	 */
	synchronized public CacheFile getCacheFile(String fileName) throws Exception {
		FileCache fc = getFileCache(fileName);
		if (fc == null)
			return null;
		return new S3File(fc);
	}

	/**
	 * 以对象名和本地缓存文件名来实例化文件对象
	 * 
	 * @param storePath 对象名
	 * @param localFile 本地缓存文件名
	 * @return S3File，对象不存在时返回null
	 * @throws Exception
	 */
	synchronized public S3File getCacheFile(String storePath, String localFile) throws Exception {
		FileCache fc = null;
		checkLocalFileExisted(storePath);
		if (this.hasFileCache(storePath)) {
			fc = sys.getFileCache(storePath);
			S3FileCache s3fc = (S3FileCache) fc;
			s3fc.setS3Client(this.getOption().getConnect());
			// A cached entry asked for with no local file name is pointed back at the default
			// cache path.
			if (localFile == null) {
				localFile = ImUtils.getDataOutFullFile(this.getOption().getType(), storePath);
				fc.setFileName(localFile);
			}
		} else {
			fc = new S3FileCache(sys.getStoreOption(), storePath, localFile);
			// With no local file given, a new entry is registered only if the object exists on S3;
			// otherwise null is returned and nothing is cached.
			if (localFile == null) {
				S3FileCache s3fc = (S3FileCache) fc;
				if (!s3fc.isObjectExisted()) {
					fc = null;
					return null;
				}
			}
			sys.setFileCache(storePath, fc);
		}
		// The free-space check runs for reused and new entries alike.
		fc.checkFreeSpace();
		return new S3File(fc);
	}

	/**
	 * 设置S3连接选项
	 * 
	 * @param s3Opt
	 */
	public void setOption(StoreOption s3Opt) {
		// Failures, including a null option, are only logged, so the caller gets no sign that
		// connecting failed.
		try {
			if (s3Opt == null)
				throw new Exception("s3Option " + EcloudMessage.get().getMessage("cloud.isnull"));
			// The first option is stored so getOption is non-null; the currently held option then
			// connects using the new one.
			if (this.getOption() == null)
				sys.setStoreOption(s3Opt);
			this.getOption().doConnect((S3Option) s3Opt);
			sys.initCipher(s3Opt.getString("dataKey"));
			sys.setStoreOption(s3Opt);
			// The cache is reset only after the new cipher and option are in place.
			sys.reset();
		} catch (Exception e) {
			Logger.error("Connect s3: ", e);
		}
	}

	/**
	 * 获取S3存储选项
	 * 
	 * @return S3Option
	 */
	public S3Option getOption() {
		return (S3Option) sys.getStoreOption();
	}

	/**
	 * 获取S3上某个路径下的对象列表
	 * 
	 * @param bucketName Bucket名
	 * @param prefix 对象名前缀
	 * @param delimiter 分隔符
	 * @return S3Object对象的列表
	 * @throws Exception
	 */
	public List<S3Object> getS3ObjectList(String bucketName, String prefix, String delimiter) throws Exception {
		S3Connect connect = this.getOption().getConnect();

		return connect.getS3ObjectList(bucketName, prefix, delimiter);
	}

	/**
	 * 获取S3上某个路径下的对象名列表
	 * 
	 * @param bucketName Bucket名
	 * @param prefix 对象名前缀
	 * @param delimiter 分隔符
	 * @return 对象名的列表
	 * @throws Exception
	 */
	public List<String> getObjectList(String bucketName, String prefix, String delimiter) throws Exception {
		List<String> ret = new ArrayList<String>();
		List<S3Object> objs = this.getS3ObjectList(bucketName, prefix, delimiter);
		for (S3Object obj : objs)
			ret.add(obj.key());
		return ret;
	}

	public List<Bucket> getS3BucketList() {
		S3Connect connect = this.getOption().getConnect();
		return connect.getS3BucketList();
	}

	/**
	 * 判断在云存储上是否存在某个Bucket或对象，前提是已经连接到云存储。
	 * 
	 * @param bucketName Bucket名
	 * @param objectName 对象名
	 * @return boolean
	 * @throws Exception
	 */
	public boolean has(String bucketName, String objectName) throws Exception {
		S3Connect connect = this.getOption().getConnect();
		// A blank object name turns the check into a bucket-only lookup.
		if (StringUtils.isSpaceString(objectName)) {
			return connect.hasBucket(bucketName);
		} else {
			return connect.hasObject(bucketName, objectName, true);
		}
	}

	/**
	 * 清空缓存区。
	 */
	public void close() {
		// Clears the cached entries; the S3 connection itself is not closed here.
		if (sys != null)
			sys.clear();
	}
}
