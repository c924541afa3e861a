/*
 * Adapts an HDFS store to the StoreProvider interface. It holds one HdfsCacheSystem (app) and its
 * CacheSystem (sys), and routes listing, upload, download, read, delete, move and search calls
 * through the HdfsConnect returned by app.getOption().getConnect(). Many entry points that receive
 * a StoreOption first pass it to setStoreOption, which replaces the shared option and updates or
 * creates app, so each call changes provider state for later calls. Listing methods turn Hadoop
 * FileStatus records into Table rows or sorted name lists, resolving names against the connection
 * root. Reads, deletes and moves that take an option go through HdfsFile objects fetched from the
 * cache system.
 */
package com.quatafen.ecloud.hdfs;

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

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.RemoteIterator;

/**
 * Hdfs存储Provider
 */
public class HdfsProvider implements StoreProvider {
	/**
	 * Only createCacheSystem assigns this, so getCacheSystem returns null until that method has
	 * run.
	 */
	private CacheSystem sys;
	/**
	 * Created lazily by createCacheSystem or setStoreOption and set to null by close; the next of
	 * those calls builds a new one.
	 */
	private HdfsCacheSystem app;

	/**
	 * Last option installed by createOption or setStoreOption, or null after setStoreOption(null);
	 * listObjects(String) casts it to HdfsOption.
	 */
	private StoreOption sopt;
	/**
	 * getTableMap splits this list and prefixes a dot to each entry, giving ".ctx", ".btx",
	 * ".csv", ".tsv" and ".txt" for getFiles.
	 */
	private static final String DATA_FILE_EXTS = "ctx,btx,csv,tsv,txt";// 不用壳的数据文件后缀
		
	/**
	 * 构造HdfsProvider
	 */
	public HdfsProvider() {
	}
		
	/**
	 * 得到云服务类型
	 * 
	 * @return String
	 */
	@Override
	public String getType() {
		return "hdfs";
	}
	
	/**
	 * Replaces sopt with a fresh HdfsOption tagged with type "hdfs"; createCacheSystem later
	 * builds the cache system from it.
	 */
	@Override
	public StoreOption createOption(){
		this.sopt = new HdfsOption();
		this.sopt.set("type", this.getType());
		return this.sopt;
	}


	@Override
	public StoreOption getStoreOption(){
		return this.sopt;
	}
	
	/**
	 * 获取云存储系统
	 * 
	 * @return CacheSystem 云存储系统
	 */
	@Override
	public CacheSystem createCacheSystem() {
		// The first call builds app from the current option, which may be null, and registers this
		// provider on its CacheSystem. Later calls only push a non-null option into the existing
		// app and refresh sys; with a null option, sys keeps its earlier value.
		if (this.app == null) {
			this.app = new HdfsCacheSystem(this.sopt);
			this.sys= this.app.getCacheSystem();
			this.sys.setStoreProvider(this);
		} else if (this.sopt != null) {
			this.app.setOption(this.sopt);
			this.sys= this.app.getCacheSystem();
		}
		return this.sys;
	}

	/**
	 * 设置HdfsCacheSystem
	 * 
	 * @param cs HdfsCacheSystem
	 */
	@Override
	public void setCacheSystem(CacheSystem cs){
		// Both guards only log and return, so a cache system is forwarded only to an app that
		// already exists.
		if( cs == null ){
			Logger.error("Provider set CacheSystem is null." );
			return;
		}
		if( this.app == null ){
			Logger.error("Provider set BlobCacheSystem is null." );
			return;
		}
		this.app.setCacheSystem(cs);
	}
		
	/**
	 * 获取云存储系统
	 * 
	 * @return CacheSystem 云存储系统
	 */
	@Override
	public CacheSystem getCacheSystem() {
		return this.sys;
	}
	
