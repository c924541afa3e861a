/*
 * Acts as the S3 store provider. It owns an `S3CacheSystem` (`app`) built from the current
 * `StoreOption` and routes listing, upload, download, read, delete and move calls either to the
 * `S3Connect` held by that option or to cached `S3File` objects. Most operations first call
 * `setStoreOption(so)`, which builds the cache system on first use and later pushes the new option
 * into it. Methods that go straight to `app.getOption()` therefore need that to have happened
 * earlier. Store paths are split by `ImUtils.splitS3String` into a bucket part and an optional key
 * part.
 */
package com.quatafen.ecloud.aws.s3;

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
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * 数据存储点提供者实现; 使用S3Connect连接提供者关联生成S3CacheSystem对象;
 */
public class S3Provider implements IResource, StoreProvider {
	/**
	 * Cache system taken from `app` each time the option is applied; returned by
	 * `createCacheSystem` and `getCacheSystem`.
	 */
	protected CacheSystem sys;
	/**
	 * Created once on first use and then reused, with later options pushed into it via
	 * `setOption`.
	 */
	protected S3CacheSystem app;
	protected StoreOption sopt;
	/**
	 * Guards registration with the context so this provider is added only once until `close`
	 * resets it.
	 */
	private boolean bAddCtx = false;
    /**
     * Extensions treated as table data files by `getTableMap`.
     */
    private static final String DATA_FILE_EXTS = "ctx,btx,csv,tsv,txt";

	@Override
	public String getType() {
		return "s3";
	}

	/**
	 * Replaces the current option with a fresh `S3Option` tagged with type "s3", so any earlier
	 * option is no longer used by this provider.
	 */
	@Override
	public StoreOption createOption() {
		sopt = new S3Option();
		sopt.set("type", this.getType());
		return sopt;
	}

	@Override
	public StoreOption getStoreOption() {
		return sopt;
	}

	/**
	 * Registers with the context stored under "_context" at most once, then creates `app` or
	 * refreshes it with the current option. All errors are logged, so the result may be null or
	 * the previous cache system.
	 */
	@Override
	public CacheSystem createCacheSystem() {
		try {
			try {
				Object o = sopt.get("_context");
				if (o != null && !bAddCtx) {
					((Context) o).addResource(this);
					bAddCtx = true;
				}
			} catch (Exception e) {
			}

			if (app == null) {
				app = new S3CacheSystem(sopt);
				sys = app.getCacheSystem();
			} else {
				if (sopt != null) {
					app.setOption(sopt);
					sys = app.getCacheSystem();
				}
			}

			// Links the cache system back to this provider so it can call provider operations.
			sys.setStoreProvider(this);
		} catch (Exception e) {
			Logger.error(e);
		}
		return sys;
	}

	/**
	 * Forwards only when both the given cache system and `app` exist; otherwise it logs and does
	 * nothing.
	 */
	@Override
	public void setCacheSystem(CacheSystem cs) {
		if (cs == null) {
			Logger.error("Provider set CacheSystem is null.");
			return;
		}

		if (app == null) {
			Logger.error("Provider set S3CacheSystem is null.");
			return;
		}

		app.setCacheSystem(cs);
	}

	@Override
	public CacheSystem getCacheSystem() {
		return sys;
	}

	/**
	 * A null option clears `sopt` and leaves `app` untouched. When the option is not connected on
	 * a later call, the provider link is not renewed.
	 */
	@Override
	public void setStoreOption(StoreOption so) throws Exception {
		if (so == null) {
			sopt = null;
			return;
		}

		sopt = so;
		if (app == null) {
			createCacheSystem();
		} else {
			app.setOption(so);
			if (!so.isConnected()) {
				return;
			}
		}
		app.sys.setStoreProvider(this);
	}

	@Override
	public Object getApp() {
		return app;
	}

