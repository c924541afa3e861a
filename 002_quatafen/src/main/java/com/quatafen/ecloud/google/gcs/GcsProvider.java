/*
 * StoreProvider for GCS. It holds the current option, a GcsCacheSystem wrapper with the
 * CacheSystem it exposes, and a GcsConnect taken from the option. Operations given a StoreOption
 * first call setStoreOption, which builds or refreshes the cache system and checks the connection.
 * They then work through the wrapper (cache files, object lists) or the connection directly
 * (uploads, downloads, listings). Listings turn Blob results into Key/Size/Date tables or sorted
 * name lists, filtered by ImHelpDir's pattern. Methods without an option use the connection left
 * by the last setStoreOption or createCacheSystem, so one of those must run first.
 */
package com.quatafen.ecloud.google.gcs;

import com.google.api.gax.paging.Page;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.Storage.BlobListOption;
import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.dm.Table;
import com.quatafen.ecloud.env.CacheFile;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.ImHelpDir;
import com.quatafen.ecloud.util.ImUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 实现Google GCS云上对像文件存储，
 * 用于对云文件操作,包括:<br>
 *     创建普通文件缓存<br>
 *     关闭连接<br>
 *     清除缓存<br>
 *     
 * 
 */
public class GcsProvider implements StoreProvider {
	/**
	 * Mirrors app.getCacheSystem() and is refreshed whenever an option is applied through
	 * createCacheSystem.
	 */
	private CacheSystem sys;
	private GcsCacheSystem app;
	private StoreOption sopt;
	
	/**
	 * Replaced each time an option is applied; the option-less methods use whatever is here.
	 */
	GcsConnect connect;

	/**
	 * Extensions without dots; getTableMap adds them.
	 */
	private static final String DATA_FILE_EXTS = "ctx,btx,csv,tsv,txt"; //数据文件类型

	public String getType() {
		return "gcs";
	}
	
	public StoreOption createOption() {
		// Replaces the current option with a fresh default one tagged with type "gcs", which later
		// calls then use.
		sopt = new GcsOption();
		sopt.set("type", getType());
		return sopt;
	}
	
	public StoreOption getStoreOption() {
		return sopt;
	}
		
	/**
	 * The first call builds the cache system and registers this provider on it; later calls
	 * re-apply the current option. Both take the connection from the option.
	 */
	public CacheSystem createCacheSystem() {
		try {
			if (app == null) {
				app = new GcsCacheSystem(sopt);
				sys = app.getCacheSystem();
				sys.setStoreProvider(this);
			} else {
				if(sopt != null) {
					app.setOption(sopt);
					sys = app.getCacheSystem();
				}
			}
			if (app.getOption() != null) {
				// getConnect connects on demand, so this may start a connection attempt and yields
				// null if that fails.
				connect = app.getOption().getConnect();
			}
		} catch (Exception e) {
			// Errors are logged, and the previous sys, or null on a failed first build, is
			// returned.
			Logger.error(e);
		}
		return sys;
	}
	
	public void setCacheSystem(CacheSystem cs) {
		if(cs == null) {
			Logger.error("Provider set CacheSystem is null.");
			return;
		}
		else if (app == null) {
			Logger.error("Provider set GcsCacheSystem is null.");
			return;
		} else {
			app.setCacheSystem(cs);
		}
	}
	
	public CacheSystem getCacheSystem() {
		return sys;
	}
	
	/**
	 * A null option clears the current one and leaves the cache system untouched. With an existing
	 * cache system the option is re-applied and its connectivity checked, throwing if the check
	 * fails.
	 */
	public void setStoreOption(StoreOption so) throws Exception {
		if (so == null) {
			sopt = null;
			return;
		} else {
			sopt = so;
		}
		if (app == null) {
			// On the first call the cache system is built from the option without the connectivity
			// check below.
			createCacheSystem();
		} else {
			app.setOption(so);
			connect = app.getOption().getConnect();
			// The option only logs a failed connect; connecting here again throws its reason,
			// e.g. an empty credentials field.
			if (connect == null) {
				// The option must be a GcsOption here, or the cast throws.
				connect = new GcsConnect((GcsOption) so);
				((GcsOption) so).setConnect(connect);
			}
			//检查连接
			if(!so.isConnected()){
				// isConnected throws its own RQException on a failed listing and returns false
				// only when there is no connection or client.
				throw new RQException("connect false.");
			}
		}
		app.sys.setStoreProvider(this);
	}
	