	/**
	 * 设置云的连接配置选项
	 * 
	 * @param so 选项
	 */
	@Override
	public void setStoreOption( StoreOption so ) throws Exception{
		// A null option clears sopt but leaves app and its connection as they were.
		if( so == null ){
			this.sopt = null;
			return;
		}
		this.sopt = so;
		// A newly created app takes the option without the connection check. An existing app that
		// is given the option throws RQException when the option reports it is not connected.
		if (this.app == null) {
			this.app = new HdfsCacheSystem(so);
		} else {
			this.app.setOption(so);
			if( so.isConnected() ){
			}else{
				throw new RQException("connect false." );
			}
		}
		// This provider is registered again on the app's CacheSystem after every non-null option
		// change.
		this.app.sys.setStoreProvider(this);
	}
	
	@Override
	public Object getApp(){
		return this.app;
	}

	/**
	 * 得到一级目录列表
	 * 
	 * @param so hdfs关键信息
	 * @param path 一级目录
	 */
	@Override
	public List<String> listPaths(StoreOption so, String path){
		// Stays null when any step throws, because the exception is only logged.
		List<String> bucketNames = null;
		try {
			this.setStoreOption( so );
			String rootPrefix = "/";
			// A null, blank or "/" path lists root entries. Any other path lists its children and
			// removes the path prefix from each name.
			if (path == null || path.trim().isEmpty() || ( path != null && path.equals(rootPrefix))) {
				bucketNames = this.app.getRootPathList(rootPrefix);
			} else {
				List<String> objects = this.app.getPathList(path);
				String prefix = path;
				// The prefix is given a trailing "/" before stripping. For example, path "/data"
				// yields "/data/a.txt", which becomes "a.txt". String.replace removes every
				// occurrence of the prefix in a name.
				if (!prefix.endsWith("/")) {
					prefix = prefix + rootPrefix;
				}
				bucketNames = new ArrayList<String>();
				for(String obj:objects) {
					obj = obj.replace(prefix,"");
					bucketNames.add(obj);
				}
			}
		} catch (Exception e) {
			Logger.error("HdfsProvider.listPaths:  " + e.getMessage() );
		}
		return bucketNames;
	}
	
	/**
	 * 得到目录下的文件列表
	 * 
	 * @param so StoreOption
	 * @param path 路径
	 * @return List<String> 返回相对目录后对象名字列表
	 */
	@Override
	public List<String> listFiles(StoreOption so, String path){
		List<String> objectNames = null;
		try {
			// A blank path returns null before the option is applied.
			if( path == null || path.trim().isEmpty() ){
				return null;
			}
			this.setStoreOption( so );
			// The relative path is resolved against the connection root before the object list is
			// fetched.
			String storePath = this.app.getOption().getConnect().getNameWithRoot(path);
			objectNames = this.app.getObjectList(storePath, null);
		} catch (Exception e) {
			Logger.error("HdfsProvider.listFiles: " + e.getMessage() );
		}
		return objectNames;
	}

