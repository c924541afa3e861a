/*
 * Carries out NFS file operations for the cloud storage layer: listing, upload, download, read,
 * delete, move and pattern searches over a remote export. Methods that take a StoreOption first
 * pass it to setStoreOption, which builds the NfsCacheSystem held in app on first use and on later
 * calls swaps in the option and requires a live connection. The NfsConnect used afterwards is
 * taken from app.getOption(). Reads, deletes and moves go through cached NfsFile objects from the
 * cache system, while uploads, downloads and listings call the connection directly, and listing
 * results come back as string lists or as Tables built by converToTable.
 */
package com.quatafen.ecloud.nfs;

import com.emc.ecs.nfsclient.nfs.io.Nfs3File;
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

/**
 * nfs提供者 用于云端Nfs对文件的操作
 *
 */
public class NfsProvider implements StoreProvider {
	/**缓存管理系统  */
	private CacheSystem sys;
	/**nfs 实现缓存管理对象 */
	private NfsCacheSystem app;
	/**nfs参数 */
	private StoreOption sopt;
	
	/**
	 * Comma-separated extensions that getTableMap turns into .ctx, .btx and so on when filtering
	 * data files.
	 */
	private static final String DATA_FILE_EXTS = "ctx,btx,csv,tsv,txt";
	/**
	 * 获取当前连接的类型
	 */
	public String getType() {
		return "nfs";
	}
	
	public StoreOption createOption() {
		// Replaces any previous option with a fresh NfsOption whose host, root path and mount flag
		// are blank, tagged with type nfs.
		sopt = new NfsOption();
		sopt.set("type", this.getType());
		return sopt;
	}
	
