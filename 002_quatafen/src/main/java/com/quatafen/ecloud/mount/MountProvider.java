/*
 * Adapts a mounted file system to the StoreProvider interface. It keeps a StoreOption, a
 * MountCacheSystem built from it and that system's CacheSystem. Listing, upload, download, read,
 * delete and move calls go either through the MountConnect held by the option or through MountFile
 * cache objects. Methods that receive a StoreOption first call setStoreOption, which builds the
 * MountCacheSystem on first use and otherwise reapplies the option and checks the connection. The
 * listing overloads, listBuckets, has, delete(String) and createBucket use app as it stands, so
 * createCacheSystem or setStoreOption must run first.
 */
package com.quatafen.ecloud.mount;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class MountProvider implements StoreProvider {
	private CacheSystem sys;
	private MountCacheSystem app;
	private StoreOption sopt;
	
	/**
	 * Extensions for getTableMap; each is prefixed with a dot before it is passed to getFiles.
	 */
	private static final String DATA_FILE_EXTS = "ctx,btx,csv,tsv,txt"; 
	@Override
	public String getType() {
		return "mount";
	}
	
	@Override
	public StoreOption createOption() {
		// Replaces any earlier option with a fresh MountOption tagged with this provider's type;
		// createCacheSystem builds from whatever sopt holds.
		sopt = new MountOption();
		sopt.set("type", getType());
		return sopt;
	}

	@Override
	public StoreOption getStoreOption() {
		return sopt;
	}
	
	@Override
	public CacheSystem createCacheSystem() {
		// The first call builds the MountCacheSystem and registers this provider on it. Later
		// calls only reapply sopt when it is non-null, so a null sopt keeps the previous system.
		if (app == null) {
			app = new MountCacheSystem(sopt);
			sys = app.getCacheSystem();
			sys.setStoreProvider(this);
		} else {
			if (sopt != null) {
				app.setOption(sopt);
				sys = app.getCacheSystem();
			}
		}
		return sys;
	}
	
	/**
	 * 设置缓存系统
	 */
	@Override
	public void setCacheSystem(CacheSystem cs) {
		if (cs == null) {
			Logger.error("Provider set CacheSystem is null.");
			return;
		}
		
		// Before a MountCacheSystem exists the call is logged and dropped; the sys field returned
		// by getCacheSystem is not reassigned here.
		if (app == null) {
			Logger.error("Provider set NfsCacheSystem is null.");
			return;
		}
		
		app.setCacheSystem(cs);
	}

	@Override
	public CacheSystem getCacheSystem() {
		return sys;
	}
	
	/**
	 * 参数变化时重置
	 */
	@Override
	public void setStoreOption(StoreOption so) throws Exception {
		// A null option clears sopt but leaves app and its connection as they are.
		if (so == null) {
			sopt = null;
			return;
		}
		
		sopt = so;
		
		// On first use app is built without a connection check; on later calls the option is
		// reapplied and a false isConnected raises RQException, which the catching callers such as
		// listPaths only log.
		if (app == null) {
			app = new MountCacheSystem(so);
		}else {
			app.setOption(so);
			boolean bRet = so.isConnected();
			if(!bRet)throw new RQException("connect false.");
		}
		app.sys.setStoreProvider(this);
	}

	@Override
	public Object getApp() {
		return app;
	}
	
	/**
	 * 列出下一级目录,根目录为空串
	 */
	@Override
	public List<String> listPaths(StoreOption so, String path){
		List<String> bucketNames = null;
		try {
			setStoreOption(so);
			
			// Null, blank or "/" lists the root entries.
			if(path == null || path.trim().isEmpty() || (path != null && path.equals("/"))) {
				bucketNames = app.getRootPathList("/");
			}else {
				List<String> objects = app.getPathList(path);
				// Children come back with the parent path, so the parent plus "/" is cut out, e.g.
				// path "data" turns "data/sub" into "sub"; String.replace removes every
				// occurrence, not only the leading one.
				String prefix = path;
				if(!prefix.endsWith("/"))prefix += "/";
				bucketNames = new ArrayList<String>();
				for (String obj : objects) {
					obj = obj.replace(prefix, "");
					bucketNames.add(obj);
				}
			}
		}catch(Exception ex) {
			Logger.error("MountProvider.listPaths: " + ex.getMessage());
		}
		// Null when setStoreOption or the listing throws.
		return bucketNames;
	}
	
	/**
	 * 列出下一级文件夹中的文件
	 */
	@Override
	public List<String> listFiles(StoreOption so, String path){
		List<String> objectNames = null;
		try {
			// A blank path yields an empty list without touching the option; an exception yields
			// null.
			if(path == null || path.trim().isEmpty())return new ArrayList<String>();
			setStoreOption(so);
			objectNames = app.getObjectList(path, null);
		}catch(Exception ex) {
			Logger.error("MountProvider.listFiles: " + ex.getMessage());
		}
		return objectNames;
	}

	@Override
	public Table listObjects(String path, String prefix, String delimiter, String option) throws Exception {
		String name = null;
		Table tbl = null;
		// The file name used for matching is the short name when there is no prefix, or the
		// canonical "/" path otherwise, lower-cased when bIgnore_ is set.
		String storePath = ImHelpDir.getStoragePath(path, prefix);
		ImHelpDir help = new ImHelpDir(storePath, option);
		List<File> ll = new ArrayList<File>();
		MountConnect connect = (MountConnect) app.getOption().getConnect();
		List<File> list = connect.listObjects(help, help.storePath_, option);
		if (help.filekeyPattern_ != null) {
			for (int i = 0; i <= list.size() - 1; i++) {
				File o = list.get(i);
				if (help.prefix_ == null) {
					name = o.getName();
				} else {
					name = connect.getCanonicalFileName(o.getPath(), "/");
				}
				if (help.bIgnore_) {
					name = name.toLowerCase();
				}
				if (ImUtils.matchPattern(help.filekeyPattern_, name, null)) {
					ll.add(o);
				}
			}
			// 排序
			connect.objectSort(ll);
			// Path "/" and a null prefix keep every matched file in the table; bPath_ chooses
			// relative paths over short names.
			tbl = (Table) converToTable(ll, "/", null, help.bPath_);
		}else {
			// 排序
			connect.objectSort(list);
			tbl = (Table) converToTable(list, "/", null, help.bPath_);			
		}
		return tbl;
	}
	
	@Override
	public List<String> listObjects(String storePath, String option) throws Exception {
		String name = null;
		// Same matching as the Table overload, but it returns strings relative to the connection
		// root, and the root-based ImHelpDir canonical name replaces the connect one.
		ImHelpDir help = new ImHelpDir(storePath, option);
		List<String> ll = new ArrayList<String>();
		MountConnect connect = (MountConnect) app.getOption().getConnect();
		List<File> list = connect.listObjects(help, help.storePath_, option);
		String root = connect.getRootPath();
		
		if (help.filekeyPattern_ != null) {
			for (int i = 0; i <= list.size() - 1; i++) {
				File o = list.get(i);
				if (help.prefix_ == null) {
					name = o.getName();
				} else {
					name = ImHelpDir.getCanonicalFileName(o.getPath(), root);
				}
				if (help.bIgnore_) {
					name = name.toLowerCase();
				}
				if (ImUtils.matchPattern(help.filekeyPattern_, name, null)) {
					// The regex matches one backslash, so Windows separators become "/" before the
					// root is stripped; with root "/mnt/x/", "/mnt/x/a/b.csv" becomes "a/b.csv",
					// and directories gain a trailing "/".
					name = o.getPath().replaceAll("\\\\", "/");
					name = name.replace(root, "");
					if(o.isDirectory())name += "/";
					ll.add(name);
				}
			}
		}else {
			for (int i = 0; i < list.size(); i++) {
				File o = list.get(i);
				name = o.getPath().replaceAll("\\\\", "/");
				name = name.replace(root, "");
				if(o.isDirectory())name += "/";
				ll.add(name);
			}
		}
		// Without bPath_ the entries are reduced to object names before the natural string sort.
		if (!help.bPath_) {
			ll = ImHelpDir.getObjectName(ll);
		}
		Collections.sort(ll);
		return ll;
	}

	/**
	 * 列出桶
	 * @param path 路径
	 * @return 桶列表
	 */
	@Override
	public Table listBuckets(String path) throws Exception {
		MountConnect connect = (MountConnect) app.getOption().getConnect();
		Table tbl = new Table(new String[] { "Name", "Date" });
		int colSize = tbl.dataStruct().getFieldCount();
		// listNfsPath(null) gives the top-level paths; each row holds the name and the
		// modification time formatted with ImUtils.sdf.
		List<File> containers = (List<File>) connect.listNfsPath(null);
		
		for (File item : containers) {
			Object[] vs = new Object[colSize];
			Date d = new Date(item.lastModified());
			vs[0] = item.getName();
            vs[1] = ImUtils.sdf.format(d);
            tbl.newLast(vs);
		}
		return tbl;
	}
	
	@Override
	public Table listObjects(String path) throws Exception {
		MountConnect connect = (MountConnect) app.getOption().getConnect();
		// The true flag is the same switch that listObjects2 takes from the "s" option; names end
		// up short because bPrePath is false.
		List<File> blobItems = connect.listNfsFile(path, true);
		return converToTable(blobItems, path, null, false);
	}

	/**
	 * Option letters: "s" goes to listNfsFile, and "p" keeps names relative to path instead of
	 * short names; prefix filters rows in converToTable.
	 */
	public Table listObjects2(String path, String prefix, String delimiter, String option) throws Exception {
		MountConnect connect = (MountConnect) app.getOption().getConnect();
		if(path == null)
			throw new RQException("path is not null.");
		List<File> blobItems = connect.listNfsFile(path, option != null && option.contains("s"));
		return converToTable(blobItems, path, prefix, option != null && option.contains("p"));
	}

	/**
	 * Builds Key/Size/Date rows, with size 0 for directories. An exception is logged and the rows
	 * added so far are still returned.
	 */
	private Table converToTable(List<File> blobItems, String path, String prefix, boolean bPrePath) {
		MountConnect connect = (MountConnect) app.getOption().getConnect();
		Table table = new Table(new String[]{"Key", "Size", "Date"});
		int colSize = table.dataStruct().getFieldCount();
		String prefixPath = connect.getPathEx(path);
		String rootPath = connect.getRootPath();
		// Only the trailing separator is dropped, so root "/mnt/x/" becomes "/mnt/x" and stripped
		// names keep their leading "/", e.g. "/a/b.csv", before getObjectShortName shortens them.
		rootPath = rootPath.substring(0, rootPath.length() - 1);
		// A prefix with "?" or "*" is not applied here at all; only a plain prefix filters, as a
		// substring anywhere in the name.
		boolean bRegex = prefix != null && (prefix.contains("?") || prefix.contains("*"));
		
		try {
			for (File item : blobItems) {
				Object[] vs = new Object[colSize];
				Date d = new Date(item.lastModified());
				String name = null;
				if(!bPrePath) {
					name = getFullNameFromPath(item.getPath(), rootPath);
					name = ImHelpDir.getObjectShortName(name);
				}else {
					name = getFullNameFromPath(item.getPath(), prefixPath);
				}
				if(item.isDirectory())name += "/";
				if(bRegex || prefix == null) {
					vs[0] = name;
					vs[1] = item.isDirectory() ? 0L :item.length();
					vs[2] = ImUtils.sdf.format(d);
					table.newLast(vs);
				}else if(name.indexOf(prefix) != -1) {
					vs[0] = name;
					vs[1] = item.isDirectory() ? 0L :item.length();
					vs[2] = ImUtils.sdf.format(d);
					table.newLast(vs);
				}
			}
		}catch(Exception ex) {
			Logger.error("converToTable: " + ex.getMessage());
		}
		return table;
	}

	private String getFullNameFromPath(String path, String prefixPath) {
		// Backslashes are converted first, so prefixPath must already use "/" to match.
		String tmp = path.replaceAll("\\\\", "/");
		// prefixPath is matched literally. Only the first match is removed.
		return tmp.replaceFirst(Pattern.quote(prefixPath), "");
	}
	
	/**
	 * Applies the option, then returns the cached MountFile for storePath, bound to localFileName
	 * when one is given.
	 */
	private MountFile getNfsFile(StoreOption so, String storePath, String localFileName)throws Exception {
		setStoreOption(so);
		if(localFileName == null) {
			return (MountFile)app.getCacheFile(storePath);
		}else {
			return app.getCacheFile(storePath, localFileName);
		}
	}

	/**
	 * 上传本地文件到文件存储空间
	 * @param fin 本地文件句柄
	 * @param storePath 文件存储路径
	 */
	@Override
	public void upload(StoreOption so, File fin, String storePath) throws Exception {
		// The outcome is stored in so as "_upload" and only logged on failure, so callers must
		// read that key; so must be non-null for that final set.
		setStoreOption(so);
		if (fin == null) {
			throw new Exception("upload localFile is null.");
		}
		
		if(!fin.exists()) {
			throw new Exception(fin.getAbsolutePath() + " " + EcloudMessage.get().getMessage("cloud.not.existed"));
		}
		
		MountConnect connect = (MountConnect) app.getOption().getConnect();
		if (connect == null) {
			throw new Exception("upload client is null.");
		}

		boolean bRet = connect.upload(fin, storePath);
		if(!bRet)Logger.info("mount upload false.");
		so.set("_upload", bRet);
	}
	
	/**
	 * 写整个文件(有dataKey时加密)，返回写入的字节数
	 */
	@Override
	public long upload(StoreOption so, String storePath, byte[] buffer, boolean bLast) throws Exception {
		// Unlike the other uploads, a failed write throws, and the returned count is the stored
		// file's length read back after the write.
		setStoreOption(so);
		if (buffer == null) {
			throw new Exception("upload buffer is null.");
		}
		MountConnect connect = (MountConnect) app.getOption().getConnect();
		if (connect == null) {
			throw new Exception("upload client is null.");
		}
		if (!connect.uploadBuffer(storePath, buffer)) {
			throw new RQException("mount upload " + storePath + " false.");
		}
		return connect.getNfsFile(storePath).length();
	}

	@Override
	public void upload(StoreOption so, InputStream is, long contentLength, String storePath) throws Exception {
		setStoreOption(so);
		if (is == null) {
			throw new Exception("upload stream is null.");
		}
		MountConnect connect = (MountConnect) app.getOption().getConnect();
		if (connect == null) {
			throw new Exception("upload client is null.");
		}
		boolean bRet = connect.upload(is, contentLength, storePath);
		if(!bRet)Logger.info("mount upload false.");
		so.set("_upload", bRet);
	}

	/**
	 * 将文件从文件管理系统下载到本地文件
	 * @param so 存储配置参数
	 * @param storePath 文件存储路径
	 * @param fout 下载到的目标本地文件
	 */
	@Override
	public void download(StoreOption so, String storePath, File fout) throws Exception {
		// An existing target file switches the download to append mode.
		boolean bAppend = false;
		if(fout != null && fout.exists()) {
			bAppend = true;
		}
		download(so, storePath, fout, bAppend);
	}
	
	@Override
	public void download(StoreOption so, String storePath, File fout, boolean bAppend) throws Exception {
		if(so == null) {
			throw new RQException("provider.download StoreOption is null.");
		}
		
		// With a target, its parent directories are created first; without one,
		// ImUtils.getDataOutFullFile derives a local path from the option type and storePath.
		if (fout != null) {
			ImUtils.mkdirPath(fout.getParent());
		} else {
			String fileName = ImUtils.getDataOutFullFile(so.getType(), storePath);
			fout = new File(fileName);
		}
		setStoreOption(so);
		MountConnect connect = (MountConnect) app.getOption().getConnect();
		if (connect == null) {
			throw new Exception("upload client is null.");
		}
		// The result goes to "_download" in so; failure is logged, not thrown.
		boolean bRet = connect.download(storePath, fout, bAppend);
		
		if(!bRet)Logger.info("mount download false.");
		so.set("_download", bRet);
	}

	/**
	 * 下载数据
	 * @param so 存储配置参数
	 * @param storePath 文件存储路径
	 * @param pos 开始位置
	 * @param count 读取字节数
	 */
	@Override
	public byte[] read(StoreOption so, String storePath, long pos, long count) {
		MountFile bolobFile = null;
		try {
			bolobFile = getNfsFile(so, storePath, null);
			// A count of -1 means the whole file, e.g. a 1000-byte file read from pos 0 asks for
			// 1000 bytes; any exception returns null.
			if(count == -1) {
				count = bolobFile.getFileCache().getFileLength();
			}
			return bolobFile.read(pos, count);
		}catch(Exception ex) {
			Logger.error("MountProvider.download: " + ex);
		}
		return null;
	}
	
	@Override
	public void realyRead(StoreOption so, String storePath, long startBlockNo, int count) {
		MountFile bolobFile = null;
		try {
			bolobFile = getNfsFile(so, storePath, null);
			// Errors are logged and the call returns normally.
			bolobFile.realyRead(startBlockNo, count);
		}catch(Exception ex) {
			Logger.error("MountProvider.realyRead: " + ex);
		}
	}

	/**
	 * 从文件管理系统删除文件
	 * @param so 存储配置参数
	 * @param storePath 文件存储路径
	 */
	@Override
	public boolean delete(StoreOption so, String storePath) {
		MountFile blobFile = null;
		try {
			// Goes through the MountFile cache object; any exception gives false.
			blobFile = getNfsFile(so, storePath, null);
			return blobFile.delete();
		}catch(Exception ex) {
			Logger.error("MountProvider.download: " + ex);
		}
		return false;
	}

	@Override
	public boolean move(StoreOption so, String srcStorePath, String destStorePath, String opt) {
		MountFile blobFile = null;
		
		try {
			blobFile = getNfsFile(so, srcStorePath, null);
			if(blobFile == null)return false;
			return blobFile.move(destStorePath, opt);
		}catch(Exception ex) {
			Logger.error("MountProvider.download: " + ex);
		}
		
		return false;
	}
	/**
	 * 文件管理系统是否存在文件
	 * @param storePath 文件存储路径
	 */
	@Override
	public boolean has(String storePath) {
		boolean bRet = false;
		try {
			// An exception, including a missing app, is logged and reported as false.
			bRet = app.has(storePath);
		}catch(Exception ex) {
			Logger.error("MountProvider.has: " + ex);
		}
		return bRet;
	}
	
	/**
	 * 删除文件
	 */
	@Override
	public boolean delete(String storePath) {
		try {
			// Uses the current connection without applying an option; an exception gives false.
			MountConnect connect = (MountConnect) app.getOption().getConnect();
			return connect.delete(storePath);
		}catch(Exception ex) {
			Logger.error("provider.delete: " + ex);
		}
		return false;
	}
	
	/**
	 * 创建文件夹
	 * @param bucketName 文件夹名称
	 * @param storePool
	 * @return 是否创建成功
	 */
	@Override
	public boolean createBucket(String bucketName, String storePool) {
		try {
			MountConnect connect = (MountConnect) app.getOption().getConnect();
			// A bucket here is a directory path made by connect.createPath.
			return connect.createPath(bucketName);
		}catch(Exception ex) {
			Logger.error("provider.delete: " + ex);
		}
		return false;
	}
	
	/**
	 * 将本地文件组映射成对象存储文件组
	 * 对象存储文件组格式为：key=文件路径，value=Bucket名称
	 * @param so 存储配置参数
	 * @param pattern 文件匹配模式
	 * @param fileExts 文件扩展名列表
	 * @return 文件映射
	 */
	@Override
	public Map<String, String> getFiles(StoreOption so, String pattern, List<String> fileExts) throws Exception {
		setStoreOption(so);
		Map<String, String> map = new HashMap<String, String>();
		// One part is a file-key pattern with no bucket pattern; two parts give bucket and key
		// patterns, and ImUtils.getFiles fills the map through this provider.
		String[] vs = ImUtils.splitS3String(pattern);
		String bucket = null;
		String filekey = null;
		if (vs.length == 1) {
			filekey = vs[0];
		} else {
			bucket = vs[0];
			filekey = vs[1];
		}
		Pattern bucketPattern = bucket == null ? null : ImUtils.getPattern(bucket);
		Pattern filekeyPattern = ImUtils.getPattern(filekey);
		ImUtils.getFiles(this, map, bucketPattern, filekeyPattern, fileExts);
		return map;
	}

	/**
	 * 将s3文件组映射成文件组
	 * 文件组格式为：key=文件下载路径，value=桶名:对象key
	 * @param so 存储配置参数
	 * @param filter 文件匹配模式
	 * @return 数据文件映射
	 */
	@Override
	public Map<String, String> getTableMap(StoreOption so, String filter) throws Exception {
		List<String> fileExts = new ArrayList<String>();
		// Turns the list into ".ctx", ".btx", ".csv", ".tsv", ".txt".
		String[] exts = DATA_FILE_EXTS.split(",");
		for (String ext : exts) {
			fileExts.add("." + ext);
		}
		return getFiles(so, filter, fileExts);
	}

	/**
	 * 将s3文件组映射成文件组
	 * 文件组格式为：key=文件下载路径，value=桶名:对象key
	 * @param so 存储配置参数
	 * @param filter 文件匹配模式
	 * @return 脚本文件映射
	 */
	@Override
	public Map<String, String> getSplList(StoreOption so, String filter) throws Exception {
		List<String> fileExts = new ArrayList<String>();
		// Script extensions, dotted like the data ones.
		String[] exts = "splx,spl,dfx".split(",");
		for (String ext : exts) {
			fileExts.add("." + ext);
		}
		return getFiles(so, filter, fileExts);
	}


	/**
	 * 删除断开连接
	 */
	@Override
	public void close() {
		// Clearing app makes the next setStoreOption or createCacheSystem build a new system; sopt
		// and sys are kept.
		if(app != null) {
			app.close();
			app = null;
		}
	}

	@Override
	public void clear() {
		ImUtils.clearCacheFile();
	}
	
	/**
	 * 读取对象存储文件缓存基本信息
	 * @param storePath 对象存储路径
	 */
	@Override
	public synchronized FileCache getFileCache(String storePath) {
		// Synchronized with getCacheFile; without a cache system, or on any error, it logs and
		// returns null.
		try {
			if (app == null) {
				throw new RQException("Please first execute createCacheSystem.");
			}
			return app.getFileCache(storePath);
		} catch (Exception ex) {
			Logger.error("MountProvider.getFileCache: " + ex.getMessage());
		}
		return null;
	}
	
	/**
	 * 返回文件系统对应的缓存文件
	 * @param storePath 对象存储路径
	 * @param localFile 本地文件路径
	 * @return 缓存文件
	 */
	@Override
	public synchronized CacheFile getCacheFile(String storePath, String localFile) {
		CacheFile cf = null;
		try {
			if (app == null) {
				throw new RQException("Please first execute createCacheSystem.");
			}
			
			// A null localFile lets the cache system choose the local file; errors give null.
			if (localFile == null) {
				cf = app.getCacheFile(storePath);
			} else {
				cf = app.getCacheFile(storePath, localFile);
			}
		} catch (Exception ex) {
			Logger.error("MountProvider.getCacheFile: ", ex);
		}
		return cf;
	}
	
}