	/**
	* 列出指定目录中的文件对象
	* @param path   		存储组/存储空间/存储目录,例如/ecloud/packFile/
	* @param prefix 		目录下第一级目录（或文件）前缀,例如20150101
	* @param delimiter      分隔符
	* @param option         选项
	* @return     Table  列出的文件对象table 表的结构：（key，Size， Date）
	*/	
	@Override
	public Table listObjects(String path,String prefix, String delimiter,String option) throws Exception {
		String name = null;
		Table tbl = null;
		// Path and prefix are joined into one store path. ImHelpDir parses the option into flags
		// and a file-key pattern, and these drive the filtering below.
		String storePath = ImHelpDir.getStoragePath(path,prefix);
		ImHelpDir help = new ImHelpDir(storePath,option);
		List<FileStatus> ll = new ArrayList<FileStatus>();
		HdfsConnect connect = this.app.getOption().getConnect();

		List<FileStatus> list = connect.listObjects(help ,help.storePath_, option);
		// With a pattern, each entry is matched on its bare name when no prefix was parsed, or on
		// its full URI path otherwise. The name is lower-cased first when the ignore-case flag is
		// set. Only matching entries are sorted and converted.
		if( help.filekeyPattern_!= null ){	
			for( int i = 0 ;  i <= list.size() - 1 ; i++){
				FileStatus o = list.get(i);

				if( help.prefix_== null ){
					name = o.getPath().getName();
				}else{
					name = o.getPath().toUri().getPath();
				}
				if( help.bIgnore_ ){
					name = name.toLowerCase();
				}
				if(ImUtils.matchPattern(help.filekeyPattern_,name, null) ){
					ll.add(o);
				}	
			}
			
			connect.objectSort(ll);
			tbl = converToTable(ll,"/",null,help.bPath_);
			return tbl;
		}
		
		// Without a pattern, every listed entry is sorted by the connection and converted.
		// help.bPath_ picks the name form used in the Key column.
		connect.objectSort(list);
		tbl = converToTable(list,"/",null,help.bPath_);
		return tbl;		
	}
		
	//返回文件list，目录已排序
	@Override
	public List<String> listObjects( String storePath, String option ) throws Exception{
		String name = null;
		ImHelpDir help = new ImHelpDir( storePath, option );
		List<String> ll = new ArrayList<String>();
		HdfsConnect connect = this.app.getOption().getConnect();
		List<FileStatus> list = connect.listObjects( help, help.storePath_, option );
		// Drops the last character of the root path, so "/root/" gives "/root". Matched entries
		// are renamed relative to this shortened root.
		String rootPath = connect.getRootPath();
		String rootPath2 = rootPath.substring(0, rootPath.length()-1);
		
		// Matching uses the bare name, or the full path made canonical against rootPath when a
		// prefix exists. The stored name is then rebuilt relative to rootPath2, and "/" is
		// appended for directories so callers can tell them from files.
		if( help.filekeyPattern_!= null ){	
			for( int i = 0 ;  i <= list.size() - 1 ; i++){
				FileStatus o = list.get(i);
				
				if( help.prefix_== null ){
					name = o.getPath().getName();
				}else{
					name = o.getPath().toUri().getPath();
					name = ImHelpDir.getCanonicalFileName(name, rootPath) ;
				}
				
				if( help.bIgnore_ ){
					name = name.toLowerCase();
				}
				
				if(ImUtils.matchPattern(help.filekeyPattern_,name, null) ){
					name = connect.getCanonicalFileName(rootPath2, o.getPath());
					if( o.isDirectory() ){
						name = name + "/";
					}
					ll.add(name);
				}	
			}			
		}else{
			for( int i = 0 ;  i <= list.size() - 1 ; i++){
				FileStatus o = list.get(i);
				name = connect.getCanonicalFileName(rootPath2, o.getPath());
				if( o.isDirectory() ){
					name = name + "/";
				}
				ll.add(name );
			}
		}
		
		//1.返回相对路径
		if( ! help.bPath_ ){
			ll = ImHelpDir.getObjectName( ll );
		}		
		Collections.sort(ll);
		return ll;	
	}
	
	/**
	* 列出存储器中所有的存储组table
	* @param path  /路径
	* @return Table（Name， Date）
	*/	
	@Override
	public Table listBuckets(String path) throws Exception{

		// Builds one Name/Date row per root-level status. Date is the modification time formatted
		// with ImUtils.sdf.
		HdfsConnect conn = (HdfsConnect)(this.app.getOption().getConnect());		
		Table tbl = new Table(new String[] { "Name", "Date"});
		int colSize = tbl.dataStruct().getFieldCount();
		List<FileStatus> ls = conn.listRootFileStatus(path);
		for (FileStatus item : ls) {
			Object[] vs = new Object[colSize];
			Date d = new Date(item.getModificationTime());
			vs[0] = item.getPath().getName();
			vs[1] = ImUtils.sdf.format(d);
			tbl.newLast(vs);
		}
		return tbl;	
	}