	public Object getApp() {
		return app;
	}

	@Override
	public List<String> listPaths(StoreOption so, String path) {
		List<String> bucketNames = null;
		try {
			setStoreOption(so);
			// A null, blank or "/" path lists buckets; otherwise sub-paths are listed and the
			// path itself is removed from the result. Errors are logged and null is returned.
			if (path == null || path.trim().isEmpty() || path != null && path.equals("/")) {
				bucketNames = app.getBuckertList(null);
			} else {
				List<String> objects = null;
				String[] vs = ImUtils.splitS3String(path);
				if (vs.length == 1) {
					objects = app.getObjectList(vs[0], null);
					bucketNames = ImUtils.listSubPaths(objects, vs[0], null);
				} else {
					objects = app.getObjectList(vs[0], vs[1]);
					bucketNames = ImUtils.listSubPaths(objects, vs[0], vs[1]);
				}
				bucketNames.remove(path);
			}
		} catch (Exception e) {
			Logger.error("GcsProvider.listPaths: "+" "+e.getMessage());
		}
		return bucketNames;
	}

	@Override
	public List<String> listFiles(StoreOption so, String path) {
		List<String> objectNames = null;
		try {
			// A null or blank path returns null before the option is applied.
			if (path == null || path.trim().isEmpty()) {
				return null;
			}
			setStoreOption(so);
			String bucketName = null;
			String blobName = null;
			String[] vs = ImUtils.splitS3String(path);
			bucketName = vs[0];
			// A single-part path lists the whole bucket.
			if (vs.length > 1) blobName = vs[1];
			objectNames = app.getObjectList(bucketName, blobName);			
		} catch (Exception e) {
			Logger.error("GcsProvider.listFiles: "+e.getMessage());
		}
		return objectNames;
	}	
	
	@Override
	public Table listObjects(String bucketName, String prefix, String delimiter, String option) throws Exception {
		String name = null;
		Table tbl = null;
		
		// The bucket and prefix are joined into a store path so ImHelpDir can derive the bucket,
		// path, delimiter and name pattern.
		String storePath = ImHelpDir.getStoragePath(bucketName, prefix);
		// "e" is always appended to the caller's option before it is parsed.
		option = option == null ? "e" : option + "e";
		ImHelpDir help = new ImHelpDir(storePath, option);
		
		List<Blob> ll = new ArrayList<>();
		List<Blob> list = connect.listObjects(help.bucketName_, help.storePath_, help.delimiter_, option);

		if (help.filekeyPattern_ != null) {
			String[] vs = null;
			for(int i=0;i<=list.size()-1;i++) {
				Blob o =list.get(i);
				// Matching uses "/" plus the object name, e.g. "/x/y.csv".
				name = "/" + o.getName();
				// Without a prefix only the last name part is matched, so entries in
				// subdirectories are compared by file name alone.
				if (help.prefix_ == null) {//prefix为null 不支持子目录
					vs = ImUtils.splitS3Filename(name);
					name = vs.length == 1 ? vs[0] : vs[1];
				}
				// Case-insensitive matching lowercases only the name; the pattern is used as built
				// by ImHelpDir.
				if (help.bIgnore_) name = name.toLowerCase();
				// Matches are sorted by the connection before conversion, as is the full list when
				// no pattern is given.
				if (ImUtils.matchPattern(help.filekeyPattern_, name, null)) {					
					ll.add(o);
				}
			}
			connect.objectSort(ll);//排序			
			// The List overload is used, so keys are shortened when bPath is false.
			tbl = converToTable(help.bucketName_, ll, help.bPath_);
		} else {
			connect.objectSort(list);//排序
			tbl = converToTable(help.bucketName_, list, help.bPath_);
		}
		return tbl;
	}
	