	public StoreOption getStoreOption() {
		return sopt;
	}
	/**
	 * 生成缓存管理系统
	 */
	public CacheSystem createCacheSystem() {
		// On the first call the cache system is built from the current option and given this
		// provider; later calls only push a non-null option into the existing cache system and
		// refresh sys.
		if (app == null) {
			app = new NfsCacheSystem(sopt);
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
	 * 设置缓存管理系统
	 */
	public void setCacheSystem(CacheSystem cs) {
		if (cs == null) {
			Logger.error("Provider set CacheSystem is null.");
			return;
		}
		if (app == null) {
			Logger.error("Provider set NfsCacheSystem is null.");
			return;
		}
		app.setCacheSystem(cs);
	}
	/**
	 * 取得缓存管理系统
	 */
	public CacheSystem getCacheSystem() {
		return sys;
	}
	/**
	 * 根据StoreOption设置nfs参数 
	 */
	public void setStoreOption(StoreOption so) throws Exception {
		// A null option clears sopt but leaves app and its connection as they were.
		if (so == null) {
			sopt = null;
			return;
		}
		sopt = so;
		if (app == null) {
			app = new NfsCacheSystem(so);
		} else {
			// Only an existing cache system gets the connection check; the first call builds one
			// without testing the connection.
			app.setOption(so);
			boolean bConnect = so.isConnected();
			if (!bConnect) {
				throw new RQException("connect false.");
			}
		}
		// Runs on every non-null option so the cache system refers back to this provider after
		// each change.
		this.app.sys.setStoreProvider(this);
	}
	
	public Object getApp() {
		return app;
	}
	/**
	 * 返回StoreOption指定路径path 下的所有文件夹或压缩文件 
	 * @return 返回所有文件夹和压缩文件
	 */
	public List<String> listPaths(StoreOption so, String path) {
		List<String> bucketNames = null;
		try {
			this.setStoreOption(so);
			// An empty, blank or single-slash path lists the export root.
			if (path == null || path.trim().isEmpty() || (path != null && path.equals("/"))) {
			   bucketNames = app.getRootPathList("/");
			} else {
			   List<String> objects = app.getPathList(path);
			   // Each entry has the path plus "/" removed, so for path data the entry data/x/
			   // becomes x/. Only the first occurrence is removed.
			   String prefix = path;
			   if (!prefix.endsWith("/")) {
				   prefix += "/";
			   }
			   bucketNames = new ArrayList<String>();
			   for (String obj : objects) {
				   obj = obj.replaceFirst(Pattern.quote(prefix), "");
				   bucketNames.add(obj);
			   }
			}
			
		} catch(Exception e) {
			Logger.error("NfsProvider.listPaths: " + e.getMessage());
		}
		// Any exception leaves bucketNames null, so callers get null rather than an empty list.
		return bucketNames;
	}
	/**
	 * 返回路径path 下的所有文件
	 * @return 返回所有文件
	 */
	public List<String> listFiles(StoreOption so, String path) {
		List<String> objectNames = null;
		try {
			// A blank path returns an empty list without touching the option or connection; a
			// later failure is logged and yields null.
			if (path == null || path.trim().isEmpty()) {
				return new ArrayList<String>();
			}
			this.setStoreOption(so);
			objectNames = app.getObjectList(path, null);
		} catch(Exception e) {
			Logger.error("NfsProvider.listFiles: " + e.getMessage());
		}
		return objectNames;
	}
	/**
	 * 获取某个路径( path + prefix ) 目录文件信息
	 * @param path nfs 根路径
	 * @param prefix 路径前缀
	 * @param delimiter 分割符(此参数的本意就是此方法只能列出当前的文件和目录)
	 * @param option 选项 /p 返回全路径 /d显示所有子目录 不传的话或递归时候不传返回当前目录下的文件和目录    /s 显示所有文件(目录\m 修改时间早于该日期(判断所有)\Y 修改时间正式该日期后(判断所有)\I或\E 与文件名匹配
	 */
	public Table listObjects(String path, String prefix, String delimiter, String option) throws Exception {
		String name = null;
		Table tbl = null;
		// Joins path and prefix into one storage path, and ImHelpDir reads the option flags that
		// drive listing and filtering below.
		String storePath = ImHelpDir.getStoragePath(path, prefix);
		ImHelpDir help = new ImHelpDir(storePath, option);
	    List<Nfs3File> ll = new ArrayList<Nfs3File>();
	    NfsConnect connect = this.app.getOption().getConnect();
	    List<Nfs3File> list = connect.listObjects(help, help.storePath_, option);
	    // With a file key pattern, each entry is matched by bare name if no prefix was given,
	    // otherwise by full path, lowercased first when case is ignored; only matches reach the
	    // table.
	    if (help.filekeyPattern_ != null) {
	   	 	for (int i = 0, len = list.size(); i <= len - 1; i++) {
	   	 		Nfs3File o = list.get(i);
	   	 		if (help.prefix_ == null) {
	   	 			name = o.getName();
	   	 		} else {
	   	 			name = o.getPath();
	   	 		}
	   	 		if (help.bIgnore_) {
	   	 			name = name.toLowerCase();
	   	 		}
			    if (ImUtils.matchPattern(help.filekeyPattern_, name, null)) {
				    ll.add(o);
			    }
	   	 	}
	   	 	connect.objectSort(ll);
			// Names are made relative to the export root "/", and help.bPath_ chooses
			// path-relative names over short object names.
			tbl = this.converToTable(ll, "/", null, help.bPath_);
	   	 	return tbl;
	    }
	    connect.objectSort(list);
	    tbl = this.converToTable(list, "/", null, help.bPath_);
	    return tbl;
	}
	
	/**
	 * 获取某个路径( path + prefix ) 目录文件信息
	 * @param storePath 路径
	 * @param option 选项 /p 返回全路径 /d显示所有子目录 不传的话或递归时候不传返回当前目录下的文件和目录    /s 显示所有文件(目录\m 修改时间早于该日期(判断所有)\Y 修改时间正式该日期后(判断所有)\I或\E 与文件名匹配
	 */
	public List<String> listObjects(String storePath, String option) throws Exception {
		String name = null;
		ImHelpDir help = new ImHelpDir(storePath, option);
	    List<String> ll = new ArrayList<String>();
	    
	    NfsConnect connect = this.app.getOption().getConnect();
	    List<Nfs3File> list = connect.listObjects(help, help.storePath_, option);
	    if (help.filekeyPattern_ != null) {
	   	 	for (int i = 0, len = list.size(); i <= len - 1; i++) {
	   	 		Nfs3File o = list.get(i);
	   	 		if (help.prefix_ == null) {
	   	 			name = o.getName();
	   	 		} else {
	   	 			name = o.getPath();
	   	 		}
	   	 		if (help.bIgnore_) {
	   	 			name = name.toLowerCase();
	   	 		}
			    if (ImUtils.matchPattern(help.filekeyPattern_, name, null)) {
				    if (o.isDirectory()) {
				    	// substring(1) drops the leading slash, so /data/a.txt becomes data/a.txt,
				    	// and directories get a trailing slash, as in data/sub/.
				    	ll.add(o.getPath().substring(1) + "/");
				    } else {
				    	ll.add(o.getPath().substring(1));
				    }
			    }
	   	 	}
	    } else {
	    	for (int i = 0, len = list.size(); i < len; i++) {
	    		Nfs3File o = list.get(i);
	   	 		if (o.isDirectory()) {
	   	 			ll.add(o.getPath().substring(1) + "/");
			    } else {
			    	ll.add(o.getPath().substring(1));
			    }
	    	}
	    }
	    // When help.bPath_ is false the paths go through ImHelpDir.getObjectName; the list is then
	    // sorted in natural String order, so uppercase names come before lowercase ones.
	    if (!help.bPath_) {
	    	ll = ImHelpDir.getObjectName(ll);
	    }
	    Collections.sort(ll);
	    return ll;
	}
	/**
	 * <p>
	 *  返回当前连接的所有Bucket
	 * </>
	 * @return 返回table
	 */
	public Table listBuckets(String path) throws Exception {
		NfsConnect connect = this.app.getOption().getConnect();
		// One row per top-level entry from listNfsPath(null), holding its name and its last
		// modified time formatted by ImUtils.sdf.
		Table tbl = new Table(new String[] {"Name", "Date"});
    	int colSize = tbl.dataStruct().getFieldCount();
    	List<Nfs3File> containers = connect.listNfsPath(null); 
		for (Nfs3File item : containers) {
			Object[] vs = new Object[colSize];
			Date d = new Date(item.lastModified());
			vs[0] = item.getName();
			vs[1] = ImUtils.sdf.format(d);
			tbl.newLast(vs);
		}
		return tbl;
	}
	
	
	public Table listObjects(String path) throws Exception {
		NfsConnect connect = this.app.getOption().getConnect();
		// Passes true in the place where listObjects2 passes the s flag, and keeps short object
		// names.
		List<Nfs3File> blobItems = connect.listNfsFile(path,true);
		return converToTable(blobItems, path, null, false);
	}
	/**
	 **
	 * 获取Bucket对应的路径文件信息 + path
	 * @param path Bucket
	 * @param prefix 路径前缀
	 * @param delimiter 分割符(这里做递归的分割符)
	 * @param option 选项         s:查询所有对象；p:查询所有路径
	 */
	public Table listObjects2(String path, String prefix, String delimiter, String option) throws Exception {
		NfsConnect connect = this.app.getOption().getConnect();
		// Flags are found by substring, so an option of "sp" sets both: s goes to listNfsFile and
		// p makes converToTable return names relative to path.
		List<Nfs3File> blobItems = connect.listNfsFile(path,option != null && option.contains("s"));
		return converToTable(blobItems, path, prefix, option != null && option.contains("p"));
	}
	/**
	 * 此方法把Nfs3File列表转换为Table
	 * @param blobItems nfs file SDK
	 * @param path 
	 * @param prefix 
	 * @param bPrePath 是否返回相对path的路径
	 * @return 返回包含Key、Size、Date的Table
	 */
	private Table converToTable(List<Nfs3File> blobItems, String path, String prefix, boolean bPrePath) {
		NfsConnect connect = this.app.getOption().getConnect();
		Table table = new Table(new String[] {"Key", "Size", "Date"});
		int colSize = table.dataStruct().getFieldCount();
		// prefixPath is the connection's form of path and is cut from each item's path when
		// bPrePath is set.
		String prefixPath = connect.getPathEx(path);
		try {
			for (Nfs3File item : blobItems) {
				Object[] vs = new Object[colSize];
				Date d = new Date(item.lastModified());
				String name = null;
				// Without bPrePath the name comes from the absolute NFS name with host and root
				// removed, then shortened by ImHelpDir.getObjectShortName.
				if (bPrePath == false) {
					name = getFullNameFromNfsName(item.getAbsolutePath(),connect.getRootPath());
					name = ImHelpDir.getObjectShortName(name);
				} else {
					name = item.getPath();
					// replaceFirst takes prefixPath as literal text and removes only its first
					// match.
					name = name.replaceFirst(Pattern.quote(prefixPath), "");
				}
				// Directories get a trailing slash and a size of 0; files report their length.
				if (item.isDirectory()) {
					name += "/";
				}
				// The prefix filter keeps a row when the prefix appears anywhere in the name, not
				// only at its start, so prefix sub keeps both sub/a and x/sub.
				if (prefix != null) {
					if (name.indexOf(prefix) != -1) {
						vs[0] = name;
						vs[1] = item.isDirectory() ? 0L : item.length();
						vs[2] = ImUtils.sdf.format(d);
						table.newLast(vs);
					}
				} else {
					vs[0] = name;
					vs[1] = item.isDirectory() ? 0L : item.length();
					vs[2] = ImUtils.sdf.format(d);
					table.newLast(vs);
				}
			}
			return table;
		} catch (Exception e) {
			// An exception stops the loop, and the rows added so far are returned.
			Logger.error("converToTable: " + e.getMessage());
		}
		return table;
	}
	/**
	 * 获取nfs 对应的名称
	 * @param urlName nfs路径 包含IP和root路径要去除
	 * @param rootPath nfs 根路径 要去除
	 */
	private String getFullNameFromNfsName(String urlName, String rootPath) {
		// Drops everything up to and including the first colon, then turns each occurrence of
		// rootPath into a slash: host:/export/data/a.txt with rootPath /export/ gives /data/a.txt.
		// A name without a colon comes back unchanged.
		int off = urlName.indexOf(":");
		if (off == -1) {
			return urlName;
		}
		String tmp = urlName.substring(off + 1);
		return tmp.replace(rootPath, "/");
	}
	/**
	 * 获取云端对应的缓存文件Nfs3File
	 * @param so nfs参数
	 * @param storePath 云端路径
	 * @param localFileName 不传生成随机的文件名
	 */
	private NfsFile getNfsFile(StoreOption so, String storePath, String localFileName) throws Exception {
		this.setStoreOption(so);
		// Without a local name the cache system picks one, and the result is cast to NfsFile.
		if (localFileName == null) {
			return (NfsFile) app.getCacheFile(storePath);
		} else {
			return app.getCacheFile(storePath, localFileName);
		}
	}

	/**
	 * 上传文件，(在返回Option参数中增加key: "_upload"; value true：上传成功，false：上传失败 );
	 * 
	 * @param so 云端磁盘参数
	 * @param fin 上传文件
	 * @param storePath 上传的目标路径
	 */
	public void upload(StoreOption so, File fin, String storePath) throws Exception {
		this.setStoreOption(so);
		if (fin == null) {
			throw new Exception("upload localFile is null.");
		}
		if (!fin.exists()) {
			 throw new Exception(fin.getAbsolutePath() + " " + EcloudMessage.get().getMessage("cloud.not.existed"));
		}
		NfsConnect connect = app.getOption().getConnect();
		if (connect == null) {
			throw new Exception("upload client is null.");
		}
		// A failed upload is logged and reported through _upload on the option rather than thrown.
		boolean bRet = connect.upload(fin, storePath);
		if (!bRet) {
			Logger.info("Nfs upload false.");
		}
		so.set("_upload", bRet);
		return;
	}
	/**
	 * 流上传，返回值：负数，有错误返回， 0 继续追加， 正数时最终的大小。（在返回Option参数中增加key: "_upload"; value true：上传成功，false：上传失败 ）
	 * @param so 云端磁盘参数
	 * @param storePath 上传的目标路径
	 * @param buffer 需要上传的buffer
	 * @param bLast 是否为最后一块数据true，false
	 */
	@Override
	public long upload(StoreOption so, String storePath, byte[] buffer, boolean bLast) throws Exception {
		this.setStoreOption(so);
		if (buffer == null) {
			throw new Exception("upload buffer is null.");
		}
		NfsConnect connect = app.getOption().getConnect();
		if (connect == null) {
			throw new Exception("upload client is null.");
		}
		// A failed write throws; otherwise the remote file's length after this buffer is fetched
		// and returned.
		if (!connect.uploadBuffer(storePath, buffer)) {
			throw new RQException("nfs upload " + storePath + " false.");
		}
		return connect.getNfsFile(storePath).length();
	}
	/**
	 * 从输入流上中上传文件
	 * @param so 云端磁盘参数
	 * @param is 输入流
	 * @param storePath 上传的目标路径
	 */
	public void upload(StoreOption so, InputStream is, long contentLength, String storePath) throws Exception {
		this.setStoreOption(so);
		if (is == null) {
			throw new Exception("upload stream is null.");
		}
		NfsConnect connect = app.getOption().getConnect();
		if (connect == null) {
			throw new Exception("upload client is null.");
		}
		boolean bRet = connect.upload(is, contentLength, storePath);
		if (!bRet) {
			Logger.info("Nfs upload false.");
		}
		so.set("_upload", bRet);
	}
	/**
	 * 下载流(在返回Option参数中增加key: "_download"; value true：下载成功，false：下载失败 );
	 * @param so 云端磁盘参数
	 * @param storePath 下载的文件路径
	 * @param fout 下载到本地的文件，不传生成随机的文件名称
	 */
    public void download(StoreOption so, String storePath, File fout) throws Exception {
    	// An existing local file is downloaded in append mode; a missing or null file is not.
    	boolean bAppend = false;
    	if (fout != null && fout.exists()) {
    		bAppend = true;
    	}
    	download(so, storePath, fout, bAppend);
    }
    /**
	 * 下载流(在返回Option参数中增加key: "_download"; value true：下载成功，false：下载失败 );
     * @param so 云端磁盘参数
     * @param storePath 下载文件路径
     * @param fout 下载到本地的文件，不传生成随机的文件名称
     * @param bAppend 本地下载文件存在是否追加
     */
    public void download(StoreOption so, String storePath, File fout, boolean bAppend) throws Exception {
        if (so == null) {
         	throw new RQException("provider.download StoreOption is null.");
        }
        // A given file gets its parent directories created; without one, a file name is derived
        // from the option type and storePath.
        if (fout != null) {
        	ImUtils.mkdirPath(fout.getParent());
        } else {
        	String fileName = ImUtils.getDataOutFullFile(so.getType(), storePath);
        	fout = new File(fileName);
        }
        this.setStoreOption(so);
		NfsConnect connect = app.getOption().getConnect();
		if (connect == null) {
			throw new Exception("upload client is null.");
		}
		// As with upload, failure is logged and reported through _download rather than thrown.
		boolean bRet = connect.download(storePath, fout, bAppend);
		if (!bRet) {
			Logger.info("nfs download false.");
		}
		so.set("_download", bRet);
		return;
    }
    /**
     * 读取下载文件的内容
     * @param so nfs 连接
     * @param storePath 读取的路径
     * @param pos 读取的位置
     * @param count 读取的大小，-1,读取所有
     */
	public byte[] read(StoreOption so, String storePath, long pos, long count) {
		try {
			NfsFile bolobFile = getNfsFile(so, storePath, null);
			// A count of -1 becomes the whole cached file length, whatever pos is; any failure is
			// logged and yields null.
			if (count == -1) {
				count = bolobFile.getFileCache().getFileLength();
			}
			return bolobFile.read(pos, count);
		} catch(Exception e) {
			Logger.error("NfsProvider.download: " + e);
		}
		return null;
	}
	/**
	 * 将云端CacheFile缓冲到本地缓存
	 * @param so nfs 连接
	 * @param storePath nfs路径
	 * @param startBlockNo 缓存的起点块
	 * @param count 缓存的大小 单位:MB
	 */
	public void realyRead(StoreOption so, String storePath, long startBlockNo, int count) {
		try {
			// startBlockNo and count are handed to the cached file, which does the reading;
			// failures are only logged.
			NfsFile bolobFile = getNfsFile(so, storePath, null);
			bolobFile.realyRead(startBlockNo, count);
		} catch(Exception e) {
			Logger.error("NfsProvider.realyRead: " + e);
		}
	}
	/**
	 * 删除对象
	 * @param so nfs 连接
	 * @param storePath nfs路径
	 * @return true删除成功，false删除失败
	 */
	public boolean delete(StoreOption so, String storePath) {
		try {
			// Deletion goes through the cached NfsFile; an exception gives false.
			NfsFile blobFile = getNfsFile(so, storePath, null);
			return blobFile.delete();
		} catch(Exception e) {
			Logger.error("NfsProvider.download: " + e);
		}
		return false;
	}
	/**
	 * 移动(拖动)路径
	 * @param so nfs 连接
	 * @param srcStorePath 要移动路径
	 * @param destStorePath 目的路径
	 * @param opt 移动的选项 /t目的路径不存在创建
	 * @return true移动成功，false移动失败
	 */
	public boolean move(StoreOption so, String srcStorePath, String destStorePath, String opt) {
		try {
			// A null cached file or any exception gives false; opt is passed on unchanged to
			// NfsFile.move.
			NfsFile eFile = getNfsFile(so, srcStorePath, null);
			if (eFile == null) {
				return false;
			}
			return eFile.move(destStorePath, opt);
		} catch(Exception e) {
			Logger.error("NfsProvider.download: " + e);
		}
		return false;
	}
	/**
	 * 判断文件或目录是否存在
	 * @param storePath nfs路径
	 * @return true文件或目录存在，否则为false
	 */
	public boolean has(String storePath) {
		// Uses the current cache system without calling setStoreOption, so an option must already
		// have been applied.
		return this.app.has(storePath);
	}
	/**
	 * 删除文件或目录
	 * @param storePath nfs路径
	 * @return true删除成功，否则为false
	 */
	public boolean delete(String storePath) {
		try {
			// Unlike delete(so, storePath), this works on the current connection directly, not
			// through a cache file; errors give false.
			NfsConnect connect = this.app.getOption().getConnect();
		    return connect.delete(storePath);
		} catch(Exception e) {
			Logger.error("provider.delete: " + e);
		}
		return false;
	}
	/**
	 * 创建目录
	 * @param storePath nfs路径
	 * @param reserve 当前为空
	 * @return true创建成功，否则为false
	 */
	public boolean createBucket(String storePath, String reserve) {
		try {
			NfsConnect connect = this.app.getOption().getConnect();
		    // Creates the directory on the current connection; errors are logged and give false.
		    return connect.createPath(storePath);
		} catch(Exception e) {
			Logger.error("provider.delete: " + e);
		}
		return false;
	}
	/**
	 * 获取过滤后的文件
	 * @param so nfs参数
	 * @param pattern 云端的文件路径
	 * @param fileExts 要过滤的文件格式后缀名称
	 */
	public Map<String, String> getFiles(StoreOption so, String pattern, List<String> fileExts) throws Exception {
		this.setStoreOption(so);
		Map<String, String> map = new HashMap<String, String>();
		// A pattern that splits into one part is only a file key; two parts give a bucket pattern
		// and a file key pattern, and ImUtils.getFiles fills the map with matches having the given
		// extensions.
		String[] vs = ImUtils.splitS3String(pattern);
		String bucket = null, filekey = null;
		if (vs.length == 1) {
			filekey = vs[0];
		} else {
			bucket = vs[0];
			filekey = vs[1];
		}
		Pattern bucketPattern = bucket == null ? null :ImUtils.getPattern(bucket);
		Pattern filekeyPattern = ImUtils.getPattern(filekey);
		ImUtils.getFiles(this, map, bucketPattern, filekeyPattern, fileExts);
		return map;
	}
	/**
	 * 获取被过滤后的表文件
	 * @param filter 过滤条件
	 * @return 过滤后的表文件 [key:绝对路径, value:]
	 */
	public Map<String, String> getTableMap(StoreOption so, String filter) throws Exception {
		List<String> fileExts = new ArrayList<String>();
		// Each extension gets a leading dot, so ctx becomes .ctx.
		String[] exts = DATA_FILE_EXTS.split(",");
		for (String ext : exts) {
			fileExts.add("." + ext);
		}
		return getFiles(so, filter, fileExts);
	}
	/**
	 * 获取被过滤后的桌面文件
	 * @param filter 过滤条件
	 * @return 过滤后的桌面文件 [key:绝对路径, value:]
	 */
	public Map<String, String> getSplList(StoreOption so, String filter) throws Exception {
 		List<String> fileExts = new ArrayList<String>();
		// Same filtering as getTableMap, but with .splx, .spl and .dfx.
		String[] exts = "splx,spl,dfx".split(",");
		for (String ext : exts) {
			fileExts.add("." + ext);
		}
		return getFiles(so, filter, fileExts);
	}
	/**
	 * 关闭当前provider所有连接
	 */
	public void close() {
       if (app != null) {
    	   Logger.info("NfsProvider.close()...");
    	   // Clearing app after closing means a later createCacheSystem or setStoreOption builds a
    	   // fresh cache system.
    	   app.close();
    	   app = null;
       }
	}
	/**
	 * 清理nfs上次缓存文件
	 */
	public void clear() {
		ImUtils.clearCacheFile();
	}
	/**
	 * 有路径和文件锁的方式把目标对象缓冲到本地
	 * @param storePath nfs路径
	 */
	public synchronized FileCache getFileCache(String storePath) {
	  try {
		 // Needs createCacheSystem or setStoreOption first; without app, or on any failure, the
		 // error is logged and null returned.
		 if (app == null) {
		     throw new RQException("Please first execute createCacheSystem.");
		 }
		 return app.getFileCache(storePath);
	  } catch(Exception e) {
		  Logger.error("NfsProvider.getFileCache: " + e.getMessage());
		  return null;
	  }
	}
	/**
	 * 有路径和文件锁的方式把目标对象缓冲到本地
	 * @param storePath nfs路径
	 * @param localFile 本地文件
	 */
	public synchronized CacheFile getCacheFile(String storePath, String localFile) {
		CacheFile cf = null;
		try {
			if (app == null) {
				throw new RQException("Please first execute createCacheSystem.");
			}
			// A null localFile lets the cache system choose the local name; failures are logged
			// and give null.
			if (localFile == null) {
				cf = this.app.getCacheFile(storePath);
			} else {
				cf = this.app.getCacheFile(storePath, localFile);
			}
		} catch(Exception e) {
			Logger.error("NfsProvider.getCacheFile: ", e);
		}
		return cf;
	}
}