	/**
	* 列出存储空间根目录中的文件与子目录
	* @param path  /路径,或存储空间/路径
	* @return Table（key，Size， Date, IsDir）
	*/
	@Override
	public Table listObjects(String path) throws Exception{
		// A null path is treated as the store root.
		if( path == null ){
			path = "/";
		}
		HdfsConnect conn = (HdfsConnect)(this.app.getOption().getConnect());
        
		// At the root, rows also carry an IsDir flag, and keys are made canonical against "/".
		if(path.equals("/") ){ //列出存储器根目录中的存储空间
			Table table = new Table(new String[] { "Key", "Size", "Date", "IsDir" });
			int colSize = table.dataStruct().getFieldCount();
			List<FileStatus> ls = conn.listFileStatus(path, true);
			for (FileStatus item : ls) {
				Object[] vs = new Object[colSize];
				Date d = new Date(item.getModificationTime());
				vs[0] = conn.getCanonicalFileName(path, item.getPath());
				vs[1] = item.getLen();
				vs[2] = ImUtils.sdf.format(d);
				vs[3] = item.isDirectory();
				table.newLast(vs);
			}
			return table;
		}
		
		// Below the root, recursion follows the option's recursive flag. sopt must be an
		// HdfsOption here, or the cast throws ClassCastException.
		HdfsOption opt = (HdfsOption)this.sopt;
		RemoteIterator<LocatedFileStatus> itor = conn.listLocalFileStatus(path, opt.getRecursive());
		return converToTable(itor,path,null,false);

	}

		//列出某个对象返回的文件对象
	public Table listObjects2( String path, String prefix, String delimiter,String option) throws Exception{
		//参数检测
		if( path == null ){ //列出存储器根目录中的存储空间
			// Only a null path reaches listBuckets, which then receives that null.
			return listBuckets(path);
		}
		
		//列出对象table
		HdfsConnect conn = (HdfsConnect)(this.app.getOption().getConnect());
		boolean bRecursive = false;
		// Option letter "s" turns on recursion, and "p" makes converToTable use
		// getFileNameWithPath names. prefix keeps only names that contain it anywhere.
		if(option!= null && option.contains("s") ) bRecursive = true;
		RemoteIterator<LocatedFileStatus> itor = conn.listLocalFileStatus(path, bRecursive);
		return converToTable(itor,path,prefix,option!= null && option.contains("p") );
		
	}
	
	//itor 数据转换成table
	private Table converToTable(RemoteIterator<LocatedFileStatus> itor,String path,String prefix,boolean bPrePath){
		// In this iterator form, a true bPrePath selects the path-bearing name and false selects
		// the name relative to the root-resolved path. Any exception while iterating is logged,
		// and the rows gathered so far are returned.
		HdfsConnect conn = (HdfsConnect)(this.app.getOption().getConnect());		
		Table table = new Table(new String[] { "Key", "Size", "Date"});
		int colSize = table.dataStruct().getFieldCount();
		
		path = conn.getNameWithRoot(path);
		try{
			while (itor.hasNext()) {
				LocatedFileStatus item = itor.next();
				Object[] vs = new Object[colSize];
				Date d = new Date(item.getModificationTime());
				String name = null;
				
				//1.返回相对路径
				if(bPrePath ){
					name = conn.getFileNameWithPath(item.getPath());
				}else{
					name = conn.getCanonicalFileName(path, item.getPath());
				}
				
				//2.名字过滤
				if( prefix == null ){
					vs[0] = name;
					vs[1] = item.getLen();
					vs[2] = ImUtils.sdf.format(d);
					table.newLast(vs);	
				}else{
					if( name.indexOf(prefix) != -1 ){
						vs[0] = name;
						vs[1] = item.getLen();
						vs[2] = ImUtils.sdf.format(d);
						table.newLast(vs);
					}
				}
				
			}
		}catch( Exception e){
			Logger.error("converToTable: "+e.getMessage() );
		}
		return table;
	}