	@Override
	public List<String> listObjects(String storePath, String option) throws Exception {
		String name = null;
		
		option = option == null ? "e" : option + "e";
		ImHelpDir help = new ImHelpDir(storePath, option);
	
		List<String> ll = new ArrayList<>();
		List<Blob> list = connect.listObjects(help.bucketName_, help.storePath_, help.delimiter_, option);

		if (help.filekeyPattern_ != null) {
			String nameOrg = null;
			String[] vs = null;
			for(int i=0;i<=list.size()-1;i++) {
				Blob o =list.get(i);
				// The returned name is bucket plus object name, e.g. "data/x/y.csv".
				nameOrg = o.getBucket() + "/" + o.getName();
				name = "/" + o.getName();
				if (help.prefix_ == null) {//prefix为null 不支持子目录
					vs = ImUtils.splitS3Filename(name);
					name = vs.length == 1 ? vs[0] : vs[1];
				}
				if (help.bIgnore_) name = name.toLowerCase();
				if (ImUtils.matchPattern(help.filekeyPattern_, name, null)) {					
					ll.add(nameOrg);
				}
			}
		} else {
			for(int i=0;i<=list.size()-1;i++) {
				Blob o =list.get(i);
				ll.add(o.getBucket() + "/" + o.getName());
			}
		}

		// Without bPath the bucket part is stripped from each name before sorting.
		if (!help.bPath_) {//返回时是否带bucket, 请按需裁减
			ll = ImHelpDir.getObjectName(ll);
		}
		//排序
        Collections.sort(ll);
		return ll;
	}
	
	@Override
	public Table listBuckets(String path) throws Exception {
		Table tbl = new Table(new String[]{"Name", "Date"});
		int colSize = tbl.dataStruct().getFieldCount();
		
		// A blank path lists every bucket; otherwise the path is used as a name prefix.
		Page<Bucket> buckets = connect.listBucket(path);
		for (Bucket item : buckets.iterateAll()) {//得到桶
			Object[] vs = new Object[colSize];
			Long t = item.getCreateTime();
			vs[0] = item.getName();
			// The bucket creation time is formatted with ImUtils.sdf, or "" when it is missing.
			vs[1] = t == null ? "" : ImUtils.sdf.format(new Date(t));				
			tbl.newLast(vs);			
		}
		return tbl;
	}

	@Override
	public Table listObjects(String storePath) throws Exception {
		String prefix = null;
		// E.g. "data/x" lists bucket data with prefix "x", and "data" alone lists the whole
		// bucket; the prefix is not given a trailing "/", so "x" also matches names such as
		// "x2/a.csv".
		String[] vs = ImUtils.splitS3String(storePath);
		if (vs.length == 2) {
			prefix = vs[1];
		}
		// Flat listing, so every object under the prefix is returned and directory entries do not
		// appear.
		Iterable<Blob> blobItems = listBlobs(vs[0], prefix, true);//得到 桶 下所有文件

		return converToTable(vs[0], blobItems, false);		
	}
	
	/**
	 * A flat listing has no delimiter; otherwise "/" groups names into directory entries.
	 */
	private Iterable<Blob> listBlobs(String bucketName, String prefix, boolean bFlat) {
		List<BlobListOption> ls = new ArrayList<BlobListOption>();
		if (prefix != null) ls.add(BlobListOption.prefix(prefix));
		if (!bFlat) ls.add(BlobListOption.delimiter("/"));
		Storage client = connect.getClient();
		// iterateAll fetches further result pages as the iteration proceeds.
		return client.list(bucketName, ls.toArray(new BlobListOption[0])).iterateAll();
	}
	