	@Override
	public List<String> listPaths(StoreOption so, String path) throws Exception {
		List<String> bucketNames = null;
		setStoreOption(so);
		// An empty, blank or "/" path lists bucket names instead of objects.
		if (path == null || path.trim().isEmpty() || (path != null && path.equals("/"))) {
			bucketNames = new ArrayList<String>();
			List<Bucket> buckets = app.getS3BucketList();
			for (Bucket b : buckets)
				bucketNames.add(b.name());
			return bucketNames;
		}

		List<String> objects = null;
		// A path with only a bucket is listed with delimiter "#", and a bucket plus key part is
		// listed with "/". Both results are reduced to sub paths by `ImUtils.listSubPaths`.
		String vs[] = ImUtils.splitS3String(path);
		if (vs.length == 1) {
			objects = app.getObjectList(vs[0], null, "#");
			bucketNames = ImUtils.listSubPaths(objects, vs[0], null);
		} else {
			objects = app.getObjectList(vs[0], vs[1], "/");
			bucketNames = ImUtils.listSubPaths(objects, vs[0], vs[1]);
		}
		// Drops an entry equal to the requested path itself so only children remain.
		bucketNames.remove(path);
		return bucketNames;
	}

	/**
	 * 获取文件列表
	 */
	@Override
	public List<String> listFiles(StoreOption so, String path) throws Exception {
		List<String> objectNames = null;
		if (null != path && !path.trim().isEmpty()) {
			setStoreOption(so);
			String bucketName = null;
			String objectName = null;
			path = path.replace("s3://", "");
			String[] vs = ImUtils.splitS3String(path);
			bucketName = vs[0];
			if (vs.length > 1) {
				objectName = vs[1];
			}
			objectNames = app.getObjectList(bucketName, objectName, "/");
			return objectNames;
		} else {
			throw new Exception("path " + EcloudMessage.get().getMessage("cloud.isnull"));
		}
	}

	@Override
	public Table listObjects(String bucketName, String prefix, String delimiter, String option) throws Exception {
		Table tbl = null;
		String storePath = ImHelpDir.getStoragePath(bucketName, prefix);
		// "e" is always appended to the option, e.g. null becomes "e" and "p" becomes "pe";
		// `ImHelpDir` then parses bucket, prefix, delimiter and pattern from it.
		option = (option == null) ? "e" : option + "e";
		ImHelpDir help = new ImHelpDir(storePath, option);

		List<S3Object> ll = new ArrayList<S3Object>();
		S3Connect connect = app.getOption().getConnect();
		List<S3Object> list = connect.listObjects(help.bucketName_, help.storePath_, help.delimiter_, option);
		// With a file key pattern, each key is matched by its file part when there is no prefix,
		// or as "/" plus the full key when there is one. The name is lowercased first when
		// `bIgnore_` is set, and only matches are kept before sorting.
		if (help.filekeyPattern_ != null) {
			String name = null;
			for (int i = 0; i <= list.size() - 1; i++) {
				S3Object o = list.get(i);
				if (help.prefix_ == null) {
					String vs[] = ImUtils.splitS3Filename(o.key());
					name = vs.length == 1 ? vs[0] : vs[1];
				} else
					name = "/" + o.key();
				if (help.bIgnore_)
					name = name.toLowerCase();
				if (ImUtils.matchPattern(help.filekeyPattern_, name, null))
					ll.add(o);
			}

			connect.objectSort(ll);
			tbl = converToTable(help.bucketName_, ll, null, help.bPath_);
			return tbl;
		}

		connect.objectSort(list);
		tbl = converToTable(help.bucketName_, list, null, help.bPath_);
		return tbl;
	}

	/**
	 * Builds "bucket/key" strings with the same pattern filtering as the table variant, and
	 * returns them in plain lexical order.
	 */
	@Override
	public List<String> listObjects(String storePath, String option) throws Exception {
		option = (option == null) ? "e" : option + "e";
		ImHelpDir help = new ImHelpDir(storePath, option);
		List<String> ll = new ArrayList<String>();
		S3Connect connect = app.getOption().getConnect();
		List<S3Object> list = connect.listObjects(help.bucketName_, help.storePath_, help.delimiter_, option);
		if (help.filekeyPattern_ != null) {
			String name = null;
			for (int i = 0; i <= list.size() - 1; i++) {
				S3Object o = list.get(i);
				if (help.prefix_ == null) {
					String vs[] = ImUtils.splitS3Filename(o.key());
					name = vs.length == 1 ? vs[0] : vs[1];
				} else
					name = "/" + o.key();
				if (help.bIgnore_)
					name = name.toLowerCase();
				if (ImUtils.matchPattern(help.filekeyPattern_, name, null)) {
					ll.add(help.bucketName_ + "/" + o.key());
				}
			}
		} else {
			for (int i = 0; i <= list.size() - 1; i++) {
				S3Object o = list.get(i);
				ll.add(help.bucketName_ + "/" + o.key());
			}
		}

		// Without the path flag the full "bucket/key" entries are reduced by
		// `ImHelpDir.getObjectName`.
		if (!help.bPath_) {
			ll = ImHelpDir.getObjectName(ll);
		}

		Collections.sort(ll);
		return ll;
	}