	//List<FileStatus> 数据转换成table
	private Table converToTable(List<FileStatus> list,String path,String prefix,boolean bPrePath){
		// In this list form, the flag reads the other way. False gives getFileNameWithPath reduced
		// by getObjectShortName, and true gives the name relative to path. Directories get a
		// trailing "/" and size 0.
		HdfsConnect conn = (HdfsConnect)(this.app.getOption().getConnect());		
		Table table = new Table(new String[] { "Key", "Size", "Date"});
		int colSize = table.dataStruct().getFieldCount();
		
		path = conn.getNameWithRoot(path);
		// Trims one trailing slash, so "/root/a/" becomes "/root/a" before canonical names are
		// computed.
		if( path.endsWith("/") ){
			path = path.substring(0,path.length()-1);
		}
		try{
			for (FileStatus item : list) {
				Object[] vs = new Object[colSize];
				Date d = new Date(item.getModificationTime());
				String name = null;
				
				//1.返回相对路径
				if(!bPrePath ){
					name = conn.getFileNameWithPath(item.getPath());
					name = ImHelpDir.getObjectShortName( name ); //去掉pool，为了屏蔽所有云的差异，只返回 存储组/存储空间/之下的文件
				}else{
					name = conn.getCanonicalFileName(path, item.getPath());
				}
				
				//目录，长度为0，名字加/
				if( item.isDirectory() ){
					name = name + "/";
				}				
				
				//2.名字过滤
				if( prefix == null ){
					vs[0] = name;
					vs[1] = item.isDirectory()?0:item.getLen();
					vs[2] = ImUtils.sdf.format(d);
					table.newLast(vs);	
				}else{
					if( name.indexOf(prefix) != -1 ){
						vs[0] = name;
						vs[1] = item.isDirectory()?0:item.getLen();
						vs[2] = ImUtils.sdf.format(d);
						table.newLast(vs);
					}
				}
			}
		}catch( Exception e){
			Logger.error("converToTable: "+e.getMessage() );
		}
		return table;
	}
	
	/**
	 * 获取Hdfs存储服务文件(存在缓存就从缓存中获取，否则从云上加载)
	 * 
	 * @param so 存储选项参数
	 * @param storePath /存储组/存储空间/存储目录
	 * @param localFileName 本地文件名
	 * @return HdfsFile
	 * @throws Exception
	 */
	private HdfsFile getHdfsFile(StoreOption so, String storePath, String localFileName) throws Exception {
		
		// Applies the option first, which can throw RQException when an existing app is not
		// connected. The cache file is then fetched with or without a local file name.
		this.setStoreOption( so );	
		if (localFileName == null) {
			HdfsFile eFile = (HdfsFile) this.app.getCacheFile(storePath);
			return eFile;
		}
		HdfsFile eFile = (HdfsFile) this.app.getCacheFile(storePath, localFileName);
		return eFile;
	}

	/**
	* 上传云文件，文件存储在/存储组/存储空间/文件
	* @param  so  注意存储空间已创建
	* @param  fin  必须通过fin.isFile()不是目录	
	* @param  storePath  = null路径-> /存储器/存储组/服务器, =/路径-> /存储器/服务器, =?路径->存储器, =路径(storePoolName)->/存储器/存储空间
	*/
	@Override	
	public void upload(StoreOption so, File fin, String storePath) throws Exception {
		// The option is applied before the null and existence checks. A false result from
		// connect.upload is not thrown; it is stored in so under "_upload" for the caller to
		// inspect.
		this.setStoreOption( so );	
		if (fin == null){
			throw new Exception("upload localFile is null.");
		}else if( ! fin.exists() ){
			throw new Exception( fin.getAbsolutePath() + " "
					+ EcloudMessage.get().getMessage("cloud.not.existed"));
		}
		HdfsConnect connect = this.app.getOption().getConnect();
		if (connect == null) {
			throw new Exception("upload client is null.");
		}
		boolean bRet = connect.upload(fin, storePath);
		if( !bRet ){
			Logger.info("Hdfs upload false." );
		}
		so.set("_upload", bRet);		
	}
	
