/*
 * Wraps an AWS SDK v2 S3Client to create, probe, list, copy, delete, upload and download buckets
 * and objects, treating keys that end in "/" as directory markers. The constructor builds the one
 * client, using a custom TLS trust manager for the "winhong" type and a plain builder otherwise;
 * every S3 call then goes through that client until close() releases it. Paths such as
 * "bucket/key" are split by ImUtils.splitS3String into bucket and key before the per-bucket
 * methods run. listObjects drives several recursive, paginated listing helpers that share the
 * tmpPrefixs field to drop duplicates and keep directory entries out, then filters the result by a
 * file-name pattern. Uploads and downloads go to S3TransmitData, which picks single or multipart
 * upload by file size.
 */
package com.quatafen.ecloud.aws.s3;

import com.quatafen.common.Logger;
import com.quatafen.dm.IResource;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.ImHelpDir;
import com.quatafen.ecloud.util.ImUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProviderChain;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.CommonPrefix;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.CopyObjectResponse;
import software.amazon.awssdk.services.s3.model.CreateBucketConfiguration;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.CreateBucketResponse;
import software.amazon.awssdk.services.s3.model.DeleteBucketRequest;
import software.amazon.awssdk.services.s3.model.DeleteBucketResponse;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectResponse;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.HeadBucketResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListBucketsRequest;
import software.amazon.awssdk.services.s3.model.ListBucketsResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * S3接口封装
 */
public class S3Connect implements IResource {
	/**
	 * Built once by the constructor and set to null by close(); after that, getObjectHead throws
	 * its own "client is null" exception.
	 */
	private S3Client client = null;

	/**
	 * Replaced in the constructor by S3Option.getType(); only the value "winhong", compared
	 * ignoring case, changes how the client is built.
	 */
	private String eType = "s3";
	/**
	 * Scratch list shared by listObjects and its listing helpers. It holds keys and prefixes
	 * already seen, plus the requested prefix levels and the bucket name, which are seeded so they
	 * are never returned. It is cleared at the start and end of each listObjects call, so listing
	 * calls on one instance are meant to run one at a time.
	 */
	private List<String> tmpPrefixs = new ArrayList<String>();

	public S3Connect(S3Option s3opt) throws Exception {

		String aKey = s3opt.getAccessKey();
		// A missing or empty access key is rejected before any client is built; the secret key,
		// endpoint and region are not checked here.
		if (aKey == null || aKey.isEmpty()) {
			throw new Exception("S3 accessKey is null.");
		}

		eType = s3opt.getType();
		// Every type other than "winhong" uses the standard builder in initS3; dataKey is read
		// from the option and passed to both init methods.
		if (eType.equalsIgnoreCase("winhong")) {
			initWinhong(s3opt.getAccessKey(), s3opt.getSecretKey(), s3opt.getEndpoint(), s3opt.getRegion(),
					s3opt.getString("dataKey"));
		} else {
			initS3(s3opt.getAccessKey(), s3opt.getSecretKey(), s3opt.getEndpoint(), s3opt.getRegion(),
					s3opt.getString("dataKey"));
		}
	}