    /**
     * Key is the object name, e.g. "x/y.csv", or "data/x/y.csv" in bucket "data" when bPath is set.
     * Directory rows fill only Key and leave Size and Date null.
     */
    private Table converToTable(String bucketName, Iterable<Blob> blobs, boolean bPath) {
		Table table = new Table(new String[]{"Key", "Size", "Date"});
		if (blobs == null) return table;
		String blobName =null;
		int colSize = table.dataStruct().getFieldCount();
		
		for (Blob blob : blobs) {//处理查询到的所有文件
			Object[] line = new Object[colSize];
			blobName = blob.getName();
			
			// Directories are the prefixes returned for a delimiter listing, or placeholder
			// objects whose names end with "/".
			if (blob.isDirectory() || blobName.endsWith("/")) {
				line[0] = bPath ? bucketName + "/" + blobName : blobName;
			} else {
				Long d = blob.getUpdateTime();
				line[0] = bPath ? bucketName + "/" + blobName : blobName;
	   			// Size and update time come from the blob metadata.
	   			line[1] = blob.getSize();
	   			line[2] = d == null ? "" : ImUtils.sdf.format(new Date(d));				
			}
   			
			table.newLast(line);
		}
		return table;
    }
    
    /**
     * Same as the Iterable version, but keys without bPath are shortened through
     * getObjectShortName and directory rows get Size 0 and Date "".
     */
    private Table converToTable(String bucketName, List<Blob> blobs, boolean bPath) {
		Table table = new Table(new String[]{"Key", "Size", "Date"});
		if (blobs == null) return table;
		String blobName =null;
		int colSize = table.dataStruct().getFieldCount();
		
		for (Blob blob : blobs) {//处理查询到的所有文件
			Object[] line = new Object[colSize];
			blobName = blob.getName();
			
			if (blob.isDirectory() || blobName.endsWith("/")) {
				line[0] = bPath ? bucketName + "/" + blobName : ImHelpDir.getObjectShortName(blobName);
				line[1] = 0;
				line[2] = "";
			} else {
				Long d = blob.getUpdateTime();
				line[0] = bPath ? bucketName + "/" + blobName : ImHelpDir.getObjectShortName(blobName);
	   			line[1] = blob.getSize();
	   			line[2] = d == null ? "" : ImUtils.sdf.format(new Date(d));				
			}
   			
			table.newLast(line);
		}
		return table;
    }
    
	public Table listObjects2(String bucketName, String prefix, String delimiter, String option) throws Exception {

		// A null bucket lists all buckets instead of objects.
		if (bucketName == null) {//得到bucket list
			return listBuckets(bucketName);
		}
	
		// A non-empty prefix is forced to end with "/", e.g. "x" becomes "x/", so listing stays
		// inside that directory.
		if (prefix != null && !prefix.isEmpty() && !prefix.endsWith("/")) {
			prefix = prefix + "/";
		}
		// Delimiter "#" selects a flat listing of every object under the prefix; anything else
		// lists one level.
		boolean bFlat = (delimiter != null) && delimiter.equals("#"); 
		
		Iterable<Blob> blobItems = listBlobs(bucketName, prefix, bFlat);
		// An option containing "p" keeps the bucket name in each key.
		return converToTable(bucketName, blobItems, option != null && option.contains("p"));		
	}
	
	private GcsFile getGcsFile(StoreOption so, String storePath, String localFileName) throws Exception {
		setStoreOption(so);
		// A null local name lets the wrapper choose the local cache file.
		if (localFileName == null) { 
			return (GcsFile) app.getCacheFile(storePath);
		} else {
			return (GcsFile) app.getCacheFile(storePath, localFileName);
		}
	}
		
	public void upload(StoreOption so, File fin, String storePath) throws Exception {
        setStoreOption(so);
        if (fin == null) {
        	throw new Exception("upload localFile is null.");
        } else if (!fin.exists()) {
        	throw new Exception(fin.getAbsolutePath()+" "+EcloudMessage.get().getMessage("cloud.not.existed"));
        }        
		if (connect == null) {
			throw new Exception("upload client is null.");   	
		}
		// Uses the connection that setStoreOption just took from the option.
		boolean bRet = connect.upload(fin, storePath);
		// Only a successful upload reaches the next line, so "_upload" is only ever set to true.
		if(!bRet) throw new Exception("Gcs upload false.");
		((StoreOption)so).set("_upload", bRet);
	}