	@Override
    public long upload(StoreOption so, String storePath, byte[] buffer, boolean bLast)throws Exception {
		// Unlike the file and stream uploads, a false result from uploadBuffer throws RQException.
		// On success, the returned count is the buffer length.
		this.setStoreOption( so );
		if (buffer == null){
			throw new Exception("upload buffer is null.");
		}
		HdfsConnect connect = this.app.getOption().getConnect();
		if (connect == null) {
			throw new Exception("upload client is null.");
		}
		// Each buffer replaces the whole file at storePath, as S3 does; bLast needs no extra step.
		if( !connect.uploadBuffer(storePath, buffer) ){
			throw new RQException("hdfs upload " + storePath + " false.");
		}
		return buffer.length;
    }
	
	@Override
	public void upload(StoreOption so, InputStream is, long contentLength, String storePath) throws Exception {
		this.setStoreOption( so );
		if (is == null){
			throw new Exception("upload stream is null.");
		}
		HdfsConnect connect = this.app.getOption().getConnect();
		if (connect == null) {
			throw new Exception("upload client is null.");
		}
		// As with the file upload, failure is only logged and recorded under "_upload".
		boolean bRet = connect.uploadStream(storePath, is, contentLength);
		if( !bRet ){
			Logger.info("Hdfs upload false." );
		}
		so.set("_upload", bRet);
	}
	
	/**
	* 下载云文件，文件存在/存储组/存储空间/文件
	* @param  so  
	* @param  storePath  /存储组/存储空间/文件
	* @param  fout  本地文件，已存在则续传
	*/
	@Override
	public void download(StoreOption so, String storePath, File fout) throws Exception {
		// An existing local file switches to append (resume). A null or missing file means
		// overwrite.
		boolean bAppend = false;
		if( fout != null && fout.exists() ){
			bAppend = true;
		}
		download(so, storePath, fout,bAppend);
	}
	
	/**
	* 下载云文件
	* @param  so  
	*        
	* @param  storePath  /存储组/存储空间/文件
	* @param  fout  本地文件
	* @param bAppend  true 续传，false 文件覆盖	
	*/
	@Override
	public void download(StoreOption so, String storePath, File fout,boolean bAppend) throws Exception {
		if( so == null ){
			throw new RQException("provider.download StoreOption is null.");
		}
		// With fout given, its parent directories are created first. Without it, the destination
		// name comes from getDataOutFullFile using the store type and path. The option is applied
		// after this, and the result is stored under "_download".
		if( fout != null ){//本地文件
			ImUtils.mkdirPath(fout.getParent()) ;
		}else{
			String fileName = ImUtils.getDataOutFullFile(so.getType(), storePath);
			fout = new File(fileName);
		}
		this.setStoreOption( so );	
		
		HdfsConnect connect = this.app.getOption().getConnect();
		if (connect == null) {
			throw new Exception("upload client is null.");
		}
		boolean bRet = connect.download(storePath, fout,bAppend);
		if( !bRet ){
			Logger.info("hdfs download false." );
		}
		so.set("_download",bRet);
	}

	@Override
	public byte[] read(StoreOption so, String storePath, long pos, long count) {
		try {
			HdfsFile bolobFile = getHdfsFile(so, storePath, null);
			// A count of -1 becomes the whole cached file length, whatever pos is. Any exception
			// makes the method return null.
			if (count == -1) {
				count = bolobFile.getFileCache().getFileLength();
			}
			return bolobFile.read(pos, count);
		} catch (Exception e) {
			Logger.error("HdfsProvider.download: " + e);
			return null;
		}
	}
	