	/**
	 * Builds a Name/Date table with dates formatted by `ImUtils.sdf`; a null bucket list yields a
	 * table with no rows. The `path` argument is not used.
	 */
	@Override
	public Table listBuckets(String path) throws Exception {
		List<Bucket> buckets = app.getS3BucketList();
		Table tbl = new Table(new String[] { "Name", "Date" });
		if (buckets == null)
			return tbl;
		int colSize = tbl.dataStruct().getFieldCount();
		for (Bucket bucket : buckets) {
			Object vs[] = new Object[colSize];
			Date d = Date.from(bucket.creationDate());
			vs[0] = bucket.name();
			vs[1] = ImUtils.sdf.format(d);
			tbl.newLast(vs);
		}

		return tbl;
	}

	/**
	 * Lists with delimiter "#" and reports short object names, since the path flag is false.
	 */
	@Override
	public Table listObjects(String storePath) throws Exception {
		String keyName = null;
		List<S3Object> list = null;
		String vs[] = ImUtils.splitS3String(storePath);
		if (vs.length == 2) {
			keyName = vs[1];
			list = app.getS3ObjectList(vs[0], keyName, "#");
		} else
			list = app.getS3ObjectList(vs[0], null, "#");

		return converToTable(vs[0], list, keyName, false);
	}

	/**
	 * Passes arguments straight to the connection with no pattern filtering or sorting; an option
	 * containing "p" turns on full paths in the Key column.
	 */
	public Table listObjects2(String bucketName, String prefix, String delimiter, String option) throws Exception {
		S3Connect connect = app.getOption().getConnect();
		List<S3Object> list = connect.listObjects(bucketName, prefix, delimiter, option);
		return converToTable(bucketName, list, null, option != null && option.contains("p"));
	}

	/**
	 * Rows hold Key, Size and last-modified Date. Key is either the bucket joined to the key or
	 * the short name, e.g. bucket "b1", key "a/x.csv" with `bPath` gives "b1/a/x.csv". A null or
	 * empty list returns a table with only its columns.
	 */
	private Table converToTable(String bucketName, List<S3Object> list, String keyName, boolean bPath) {
		Table table = new Table(new String[] { "Key", "Size", "Date" });
		if (list == null || list.size() == 0)
			return table;
		String dir = bucketName;
		if (!bucketName.endsWith("/"))
			dir += "/";

		int colSize = table.dataStruct().getFieldCount();
		for (S3Object s3os : list) {
			Object lines[] = new Object[colSize];
			lines[0] = bPath ? (dir + s3os.key()) : ImHelpDir.getObjectShortName(s3os.key());
			lines[1] = s3os.size();
			lines[2] = ImUtils.sdf.format(Date.from(s3os.lastModified()));
			table.newLast(lines);
		}

		return table;
	}

	/**
	 * 获取S3文件
	 */
	private S3File getS3File(StoreOption so, String storePath, String localFileName) throws Exception {
		setStoreOption(so);
		if (localFileName == null)
			return (S3File) app.getCacheFile(storePath);
		else
			return app.getCacheFile(storePath, localFileName);
	}

	/**
	 * A missing local file throws before any transfer; the transfer result is stored in `so` under
	 * "_upload", and a false result is only logged.
	 */
	@Override
	public void upload(StoreOption so, File fin, String storePath) throws Exception {
		setStoreOption(so);
		if (fin == null)
			throw new Exception("upload localFile is null.");
		if (!fin.exists())
			throw new Exception(fin.getAbsolutePath() + " " + EcloudMessage.get().getMessage("cloud.not.existed"));
		S3Connect connect = app.getOption().getConnect();
		if (connect == null)
			throw new Exception("upload client is null.");
		boolean bRet = connect.upload(fin, storePath);
		if (!bRet)
			Logger.info("s3 upload false.");

		so.set("_upload", bRet);

	}

