/*
 * Wraps the Google Cloud Storage client for bucket and object work addressed by "bucket/object"
 * paths: existence checks, bucket and directory-marker creation, listing, streaming, ranged reads,
 * upload, download and deletion. The constructor builds one Storage client from a service-account
 * JSON string, and every other method goes through it until close() discards it. When the option
 * "dataKey" is non-blank, uploads pass data through DesUtil or the cached ciphers and downloads
 * pass it back through DesUtil, so size checks are adjusted or skipped. getBucket caches the last
 * Bucket it fetched, and getBlob(String) reads that cache, so it only works after a bucket has
 * been fetched. Listing fills a shared list of already-seen "bucket/prefix/" keys so that
 * directory entries and objects are reported once.
 */
package com.quatafen.ecloud.google.gcs;

import com.google.api.gax.paging.Page;
import com.google.api.gax.retrying.RetrySettings;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.ReadChannel;
import com.google.cloud.WriteChannel;
import com.google.cloud.http.HttpTransportOptions;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.ServiceAccount;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.Storage.BlobListOption;
import com.google.cloud.storage.Storage.BlobWriteOption;
import com.google.cloud.storage.Storage.BucketListOption;
import com.google.cloud.storage.StorageClass;
import com.google.cloud.storage.StorageOptions;
import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.DesUtil;
import com.quatafen.ecloud.util.ImHelpDir;
import com.quatafen.ecloud.util.ImUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.threeten.bp.Duration;

/**
 * One instance owns one Storage client and is not reset between calls except by close().
 */
public class GcsConnect {

	/**
	 * Source of "credentials", "endPoint" and "dataKey"; "dataKey" is re-read on every transfer,
	 * so it decides encryption per call.
	 */
	private GcsOption option;	
	private Storage client;
	/**
	 * Last bucket fetched by getBucket; getBlob(String) and deleteBucket depend on it.
	 */
	private Bucket bucket;
	/**
	 * Seen set of "bucket/prefix/" keys for one listObjects call; cleared at its start and end and
	 * filled by getDirList and getAllList.
	 */
	private List<String> tmpPrefixs = new ArrayList<String>();
	
	/**
	 * Fails before any network work if the credentials string is null or empty.
	 */
	public GcsConnect(GcsOption opt) throws Exception{
		this.option = opt;
		String s = opt.getCredentials();
		if (null==s || s.isEmpty()) {
			throw new Exception("GCS Credentials JSON is null.");
		}
		
		init(s);		
	}

	private void init(String jsonContext) throws Exception {
		// Sets a JVM-wide system property, so it affects every HTTPS connection in the process,
		// not just this client.
		System.setProperty("https.protocols", "TLSv1.2");
		
		ByteArrayInputStream inputStream = new ByteArrayInputStream(jsonContext.getBytes("UTF-8"));
		// A blank endPoint becomes a null host, so the library's default host is used; connect and
		// read timeouts are 120000 ms (2 minutes) each.
		client = StorageOptions.newBuilder()
	        .setHost(StringUtils.isSpaceString(option.getString("endPoint")) ? null : option.getString("endPoint"))
	        .setTransportOptions(HttpTransportOptions.newBuilder()
	            .setConnectTimeout(120000)
	            .setReadTimeout(120000)
	            .build())
	        .setRetrySettings(RetrySettings.newBuilder().
	        		setMaxAttempts(15).
	        		setMaxRetryDelay(Duration.ofMillis(256000L)).
	        		setTotalTimeout(Duration.ofMillis(4000000L)).
	        		setInitialRetryDelay(Duration.ofMillis(1000L)).
	        		setRetryDelayMultiplier(2.0).
	        		setInitialRpcTimeout(Duration.ofMillis(180000L)).
	        		setRpcTimeoutMultiplier(1.0).
	        		setMaxRpcTimeout(Duration.ofMillis(180000L)).
	        		build())
	        .setCredentials(ServiceAccountCredentials.fromStream(inputStream))
	        .build()
	        .getService();
		
		// Looks up the service account for the JSON's project_id and prints it; any failure here
		// is swallowed so the constructor still succeeds.
		try {
			JSONObject jo = new JSONObject(jsonContext);
			if (jo.has("project_id")) {
				String prj = jo.get("project_id").toString();
				System.out.println(prj);
				ServiceAccount a = client.getServiceAccount(prj);
				System.out.println(a);
			}			
		} catch (Exception e) {
		}
	}	
	
