/*
 * Serves OSS storage through the StoreProvider and IResource interfaces. Most operations first
 * call setStoreOption, which keeps one OssCacheSystem (app) and its CacheSystem (sys) in step with
 * the current option. Store paths have the form bucket or bucket/objectName and are split with
 * ImUtils.splitS3String. Listings come back either as Tables (Key/Size/Date or Name/Date) or as
 * sorted name lists. Reads, object deletes and moves go through cached OssFile objects. Uploads,
 * downloads, bucket creation and bucket deletion go through the OssConnect held by the app's
 * option.
 */
package com.quatafen.ecloud.ali.oss;

import com.aliyun.oss.model.Bucket;
import com.aliyun.oss.model.BucketList;
import com.aliyun.oss.model.OSSObjectSummary;
import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.IResource;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class OssProvider implements IResource, StoreProvider {
	protected CacheSystem sys;
	protected OssCacheSystem app;
	protected StoreOption sopt;
	/**
	 * Set once this provider has been added to the Context found in the option, so it is
	 * registered only once.
	 */
	private boolean bAddCtx = false;

	/**
	 * Extensions of data files used by getTableMap; a leading dot is added to each.
	 */
	private final static String DATA_FILE_EXTS = "ctx,btx,csv,tsv,txt";

	@Override
	public String getType() {
		return "oss";
	}

	/**
	 * Replaces the current option with a fresh OssOption tagged with type "oss".
	 */
	@Override
	public StoreOption createOption() {
		sopt = new OssOption();
		sopt.set("type", getType());
		return sopt;
	}

	@Override
	public StoreOption getStoreOption() {
		return sopt;
	}

	/**
	 * The first call builds the OssCacheSystem from sopt; later calls pass the current sopt into
	 * it. Errors from Context registration are swallowed. Any other error is logged, and the
	 * previous sys, possibly null, is returned.
	 */
	@Override
	public CacheSystem createCacheSystem() {
		try {
			try {
				Object o = sopt.get("_context");
				if (o != null && !bAddCtx) {
					Context ctx = (Context) o;
					ctx.addResource(this);
					bAddCtx = true;
				}
			} catch (Exception e) {
			}
			if (app == null) {
				app = new OssCacheSystem(sopt);
				sys = app.getCacheSystem();
			} else if(sopt!=null){
				app.setOption(sopt);
				sys = app.getCacheSystem();
			}
			// Gives the cache system a back-reference to this provider.
			sys.setStoreProvider(this);
		} catch (Exception e) {
			Logger.error(e);
		}
		return sys;
	}

	@Override
	public void setCacheSystem(CacheSystem cs) {
		if (cs == null) {
			Logger.error("Provider set CacheSystem is null.");
			return;
		}
		if (app == null) {
			Logger.error("Provider set OssCacheSystem is null.");
			return;
		}
		app.setCacheSystem(cs);
	}

	@Override
	public CacheSystem getCacheSystem() {
		return sys;
	}

	/**
	 * A null option clears sopt and leaves app untouched. With no app yet, the cache system is
	 * built. Otherwise the option is passed on, and when it is not connected the method returns
	 * before the provider back-reference is set. isConnected may throw instead.
	 */
	@Override
	public void setStoreOption(StoreOption so) throws Exception {
		if (so == null) {
			sopt = null;
			return;
		}
		this.sopt = so;
		if(app== null) {
			createCacheSystem();
		}else{
			app.setOption(so);
			if(!so.isConnected()) {
				return;
			}
		}
	
		app.sys.setStoreProvider(this);
	}

	@Override
	public Object getApp() {
		return app;
	}

	/**
	 * 返回当前路径下的子目录，如果存在相应文件，也设置成目录
	 * 
	 * @param so：options 存储对象信息：bucket,objectName,dir;
	 *            path没有指定，即路径是/，列出所有bucket；
	 *            没有指定objectName，即路径是bucket，列出所有Key=objectName/zzz
	 *            objectName已指定, 即路径是bucket+"/"+objectName， 列出所有Key=objectName+"/"+dir+"/zzz"
	 * @return 返回所有子目录
	 */
	@Override
	public List<String> listPaths(StoreOption so, String path) throws Exception {
		// An empty path or "/" lists bucket names. A one-part path lists keys in that bucket with
		// "#" as delimiter, and a two-part path lists keys under the object name with "/". The
		// subpaths are derived by ImUtils.listSubPaths.
		List<String> bucketNames = null;
		setStoreOption(so);
		if (path == null || path.trim().isEmpty() || (path != null && path.equals("/"))) {
			bucketNames = new ArrayList<String>();
			BucketList buckets = app.getBucketList();
			for (Bucket b : buckets.getBucketList()) {
				bucketNames.add(b.getName());
			}
			return bucketNames;
		}
		List<String> objects = null;
		String[] vs = ImUtils.splitS3String(path);
		if (vs.length == 1) {
			// 没有指定objectName，即路径是bucket
			objects = app.getObjectKeys(vs[0], null, "#");
			bucketNames = ImUtils.listSubPaths(objects, vs[0], null);
		} else {
			// objectName已指定, 即路径是bucket+"/"+objectName， 列出所有Key=objectName+"/"+dir+"/"
			objects = app.getObjectKeys(vs[0], vs[1], "/");
			bucketNames = ImUtils.listSubPaths(objects, vs[0], vs[1]);
		}

		// Drops the queried path itself so it does not appear among its own subpaths.
		bucketNames.remove(path);
		return bucketNames;
	}

	/**
	 * 列出当前路径下的所有文件，且排除目录和输出目录是 当前Key=objectName + "/" 下的所有Key=objectName + "/" +
	 * dir + "/"
	 * 
	 * @param so：options
	 *            存储对象信息：bucket,objectName,dir;如果没有指定objectName，即路径是bucket
	 * @return 返回所有文件名
	 */
	@Override
	public List<String> listFiles(StoreOption so, String path) throws Exception {
		List<String> objectNames = null;
		// A blank path is rejected before the option is applied.
		if (path == null || path.trim().isEmpty()) {
			throw new Exception("path " + EcloudMessage.get().getMessage("cloud.isnull"));
		}

		setStoreOption(so);
		String bucketName = null;
		String objectName = null;
		String[] vs = ImUtils.splitS3String(path);

		bucketName = vs[0];
		if (vs.length > 1) {
			// 已指定objectName
			objectName = vs[1];
		}
		objectNames = app.getObjectKeys(bucketName, objectName, "/");
		return objectNames;
	}
	
	/**
	 * 取所有数据文件表
	 * @param bucketName
	 * @param prefix
	 * @param delimiter
	 * @param option：总会追加e
	 * @return	表格
	 * @throws Exception
	 */
	@Override
	public Table listObjects(String bucketName,String prefix,String delimiter,String option) throws Exception{
		// "e" is always appended to option: null becomes "e" and "p" becomes "pe". ImHelpDir then
		// parses storePath and option into the bucket, prefix, delimiter, key pattern and flags
		// used below.
		Table tbl=null;
		String storePath=ImHelpDir.getStoragePath(bucketName,prefix);
		option=(option==null)?"e":option+"e";
		ImHelpDir help=new ImHelpDir(storePath,option);
		//1 取所有满足事件
		List<OSSObjectSummary> ll=new ArrayList<OSSObjectSummary>();
		OssConnect connect=app.getOption().getConnect();
		List<OSSObjectSummary> list=connect.listObjects(
				help.bucketName_, help.storePath_, help.delimiter_,	option);
		//2 按文件名模式过滤
		if(help.filekeyPattern_!=null) {
			int i;
			String name=null;
			for(i=0;i<=list.size()-1;i++) {
				OSSObjectSummary o=list.get(i);
				// Without a prefix only the file-name part of the key is matched; with one, the
				// match runs on "/" plus the whole key, so "a/b.csv" is tested as "/a/b.csv".
				if(help.prefix_==null) {
					String[] vs=ImUtils.splitS3Filename(o.getKey());
					name=(vs.length==1)?vs[0]:vs[1];
				}else{
					name="/"+o.getKey();
				}
				// When bIgnore_ is set, the name is lower-cased before matching.
				if(help.bIgnore_) name=name.toLowerCase();
				if(ImUtils.matchPattern(help.filekeyPattern_,name,null)){
					ll.add(o);
				}
			}
			// Only the matching summaries are sorted and turned into the table. bPath_ chooses
			// between a full bucket/key and a short name.
			connect.objectSort(ll);
			tbl=converToTable(help.bucketName_,ll,null,help.bPath_);
			return tbl;
		}else{
			connect.objectSort(list);
			tbl=converToTable(help.bucketName_,list,null,help.bPath_);
			return tbl;
		}
	}
	
	/**
	 * 取所有文件
	 * @param storePath
	 * @param option：总会追加e
	 * @return	排序后的文件名列表
	 * @throws Exception
	 */
	@Override
	public List<String> listObjects(String storePath,String option) throws Exception{
		// Same listing and filtering as above, but it returns "bucket/key" strings. They are
		// reduced to object names unless bPath_ is set, then sorted lexicographically.
		option=(option==null)?"e":option+"e";
		ImHelpDir help=new ImHelpDir(storePath,option);
		List<String> ll=new ArrayList<String>();
		//1 取所有满足事件
		OssConnect connect=app.getOption().getConnect();
		List<OSSObjectSummary> list=connect.listObjects(
				help.bucketName_, help.storePath_, help.delimiter_,	option);
		//2 按文件名模式过滤
		if(help.filekeyPattern_!=null) {
			int i;
			String name=null;
			for(i=0;i<=list.size()-1;i++) {
				OSSObjectSummary o=list.get(i);
				if(help.prefix_==null) {
					String[] vs=ImUtils.splitS3Filename(o.getKey());
					name=(vs.length==1)?vs[0]:vs[1];
				}else{
					name="/"+o.getKey();
				}
				if(help.bIgnore_) name=name.toLowerCase();
				if(ImUtils.matchPattern(help.filekeyPattern_,name,null)){
					ll.add(help.bucketName_+"/"+o.getKey());
				}
			}
		}else{
			int i;
			for(i=0;i<=list.size()-1;i++) {
				OSSObjectSummary o=list.get(i);
				ll.add(help.bucketName_+"/"+o.getKey());
			}
		}
		if(!help.bPath_) {
			ll=ImHelpDir.getObjectName(ll);
		}
		Collections.sort(ll);
		return ll;
	}

	/**
	 * The path argument is not used. A null bucket list gives an empty Name/Date table, and dates
	 * are formatted with ImUtils.sdf.
	 */
	@Override
	public Table listBuckets(String path) throws Exception {
		BucketList buckets = app.getBucketList();
		Table tbl = new Table(new String[] { "Name", "Date" });
		if(buckets==null) {
			return tbl;
		}
		int colSize = tbl.dataStruct().getFieldCount();
		for (Bucket bucket : buckets.getBucketList()) {
			Object[] vs = new Object[colSize];
			Date d = bucket.getCreationDate();
			vs[0] = bucket.getName();
			vs[1] = ImUtils.sdf.format(d);
			tbl.newLast(vs);
		}
		return tbl;
	}

	@Override
	public Table listObjects(String storePath) throws Exception {
		String keyName = null;
		List<OSSObjectSummary> list = null;
		String[] vs = ImUtils.splitS3String(storePath);
		if (vs.length == 2) {
			keyName = vs[1];
			list = app.getObjectList(vs[0], keyName, "/");
		} else {
			list = app.getObjectList(vs[0], null, "/");
		}
		return converToTable(vs[0], list, keyName, false);
	}

	/**
	 * Unlike listObjects, this adds no "e" to option and does no pattern filtering or sorting. An
	 * option containing "p" gives full paths.
	 */
	public Table listObjects2(String bucketName, String prefix, String delimiter, String option) throws Exception {
		OssConnect connect = app.getOption().getConnect();
		List<OSSObjectSummary> list = connect.getObjectList(bucketName, prefix, delimiter);
		return converToTable(bucketName, list, null, (option != null && option.contains("p")));
	}

	/**
	 * A null list gives an empty Key/Size/Date table. With bPath, keys get the bucket plus a slash
	 * in front, so bucket "b" and key "x/y.csv" give "b/x/y.csv"; otherwise only the short name is
	 * kept.
	 */
	private Table converToTable(String bucketName, List<OSSObjectSummary> list, String keyName, boolean bPath) {
		Table table = new Table(new String[] { "Key", "Size", "Date" });
		if(list==null) {
			return table;
		}
		String dir = bucketName;
		if (!bucketName.endsWith("/")) {
			dir += "/";
		}

		int colSize = table.dataStruct().getFieldCount();
		Iterator<OSSObjectSummary> it = list.iterator();
		OSSObjectSummary oss;
		Object[] lines;
		while (it.hasNext()) {
			oss = it.next();
			lines = new Object[colSize];

			lines[0] = bPath ? (dir+oss.getKey()) :
				ImHelpDir.getObjectShortName(oss.getKey());
			lines[1] = oss.getSize();
			lines[2] = ImUtils.sdf.format(oss.getLastModified().getTime());

			table.newLast(lines);
		}
		return table;
	}

	/**
	 * Without a local file name, the cached file is cast to OssFile.
	 */
	private OssFile getCloudFile(StoreOption so, String storePath, String localFileName) throws Exception {
		setStoreOption(so);
		if (localFileName == null) {
			return (OssFile) app.getCacheFile(storePath);
		} else {
			return app.getCacheFile(storePath, localFileName);
		}
	}

	/**
	 * 上传文件
	 * @param so：bucket,objectName,dir;
	 * @param fin：本地文件
	 * @param storePath：全文件名，包括bucket
	 */
	@Override
	public void upload(StoreOption so, File fin, String storePath) throws Exception {
		// The option is applied before the null checks. A false result from the connection is
		// logged, not thrown, and is recorded in the option under "_upload".
		setStoreOption(so);
		if(fin==null) {
			throw new Exception("upload localFile is null.");
		}
		if(!fin.exists()) {
			throw new Exception(fin.getAbsolutePath()+" "+EcloudMessage.get().getMessage("cloud.not.existed"));
		}
		OssConnect connect=app.getOption().getConnect();
		if(connect==null) {
			throw new Exception("upload client is null.");
		}
		boolean bRet=connect.upload(fin, storePath);
		if(!bRet) {
			Logger.info("Oss upload false.");
		}
		so.set("_upload",bRet);
	}

	@Override
	public long upload(StoreOption so, String storePath, byte[] buffer, boolean bLast) throws Exception {
		setStoreOption(so);
		if(buffer==null) {
			throw new Exception("upload buffer is null.");
		}
		OssConnect connect=app.getOption().getConnect();
		if(connect==null) {
			throw new Exception("upload client is null.");
		}
		// The whole buffer replaces the object; the stored size comes back for checking.
		return connect.upload(buffer, storePath, bLast);
	}

	@Override
	public void upload(StoreOption so, InputStream is, long contentLength,String storePath) throws Exception {
		setStoreOption(so);
		if(is==null) {
			throw new Exception("upload InputStream is null.");
		}
		OssConnect connect=app.getOption().getConnect();
		if(connect==null) {
			throw new Exception("upload client is null.");
		}
		boolean bRet=connect.upload(is, contentLength, storePath);
		if(!bRet) {
			Logger.info("Oss upload false.");
		}
		so.set("_upload",bRet);
	}

	@Override
	public void download(StoreOption so,String storePath, File fout) throws Exception {
		boolean bAppend=false;
		if(fout==null || !fout.exists()) {
			bAppend=false;
		}else {
			bAppend=true;
		}
		download(so,storePath,fout,bAppend);
	}
	
	@Override
	public void download(StoreOption so,String storePath, File fout,boolean bAppend) throws Exception {
		if(so==null) {
			throw new RQException("provider.download StoreOption is null.");
		}
		if(storePath==null) {
			throw new RQException("provider.download storePath is null.");
		}
		if(fout!=null) { //可能下载到单文件或目录，需要建上一层目录
			ImUtils.mkdirPath(fout.getParent());
		}else {
			// With no target given, the local path is built from the option type and the store
			// path.
			String fileName=ImUtils.getDataOutFullFile(so.getType(),storePath); //路径名bucket/objectName
			fout=new File(fileName);
		}
		
		setStoreOption(so);
		
		OssConnect connect=app.getOption().getConnect();
		if(connect==null) {
			throw new Exception("upload client is null.");
		}

		// The store path must split into exactly bucket and objectName. The outcome is recorded
		// under "_download", and a false result is only logged.
		String[] vs = ImUtils.splitS3String(storePath);
		if(vs.length!=2) {
			throw new Exception("upload storePath is not bucketName/objectName.");
		}
		String bucketName = vs[0];
		String objectName = vs[1];
		boolean bRet=connect.download(bucketName, objectName, fout,bAppend);
		if(!bRet) {
			Logger.info("Oss download false.");
		}
		so.set("_download",bRet);
	}

	/**
	 * Errors are logged and yield null. A count of -1 reads from pos through the cached file
	 * length.
	 */
	@Override
	public byte[] read(StoreOption so, String storePath, long pos, long count) {
		try {
			OssFile ossFile = getCloudFile(so, storePath, null);
			if (count == -1) { // 读全部则返回文件大小
				count = ossFile.getFileCache().getFileLength();
			}
			return ossFile.read(pos, count);
		} catch (Exception e) {
			Logger.error("OssProvider.download: " + e);
		}
		return null;
	}

	/**
	 * Loads count blocks starting at startBlockNo through the cached OssFile; errors are only
	 * logged.
	 */
	@Override
	public void realyRead(StoreOption so, String storePath, long startBlockNo,int count) {
		try {
			OssFile ossFile = getCloudFile(so, storePath, null);
			ossFile.realyRead(startBlockNo, count);
		} catch (Exception e) {
			Logger.error("OssProvider.realyRead: " + e);
		}
	}
	
	
	/**
	 * storePool is not used. Any exception, including a missing connection, gives false.
	 */
	@Override
	public boolean createBucket(String bucketName, String storePool) {
		try {
			OssConnect connect=app.getOption().getConnect();
			return connect.createBucket(bucketName);
		} catch (Exception e) {
			Logger.error("provider.delete:: " + e);
			return false;
		}
	}

	@Override
	public boolean delete(String storePath) {
		try {
			OssConnect connect=app.getOption().getConnect();
			return connect.delete(storePath);
		} catch (Exception e) {
			Logger.error("provider.delete: " + e);
			return false;
		}
	}

	/**
	 * A two-part path deletes the object through its cached OssFile. A one-part path deletes the
	 * bucket through the connection. Errors give false.
	 */
	@Override
	public boolean delete(StoreOption so, String storePath) {
		try {
			String[] vs = ImUtils.splitS3String(storePath);
			if (vs.length == 2) { // 删除对象
				OssFile ossFile = getCloudFile(so, storePath, null);
				return ossFile.delete();
			} else { // 删除Bucket
				String bucketName=vs[0];
				OssConnect connect=app.getOption().getConnect();
				return connect.deleteBucket(bucketName);
			}
		} catch (Exception e) {
			Logger.error("OssProvider.download: " + e);
		}
		return false;
	}

	/**
	 * Moves through the cached source file, passing opt on unchanged; errors are logged and give
	 * false.
	 */
	@Override
	public boolean move(StoreOption so, String srcStorePath, String destStorePath, String opt) {
		try {
			OssFile ossFile = getCloudFile(so, srcStorePath, null);
			if (ossFile == null) {
				throw new Exception(srcStorePath + " is not existed.");
			}

			return ossFile.move(destStorePath, opt);

		} catch (Exception e) {
			Logger.error("OssProvider.download: " + e);
		}
		return false;
	}

	/**
	 * A two-part path checks for the object and a one-part path checks for the bucket. Any
	 * exception gives false.
	 */
	@Override
	public boolean has(String storePath) {
		boolean bRet = false;
		try {
			String[] vs = ImUtils.splitS3String(storePath);
			if (vs.length == 2) {
				bRet = app.has(vs[0], vs[1]);
			} else {
				bRet = app.has(vs[0], null);
			}

		} catch (Exception e) {
			Logger.error("OssProvider.has: " + e);
		}
		return bRet;
	}

	/**
	 * Synchronized with getCacheFile. Before createCacheSystem has built app, the error is logged
	 * and null is returned.
	 */
	@Override
	public synchronized FileCache getFileCache(String storePath) {
		try {
			if (app == null) {
				throw new RQException("Please first execute createCacheSystem.");
			} else {
				return app.getFileCache(storePath);
			}
		} catch (Exception e) {
			Logger.error("OssProvider.getFileCache: " + e.getMessage());
		}
		return null;

	}

	/**
	 * A null localFile asks for the default cached file; an error is logged and gives null.
	 */
	@Override
	public synchronized CacheFile getCacheFile(String storePath, String localFile) {
		CacheFile cf = null;
		try {
			if (app == null) {
				throw new RQException("Please first execute createCacheSystem.");
			}
			if (localFile == null) {
				cf = app.getCacheFile(storePath);
			} else {
				cf = app.getCacheFile(storePath, localFile);
			}
		} catch (Exception e) {
			Logger.error("OssProvider.getCacheFile: ", e);
		}
		return cf;
	}
	
	/**
	 * 取匹配模式的所有文件
	 * @param so 
	 * @param pattern：bucket/filekey 或 filekey 形式的匹配模式
	 * @param fileExts：文件扩展名列表
	 * @return 返回文件名及文件类型
	 */
	@Override
	public Map<String,String> getFiles(StoreOption so, String pattern,List<String> fileExts) throws Exception {
		// The pattern is either "bucket/filekey" or just "filekey"; each part becomes a regex
		// through ImUtils.getPattern. A missing bucket part leaves its pattern null.
		// ImUtils.getFiles fills the map using this provider.
		setStoreOption(so);
		Map<String,String>map=new HashMap<String,String>();
		String[] vs=ImUtils.splitS3String(pattern);
		String bucket=null;
		String filekey=null;
		if(vs.length==1) {
			filekey=vs[0];
		}else{
			bucket=vs[0];
			filekey=vs[1];
		}
		Pattern bucketPattern=(bucket==null)?null:ImUtils.getPattern(bucket);
		Pattern filekeyPattern=ImUtils.getPattern(filekey);
		ImUtils.getFiles(this, map, bucketPattern, filekeyPattern,fileExts);
		return map;
	}
	
	@Override
	public Map<String,String> getTableMap(StoreOption so,String filter) throws Exception {
		List<String> fileExts=new ArrayList<String>();
		String[] exts=DATA_FILE_EXTS.split(",");
		for(String ext:exts) {
			fileExts.add("."+ext);
		}
		Map<String,String> m=getFiles(so,filter,fileExts);
		return m;
	}

	@Override
	public Map<String,String> getSplList(StoreOption so,String filter) throws Exception {
		List<String> fileExts=new ArrayList<String>();
		String[] exts="splx,spl,dfx".split(",");
		for(String ext:exts) {
			fileExts.add("."+ext);
		}
		Map<String,String> m=getFiles(so,filter,fileExts);
		return m;
	}

	@Override
	public void close() {
		if(app!=null) {
			app.close();
		}
	}

	@Override
	public void clear() {
		ImUtils.clearCacheFile();
	}

}