	@Override
	public void upload(StoreOption so, InputStream is, long contentLength, String storePath) throws Exception {
		setStoreOption(so);
		if (is == null)
			throw new Exception("upload localFile is null.");
		S3Connect connect = app.getOption().getConnect();
		if (connect == null)
			throw new Exception("upload client is null.");
		boolean bRet = connect.upload(is, contentLength, storePath);
		if (!bRet)
			Logger.info("s3 upload false.");
		so.set("_upload", bRet);

	}

	/**
	 * Unlike the other uploads, returns the connection's result directly; `bLast` is passed
	 * through unchanged.
	 */
	@Override
	public long upload(StoreOption so, String storePath, byte buffer[], boolean bLast) throws Exception {
		setStoreOption(so);
		if (buffer == null)
			throw new Exception("upload buffer is null.");
		S3Connect connect = app.getOption().getConnect();
		if (connect == null)
			throw new Exception("upload client is null.");
		return connect.upload(buffer, storePath, bLast);
	}

	/**
	 * An existing target file is appended to; a missing or null one is written fresh.
	 */
	@Override
	public void download(StoreOption so, String storePath, File fout) throws Exception {
		boolean bAppend = false;
		if (fout != null && fout.exists())
			bAppend = true;
		download(so, storePath, fout, bAppend);
	}

	@Override
	public void download(StoreOption so, String storePath, File fout, boolean bAppend) throws Exception {
		if (so == null)
			throw new RQException("provider.download StoreOption is null.");
		if (storePath == null)
			throw new RQException("provider.download storePath is null.");
		// With no target, the local file name is derived from the option type and store path;
		// otherwise the parent directory is created first.
		if (fout != null)
			ImUtils.mkdirPath(fout.getParent());
		else {
			String fileName = ImUtils.getDataOutFullFile(so.getType(), storePath);
			fout = new File(fileName);
		}

		setStoreOption(so);
		S3Connect connect = app.getOption().getConnect();
		if (connect == null)
			throw new Exception("upload client is null.");
		// The store path must split into exactly bucket and object, so a bare bucket path throws;
		// the result is stored under "_download".
		String[] vs = ImUtils.splitS3String(storePath);
		if (vs.length != 2)
			throw new Exception("upload storePath is not bucketName/objectName.");
		String bucketName = vs[0];
		String objectName = vs[1];
		boolean bRet = connect.download(bucketName, objectName, fout, bAppend);
		if (!bRet)
			Logger.info("s3 download false.");
		so.set("_download", bRet);
	}

	/**
	 * A count of -1 means the whole file, taking its length from the file cache. Any error is
	 * logged and null is returned.
	 */
	@Override
	public byte[] read(StoreOption so, String storePath, final long pos, long count) {
		try {
			S3File s3File = getS3File(so, storePath, null);
			if (count == -1) {
				count = s3File.getFileCache().getFileLength();
			}
			return s3File.read(pos, count);
		} catch (Exception e) {
			Logger.error("S3Provider.download: " + e);
		}
		return null;
	}

	@Override
	public void realyRead(StoreOption so, String storePath, final long startBlockNo, final int count) {
		try {
			S3File s3File = getS3File(so, storePath, null);
			s3File.realyRead(startBlockNo, count);
		} catch (Exception e) {
			Logger.error("S3Provider.realyRead: " + e);
		}
	}

	/**
	 * Returns false when the connection is missing or the call throws.
	 */
	@Override
	public boolean createBucket(String bucketName, String storePool) {
		try {
			S3Connect connect = app.getOption().getConnect();
			return connect.createBucket(bucketName, storePool);
		} catch (Exception e) {
			Logger.error("provider.delete: " + e);
		}
		return false;
	}

	@Override
	public boolean delete(String storePath) {
		try {
			S3Connect connect = app.getOption().getConnect();
			return connect.delete(storePath);
		} catch (Exception e) {
			Logger.error("provider.delete: " + e);
		}
		return false;
	}

	/**
	 * A bucket plus key path deletes that object through its cached `S3File`; a bucket-only path
	 * deletes the whole bucket.
	 */
	@Override
	public boolean delete(StoreOption so, String storePath) {
		try {
			//如果路径参数是到对象级别
			String vs[] = ImUtils.splitS3String(storePath);
			if (vs.length == 2) {
				S3File s3File = getS3File(so, storePath, null);
				return s3File.delete();
			}

			//如果路径参数是bucket, 则直接删除bucket
			String bucketName = vs[0];
			S3Connect connect = app.getOption().getConnect();
			return connect.deleteBucket(bucketName);
		} catch (Exception e) {
			Logger.error("S3Provider.download: " + e);
		}
		return false;
	}