	private void initWinhong(String accessKey, String secretKey, String endPoint, String region, String dataKey)
			throws Exception {

		// Only the last eight characters of the access key are logged, and the secret key is
		// always printed as a fixed mask.
		Logger.debug("winhong accessKey=*****" + accessKey.substring(accessKey.length() - 8, accessKey.length())
				+ ";secretKey=********" + ";endPoint=" + endPoint + ";region=" + region);

		S3ClientBuilder builder = S3Client.builder();

		AwsBasicCredentials credentials = AwsBasicCredentials.create(accessKey, secretKey);
		// The static credentials are wrapped in an anonymous provider inside a one-entry chain, so
		// every resolve returns the same key pair.
		builder.credentialsProvider(
				AwsCredentialsProviderChain.builder().addCredentialsProvider(new AwsCredentialsProvider() {
					public AwsCredentials resolveCredentials() {
						return credentials;
					}
				}).build());

		// 指定自定义的 endpoint: 以 “http://” 或 “https://” 开头
		builder.endpointOverride(new URI(endPoint));

		// 指定自定义的 Region ID
		builder.region(Region.of(region));

		// HTTPS is detected by a substring check on the endpoint. In that case the client gets a
		// socket factory whose trust manager wraps the platform default one and is given the host
		// parsed from the endpoint.
		if (endPoint.contains("https")) {
			// 设置证书信任管理器（用于校验服务端证书）
			SSLContext sslContext = SSLContext.getInstance("TLS");

			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JVM's default trust store; the first trust
			// manager it returns is cast to X509ExtendedTrustManager.
			trustManagerFactory.init((KeyStore) null);

			TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
			X509ExtendedTrustManager trustManager = (X509ExtendedTrustManager) trustManagers[0];
			String ip = parseIp(endPoint);
			sslContext.init(null, new TrustManager[] { new CustomTrustManager(trustManager, ip) },
					new SecureRandom());

			DefaultHostnameVerifier defaultHostnameVerifier = new DefaultHostnameVerifier();
			CustomTrustManager.CustomHostnameVerifier hostnameVerifier = new CustomTrustManager.CustomHostnameVerifier(
					defaultHostnameVerifier);

			// Null protocol and cipher-suite arrays leave the context's defaults in place; host
			// names are checked by the custom verifier built around DefaultHostnameVerifier.
			SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext, null,
					null, hostnameVerifier);
			// Both branches use the same pool settings: TCP keep-alive, at most 100 connections
			// and a 60-second connect timeout.
			builder.httpClientBuilder(ApacheHttpClient.builder().socketFactory(sslConnectionSocketFactory)
					.tcpKeepAlive(true).maxConnections(100).connectionTimeout(Duration.ofSeconds(60)));
		} else {

			builder.httpClientBuilder(
					ApacheHttpClient.builder().tcpKeepAlive(true).maxConnections(100).connectionTimeout(Duration.ofSeconds(60)));
		}