	//实时读取
	@Override
	public void realyRead( StoreOption so, String storePath, long startBlockNo, int count ) {
		try {
			// Failures are only logged, so the caller gets no signal.
			HdfsFile bolobFile = getHdfsFile(so, storePath, null);
			bolobFile.realyRead(startBlockNo, count);
		} catch (Exception e) {
			Logger.error("HdfsProvider.realyRead: " + e);
		}
	}
	
	/**
	 * 删除Hdfs文件（包括缓存目录下的文件）
	 * 
	 * @param so 选项参数
	 * @param storePath /存储组/存储空间/文件对象
	 * @return boolean 是否删除成功
	 */
	@Override
	public boolean delete(StoreOption so, String storePath) {
		try {
			// Goes through the cache file object, whereas delete(String) calls connect.deletePath
			// directly. Any exception returns false.
			HdfsFile eFile = getHdfsFile(so, storePath, null);
			return eFile.delete();
		} catch (Exception e) {
			Logger.error("Provider.download: " + e);
			return false;
		}
	}
	
	/**
	 * 移动或重命名
	 * 
	 * @param so 选项参数
	 * @param srcStorePath 源对象路径
	 * @param destStorePath 目标对象路径
	 * @param opt 移动时文件的选项 "X|XC"
	 * @return boolean 是否移动成功
	 */
	@Override
	public boolean move(StoreOption so, String srcStorePath, String destStorePath, String opt) {
		try {
			HdfsFile eFile = getHdfsFile(so, srcStorePath, null);
			// Returns false when no cache file is found or when any exception is thrown.
			if(eFile == null) return false;
			
			return eFile.move(destStorePath, opt);
		} catch (Exception e) {
			Logger.error("Provider.download: " + e);
			return false;
		}
	}
		
	/**
	 * 判断云文件存在
	 * 
	 * @param storePath /存储组/存储空间/文件对象
	 * @return boolean 是否存在
	 */
	@Override
	public boolean has(String storePath) {
		// Needs app to exist; no option is applied here.
		return this.app.has(storePath);
	}
	
	/**
	 * 删除Hdfs文件
	 * 
	 * @param storePath /存储组/存储空间/文件对象
	 * @return boolean 是否删除成功
	 */
	@Override
	public boolean delete(String storePath) {
		try {
			// Uses whatever connection the current option holds, without applying a new option.
			HdfsConnect connect = this.app.getOption().getConnect();	

			return connect.deletePath(storePath);
		} catch (Exception e) {
			Logger.error("provider.delete: " + e);
			return false;
		}
	}
	
	/**
	 * 创建Hdfs目录
	 * 
	 * @param bucketName /存储组/存储空间
	 * @param storePool 存储组
	 * @return boolean 是否创建成功
	 */
	@Override
	public boolean createBucket(String bucketName, String storePool) {
		try {
			// storePool is not used; only bucketName is created as a path.
			HdfsConnect connect = this.app.getOption().getConnect();	
			return connect.createPath(bucketName);
		} catch (Exception e) {
			Logger.error("provider.delete: " + e);
			return false;
		}
	}
	