	/**
	 * Moves through the source's cached `S3File`; any error, including a null file, yields false.
	 */
	@Override
	public boolean move(StoreOption so, String srcStorePath, String destStorePath, String opt) {
		try {
			S3File s3File = getS3File(so, srcStorePath, null);
			if (s3File == null)
				throw new Exception(srcStorePath + " is not existed.");
			return s3File.move(destStorePath, opt);
		} catch (Exception e) {
			Logger.error("S3Provider.download: " + e);
		}
		return false;
	}

	/**
	 * A bucket-only path checks the bucket with a null key; errors give false.
	 */
	@Override
	public boolean has(String storePath) {
		boolean bRet = false;
		try {
			String vs[] = ImUtils.splitS3String(storePath);
			if (vs.length == 2)
				bRet = app.has(vs[0], vs[1]);
			else
				bRet = app.has(vs[0], null);
		} catch (Exception e) {
			Logger.error("S3Provider.has: " + e);
		}
		return bRet;
	}

	/**
	 * Synchronized with `getCacheFile`; returns null, after logging, when `app` has not been
	 * created.
	 */
	@Override
	public synchronized FileCache getFileCache(String storePath) {
		try {
			if (app == null)
				throw new RQException("Please first execute createCacheSystem.");
			return app.getFileCache(storePath);
		} catch (Exception e) {
			Logger.error("S3Provider.getFileCache: " + e.getMessage());
		}
		return null;
	}

	@Override
	public synchronized CacheFile getCacheFile(String storePath, String localFile) {
		CacheFile cf = null;
		try {
			if (app == null)
				throw new RQException("Please first execute createCacheSystem.");
			if (localFile == null)
				cf = app.getCacheFile(storePath);
			else
				cf = app.getCacheFile(storePath, localFile);
		} catch (Exception e) {
			Logger.error("S3Provider.getCacheFile: ", e);
		}
		return cf;
	}

	/**
	 * A one-part pattern is taken as a file key pattern with no bucket pattern, and a two-part one
	 * matches bucket and key separately; matches are filled into the map by `ImUtils.getFiles`.
	 */
	@Override
	public Map<String, String> getFiles(StoreOption so, String pattern, List<String> fileExts) throws Exception {
		setStoreOption(so);
		Map<String, String> map = new HashMap<>();
		String[] splitS3String = ImUtils.splitS3String(pattern);
		String bucket = null;
		String filekey = null;
		if (splitS3String.length == 1)
			filekey = splitS3String[0];
		else {
			bucket = splitS3String[0];
			filekey = splitS3String[1];
		}
		Pattern bucketPattern = bucket == null ? null : ImUtils.getPattern(bucket);
		Pattern filekeyPattern = ImUtils.getPattern(filekey);
		ImUtils.getFiles(this, map, bucketPattern, filekeyPattern, fileExts);
		return map;
	}

	@Override
	public Map<String, String> getTableMap(StoreOption so, String filter) throws Exception {
		List<String> fileExts = new ArrayList<String>();
		// Each extension gets a leading dot, e.g. "csv" becomes ".csv", before matching.
		String exts[] = DATA_FILE_EXTS.split(",");
		for (String ext : exts)
			fileExts.add("." + ext);
		return getFiles(so, filter, fileExts);
	}

	@Override
	public Map<String, String> getSplList(StoreOption so, String filter) throws Exception {
		List<String> fileExts = new ArrayList<String>();
		String exts[] = "splx,spl,dfx".split(",");
		for (String ext : exts)
			fileExts.add("." + ext);
		return getFiles(so, filter, fileExts);
	}

	/**
	 * Resets the registration flag so the next `createCacheSystem` adds this provider to the
	 * context again.
	 */
	@Override
	public void close() {
		if (app != null) {
			bAddCtx = false;
			app.close();
		}
	}

	/**
	 * Clears cached files through `ImUtils`, independent of `app`.
	 */
	@Override
	public void clear() {
		ImUtils.clearCacheFile();
	}
}