		client = builder.build();

	}

	private void initS3(String accessKey, String secretKey, String endPoint, String region, String dataKey)
			throws Exception {

		Logger.debug("accessKey=*****" + accessKey.substring(accessKey.length() - 8, accessKey.length())
				+ ";secretKey=********" + ";endPoint=" + endPoint + ";region=" + region);

		AwsBasicCredentials awsCreds = AwsBasicCredentials.create(accessKey, secretKey);
		StaticCredentialsProvider credentialsProvider = StaticCredentialsProvider.create(awsCreds);

		S3ClientBuilder builder = S3Client.builder();
		// Region and endpoint are each applied only when they are non-blank; otherwise the SDK's
		// own default resolution applies.
		if (region != null && !region.trim().isEmpty()) {
			Region reg = Region.of(region);
			builder = builder.region(reg);
		}

		if (endPoint != null && !endPoint.trim().isEmpty()) {
			// URI.create throws IllegalArgumentException for a malformed endpoint, which aborts
			// construction.
			builder = builder.endpointOverride(URI.create(endPoint));
		}

		builder.httpClientBuilder(
				ApacheHttpClient.builder().tcpKeepAlive(true).maxConnections(100).connectionTimeout(Duration.ofSeconds(60)));

		client = builder.credentialsProvider(credentialsProvider).build();
	}

	public S3Client getClient() {
		return client;
	}

	@Override
	public void close() {
		// Closing sets the field to null, so a second close() does nothing; errors while closing
		// are logged rather than thrown.
		try {
			if (client != null) {
				client.close();
				client = null;
			}
		} catch (Exception e) {
			Logger.error("S3Connect.close: " + e.getMessage());
		}
	}

	/**
	 * 创建存储桶 (bucket)
	 * 
	 * @param bucketName
	 * @param storePool
	 * @return
	 */
	public boolean createBucket(String bucketName, String storePool) throws Exception {
		boolean bRet = false;
		CreateBucketRequest req = null;
		// With a storePool, the bucket is created with the location constraint "default:" plus the
		// pool name, e.g. pool "p1" gives "default:p1". Object lock is enabled on both
		// bucket-creating paths. Without a pool, a path that splits into a bucket and a non-empty
		// key creates a directory marker instead of a bucket.
		if (storePool != null) {
			CreateBucketConfiguration cfg = CreateBucketConfiguration.builder()
					.locationConstraint("default:" + storePool)
					.build();
			req = CreateBucketRequest.builder().bucket(bucketName).createBucketConfiguration(cfg)
					.objectLockEnabledForBucket(true).build();

			CreateBucketResponse response = client.createBucket(req);
			// A non-null response counts as success; service errors arrive as exceptions from
			// createBucket instead.
			bRet = response != null;
		} else {
			String[] vs = ImUtils.splitS3String(bucketName);

			if (vs.length == 2 && vs[1] != null && !vs[1].isEmpty()) {
				// 创建目录
				bRet = createDir(vs[0], vs[1]);
			} else {
				req = CreateBucketRequest.builder().bucket(bucketName).objectLockEnabledForBucket(true).build();

				CreateBucketResponse response = client.createBucket(req);
				bRet = response != null;
			}
		}

		return bRet;
	}

	/**
	 * 创建目录
	 * 
	 * @param bucket
	 * @param key
	 * @return
	 * @throws Exception
	 */
	private boolean createDir(String bucket, String key) throws Exception {
		// Directory markers always end in "/", so "docs" and "docs/" address the same marker.
		if (!key.endsWith("/")) {
			key += "/";
		}
		String storePath = bucket + "/" + key;
		// An existing marker returns false rather than being overwritten; this existence probe
		// does not log.
		if (hasObject(bucket, key, false)) {
			Logger.info(storePath + " existed.");
			return false;
		}

		PutObjectRequest putRequest = PutObjectRequest.builder().bucket(bucket).key(key).build();
		// The marker is stored as a zero-length object.
		if (client.putObject(putRequest, RequestBody.empty()) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 删除存储桶 (bucket)
	 * 
	 * @param bucket
	 */
	public boolean deleteBucket(String bucket) throws Exception {
		DeleteBucketRequest req = DeleteBucketRequest.builder().bucket(bucket).build();
		// S3 refuses to delete a non-empty bucket; that failure arrives as an exception, not as
		// false.
		DeleteBucketResponse response = client.deleteBucket(req);
		if (response != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 是否存在存储桶 (bucket)
	 * 
	 * @param bucketName
	 * @return
	 */
	public boolean hasBucket(String bucketName) {
		boolean bHas = false;
		try {
			// Any failure of the HEAD request, including a missing bucket or denied access, is
			// logged and reported as false.
			HeadBucketRequest req = HeadBucketRequest.builder().bucket(bucketName).build();
			HeadBucketResponse res = client.headBucket(req);
			bHas = res != null;
		} catch (Exception e) {
			Logger.error("hasBucket: " + e.getMessage());
		}
		return bHas;
	}

	/**
	 * 判断是否存在
	 * 
	 * @param bucketName
	 * @param objectName
	 * @param bLog
	 * @return
	 */
	public boolean hasObject(String bucketName, String objectName, boolean bLog) {
		boolean bHas = false;

		try {
			// A missing key makes headObject throw, so false means either that the key is absent
			// or that the request failed; bLog only controls whether that is logged.
			HeadObjectResponse res = getObjectHead(bucketName, objectName);
			bHas = res != null;
		} catch (Exception e) {
			if (bLog) {
				Logger.error("hasObject: " + e.getMessage());
			}
		}
		return bHas;
	}

	/**
	 * 前缀 或者对象
	 * 
	 * @param bucketName
	 * @param objectName
	 * @return
	 */
	private boolean hasS3Object(String bucketName, String objectName, boolean bLog) {
		boolean bRet = false;
		// Checks for the exact object first, unless the name already ends in "/". It then falls
		// back to the name with "/" appended, used as a listing prefix. For example, "a/b" is
		// found either as object "a/b" or by entries directly under "a/b/". Exceptions from either
		// probe yield false.
		try {
			if (!objectName.endsWith("/")) {
				bRet = hasObject(bucketName, objectName, false);
			}

			if (!bRet) {
				if (!objectName.endsWith("/")) {
					objectName += "/";
				}

				bRet = hasPrefix(bucketName, objectName);
			}
		} catch (Exception ex) {
		}
		return bRet;
	}

	public boolean hasPrefix(String bucketName, String prefix) throws Exception {
		// Lists only the first page, with "/" as delimiter. Only keys directly under the prefix
		// count, including a marker equal to the prefix; deeper keys are rolled into common
		// prefixes and ignored. For example, prefix "a/" with only "a/b/c" stored returns false.
		ListObjectsV2Response res = getS3ObjectV2(bucketName, prefix, "/", null);
		return !res.contents().isEmpty();
	}

	/**
	 * 获取s3文件信息
	 * 
	 * @param bucketName
	 * @param objectName
	 * @return
	 */
	public ResponseInputStream<GetObjectResponse> getCloudObject(String bucketName, String objectName) {
		ResponseInputStream<GetObjectResponse> s3Object = null;
		// Returns null after logging when the request fails. A returned stream holds an HTTP
		// connection and should be closed by the caller.
		try {
			s3Object = client
					.getObject(GetObjectRequest.builder().bucket(bucketName).key(objectName).build());
			if (s3Object == null) {
				throw new Exception("s3Object " + EcloudMessage.get().getMessage("cloud.isnull"));
			}
		} catch (Exception e) {
			Logger.error("getS3Object: " + e.getMessage());
		}
		return s3Object;
	}

	public HeadObjectResponse getObjectHead(String bucketName, String objectName) throws Exception {

		HeadObjectRequest objectRequest = HeadObjectRequest.builder().bucket(bucketName).key(objectName).build();

		// Only the call below is guarded by this check. A missing key makes headObject throw
		// rather than return null.
		if (client == null) {
			throw new Exception("header client is null.");
		}
		return client.headObject(objectRequest);

	}

	public List<Bucket> getS3BucketList() {
		List<Bucket> buckets = null;
		// Returns null, not an empty list, when listing fails.
		try {
			ListBucketsRequest listBucketsRequest = ListBucketsRequest.builder().build();
			ListBucketsResponse listBucketsResponse = client.listBuckets(listBucketsRequest);
			buckets = listBucketsResponse.buckets();
		} catch (Exception e) {
			Logger.error("S3CacheSystem.getS3ObjectList: " + e.getMessage());
		}
		return buckets;
	}

	private ListObjectsV2Response getS3ObjectV2(String bucketName, String prefix, String delimiter, String token) throws Exception {
		// A null token requests the first page. A null prefix or an empty delimiter leaves that
		// field unset, so the listing covers the whole bucket or is flat.
		ListObjectsV2Request.Builder build = ListObjectsV2Request.builder().bucket(bucketName).continuationToken(token);
		if (prefix != null) {
			build.prefix(prefix);
		}
		if (delimiter != null && !delimiter.isEmpty()) {
			build.delimiter(delimiter);
		}
		ListObjectsV2Request listObjects = build.build();
		return client.listObjectsV2(listObjects);
	}

	public List<S3Object> getS3ObjectList(String bucketName, String prefix, String delimiter) throws Exception {
		ListObjectsV2Response res = getS3ObjectV2(bucketName, prefix, delimiter, null);
		List<S3Object> list = new ArrayList<S3Object>(res.contents());
		// Pages are fetched until isTruncated is no longer true, each using the previous page's
		// continuation token. The list ends up holding every matching object; common prefixes are
		// dropped.
		while (Boolean.TRUE.equals(res.isTruncated())) {
			res = getS3ObjectV2(bucketName, prefix, delimiter, res.nextContinuationToken());
			list.addAll(res.contents());
		}
		return list;
	}

	/**
	 * bucketName//prefix/filekey : filekey java通配符, 可报错或不返回文件
	 * 
	 * @param bucketName
	 * @param prefix
	 * @param delimiter
	 * @param option
	 * @return
	 */
	public List<S3Object> listObjects(String bucketName, String prefix, String delimiter, String option)
			throws Exception {

		List<S3Object> ls = null;
		List<S3Object> res = new ArrayList<S3Object>();

		// The option always gains an "e" flag: null becomes "e", "x" becomes "xe", and a value
		// already containing "e" is kept as is.
		option = (option == null) ? "e" : (option.contains("e") ? option : option + "e");
		ImHelpDir help = new ImHelpDir(bucketName, prefix, delimiter, option);

		tmpPrefixs.clear();
		// Seeds each cumulative level of the prefix: "a/b/c" yields "a/", "a/b/" and "a/b/c/".
		// Those levels are then not reported as entries of their own listing.
		if (help.prefix_ != null) {
			String tmp = "";
			String[] vs = help.prefix_.split("/");
			for (String s : vs) {
				tmp += s + "/";
				tmpPrefixs.add(tmp);
			}
		}

		tmpPrefixs.add(help.bucketName_);

		// A depth-first walk is used when bDfs_ is set, or when a name pattern is given without
		// bFullDir_; otherwise a delimiter-based listing runs.
		if (help.bDfs_ || (!help.bFullDir_ && help.filekeyPattern_ != null)) {
			getObjectDfsTree(help, option, res);
		} else {
			getObjectDirTree(help, help.prefix_, option, res);
		}
		tmpPrefixs.clear();
		// Each key is reduced by ImHelpDir.getDirName (lowercased first when bIgnore_ is set) and
		// matched against filekeyPattern_. Entries whose reduced name is null are dropped. Without
		// a pattern, the collected list is returned unfiltered.
		if (help.filekeyPattern_ != null) {
			String name = null;
			ls = new ArrayList<S3Object>();
			for (S3Object obj : res) {
				name = obj.key();
				if (help.bIgnore_) {
					name = name.toLowerCase();
				}
				name = ImHelpDir.getDirName(name);
				if (name != null && ImUtils.matchPattern(help.filekeyPattern_, name, null)) {
					ls.add(obj);
				}
			}
		} else {
			return res;
		}
		return ls;
	}

	/**
	 * 深度优先
	 * 
	 * @param help
	 * @param option
	 * @param res
	 */
	private void getObjectDfsTree(ImHelpDir help, String option, List<S3Object> res) {
		String prefix = help.prefix_;

		// With bDir_, the walk goes prefix by prefix. Otherwise one flat listing without a
		// delimiter is paged through, which already reaches every depth under the prefix.
		if (help.bDir_) {
			getObjectDfsDirTree(help, prefix, option, res);
			return;
		} else {
			ListObjectsV2Request.Builder build = ListObjectsV2Request.builder().bucket(help.bucketName_);
			build.delimiter(null);
			if (prefix != null) {
				build.prefix(prefix);
			}
			ListObjectsV2Response resp;
			do {
				resp = client.listObjectsV2(build.build());
				getAllList(resp, tmpPrefixs, res);
				build.continuationToken(resp.nextContinuationToken());
			} while (Boolean.TRUE.equals(resp.isTruncated()));
		}
	}

	private void getObjectDirTree(ImHelpDir help, String prefix, String option, List<S3Object> res) {
		ListObjectsV2Request.Builder build = ListObjectsV2Request.builder().bucket(help.bucketName_);
		// Uses the caller's delimiter; with none set, the listing is flat and commonPrefixes is
		// empty.
		build.delimiter(help.delimiter_);
		if (prefix != null) {
			build.prefix(prefix);
		}
		boolean bNeedDir = false;
		// Sub-prefixes are entered only when a pattern is set and this call has no prefix. The
		// recursive calls pass a prefix, so the descent goes exactly one level deep.
		if (help.filekeyPattern_ != null && prefix == null) {
			bNeedDir = true;
		}
		ListObjectsV2Response lists;
		do {
			lists = client.listObjectsV2(build.build());
			if (bNeedDir) {
				for (CommonPrefix c : lists.commonPrefixes()) {
					getObjectDirTree(help, c.prefix(), option, res);
				}
			}
			if (help.bDir_) {
				getDirList(lists, tmpPrefixs, res);
			} else {
				getAllList(lists, tmpPrefixs, res);
			}
			build.continuationToken(lists.nextContinuationToken());
		} while (Boolean.TRUE.equals(lists.isTruncated()));
	}

	private void getObjectDfsDirTree(ImHelpDir help, String prefix, String option, List<S3Object> res) {
		ListObjectsV2Request.Builder build = ListObjectsV2Request.builder().bucket(help.bucketName_);
		build.delimiter("/");
		if (prefix != null) {
			build.prefix(prefix);
		}
		ListObjectsV2Response list;
		do {
			list = client.listObjectsV2(build.build());
			// Each common prefix is fully explored before this page's own entries are collected,
			// so deeper entries land in res first; every page repeats this.
			for (CommonPrefix c : list.commonPrefixes()) {
				getObjectDfsDirTree(help, c.prefix(), option, res);
			}

			if (help.bDir_) {
				getDirList(list, tmpPrefixs, res);
			} else {
				getAllList(list, tmpPrefixs, res);
			}
			build.continuationToken(list.nextContinuationToken());
		} while (Boolean.TRUE.equals(list.isTruncated()));
	}

	private void getDirList(ListObjectsV2Response resp, List<String> prefixs, List<S3Object> res) {
		S3Object newObj = null;
		String skey;
		// Reports directories only. Common prefixes become zero-size S3Object entries stamped with
		// the current time. Each marker key found in contents adds every ancestor level, e.g.
		// "a/b/" adds "a/" and "a/b/" unless they are already in prefixs. Plain objects are
		// ignored. prefixs is updated, so repeats across pages or recursion are skipped.
		for (CommonPrefix c : resp.commonPrefixes()) {
			skey = c.prefix();
			if (!prefixs.contains(skey)) {
				newObj = S3Object.builder().key(skey).size(0L).lastModified(Instant.now()).build();
				res.add(newObj);
				prefixs.add(skey);
			}
		}
		skey = null;
		for (S3Object obj : resp.contents()) {
			skey = obj.key();
			if (skey.endsWith("/")) {
				if (!prefixs.contains(skey)) {
					String tmp = "";
					String[] vs = skey.split("/");
					for (String s : vs) {
						tmp += s + "/";
						if (!prefixs.contains(tmp)) {
							newObj = S3Object.builder().key(tmp).size(0L).lastModified(Instant.now()).build();
							res.add(newObj);
							prefixs.add(tmp);
						}
					}
				}
			}
		}
	}

	private void getAllList(ListObjectsV2Response resp, List<String> prefixs, List<S3Object> res) {
		String skey = null;
		// Keeps plain objects only. Keys ending in "/" are recorded in prefixs but not added, and
		// any key already in prefixs, including the seeded prefix levels, is skipped.
		for (S3Object obj : resp.contents()) {
			skey = obj.key();
			if (!prefixs.contains(skey)) {
				if (!skey.endsWith("/")) {
					res.add(obj);
				}
				prefixs.add(skey);
			}
		}
	}

	public void objectSort(List<S3Object> res) {
		// Compares keys character by character by UTF-16 value. When one key is a prefix of the
		// other, the shorter sorts first, e.g. "a/" before "a/b".
		Collections.sort(res, new Comparator<S3Object>() {
			@Override
			public int compare(S3Object o1, S3Object o2) {
				String path1 = o1.key();
				String path2 = o2.key();
				int len = Math.min(path1.length(), path2.length());
				for (int i = 0; i < len; ++i) {
					if (path1.charAt(i) > path2.charAt(i)) {
						return 1;
					} else if (path1.charAt(i) < path2.charAt(i)) {
						return -1;
					}
				}
				if (path1.length() > path2.length()) {
					return 1;
				}
				return -1;
			}
		});
	}

	public String copyBucketObject(String fromBucket, String objectKey, String toBucket, String dstKey) {
		try {
			// Returns the string form of the copy result on success. An S3Exception is logged and
			// yields an empty string, while other exceptions propagate.
			CopyObjectRequest copyReq = CopyObjectRequest.builder()
					.sourceBucket(fromBucket)
					.sourceKey(objectKey)
					.destinationBucket(toBucket)
					.destinationKey(dstKey)
					.build();
			CopyObjectResponse copyRes = client.copyObject(copyReq);
			return copyRes.copyObjectResult().toString();
		} catch (S3Exception e) {
			Logger.error(e.awsErrorDetails().errorMessage());
		}
		return "";
	}

	public boolean delete(String storePath) throws Exception {
		String[] vs = ImUtils.splitS3String(storePath);
		// A path with a non-empty key deletes that object or directory; a bare bucket name deletes
		// the bucket.
		if (vs.length == 2 && !vs[1].isEmpty()) {
			return delete(vs[0], vs[1]);
		} else {
			// 删除 bucket
			return deleteBucket(vs[0]);
		}
	}

	/**
	 * 删除
	 * 
	 * @param bucketName
	 * @param objectName
	 * @return
	 * @throws Exception
	 */
	public boolean delete(String bucketName, String objectName) throws Exception {
		// The target must exist either as an object or as a prefix with entries directly under it.
		boolean bRet = hasS3Object(bucketName, objectName, false);
		if (!bRet) {
			Logger.warning(bucketName + "/" + objectName + " not exited.");
			return false;
		}
		// When no object has the exact name, the directory marker "name/" is deleted instead.
		if (!objectName.endsWith("/") && !hasObject(bucketName, objectName, false)) {
			objectName += "/";
		}

		DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder().bucket(bucketName).key(objectName)
				.build();

		DeleteObjectResponse res = client.deleteObject(deleteObjectRequest);
		if (res == null) {
			Logger.error(bucketName + "/" + objectName + " deleteObject false.");
			return false;
		}

		// After a marker is deleted, the prefix is probed again. If entries remain directly under
		// it, the directory is reported as not empty and false is returned.
		bRet = hasS3Object(bucketName, objectName, false);
		if (bRet && objectName.endsWith("/")) {
			Logger.error(bucketName + "/" + objectName + " is not empty.");
			return false;
		}

		return true;
	}

	public boolean upload(File fin, String storePath) throws Exception {
		String[] vs = ImUtils.splitS3String(storePath);
		// storePath must split into exactly two parts, bucket and key.
		if (vs.length != 2) {
			throw new Exception("upload storePath is not bucketName/objectName.");
		}

		String bucketName = vs[0];
		String objectName = vs[1];
		long nSize = fin.length();
		boolean bRet = false;
		// 5MB以内直接上传，否则分段上传
		if (nSize <= 5242880L) {
			bRet = S3TransmitData.putS3Object(client, bucketName, objectName, fin);
		} else {
			bRet = S3TransmitData.putS3MultipartObject(client, bucketName, objectName, fin);
		}
		return bRet;
	}

	/**
	 * 上传输入流
	 * 
	 * @param is
	 * @param contentLength
	 *            数据大小
	 * @param storePath
	 * @return
	 * @throws Exception
	 */
	public boolean upload(InputStream is, long contentLength, String storePath) throws Exception {
		String[] vs = ImUtils.splitS3String(storePath);
		if (vs.length != 2) {
			throw new Exception("upload storePath is not bucketName/objectName.");
		}

		String bucketName = vs[0];
		String objectName = vs[1];
		// The stream and the caller-supplied length are handed to S3TransmitData unchanged.
		return S3TransmitData.putS3Object(client, bucketName, objectName, is, contentLength);
	}
	
	/**
	 * 返回文件当前大小，用于校验
	 * @param buffer
	 * @param storePath
	 * @param bLast
	 * @return
	 * @throws Exception
	 */
	public long upload(byte[] buffer, String storePath,boolean bLast) throws Exception {
		String[] vs = ImUtils.splitS3String(storePath);
		if (vs.length != 2) {
			throw new Exception("upload storePath is not bucketName/objectName.");
		}

		String bucketName = vs[0];
		String objectName = vs[1];
		// bLast is forwarded unchanged, and the helper's return value is passed straight back.
		return S3TransmitData.putS3Object(client, bucketName, objectName, buffer,bLast);
	}

	/**
	 * 下载文件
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
		// The head request supplies the object's length, which the transfer helper receives; a
		// missing object makes getObjectHead throw before any download starts.
		HeadObjectResponse resp = getObjectHead(bucketName, objectName);
		if (resp == null) {
			Logger.warning(bucketName + "/" + objectName + " not exited.");
			return bRet;
		}

		bRet = S3TransmitData.downloadS3Object(client, bucketName, objectName, resp.contentLength(), localFile,
				bAppend);

		return bRet;
	}

	private String parseIp(String url) {
		String tmp = null;
		int off = url.indexOf("://");
		if (off > -1) {
			tmp = url.substring(off + 3);
		} else {
			tmp = url;
		}
		off = tmp.indexOf(":");
		if (off > -1) {
			tmp = tmp.substring(0, off);
		}

		return tmp;
	}

}