	/**
	 * 按照扩展名查找云文件
	 * 
	 * @param so 存储选项参数
	 * @param pattern /存储组/存储空间/文件对象
	 * @param fileExts List<String> 扩展名
	 * @return Map<String,String> Key文件全路径名称，Value =null相对名字,! =null相对名字
	 */
	@Override
	public Map<String, String> getFiles(StoreOption so, String pattern, List<String> fileExts) throws Exception{
		this.setStoreOption( so );	
		Map<String, String> map = new HashMap<String, String>();
		// A two-part pattern gives bucket and file-key patterns. A one-part pattern sets only the
		// file key, leaving the bucket pattern null. ImUtils.getFiles fills the map through this
		// provider.
		String[] vs = ImUtils.splitS3String(pattern);
		String bucket = null;
		String filekey = null;
		if( vs.length == 1 ){
			filekey  = vs[0];
		}else{
			bucket  = vs[0];
			filekey  = vs[1];
		}
		Pattern bucketPattern = bucket==null ? null : ImUtils.getPattern(bucket);
		Pattern filekeyPattern = ImUtils.getPattern(filekey);
		ImUtils.getFiles(this,map, bucketPattern, filekeyPattern, fileExts);
		return map;
	}
	
	/**
	 * 获取指定云上目录下tab文件table
	 * 
	 * @param so 存储选项参数
	 * @param filter patteren文件
	 * @return Map<String,String> Key文件全路径，Valuetab文件table
	 */
	@Override
	public Map<String, String> getTableMap(StoreOption so, String filter) throws Exception{
		List<String> fileExts = new ArrayList<String>();
		String[] ss = DATA_FILE_EXTS.split(",");
		for (String ext : ss) {
			fileExts.add("."+ext);
		}
		return getFiles(so, filter,fileExts);
	}
	
	/**
	 * 获取指定云上目录下程序文件文件table
	 * 
	 * @param so 存储选项参数
	 * @param filter patteren文件
	 * @return Map<String,String> Key文件全路径，程序文件table
	 */
	@Override
	public Map<String, String> getSplList(StoreOption so, String filter)
			throws Exception {
		// Program-file extensions, each given a leading dot in the same way as DATA_FILE_EXTS.
		List<String> fileExts = new ArrayList<String>();
		String[] ss = "splx,spl,dfx".split(",");
		for (String ext : ss) {
			fileExts.add("."+ext);
		}
		return getFiles(so, filter,fileExts);
	}
	
	/**
	 * 关闭Hdfs连接
	 */
	@Override
	public void close() {
		// Releases app and sets it to null. sys and sopt are kept, so getCacheSystem still returns
		// the old CacheSystem.
		if (this.app != null) {
			Logger.info("HdfsProvider.close()...");
			this.app.close();
			this.app = null;
		}
	}
	
	/**
	 * 去掉过期的缓存文件
	 */
	@Override
	public void clear() {
		// Delegates to ImUtils and does not touch app or the connection.
		ImUtils.clearCacheFile();
	}

	/**
	 * 获取Hdfs的文件的缓存
	 * 如果缓存中没有就从Hdfs上获取
	 * @param storePath /存储组/存储空间/文件
	 * @return FileCache 文件缓存
	 */
	@Override
	public synchronized FileCache getFileCache(String storePath) {
		// Synchronized with getCacheFile. A missing app, or any failure, is logged and returns
		// null.
		try {
			if (this.app == null) {
				throw new RQException("Please first execute createCacheSystem.");
			}
			FileCache fileCache = this.app.getFileCache(storePath);

			return fileCache;
		} catch (Exception e) {
			Logger.error("HdfsProvider.getFileCache: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * 获取Hdfs服务上的文件(如果cache中有缓存 就从缓存中获取)
	 * @param storePath /存储组/存储空间/文件
	 * @param localFile 本地文件
	 * @return HdfsFile
	 */
	@Override
	public synchronized CacheFile getCacheFile(String storePath, String localFile) {
		// A null localFile selects the single-argument lookup. Errors are logged and null is
		// returned.
		CacheFile cf = null;
		try {
			if (this.app == null) {
				throw new RQException("Please first execute createCacheSystem.");
			}
			if (localFile == null) {
				 cf = this.app.getCacheFile(storePath);
			} else {
				 cf = this.app.getCacheFile(storePath, localFile);
			}
		} catch (Exception e) {
			Logger.error("HdfsProvider.getCacheFile: ", e);
		}
		return cf;
	}


}