	public Storage getClient(){
		return client;
	}
	
	/**
	 * Relies on the client returning null for a missing bucket, so absence gives false rather than
	 * an exception.
	 */
	public boolean hasBucket(String bucketName) {
		boolean ret = false;
        Bucket b = client.get(bucketName);
        if (b != null) {
        	ret = true;
        }
        return ret;
	}
	
	public boolean hasObject(String bucketName, String objectName) {
		boolean ret = false;
        Blob blob = client.get(bucketName, objectName);
        if (blob != null) {
        	ret = true;
        }
        return ret;
	}
	
	/**
	 * getBucket
	 * 
	 * @param bucketName
	 * @return
	 */
	public Bucket getBucket(String bucketName) {
		try {
			// Re-fetches only when the cached bucket is missing or has another name, so
			// alternating between two buckets costs one request per switch; on failure the
			// previous cache is returned unchanged.
			if (null==bucket || !bucket.getName().equals(bucketName)) {
				bucket = client.get(bucketName);
			}
        } catch (Exception e) {
            Logger.error("BlobConnect.getBucket: ", e);
        }
		return bucket;
	}

	/**
	 * createBucket
	 * 
	 * @param bucketName
	 * @return
	 */
	public boolean createBucket(String bucketName, String location) throws Exception {
		boolean bRet = false;
    	// A name like "bkt/dir" with a non-empty second part creates a directory marker "dir/" in
    	// "bkt" instead of a bucket.
    	String[] vs = ImUtils.splitS3String(bucketName);
    	if (vs.length==2) {
    		if (vs[1]!=null && !vs[1].isEmpty()) return createDir(vs[0], vs[1]);
    	}    	
		
		// New buckets always use the COLDLINE storage class at the given location; the local
		// variable below shadows the cached bucket field, so the cache is not updated.
		StorageClass storageClass = StorageClass.COLDLINE;		
		BucketInfo bInfo = BucketInfo
				.newBuilder(bucketName)
				.setStorageClass(storageClass)
				.setLocation(location)
				.build();
		
		if (null != bInfo) {
			Bucket bucket = client.create(bInfo);
			bRet = bucket.exists();			
		} else {
			Logger.error("GcsConnect.createBucket " + bucketName + " is not existed");
		}
		return bRet;
	}
	
	/**
	 * Creates a "directory" as an empty object whose key ends with "/"; returns false without
	 * writing if that key already exists.
	 */
	private boolean createDir(String bucket, String key) throws Exception {
    	if (!key.endsWith("/")) key += "/";
    	
    	String storePath = bucket + "/" + key;
    	if (hasObject(bucket, key)) {
    		Logger.info(storePath + " existed.");
    		return false;
    	}

		// The empty temp file is the upload body, giving a zero-length marker object such as
		// "bkt/dir/".
		File f = File.createTempFile("blobTmp", ".tmp");
		f.deleteOnExit();
		return uploadBlob(storePath, f);
	}

	/**
	 * deleteBucket
	 * 
	 * @param bucketName
	 * @return
	 */
	public boolean deleteBucket(String bucketName) throws Exception {
		boolean bRet = false;
		// Goes through getBucket, so the cache field is updated to the bucket being deleted.
		Bucket bucket = getBucket(bucketName);
		
		if (null != bucket) {
			bRet = bucket.delete();
		} else {
			Logger.error("GcsConnect.delete Bucket " + bucketName + " is not existed");
		}	
		return bRet;
	}