	/**
	 * Writes the whole buffer as the object and returns the size the object has afterwards.
	 */
	public long upload(StoreOption so, String storePath, byte[] buffer, boolean bLast)
			throws Exception {
		setStoreOption(so);
		if (buffer == null) {
			throw new Exception("upload buffer is null.");
		}
		if (connect == null) {
			throw new Exception("upload client is null.");
		}
		// The path must split into exactly two parts: bucket and object name.
		String[] vs = ImUtils.splitS3String(storePath);
		if (vs.length != 2) throw new Exception("upload storePath is not bucketName/objectName.");
		boolean bRet = connect.uploadBufferStream(vs[0], vs[1], buffer);
		if(!bRet) throw new Exception("Gcs upload false.");
		// The size is read back with a second request after the upload.
		return connect.getBlobWithBucket(storePath).getSize();
	}

	/**
	 * The stream is first copied to a temporary file, which is uploaded as upload(so, file, path)
	 * does and then removed.
	 */
	public void upload(StoreOption so, InputStream is, long contentLength, String storePath)
			throws Exception {
		if (is == null) {
			throw new Exception("upload inputStream is null.");
		}
		// createTempFile already creates the file, which is why the copy below needs
		// REPLACE_EXISTING; the finally removes it whether or not the upload succeeds.
		File tmp = File.createTempFile("gcsUpload", ".tmp");
		try {
			Files.copy(is, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			upload(so, tmp, storePath);
		} finally {
			tmp.delete();
		}
	}

	public void download(StoreOption so, String storePath, File fout) throws Exception {
		// An existing target file is downloaded in append mode.
		boolean bAppend = false;
		if (fout != null && fout.exists()) {
			bAppend = true;
		}
		download(so, storePath, fout, bAppend);
	}

	public void download(StoreOption so, String storePath, File fout, boolean bAppend) throws Exception {
		if (so == null) {
			throw new RQException("provider.download StoreOption is null.");					
		}
		if (fout == null) {
			throw new RQException("provider.download fout is null.");					
		}
		// The parent directory is created before the option and connection are checked.
		ImUtils.mkdirPath(fout.getParent());
		
		setStoreOption(so);
		if (connect == null) {
			throw new Exception("download client is null.");         	
		}
		String[] vs = ImUtils.splitS3String(storePath);
		// The store path must split into bucket and object name.
		if (vs.length != 2) throw new Exception("download storePath is not bucketName/objectName.");
		boolean bRet = connect.download(storePath, fout, bAppend);
		// A failed download is only logged; the result is recorded under "_download" on the
		// option.
		if(!bRet) Logger.info("gcs download false.");
		((StoreOption)so).set("_download", bRet);
	}

	public byte[] read(StoreOption so, String storePath, long pos, long count) {
		try {
			GcsFile gcsFile = getGcsFile(so, storePath, null);
			// A count of -1 reads the whole file, using the cached file length.
			if (count == -1) count = gcsFile.getFileCache().getFileLength();
			// Errors, including a failed cache lookup, are logged and give null.
			return gcsFile.read(pos, count);
		} catch (Exception e) {
			Logger.error("GcsProvider.read: " + e);
			return null;
		}
	}

	public void realyRead(StoreOption so, String storePath, long startBlockNo, int count) {
		try {
			GcsFile gcsFile = getGcsFile(so, storePath, null);
			// Reads count blocks starting at block startBlockNo through the cached file; errors
			// are only logged.
			gcsFile.realyRead(startBlockNo, count);
		} catch (Exception e) {
			Logger.error("GcsProvider.realyRead: " + e);
		}
	}

	public boolean delete(StoreOption so, String storePath) {
		try {
			GcsFile gcsFile = getGcsFile(so, storePath, null);
			return gcsFile.delete();
		} catch (Exception e) {
			Logger.error("GcsProvider.delete: " + e);
			return false;
		}
	}

	public boolean move(StoreOption so, String srcStorePath, String destStorePath, String opt) {
		try {
			GcsFile gcsFile = getGcsFile(so, srcStorePath, null);
			// A null cache file gives false rather than an exception.
			if (gcsFile == null) return false;
			return gcsFile.move(destStorePath, opt);
		} catch (Exception e) {
			Logger.error("GcsProvider.move: " + e);
			return false;
		}
	}

	public boolean has(String storePath) {
		boolean bRet = false;
		try {
			String[] vs = ImUtils.splitS3String(storePath);
			if (vs.length == 2) {
				// A single-part path checks only the bucket, passing null as the object name.
				bRet = app.has(vs[0], vs[1]);
			} else {
				bRet = app.has(vs[0], null);
			}
		} catch (Exception e) {
			Logger.error("GcsProvider.has: " + e);
		}
		return bRet;
	}
	
	public boolean delete(String storePath) {
		try {
			// No option is applied here; any failure, including no connection yet, is logged and
			// gives false.
			return connect.delete(storePath);
		} catch (Exception e) {
			Logger.error("provider.delete: " + e);
			return false;
		}
	}
	
	public boolean createBucket(String bucketName, String storePool) {
		try {
			return connect.createBucket(bucketName, storePool);
		} catch (Exception e) {
			Logger.error("provider.createBucket: " + e);
			return false;
		}
	}
	
	public Map<String, String> getFiles(StoreOption so, String pattern, List<String> fileExts)throws Exception{
		setStoreOption(so);
		Map<String, String> map = new HashMap<String, String>();
		//获取文件列表
		String[] vs = ImUtils.splitS3String(pattern);
		String bucket = null;
		String filekey = null;
		// A single-part pattern is treated as a file key with no bucket filter.
		if (vs.length == 1) {
			filekey = vs[0]; 
		} else {
			bucket = vs[0];
			filekey = vs[1]; 
		}
		// The bucket pattern is null when the pattern has no bucket part.
		Pattern bucketPattern = bucket == null ? null : ImUtils.getPattern(bucket);
		Pattern filekeyPattern = ImUtils.getPattern(filekey);
		
		// ImUtils.getFiles fills the map, using this provider for the listings.
		ImUtils.getFiles(this, map, bucketPattern, filekeyPattern, fileExts);

		return map;
	}
	
	public Map<String, String> getTableMap(StoreOption so, String filter) throws Exception{
		List<String> fileExts = new ArrayList<String>();
		// Each extension gets a leading dot, e.g. "csv" becomes ".csv".
		String[] exts = DATA_FILE_EXTS.split(",");
		for (String ext : exts) {
			fileExts.add("." + ext);
		}

		return getFiles(so, filter, fileExts);
	}
	
	public Map<String, String> getSplList(StoreOption so, String filter)throws Exception{
		List<String> fileExts = new ArrayList<String>();
		// Script file extensions, each given a leading dot below.
		String[] exts = "splx,spl,dfx".split(",");
		for (String ext : exts) {
			fileExts.add("." + ext);
		}

		return getFiles(so, filter, fileExts);
	}
		
	/**
	 * Dropping the cache system means the next createCacheSystem builds a new one.
	 */
	public void close() {
		if (app != null) {
			Logger.info("GcsProvider.close()...");
			// The wrapper is closed before the reference is dropped.
			app.close();
			app = null;
		}
	}

	@Override
	public void clear() {
		// Delegates to ImUtils rather than to this provider's own cache system.
		ImUtils.clearCacheFile();
	}	
	
	/**
	 * Errors, including a missing cache system, are logged and null is returned.
	 */
	@Override
	public synchronized FileCache getFileCache(String storePath) {
		try {
			if (app == null) {
				throw new RQException("Please first execute createCacheSystem.");
			}
			return app.getFileCache(storePath);
		} catch (Exception e) {
			Logger.error("GcsProvider.getFileCache: "+e.getMessage());
		}
		return null;
	}
	
	@Override
	public synchronized CacheFile getCacheFile(String storePath, String localFile) {
		CacheFile cf = null;
		try {
			if (app == null) {
				throw new RQException("Please first execute createCacheSystem.");
			}
			// A null local name lets the wrapper choose the local cache file; errors are logged
			// and give null.
			if (localFile == null) {
				cf = app.getCacheFile(storePath);
			} else {
				cf = app.getCacheFile(storePath, localFile);
			}
		} catch (Exception e) {
			Logger.error("GcsProvider.getCacheFile: ", e);
		}
		return cf;
	}
	
}
