/*
 * Wraps one Alibaba Cloud OSS client and adds bucket, directory and object operations on top of
 * it: create, delete, existence checks, metadata, listing, server-side multipart copy, upload and
 * download. Most path-taking methods split a combined "bucket/key" string with
 * ImUtils.splitS3String and treat the two-part form as an object or directory and the one-part
 * form as a bucket. listObjects drives a family of private tree walkers that share the tmpPrefixs
 * field as a set of keys already seen, so one listing never reports a key twice. Transfers of more
 * than 50 MiB go to the multipart helpers in OssTransmitData, and smaller ones use a single
 * request. Once close has run, the client is null and no other operation can be used.
 */
package com.quatafen.ecloud.ali.oss;

import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.Bucket;
import com.aliyun.oss.model.BucketList;
import com.aliyun.oss.model.CannedAccessControlList;
import com.aliyun.oss.model.CompleteMultipartUploadRequest;
import com.aliyun.oss.model.CompleteMultipartUploadResult;
import com.aliyun.oss.model.CreateBucketRequest;
import com.aliyun.oss.model.HeadObjectRequest;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.InitiateMultipartUploadResult;
import com.aliyun.oss.model.ListBucketsRequest;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PartETag;
import com.aliyun.oss.model.PutObjectRequest;
import com.aliyun.oss.model.PutObjectResult;
import com.aliyun.oss.model.UploadPartCopyRequest;
import com.aliyun.oss.model.UploadPartCopyResult;
import com.aliyun.oss.model.VoidResult;
import com.quatafen.common.Logger;
import com.quatafen.dm.IResource;
import com.quatafen.ecloud.util.ImHelpDir;
import com.quatafen.ecloud.util.ImUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class OssConnect implements IResource {

	/**
	 * Created once in init and set back to null by close; every OSS call in this class goes
	 * through it.
	 */
	private OSS client = null;
	/**
	 * Keys and prefixes already emitted or excluded during one listObjects call; the walkers read
	 * and extend it, and listObjects clears it before and after each walk.
	 */
	private List<String> tmpPrefixs = new ArrayList<String>();

	public OssConnect(OssOption opt) throws Exception {
		// A missing or empty access key is rejected here, before init tries to take its last
		// characters.
		String aKey = opt.getAccessKey();
		if (aKey == null || aKey.isEmpty())
			throw new Exception("Oss accessKey is null.");
		init(opt.getAccessKey(), opt.getSecretKey(), opt.getEndpoint(), opt.getString("dataKey"));
	}

	private void init(String accessKey, String secretKey, String endpoint, String dataKey) throws Exception {
		// Logs only the last eight characters of the access key, so the key must be at least eight
		// characters long or substring throws.
		Logger.info("accessKey=*****" + accessKey.substring(accessKey.length() - 8, accessKey.length()) + ";secretKey=********"
				+ ";endPoint=" + endpoint);
		ClientBuilderConfiguration conf = new ClientBuilderConfiguration();
		// Sets the idle connection time on the client configuration to 1000, passed to the builder
		// along with the endpoint and keys.
		conf.setIdleConnectionTime(1000);
		client = new OSSClientBuilder().build(endpoint, accessKey, secretKey, conf);
	}

	public OSS getClient() {
		return client;
	}

	@Override
	public void close() {
		try {
			if (client != null) {
				// Setting the field to null afterwards makes a second close call do nothing.
				client.shutdown();
				client = null;
			}
		} catch (Exception e) {
			Logger.error("OssConnect.close: " + e.getMessage());
		}
	}

	public boolean createBucket(String bucketName) throws Exception {
		// A "bucket/dir" path with a non-empty second part creates a directory marker inside an
		// existing bucket; only a bare name creates a new bucket.
		String[] vs = ImUtils.splitS3String(bucketName);
		if (vs.length == 2 && vs[1] != null && !vs[1].isEmpty())
			return createDir(vs[0], vs[1]);

		CreateBucketRequest createBucketRequest = new CreateBucketRequest(bucketName);
		// 设置Buckets权限
		// PublicRead : 所有用户都有读权限，只有创建者才有写权限
		// PublicReadWrite: 所有用户都有读写权限
		// Private: 只有创建者才有读写权限
		createBucketRequest.setCannedACL(CannedAccessControlList.Private);
		Bucket bucket = client.createBucket(createBucketRequest);
		if (bucket != null)
			return true;
		else
			return false;
	}

	private boolean createDir(String bucket, String key) throws Exception {
		// OSS has no real folders, so a directory is an object whose key ends in "/"; "logs"
		// becomes "logs/".
		if (!key.endsWith("/"))
			key += "/";

		String storePath = bucket + "/" + key;
		// Checked without logging, because a missing marker is the normal case; an existing marker
		// makes the method return false rather than upload again.
		if (hasObject(bucket, key, false)) {
			Logger.info(storePath + " existed.");
			return false;
		}

		// 上传Dir到指定的Bucket中
		File f = File.createTempFile("osstmp", ".tmp");
		PutObjectRequest putRequest = new PutObjectRequest(bucket, key, f);
		f.deleteOnExit();
		PutObjectResult result = client.putObject(putRequest);
		if (result != null)
			return true;
		else
			return false;

	}

	/**
	 * 删除bucket
	 * 
	 * @param bucket
	 * @return
	 */
	public boolean deleteBucket(String bucket) {
		boolean bRet = false;
		try {
			// Any SDK failure, for example a bucket that still holds objects, is logged and turns
			// into false instead of propagating.
			VoidResult ret = client.deleteBucket(bucket);
			bRet = (ret != null);
		} catch (Exception e) {
			Logger.error("deleteBucket: " + e.getMessage());
		}

		return bRet;
	}

	/**
	 * 判断bucket是否存在
	 * 
	 * @param bucketName
	 * @return
	 */
	public boolean hasBucket(String bucketName) {
		boolean bHas = false;
		try {
			// An exception from the existence check is logged and reported as "not existing".
			bHas = client.doesBucketExist(bucketName);
		} catch (Exception e) {
			Logger.error("bucket " + bucketName + " existed: " + e.getMessage());
		}

		return bHas;
	}

	/**
	 * 判断key文件是否存在
	 * 
	 * @param bucketName
	 * @param objectName
	 * @return
	 */
	private boolean hasObject(String bucketName, String objectName, boolean bLog) {
		boolean bHas = false;
		try {
			bHas = client.doesObjectExist(bucketName, objectName);
		} catch (Exception e) {
			// bLog lets createDir probe quietly while the public overload logs failures.
			if (bLog)
				Logger.error("bucket existed: " + e.getMessage());
		}
		return bHas;
	}

	/**
	 * 判断key文件是否存在
	 * 
	 * @param bucketName
	 * @param objectName
	 * @return
	 */
	public boolean hasObject(String bucketName, String objectName) {
		return hasObject(bucketName, objectName, true);
	}

	/**
	 * 获取OssObject对象
	 * 
	 * @param bucketName
	 * @param objectName
	 * @return
	 */
	public OSSObject getCloudObject(String bucketName, String objectName) {
		OSSObject cloudObject = null;
		try {
			// Failures are logged and swallowed, so callers must treat a null return as "could not
			// read".
			cloudObject = client.getObject(bucketName, objectName);

			if (cloudObject == null) {
				throw new Exception("OssObject " + bucketName + "/" + objectName + " is null");
			}
		} catch (Exception e) {
			Logger.error("getCloudObject: " + e.getMessage());
		}
		return cloudObject;
	}

	/**
	 * 生成一个CloudObject对象
	 * 
	 * @return
	 */
	public OSSObjectSummary createCloudObject(String key, long size, Date d) {
		OSSObjectSummary newObj = new OSSObjectSummary();
		newObj.setKey(key);
		newObj.setSize(size);
		newObj.setLastModified(d);
		return newObj;
	}

	/**
	 * 获取对象元数据
	 * 
	 * @param bucketName
	 * @param key
	 * @return
	 */
	public ObjectMetadata getObjectHead(String bucketName, String key) throws Exception {
		// Existence is checked first so a missing key gives a clear exception instead of whatever
		// headObject would raise.
		if (client == null)
			throw new Exception("header client is null.");

		if (!hasObject(bucketName, key))
			throw new Exception(bucketName + "/" + key + " is not existed.");

		HeadObjectRequest request = new HeadObjectRequest(bucketName, key);
		ObjectMetadata meta = client.headObject(request);

		return meta;
	}

	/**
	 * 获取OssBucket对象列表
	 * 
	 * @return
	 */
	public BucketList getBucketList() {
		BucketList buckets = null;
		try {
			ListBucketsRequest listBucketsRequest = new ListBucketsRequest();
			// A single request asks for at most 500 buckets; the result is null if the request
			// failed.
			listBucketsRequest.setMaxKeys(500);
			buckets = client.listBuckets(listBucketsRequest);
		} catch (Exception e) {
			Logger.error("OssCacheSystem.getBucketList: " + e.getMessage());
		}

		return buckets;
	}

	/**
	 * 获取OssObject对象列表
	 * 
	 * @param bucketName
	 * @return
	 */
	public List<OSSObjectSummary> getObjectList(String bucketName, String prefix, String delimiter) throws Exception {

		// Unlike the boolean helpers, this method throws when the bucket is absent.
		if (!hasBucket(bucketName))
			throw new Exception("bucket: " + bucketName + " is not existed.");

		ListObjectsRequest request = new ListObjectsRequest(bucketName);
		if (prefix != null)
			request.withPrefix(prefix);
		if (delimiter != null && !delimiter.isEmpty())
			request.setDelimiter(delimiter);
		ObjectListing lists;
		List<OSSObjectSummary> lsKeys = new ArrayList<OSSObjectSummary>();
		// OSS returns listings in pages; each page's next marker becomes the start of the next
		// request until the listing is no longer truncated.
		do {
			lists = client.listObjects(request);
			lsKeys.addAll(lists.getObjectSummaries());
			request.setMarker(lists.getNextMarker());
		} while (lists.isTruncated());

		return lsKeys;
	}

	public List<OSSObjectSummary> listObjects(String bucketName, String prefix, String delimiter, String option)
			throws Exception {
		List<OSSObjectSummary> ls = null;
		List<OSSObjectSummary> res = new ArrayList<OSSObjectSummary>();
		// Forces an "e" into the option string: null becomes "e", "d" becomes "de", and "xe" is
		// kept as is.
		option = option == null ? "e" : (option.contains("e") ? option : option + "e");
		ImHelpDir help = new ImHelpDir(bucketName, prefix, delimiter, option);

		tmpPrefixs.clear();
		// 剔除掉之前已存在的数据
		if (help.prefix_ != null) {
			String tmp = "";
			// Seeds the seen set with every level of the prefix, so the prefix directories
			// themselves are not reported; prefix "a/b" adds "a/" and then "a/b/".
			String[] vs = help.prefix_.split("/");
			for (String s : vs) {
				tmp += s + "/";
				tmpPrefixs.add(tmp);
			}
		}

		// The bucket name is also marked as seen before any walk starts.
		tmpPrefixs.add(help.bucketName_);
		// A depth-first walk is used when help.bDfs_ is set, or when there is a filekeyPattern_
		// and help.bFullDir_ is not set; otherwise the delimiter-based walk runs.
		if (help.bDfs_ || (!help.bFullDir_ && help.filekeyPattern_ != null)) {
			getObjectDfsTree(help, option, res);
		} else
			getObjectDirTree(help, help.prefix_, option, res);
		// Cleared again so the next call starts with an empty seen set.
		tmpPrefixs.clear();
		if (help.filekeyPattern_ != null) {
			String name = null;
			ls = new ArrayList<OSSObjectSummary>();
			for (OSSObjectSummary obj : res) {
				name = obj.getKey();
				// With help.bIgnore_ set, the key is lower-cased before matching, and
				// ImHelpDir.getDirName must return a non-null name for the object to be matched.
				name = help.bIgnore_ ? name.toLowerCase() : name;
				name = ImHelpDir.getDirName(name);
				if (name != null && ImUtils.matchPattern(help.filekeyPattern_, name, null)) {
					ls.add(obj);
				}
			}

			return ls;
		} else
			return res;
	}

	/**
	 * OSS 全路径模式
	 * 
	 * @param help
	 * @param option
	 * @param res
	 */
	private void getObjectDfsTree(ImHelpDir help, String option, List<OSSObjectSummary> res) {
		String prefix = help.prefix_;
		if (help.bDir_) {
			getObjectDfsDirTree(help, prefix, option, res);
		} else {
			// OSS 在delimiter为null时，等同dfs
			ListObjectsRequest request = new ListObjectsRequest(help.bucketName_);
			// With no delimiter, OSS returns every key under the prefix at every depth, so paging
			// alone walks the whole subtree.
			request.setDelimiter(null);
			if (prefix != null)
				request.setPrefix(prefix);
			ObjectListing objects;
			do {
				objects = client.listObjects(request);
				getAllList(objects, tmpPrefixs, res);
				request.setMarker(objects.getNextMarker());
			} while (objects.isTruncated());
		}
	}

	/**
	 * OSS 按文件夹查询
	 * 
	 * @param help
	 * @param option
	 * @param res
	 */
	private void getObjectDirTree(ImHelpDir help, String prefix, String option, List<OSSObjectSummary> res) {
		ListObjectsRequest request = new ListObjectsRequest(help.bucketName_);
		request.setDelimiter(help.delimiter_);
		if (prefix != null)
			request.setPrefix(prefix);

		// 有文件名匹配模式且是首次访问时，递归查询下一级目录
		boolean bNeedDir = false;
		// Only the first call, where prefix is still null, recurses into the common prefixes; the
		// recursive calls pass a non-null prefix, so this descends exactly one level.
		if (help.filekeyPattern_ != null && prefix == null)
			bNeedDir = true;
		ObjectListing lists;
		do {
			lists = client.listObjects(request);
			if (bNeedDir) {
				// Results from subdirectories are added to res before the current page's own
				// entries.
				for (String prefix_ : lists.getCommonPrefixes())
					getObjectDirTree(help, prefix_, option, res);
			}
			if (help.bDir_)
				getDirList(lists, tmpPrefixs, res);
			else
				getAllList(lists, tmpPrefixs, res);
			request.setMarker(lists.getNextMarker());
		} while (lists.isTruncated());
	}

	/**
	 * OSS 按文件夹查询, 递归查询后组合成树形结构
	 * 
	 * @param help
	 * @param option
	 * @param res
	 */
	private void getObjectDfsDirTree(ImHelpDir help, String prefix, String option, List<OSSObjectSummary> res) {
		ListObjectsRequest request = new ListObjectsRequest(help.bucketName_);
		// Always splits on "/" regardless of help.delimiter_, so every folder level appears as a
		// common prefix to recurse into.
		request.setDelimiter("/");
		if (prefix != null)
			request.setPrefix(prefix);
		ObjectListing list;
		do {
			list = client.listObjects(request);

			// CommonPrefixes不为空则说明有文件夹，继续DFS递归
			for (String prefix_ : list.getCommonPrefixes())
				getObjectDfsDirTree(help, prefix_, option, res);

			if (help.bDir_)
				getDirList(list, tmpPrefixs, res);
			else
				getAllList(list, tmpPrefixs, res);
			request.setMarker(list.getNextMarker());
		} while (list.isTruncated());
	}

	/**
	 * 获取指定前缀目录下所有以/结尾的文件
	 * 
	 * @param resp
	 * @param res
	 */
	private void getDirList(ObjectListing resp, List<String> prefixs, List<OSSObjectSummary> res) {
		String skey;
		OSSObjectSummary newObj = null;
		// delimiter开启分隔符后，文件夹存储在CommonPrefixes中
		for (String s : resp.getCommonPrefixes()) {
			skey = s;
			if (!prefixs.contains(skey)) {
				// Synthetic folder entries have size 0 and the current time, because common
				// prefixes carry no metadata.
				newObj = createCloudObject(skey, 0L, new Date());
				res.add(newObj);
				prefixs.add(skey);
			}
		}

		// 没有分隔符时，所有都为文件，文件夹为key以/结尾
		for (OSSObjectSummary obj : resp.getObjectSummaries()) {
			skey = obj.getKey();
			if (skey.endsWith("/") && !prefixs.contains(skey)) {
				String tmp = "";
				// Every ancestor of a marker key is also emitted once; "a/b/" adds "a/" and "a/b/"
				// unless they are already in prefixs.
				String[] vs = skey.split("/");
				for (String s : vs) {
					tmp += s + "/";
					if (!prefixs.contains(tmp)) {
						newObj = createCloudObject(tmp, 0L, new Date());
						res.add(newObj);
						prefixs.add(tmp);
					}
				}
			}
		}
	}

	/**
	 * 获取所有文件，不包括目录
	 * 
	 * @param resp
	 * @param res
	 */
	private void getAllList(ObjectListing resp, List<String> prefixs, List<OSSObjectSummary> res) {
		String skey;
		for (OSSObjectSummary obj : resp.getObjectSummaries()) {
			skey = obj.getKey();
			if (!prefixs.contains(skey)) {
				// Directory markers are recorded as seen so they are skipped later, but they are
				// never added to the result.
				if (!skey.endsWith("/"))
					res.add(obj);
				prefixs.add(skey);
			}
		}

		// 对返回结果进行排序
		objectSort(res);
	}

	/**
	 * 对返回结果进行排序
	 * 
	 * @param res
	 */
	public void objectSort(List<OSSObjectSummary> res) {
		Collections.sort(res, new Comparator<OSSObjectSummary>() {
			@Override
			public int compare(OSSObjectSummary o1, OSSObjectSummary o2) {
				String path1 = o1.getKey();
				String path2 = o2.getKey();
				// Compares keys character by character by char value; when one key is a prefix of
				// the other, the longer one sorts later, so "a/" comes before "a/b".
				int len = Math.min(path1.length(), path2.length());
				for (int i = 0; i < len; i++) {
					if (path1.charAt(i) > path2.charAt(i))
						return 1;
					else if (path1.charAt(i) < path2.charAt(i))
						return -1;
				}

				if (path1.length() > path2.length())
					return 1;
				return -1;
			}
		});
	}

	/**
	 * 分片拷贝源对象到目标bucket
	 * 
	 * @param srcBucket
	 * @param srcKey
	 * @param dstBucket
	 * @param dstKey
	 * @return
	 */
	public boolean copyBucketObject(String srcBucket, String srcKey, String dstBucket, String dstKey) {
		try {
			// 创建分片请求
			InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(dstBucket, dstKey);
			// 初始化分片
			InitiateMultipartUploadResult initResult = client.initiateMultipartUpload(initRequest);
			// 获取uploadId
			String uploadId = initResult.getUploadId();

			// 5m per part
			long partSize = 5242880L;
			// The source size is read from its metadata because parts are copied server-side by
			// byte range, without downloading the data.
			ObjectMetadata metadata = client.getObjectMetadata(srcBucket, srcKey);
			// 获取文件大小
			long objectSize = metadata.getContentLength();
			// 分片数量
			int partCount = (int) (objectSize / partSize);
			// Rounds the part count up: a 12582912-byte object gives 2 full parts plus a
			// remainder, so 3 parts.
			if (objectSize % partSize != 0) {
				partCount++;
			}
			// 遍历分片上传
			List<PartETag> partETags = new ArrayList<PartETag>();
			for (int i = 0; i < partCount; i++) {
				long startPos = i * partSize;
				// The last part takes whatever remains; in the 3-part example it is 12582912 -
				// 10485760 = 2097152 bytes.
				long curPartSize = (i + 1 == partCount) ? (objectSize - startPos) : partSize;
				UploadPartCopyRequest uploadPartCopyRequest = new UploadPartCopyRequest(srcBucket, srcKey, dstBucket,
						dstKey);
				uploadPartCopyRequest.setUploadId(uploadId);
				uploadPartCopyRequest.setPartSize(curPartSize);
				uploadPartCopyRequest.setBeginIndex(startPos);
				// OSS part numbers start at 1, so loop index 0 becomes part 1.
				uploadPartCopyRequest.setPartNumber(i + 1);
				UploadPartCopyResult uploadPartCopyResult = client.uploadPartCopy(uploadPartCopyRequest);
				// Progress is the share of parts done; after part 1 of 3 it prints 33.33%.
				Logger.info("putOss Multipart: " + (i + 1) + ", progress: " + String.format("%.2f", (float) ((i + 1) * 100) / partCount) + "%");
				// ETags are collected in part order and must all be passed to the complete
				// request.
				partETags.add(uploadPartCopyResult.getPartETag());
			}

			System.out.println("Completing to upload multiparts\n");
			CompleteMultipartUploadRequest completeMultipartUploadRequest = new CompleteMultipartUploadRequest(dstBucket,
					dstKey, uploadId, partETags);
			CompleteMultipartUploadResult result = client.completeMultipartUpload(
					completeMultipartUploadRequest);

			// The SDK attaches no response to the result; a failed complete throws.
			return result.getETag() != null;
		} catch (Exception e) {
			// Any failure during init, part copy or complete is logged and reported as false.
			Logger.error(e.getMessage());
			return false;
		}
	}

	/**
	 * 删除路径
	 * 
	 * @param storePath
	 * @return
	 * @throws Exception
	 */
	public boolean delete(String storePath) throws Exception {
		// 生成文件路径
		String[] vs = ImUtils.splitS3String(storePath);

		// A two-part path deletes one object; any other split result is treated as a bucket name.
		if (vs.length == 2)
			return delete(vs[0], vs[1]);
		else
			return deleteBucket(vs[0]);
	}

	/**
	 * 删除指定键所对应的对象
	 * 
	 * @param bucketName
	 * @param objectName
	 * @return
	 */
	public boolean delete(String bucketName, String objectName) throws Exception {
		boolean bRet = false;
		// 如果不存在对应的路径，直接返回
		bRet = hasObject(bucketName, objectName);
		if (!bRet && !objectName.endsWith("/"))
			bRet = hasObject(bucketName, objectName += "/");
		if (!bRet) {
			Logger.warning(bucketName + "/" + objectName + " not exited.");
			return bRet;
		}

		VoidResult res = client.deleteObject(bucketName, objectName);
		// Success is taken from the raw HTTP response when the SDK attaches one; otherwise the
		// earlier existence result is returned.
		if (res.getResponse() != null)
			bRet = res.getResponse().isSuccessful();

		return bRet;
	}

	/**
	 * 上传文件，大于50M，走分片上传
	 * 
	 * @param fin
	 * @param storePath
	 * @return
	 * @throws Exception
	 */
	public boolean upload(File fin, String storePath) throws Exception {
		String bucketName = "";
		String objectName = "";

		// 生成文件路径
		String[] vs = ImUtils.splitS3String(storePath);
		if (vs.length != 2)
			throw new Exception("upload storePath is not bucketName/objectName.");
		bucketName = vs[0];
		objectName = vs[1];

		long nSize = fin.length();
		boolean bRet = false;
		// 50M为界限,大于50M走分段上传
		if (nSize <= 52428800L) {
			bRet = OssTransmitData.putCloudObject(client, bucketName, objectName, fin);
		} else {
			bRet = OssTransmitData.putCloudMultipartObject(client, bucketName, objectName, fin);
		}

		return bRet;
	}

	/**
	 * 上传输入流，contentLength为数据大小
	 * 
	 * @param is
	 * @param contentLength
	 * @param storePath
	 * @return
	 * @throws Exception
	 */
	public boolean upload(InputStream is, long contentLength, String storePath) throws Exception {
		String[] vs = ImUtils.splitS3String(storePath);
		if (vs.length != 2)
			throw new Exception("upload storePath is not bucketName/objectName.");
		// The stream is sent in one put request of the given contentLength, with no size-based
		// switch to multipart.
		return OssTransmitData.putCloudObject(client, vs[0], vs[1], is, contentLength);
	}

	/**
	 * 上传字节数组（整个对象），返回云端对象大小，用于校验
	 * 
	 * @param buffer
	 * @param storePath
	 * @param bLast
	 * @return
	 * @throws Exception
	 */
	public long upload(byte[] buffer, String storePath, boolean bLast) throws Exception {
		String[] vs = ImUtils.splitS3String(storePath);
		if (vs.length != 2)
			throw new Exception("upload storePath is not bucketName/objectName.");
		if (!OssTransmitData.putCloudObject(client, vs[0], vs[1], buffer))
			throw new Exception("putCloudObject " + storePath + " false.");
		// Returns the size the service reports after upload, so a caller can compare it with
		// buffer.length.
		return getObjectHead(vs[0], vs[1]).getContentLength();
	}

	/**
	 * 下载文件到本地
	 * 
	 * @param bucketName
	 * @param objectName
	 * @param localFile
	 * @param bAppend
	 * @return
	 * @throws Exception
	 */
	public boolean download(String bucketName, String objectName, File localFile, boolean bAppend) throws Exception {
		boolean bRet = false;
		// getObjectHead throws if the object is missing, so no download is attempted for absent
		// keys.
		long filesize = getObjectHead(bucketName, objectName).getContentLength();
		// 50M为界限,大于50M走分段下载
		if (filesize <= 52428800L) {
			bRet = OssTransmitData.downloadCloudObject(client, bucketName, objectName, localFile, bAppend);
		} else {
			// Only the single-request path receives bAppend; the multipart path is given the local
			// file's absolute path.
			bRet = OssTransmitData.downloadCloudMultipartObject(client, bucketName, objectName,
					localFile.getAbsolutePath());
		}

		return bRet;
	}

}