	/**
     * @param objectName
     * @return
     */
	public Blob getBlob(String objectName) {
		try {
			// Reads from the cached bucket, so getBucket or a two-argument getBlob must have run
			// first; otherwise the error is logged and null returned.
			if (null==bucket) {
				throw new Exception("Container " + EcloudMessage.get().getMessage("cloud.isnull"));
			}

			return bucket.get(objectName);
		} catch (Exception e) {
			Logger.error("BlobConnect.getBlob: " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Unlike getBlob, turns a missing object into an exception carrying the path.
	 */
	public Blob getBlobWithBucket(String storePath) throws Exception{
		String[] vs = ImUtils.splitS3String(storePath);
		
		Blob blob = getBlob(vs[0], vs[1]);
		if (null==blob) {
			throw new Exception(storePath + " is not existed.");
		}
		return blob;
	}
	
	public Blob getBlob(String bucketName, String blobName){
		try {
			Bucket bucket = null;
			// Polls for the bucket up to five times with a 5 s sleep after each miss, so a missing
			// bucket costs about 25 s before null is returned.
			for(int i=0; i<5; i++) {
				bucket = getBucket(bucketName);
				if (null!=bucket && bucket.exists()) break;
				Logger.warning("idx="+ i + "; blockBlob: " + blobName + " is null.");
				Thread.sleep(5000L);
			}

			if (null != bucket && bucket.exists()) {
				Blob blockBlob = bucket.get(blobName);
				if (null == blockBlob) {
					Logger.warning("blockBlob: " + blobName + " is null.");
				}
				return blockBlob;
			} else {
				Logger.warning("bucketName: " + bucketName + " not existed.");
				return null;
			}
		} catch (Exception e) {
			Logger.error("BlobConnect.getBlob: " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * getBlobHeader
	 */
	public Map<String, String> getHeader(String container, String blobName) throws Exception{
		// Metadata comes from the retrying getBlob lookup; the returned map is the blob's user
		// metadata.
		Blob blob = getBlob(container, blobName);
		
		return blob.getMetadata();
	}
	
	/**
	 * getBlobInputStream
	 * @param storePath
	 * @return
	 * @throws Exception
	 */
	public InputStream getInputStream(String storePath) throws Exception{
		String[] vs = ImUtils.splitS3String(storePath);
		if (vs.length != 2) {
			throw new RQException("storePath format: bucketName/objectName");
		}
		return getInputStream(vs[0], vs[1]);
	}
	
	/**
	 * The stream reads the whole object lazily through a ReadChannel; the caller closes it.
	 */
	public InputStream getInputStream(String bucket, String blobName) throws Exception{
		Blob blob = getBlob(bucket, blobName);
		ReadChannel reader = blob.reader();
		return Channels.newInputStream(reader);
	}
	
	public InputStream getInputStream(Blob blob) throws Exception{
		ReadChannel reader = blob.reader();
		return Channels.newInputStream(reader);
	}
	
	/**
	 * Fills buffer[0..bufSize) starting at byte offset start, e.g. start 100 and bufSize 4096
	 * reads bytes 100 to 4195; a shorter object ends the loop early and still returns true.
	 */
	public boolean readContentRange(Blob blobRange, long start, byte[] buffer, int bufSize) throws Exception {
		try {
			try (ReadChannel reader = blobRange.reader()) {
				reader.seek(start);//设置读取位置
				
				int nRead = 0;
				int nReaded = 0;
				ByteBuffer buff = ByteBuffer.wrap(buffer, 0, bufSize);
		        // A read of 0 or -1 ends the loop, and the running total stops it once bufSize
		        // bytes are in; false is returned only when an exception occurs.
		        while ((nRead = reader.read(buff)) > 0) {
		        	nReaded += nRead;
		          if (nReaded >= bufSize) break;
		        }
			}
		} catch (Exception e) {
			Logger.error("ReadContentRange: " + e);
			return false;
		}
		
		return true;
	}

	public OutputStream getOutputStream(String storePath) throws Exception {
		String[] vs = ImUtils.splitS3String(storePath);
		if (vs.length != 2) {
			throw new RQException("storePath format: bucketName/objectName");
		}
		return getOutputStream(vs[0], vs[1]);
	}
	
	/**
	 * The object is only finalized when the returned stream is closed, since closing it closes the
	 * underlying WriteChannel.
	 */
	public OutputStream getOutputStream(String bucket, String blobName) throws Exception {
		WriteChannel writer = getWriteChannel(bucket, blobName);
		return Channels.newOutputStream(writer);
	}
	
	private WriteChannel getWriteChannel(String bucket, String blobName) throws Exception{
		BlobInfo blobInfo = BlobInfo.newBuilder(bucket, blobName).build();
		WriteChannel writer = client.writer(blobInfo);
		return writer;
	}

	/**
	 * listBucket
	 * 
	 * @param prefix
	 * @return
	 */
	public Page<Bucket> listBucket(String prefix){
		Page<Bucket> buckets = null;
		// A blank prefix lists every bucket; otherwise only names starting with the prefix.
		if(StringUtils.isSpaceString(prefix)) {
			buckets = client.list();
		} else {
			buckets = client.list(BucketListOption.prefix(prefix));
		}
		
		return buckets;
	}
	
	/**
	 * list
	 * @param prefix
	 * @return
	 */
	public List<String> listBuckets(String prefix){
		List<String> ls = new ArrayList<String>();
		Page<Bucket> buckets = listBucket(prefix);

		// iterateAll fetches further pages as needed, so the result holds every matching bucket
		// name.
		for (Bucket bucket : buckets.iterateAll()) {
			ls.add(bucket.getName());
		}
		return ls;
	}
	
	/**
     *
     * @param bucketName
     * @param prefix
     * @param delimiter
     */
	public List<Blob> listObjects(String bucketName, String prefix, String delimiter, String option) throws Exception {
		List<Blob> ls = null;
		List<Blob> res = new ArrayList<Blob>();
		
		// Forces the option to contain "e": null becomes "e", "ab" becomes "abe", and "ae" is left
		// as is.
		option = ((null==option)?"e":(option.contains("e")?option:option+"e"));
		ImHelpDir help = new ImHelpDir(bucketName, prefix, delimiter, option);
		
		// For prefix "a/b" the seen set becomes "bkt/a/", "bkt/a/b/" and "bkt/", so the prefix
		// directories themselves are never reported as results.
		tmpPrefixs.clear();
		if (null != help.prefix_) {
			String tmp = "";
			for (String s : help.prefix_.split("/")) {
				tmp += (s + "/");
				tmpPrefixs.add(help.bucketName_ + "/" + tmp);
			}
		}		
		tmpPrefixs.add(help.bucketName_ + "/");
		
		// The directory-tree walk is used unless bDfs_ is set or a file pattern is given without
		// bFullDir_; otherwise a single flat listing is used.
		if (!help.bDfs_ && (help.bFullDir_ || null==help.filekeyPattern_)) {
			getObjectDirTree(help, help.prefix_, option, res);
		} else {
			getObjectDfsTree(help, option, res);
		}
		tmpPrefixs.clear();
		
        // With a pattern, each result's name (lower-cased when bIgnore_ is set) is reduced by
        // ImHelpDir.getDirName and matched; unmatched or null names are dropped.
        if (help.filekeyPattern_ != null) {
			String name = null;
			ls = new ArrayList<Blob>();

			for (Blob blobItem : res) {
				name = blobItem.getName();
				if (help.bIgnore_) name = name.toLowerCase();
				name = ImHelpDir.getDirName(name);				
				if (null!=name && ImUtils.matchPattern(help.filekeyPattern_, name, null)) {
					ls.add(blobItem);
				}
			}
			return ls;
		} else {
			return res;
		}	
	}	

	private void getObjectDfsTree(ImHelpDir help, String option, List<Blob> res) {
		String prefix = help.prefix_;		
		// Using "#" rather than "/" as delimiter stops names being grouped at slashes, so nested
		// objects come back in one listing.
		Page<Blob> blobItems = listBlob(help.bucketName_, prefix, "#");
		
		if (help.bDir_) {
			getDirList(blobItems, tmpPrefixs, res);
		} else {
			getAllList(blobItems, tmpPrefixs, res);
		}
	}

	private void getObjectDirTree(ImHelpDir help, String prefix, String option, List<Blob> res) throws Exception {
		boolean bNeedDir = false;
		// Only the top-level call (null prefix) with a pattern descends; recursive calls pass a
		// prefix, so the descent is one level deep.
		if (null!=help.filekeyPattern_ && null==prefix) {
			bNeedDir = true;
		}
		String prefix_ = null;
		
		Page<Blob> blobItems = listBlob(help.bucketName_, prefix, help.delimiter_);		
		if (bNeedDir) {
			// Entries ending with "/" are the directory prefixes returned by the delimited
			// listing, and each is listed in turn.
			for (Blob item : blobItems.iterateAll()) {
				prefix_ = item.getName();
				if (prefix_.endsWith("/")) {
					getObjectDirTree(help, prefix_, option, res);
				}
			}
		}
		
		if (help.bDir_) {
			getDirList(blobItems, tmpPrefixs, res);
		} else {
			getAllList(blobItems, tmpPrefixs, res);
		}
	}

	/**
	 * Reports only directory entries, expanding nested ones into each ancestor level so every
	 * level appears once.
	 */
	private void getDirList(Page<Blob> blobItems, List<String> prefixs, List<Blob> res) {
		String name = null;
		Blob newItem = null;
		for (Blob item : blobItems.iterateAll()) {
			name = item.getName();
			if (!name.endsWith("/")) {
				continue;
			}
			
			String tmp = "";
			String[] vs = name.split("/");
			// "a/" splits to one part and is added as returned; "a/b/" splits to ["a","b"] and
			// yields copies named "a/" and "a/b/", each skipped if already seen.
			if (vs.length==1) {
				if (!prefixs.contains(item.getBucket() + "/" + name)) {
					res.add(item);
					prefixs.add(item.getBucket() + "/" + name);
				}				
			} else {
				for (String s : vs) {
					tmp += (s + "/");
					if (!prefixs.contains(item.getBucket() + "/" + tmp)) {
						// The copy keeps the original blob's other fields but takes the ancestor
						// name as its BlobId.
						newItem = item.toBuilder().setBlobId(BlobId.of(item.getBucket(), tmp)).build();
						res.add(newItem);
						prefixs.add(item.getBucket() + "/" + tmp);
					}
				}
			}
		}
	}

	/**
	 * Adds non-directory objects not seen before, records every key including directories, then
	 * sorts the whole result list.
	 */
	private void getAllList(Page<Blob> blobItems, List<String> prefixs, List<Blob> res) {
		String skey = null;
		for (Blob obj : blobItems.iterateAll()) {
			skey = obj.getBucket() + "/" + obj.getName();
			if (prefixs.contains(skey)) {continue;}
			if (!skey.endsWith("/")) {
				res.add(obj);
			}
			prefixs.add(skey);
		}
		
		objectSort(res);
	}

	public void objectSort(List<Blob> res) {
		Collections.sort(res, new Comparator<Blob>() {
            @Override
            public int compare(Blob o1, Blob o2) {
            	String path1 = o1.getName();
    			String path2 = o2.getName();
    			
    			// Compares names character by character; when one name is a prefix of the other,
    			// the shorter sorts first, e.g. "a/b" before "a/b/c".
    			int len = Math.min(path1.length(), path2.length());
    			for(int i=0; i<len; i++){
    				if (path1.charAt(i) > path2.charAt(i)) {
    					return 1;
    				} else if (path1.charAt(i) < path2.charAt(i)) {
    					return -1;
    				}
    			}
    			
    			if (path1.length()>path2.length()) {
    				return 1;
    			} else {
    				return -1;
    			}
            }
        });	
	}
	
	/**
	 * listBlob
	 * 
	 * @param bucketName
	 * @param prefix
	 * @param delimiter
	 * @return
	 */
	public Page<Blob> listBlob(String bucketName, String prefix, String delimiter) {
		List<BlobListOption> ls = new ArrayList<BlobListOption>();
		if (null != prefix)
			ls.add(BlobListOption.prefix(prefix));
		
		// Without a delimiter "/" is used, so the listing returns one level plus directory
		// prefixes rather than all nested objects.
		if (null != delimiter) {
			ls.add(BlobListOption.delimiter(delimiter));
		} else {
			ls.add(BlobListOption.delimiter("/"));
		}

		Page<Blob> blobs = null;
		BlobListOption[] array = ls.toArray(new BlobListOption[0]);		
		blobs = client.list(bucketName, array);
		
		return blobs;
	}
	
	/**
	 * Returns names for one level under the prefix, including "dir/" style prefixes, because
	 * listBlob defaults the delimiter to "/".
	 */
	public List<String> listBlobName(String bucketName, String prefix) {
		List<String> ls = new ArrayList<String>();
		
		Page<Blob> blobs = listBlob(bucketName, prefix, null);
		for (Blob blob : blobs.iterateAll()) {
			ls.add(blob.getName());
		}
		return ls;
	}
	
	private BlobWriteOption getPrecondition(String bucketName, String objectName) throws Exception {
		BlobWriteOption precondition;
		// The object is fetched twice, once to test existence and once for the generation.
		if (client.get(bucketName, objectName) == null) {
			// For a target object that does not yet exist, set the DoesNotExist
			// precondition so the upload fails if the object gets created meanwhile.
			precondition = BlobWriteOption.doesNotExist();
		} else {
			// If the destination already exists in your bucket, instead set an
			// appropriate generation-match precondition.  This will cause the
			// operation to fail if the existing object's generation has changed.
			precondition =
			BlobWriteOption.generationMatch(
			client.get(bucketName, objectName).getGeneration());
		}
		return precondition;
	}
	

	/**
	 * Files up to 5242880 bytes (5 MiB) go in one request; larger ones are streamed through a
	 * WriteChannel.
	 */
	public boolean upload(File fin, String storePath) throws Exception {
		boolean bRet = false;
		long nSize = fin.length();
		
		if (nSize <= 5242880L) {
			bRet = uploadBlob(storePath, fin);
		} else {
			bRet = uploadBlobByChunk(storePath, fin);
		}
		
		// The stored size is compared with the local file only when no dataKey is set, because
		// with a key the stored bytes are DesUtil output rather than the file itself.
		if (bRet && StringUtils.isSpaceString(option.getString("dataKey"))) {
			long eSize = getBlobWithBucket(storePath).getSize();
			bRet = eSize==nSize;
		}
		return bRet;
	}
	
	public boolean uploadBlob(String storePath, File filePath) throws Exception {
		String[] vs = ImUtils.splitS3String(storePath);
		return uploadBlob(vs[0], vs[1], filePath);
	}
	
	/**
	 * uploadBlob
	 * 
	 * @param bucketName
	 * @param objectName
	 * @param filePath
	 * @return
	 */
	public boolean uploadBlob(String bucketName, String objectName, File filePath) throws Exception {
		BlobId blobId = BlobId.of(bucketName, objectName);
		BlobInfo blobInfo = BlobInfo.newBuilder(blobId).build();
		String dKey = option.getString("dataKey");
		if (null!=dKey && !dKey.isEmpty()) {
			// The DesUtil output goes to a sibling file with ".des" appended, which is uploaded in
			// place of the original and deleted afterwards.
			String dstName = filePath.getAbsolutePath() + ".des";
			try (FileInputStream fis = new FileInputStream(filePath); FileOutputStream fos = new FileOutputStream(new File(dstName))) {
				DesUtil.encrypt(fis, fos, dKey, ImUtils.getCacheSystem().getBlockBufferSize());				
			}
			filePath = new File(dstName);
		}

		BlobWriteOption precondition = getPrecondition(bucketName, objectName);
		Blob blob = client.createFrom(blobInfo, Paths.get(filePath.getAbsolutePath()), precondition);
		long blobSize = blob.getSize();
		// The compared length is that of the file actually uploaded, the ".des" file when a key is
		// set.
		boolean bSame = (filePath.length() == blobSize);
		if (null!=dKey && !dKey.isEmpty()) {
			filePath.delete();
		}
		return bSame;
	}

	/**
	 * uploadBufferStream
	 * @param bucketName
	 * @param objectName
	 * @param buffer
	 * @return
	 * @throws Exception
	 */
	public boolean uploadBufferStream(String bucketName, String objectName, byte[] buffer) throws Exception {
		BlobId blobId = BlobId.of(bucketName, objectName);
		BlobInfo blobInfo = BlobInfo.newBuilder(blobId).build();
		BlobWriteOption precondition = getPrecondition(bucketName, objectName);

		int localSize = buffer.length;
		ByteArrayInputStream inputStream = null; 
		String dKey = option.getString("dataKey");

		if (null!=dKey && !dKey.isEmpty()) {
			// The first cached cipher encodes the buffer, and localSize becomes the encoded length
			// so the size check below compares like with like.
			Cipher[] ciphers = ImUtils.getCacheSystem().getCiphers();
			byte[] buf = ImUtils.encoderBuffer(buffer, ciphers[0]);
			localSize = buf.length;
			inputStream = new ByteArrayInputStream(buf);
		} else {
			inputStream = new ByteArrayInputStream(buffer);
		}
		
		// write the inputStream to the blob
        Blob blob = client.createFrom(blobInfo, inputStream, precondition);
		long blobSize = blob.getSize();
				
		if (localSize == blobSize) {
			return true;
		} else {
			return false;
		}		
	}
	

    /**
     * Returns true whenever no exception escapes; unlike uploadBlob it sets no precondition and
     * does not compare sizes itself.
     */
    public boolean uploadBlobByChunk(String storePath, File localFile) throws Exception {
        boolean bRet = false;
        
        String[] vs = ImUtils.splitS3String(storePath);
        if (vs.length != 2) {
            throw new Exception("storePath " + EcloudMessage.get().getMessage("cloud.paramSize.error"));
        }
        WriteChannel writer = getWriteChannel(vs[0], vs[1]);
        InputStream ist = new FileInputStream(localFile);
        long fileSize = localFile.length();
        
		if (StringUtils.isSpaceString(option.getString("dataKey"))) {
			// Data goes up in 512 KiB (524288-byte) reads; progress is printed when the byte count
			// crosses a 5 MiB boundary.
			byte[] buffer = new byte[524288];//512k
			int limit;
			int offset = 0;
			int idx = 0;
			int oIdx = -1;
			String info = null;
			try (InputStream input = Files.newInputStream(localFile.toPath())) {
			  while ((limit = input.read(buffer)) >= 0) {
				writer.write(ByteBuffer.wrap(buffer, 0, limit));
				offset += limit;
				// For a 12 MiB file a line prints on the first read (index 0 differs from -1), at
				// 5 MiB and 10 MiB, and "read 100%" on a last read that crosses no boundary.
				idx = offset / 5242880;
				if (oIdx != idx) {
					oIdx = idx;
					
					info = String.format("upload %.2f", (float)offset/(float)fileSize*100);
					info += "%";
					System.out.println(info);
				} else if (offset==fileSize) {
					info = "read 100%";
					System.out.println(info);
				}
			  }
			}
			// The upload is finalized only when the WriteChannel closes; without this the object
			// is not created.
			writer.close(); //must invoke
        } else {
    		OutputStream ost = Channels.newOutputStream(writer);
    		DesUtil.encrypt(ist, ost, option.getString("dataKey"), ImUtils.getCacheSystem().getBlockBufferSize());    		
    		
    		// Closing the wrapping stream closes the WriteChannel, which finalizes the encrypted
    		// upload.
    		ost.close();
        }        
        			
        ist.close();
        bRet = true;
        return bRet;
    }

	/**
	 * Objects under 5242880 bytes use the simple copy and larger ones the chunked path; note the
	 * strict "<" here versus "<=" in upload.
	 */
	public boolean download(String storePath, File localFile, boolean bAppend) throws Exception {
		boolean bRet = false;
		Blob blob = getBlobWithBucket(storePath);
        long filesize = blob.getSize();
        
        if (filesize < 5242880L) {
			bRet = downloadBlob(storePath, localFile, bAppend);
		} else {
			bRet = downloadBlobByChunk(storePath, localFile, bAppend);
		}
		
		return bRet;
	}

	/**
	 * downloadBlob
	 * @param storePath
	 * @param localFile
	 * @param bAppend
	 * @return
	 * @throws Exception
	 */
	private boolean downloadBlob(String storePath, File localFile, boolean bAppend) throws Exception {
		boolean bRet = false;
		
		try {
			InputStream fin = getInputStream(storePath);	
			if (null != fin) {
				FileOutputStream fos = new FileOutputStream(localFile, bAppend);
				String dKey = option.getString("dataKey");
				boolean bDecOk = true;
			    // Without a key the stream is copied unchanged in 1 KiB reads; with one it goes
			    // through DesUtil.decrypt.
			    if (StringUtils.isSpaceString(dKey)) {
			    	int readLen = 0; 
			    	byte[] read_buf = new byte[1024]; 
			    	while ((readLen = fin.read(read_buf)) > 0) {
			    		fos.write(read_buf, 0, readLen); 
			    	}	
			    } else {
			    	try {
			    		DesUtil.decrypt(fin, fos, dKey, ImUtils.getCacheSystem().getBlockBufferSize());
			    	} catch (Exception e) {
			    		// A failed decryption deletes the local file so no partial plaintext is
			    		// left; the method then returns false instead of throwing.
			    		localFile.delete();
			    		bDecOk = false;
			    		Logger.error("decrypt:: " + e.getMessage());
			    	}
			    }				    				    
				fin.close();
				fos.close();
				bRet = bDecOk;	                	
			} else {
				throw new RQException("downloadBlob inputStream " + EcloudMessage.get().getMessage("cloud.isnull"));
			}
		} catch (Exception e) {
			Logger.error("BlockConnect.downloadFileByChuck:  " + e.getMessage());
		}

		return bRet;
	}

	/**
     * downloadChunk
     *
     * @param storePath
     * @param filePath
     * @param bAppend
     */
	private boolean downloadBlobByChunk(String storePath, File filePath, boolean bAppend) {
		boolean bRet = false;
		
        try {
        	long localSize = 0L;
        	
        	Blob blob = getBlobWithBucket(storePath);        	
            ImUtils.mkdirPath(filePath.getParent());
            // When appending, only the bytes written by this call count, measured as file growth
            // past the starting length.
            long oldSize = bAppend ? filePath.length() : 0L;
            OutputStream ost = new FileOutputStream(filePath, bAppend);
            
            InputStream ist = getInputStream(storePath);
            long blobSize = blob.getSize();
            
            if (StringUtils.isSpaceString(option.getString("dataKey"))) {                
            	int readLen = 0; 
            	byte[] read_buf = new byte[4096]; 
            	while ((readLen = ist.read(read_buf)) > 0) {
            		ost.write(read_buf, 0, readLen);
            		localSize += readLen;
            	}    	
            	
            	bRet = (localSize==blobSize);
            } else {
            	DesUtil.decrypt(ist, ost, option.getString("dataKey"), ImUtils.getCacheSystem().getBlockBufferSize());
            	localSize = filePath.length() - oldSize;
            	// Allows up to 8 bytes between blob size and decrypted size: appending to a
            	// 100-byte file from a 1008-byte blob that grows the file to 1100 gives 1000
            	// bytes, a difference of 8, which passes.
            	bRet = Math.abs(blobSize-localSize) <= 8;
            }
                                   
            ist.close();
            ost.close();
            
            if (!bRet) {
                Logger.warn("downloadChunk file false.");
                // On a size mismatch the whole local file is deleted, including any content it
                // held before an append.
                filePath.delete();
            } else {
            	Logger.warn("downloadChunk file ok.");
            }                
        } catch (Exception e) {
        	Logger.error("BlockConnect.downloadFileByChuck:  " + e.getMessage());
        }
        
        return bRet;
    }
    
	public boolean delete(String storePath) {
		boolean bRet = false;
    	try {
    		String[] vs = ImUtils.splitS3String(storePath);
			if (vs.length==2) {
				Blob blob = getBlob(vs[0], vs[1]);
				// A missing key is retried with a trailing "/", so "bkt/dir" also deletes the
				// directory marker "dir/".
				if (null==blob && !vs[1].endsWith("/")) {
					blob = getBlob(vs[0], vs[1] + "/");
				}
	            if (null != blob) {
	            	bRet = blob.delete();
	            }
			} else {
				// A path that does not split into two parts is treated as a bucket name and the
				// bucket itself is deleted.
				bRet = deleteBucket(storePath);
			}
		} catch (Exception e) {
			Logger.error("BlobConnect.uploadFile:: " + e.getMessage());
		}
    	
    	return bRet;
	}
	
	/**
	 * close
	 */
	public void close() {
		try {
			if (null!=client) {
				client.close();
				// The client is dropped after closing, so this instance cannot be used for further
				// calls.
				client = null;
			}	
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}	
	}
}
