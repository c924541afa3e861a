/*
 * Wraps a Hadoop FileSystem client rooted at a configured directory, offering mkdir, delete,
 * rename, listing, upload and download on names relative to that root. Most path-taking methods
 * resolve names through getPath or getNameWithRoot, so callers may pass names with or without the
 * root prefix. When the option carries a dataKey, uploads DES-encrypt content before writing and
 * downloads decrypt after reading, and size checks compare the stored length with the encrypted
 * length. listObjects drives the filtering helpers, which share tmpPrefixs as a seen-set cleared
 * at the start and end of each call, so one instance should run one listing at a time.
 */
package com.quatafen.ecloud.hdfs;

import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.DesUtil;
import com.quatafen.ecloud.util.ImHelpDir;
import com.quatafen.ecloud.util.ImUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Cipher;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;

public class HdfsConnect {
	/**
	 * Kept after construction because upload and download methods read the dataKey from it on
	 * every call.
	 */
	private HdfsOption option;
	private FileSystem hdfsClient = null;
	/**
	 * Last Path built by getPath, reused when the next requested name equals its URI path.
	 */
	private Path path = null;
	
	/**
	 * Normalized root directory that always starts and ends with "/", e.g. configured "data"
	 * becomes "/data/".
	 */
	private String rootPath;
	
	/**
	 * Absolute path strings already returned or deliberately excluded during one listObjects call;
	 * the helpers check it to avoid duplicates and to skip the prefix folder itself.
	 */
	private List<String> tmpPrefixs = new ArrayList<String>();

	/**
	 * Opens the client at once, so construction throws when the URL is blank or the file system
	 * cannot be reached.
	 */
	public HdfsConnect(HdfsOption opt) throws Exception {
		option = opt;
		String urlName = opt.getUrlName();
		String userName = opt.getUserName();
		String path = opt.getPath();
		init(urlName, userName, path);
	}
	
	/**
	 * Normalizes the root before connecting: null gives "/", "a/b" gives "/a/b/", "/a/b" gives
	 * "/a/b/", and "/a/b/" stays as is.
	 */
	private void init(String urlName, String userName, String hdfsPath) throws Exception {
		if (hdfsPath == null) {
			rootPath = "/";
		} else if (hdfsPath.startsWith("/")) {
			if (hdfsPath.endsWith("/")) {
				rootPath = hdfsPath;
			} else {
				rootPath = hdfsPath + "/";
			}
		} else {
			if (hdfsPath.endsWith("/")) {
				rootPath = "/" + hdfsPath;
			} else {
				rootPath = "/" + hdfsPath + "/";
			}
		}
		String format = "UrlName={0};UserName={1};hdfsPath={2}";
		Logger.info(MessageFormat.format(format, urlName, userName, rootPath));
		// An empty URL would make Hadoop fall back to the local file system.
		if (StringUtils.isSpaceString(urlName)) {
			throw new RQException("urlName " + EcloudMessage.get().getMessage("cloud.isnull"));
		}
		// Hadoop reads HADOOP_USER_NAME when it builds the login user, so these must be set before
		// FileSystem.get; they are JVM-wide system properties and also apply to any other client
		// created later in the process.
		if (userName != null && !userName.trim().isEmpty()) {
			System.setProperty("HADOOP_USER_NAME", userName);
			System.setProperty("user.name", userName);
			System.setProperty("USERNAME", userName);
		}
		Configuration conf = new Configuration();
		hdfsClient = FileSystem.get(new URI(urlName), conf);
	}
	
	public String getRootPath() {
		return rootPath;
	}
	
	public FileSystem getClient(){
		return hdfsClient;
	}
	
	/**
	 * Returns a rooted directory-style name that always ends with "/"; with root "/data/", "x/y"
	 * and "/x/y" both give "/data/x/y/", and "/" gives the root itself.
	 */
	public String getNfsFileName(String path) {
		path = path.replace("\\\\", "/");
		if (path.equals("/")) {
			return rootPath;
		}
		String prefix = path;
		if (!path.startsWith(rootPath)) {
			if (path.startsWith("/")) {
				prefix = rootPath + path.substring(1);
			} else {
				prefix = rootPath + path;
			}
		}
		if (!prefix.endsWith("/")) {
			prefix += "/";
		}
		return prefix;
	}
	
	/**
	 * Null or empty names map to the root; other names are joined with the root. The cache hit
	 * only happens when the caller passes the already-rooted name, since that is what the cached
	 * Path holds. On an exception the error is logged and the previously cached Path, possibly
	 * null, is returned.
	 */
	public Path getPath(String fileName){
		try {
			if (fileName == null || "".equals(fileName)) {
				fileName = "/";
			}
			if( path==null || !path.toUri().getPath().equals(fileName) ){
				if (fileName.equals("/")) {
					path = new Path(rootPath);
				} else {
					fileName = getNameWithRoot(fileName);
					path = new Path(fileName);
				}
			}
		} catch (Exception e) {
			Logger.error("BlobConnect.getBlobContainer: "+e.getMessage());
		}
		return path;
	}

	/**
	 * The rootPath test runs before the leading-slash test so an already-rooted name is not
	 * prefixed twice; with root "/data/": "/" gives "/data/", "/data/a" stays, "/a" and "a" both
	 * give "/data/a".
	 */
	public String getNameWithRoot(String storePath) {
		String sRet = null;
		if (storePath.equals("/")) {
			sRet = rootPath;
		} else if (storePath.startsWith(rootPath)) {
			sRet = storePath;
		} else if (storePath.startsWith("/")) {
			sRet = rootPath + storePath.substring(1);
		} else {
			sRet = rootPath + storePath;
		}
		return sRet;
	}
	
	public boolean createPath(String fileName) throws Exception {
		Path path = getPath(fileName);
		// Hadoop mkdirs also creates missing parents and returns true when the directory already
		// exists.
		return hdfsClient.mkdirs(path);
	}
	
	public boolean deletePath(String storePath) throws Exception {
		Path path = getPath(storePath);
		// The single-argument FileSystem.delete deletes recursively, so a directory goes with all
		// its contents.
		return hdfsClient.delete(path);
	}
	
	/**
	 * A null path yields false instead of reaching exists.
	 */
	public boolean hasPath(Path path) throws Exception{
		if( path==null ){
			return false;
		}
		if(hdfsClient.exists(path)){
			return true;
		}
		return false;
	}
	
	public boolean hasPath(String fileName) throws Exception{
		Path path = getPath(fileName);
		return hasPath(path);
	}
	
	public FileStatus getFileStatus(Path path) throws Exception {
		FileStatus listStatus = hdfsClient.getFileStatus(path);
		return listStatus;
	}
	
	public FileStatus getFileStatus(String fileName) throws Exception{
		return getFileStatus(getPath(fileName));
	}
	
	public long getHdfsFileSize(Path path) throws Exception {
		return getFileStatus(path).getLen();
	}
	
	public long getHdfsFileSize(String storePath) throws Exception {
		Path p = getPath(storePath);
		return getFileStatus(p).getLen();
	}
	
	public long getLastModified(Path path) throws Exception {
		return getFileStatus(path).getModificationTime();
	}
	
	/**
	 * HDFS rename returns false rather than creating a missing destination parent, hence the
	 * mkdirParentPath call first.
	 */
	public boolean rename(String srcFileName, String dstFileName) throws Exception {
		srcFileName = getNameWithRoot(srcFileName);
		dstFileName = getNameWithRoot(dstFileName);
		Path oldPath = new Path(srcFileName);
		Path newPath = new Path(dstFileName);
		// 判断文件目录是否存在
		mkdirParentPath(newPath);
		return hdfsClient.rename(oldPath, newPath);
	}
	
	public List<String> listRootPath(String prefix) throws Exception{
		List<String> ls = new ArrayList<String>();
		List<FileStatus> fs = listRootFileStatus(prefix);
		for(FileStatus f:fs){
			ls.add(f.getPath().getName());
		}
		return ls;
	}
	
	/**
	 * Non-recursive: only directories directly under the root are returned; plain files are
	 * skipped.
	 */
	public List<FileStatus> listRootFileStatus(String prefix) throws Exception {
		List<FileStatus> ls = new ArrayList<FileStatus>();
		Path p = getPath("/");
		String name = null;
		FileStatus[] fs = hdfsClient.listStatus(p);
		for(FileStatus f:fs){
			if( f.isDirectory() ){
				name = f.getPath().toUri().getPath();
				if( prefix!=null && name.contains(prefix) ){
					ls.add(f);
				}else{
					ls.add(f);
				}
			}
		}
		return ls;
	}
	
	/**
	 * Hadoop listFiles yields files only, never directories, and fetches them lazily as the
	 * iterator advances.
	 */
	public RemoteIterator<LocatedFileStatus> listLocalFileStatus(String path, boolean recursive) throws Exception{
		if (path == null) {
			path = "/";
		}
		Path ePath = getPath(path);
		Logger.info("recursive=" + recursive + "; path = " + ePath.toUri().getPath());
		RemoteIterator<LocatedFileStatus> iter = hdfsClient.listFiles(ePath, recursive);
		return iter;
	}
	
	/**
	 * Collects directories only, in pre-order: each directory is followed by its whole subtree
	 * when bDfs is set. Child paths are absolute and already rooted, so getPath leaves them
	 * unchanged on recursion.
	 */
	public List<FileStatus> listSubPath(String pathName, boolean bDfs) throws Exception {
		List<FileStatus> ls = new ArrayList<FileStatus>();
		FileStatus[] listStatus = hdfsClient.listStatus(getPath(pathName));
		String s = null;
		for(FileStatus item:listStatus){
			if( item.isDirectory() ){
				ls.add(item);
				if( bDfs ){
					s = item.getPath().toUri().getPath();
					List<FileStatus> sub = listSubPath(s, bDfs);
					ls.addAll(sub);
				}
			}
		}
		return ls;
	}
	
	/**
	 * Like listSubPath but keeps files too, each directory followed by its contents when bDfs is
	 * set.
	 */
	public List<FileStatus> listFileStatus(String pathName, boolean bDfs) throws Exception{
		List<FileStatus> ls = new ArrayList<FileStatus>();
		FileStatus[] listStatus = hdfsClient.listStatus(getPath(pathName));
		String s = null;
		for(FileStatus item:listStatus){
			ls.add(item);
			if( bDfs && item.isDirectory() ){
				s = item.getPath().toUri().getPath();
				List<FileStatus> sub = listFileStatus(s, bDfs);
				ls.addAll(sub);
			}
		}
		return ls;
	}
	
	public String getCanonicalFileName(String path, Path subPath){
		// replaceFirst treats path as a regular expression; e.g. path "/data/a" and child
		// "/data/a/b.txt" give "b.txt".
		return subPath.toUri().getPath().replaceFirst(path+"/", "");
	}
	
	public String getFileNameWithPath(Path subPath){
		String path = subPath.toUri().getPath();
		// Replaces every occurrence of rootPath, e.g. root "/data/" turns "/data/x.txt" into
		// "/x.txt".
		return path.replace(rootPath, "/");
	}

	/**
	 * Recursive, so names include nested files and directories, all relative to path.
	 */
	public List<String> listFile(String path) throws Exception {
		List<String> ls = new ArrayList<String>();
		List<FileStatus> files = listFileStatus(path, true);
		String name = null;
		for(FileStatus f:files){
			name = getCanonicalFileName(path, f.getPath());
			ls.add(name);
		}
		return ls;
	}
	
	public List<String> listFile(String path, String prefix) throws Exception {
		if( prefix==null ) return listFile(path);
		List<String> ls = new ArrayList<String>();
		List<FileStatus> files = listFileStatus(path, true);
		String name = null;
		for(FileStatus f:files){
			name = getCanonicalFileName(path, f.getPath());
			// Matches the text anywhere in the relative name, not only at its start.
			if( name.contains(prefix) ){
				ls.add(name);
			}
		}
		return ls;
	}
	
	/**
	 * Strips the root, plus the bucket folder when given, and appends "/"; with root "/data/" and
	 * bucket "b", "/data/b/x" becomes "/x/".
	 */
	private String getFileName(FileStatus f, String bucketName){
		String name = f.getPath().toUri().getPath();
		if( bucketName==null || bucketName.isEmpty() ){
			name = name.replace(rootPath, "/");
		}else{
			name = name.replace(rootPath+bucketName+"/", "/");
		}
		return name+"/"; //It is folder
	}
	
	/**
	 * Chooses one of three strategies: regex matching over every folder under the bucket, a
	 * recursive listing, or a single-level listing. Exceptions are logged and whatever was
	 * collected so far is returned.
	 */
	public List<FileStatus> listObjects(ImHelpDir bucketHelpDir, String prefix, String option)
			throws Exception {
		ImHelpDir help = new ImHelpDir(null, prefix, null, option);
		List<FileStatus> res = new ArrayList<FileStatus>();
		try {
			tmpPrefixs.clear();
			
			// Seeds the seen-set with the rooted prefix, trailing slash removed, so the prefix
			// folder itself is never returned.
			if( help.bFullDir_ && help.prefix_!=null ){
				String prefix_ = help.prefix_;
				if( prefix_.endsWith("/") ){
					tmpPrefixs.add(rootPath+prefix_.substring(0, prefix_.length()-1));
				}else{
					tmpPrefixs.add(rootPath+prefix_);
				}
			}
			
			if (help.filekeyPattern_ != null) { // 正则表达式过滤
				String name = null;
				String sFilter = null;
				// Walks every folder under the bucket and tests its "/name/" form; with bIgnore_
				// the name is lowercased before matching.
				List<FileStatus> paths = listSubPath(help.bucketName_, true);
				for (FileStatus f : paths) {
					name = getFileName(f, help.bucketName_);
					sFilter = name;
					if (help.bIgnore_) {
						sFilter = name.toLowerCase();
					}
					if (ImHelpDir.regexPatternOfPath(help.filekeyPattern_, sFilter)) {
						doWork(help, f, name, option, res);
					}
				}
			} else if (help.bDfs_) {
				getObjectDfsTree(help, help.prefix_, option, res);
			} else {
				getObjectDirTree(help, help.prefix_, option, res);
			}

			if (help.bDir_) {
				objectSort(res);
			}
			tmpPrefixs.clear();
		} catch (Exception e) {
			Logger.error("getObjectDir: "+e.getMessage());
		}
		return res;
	}
	
	/**
	 * In directory mode the matched folder is added once and nothing is added when bFullFile_ is
	 * set; otherwise the folder's contents are then listed recursively or one level deep depending
	 * on bDfs_.
	 */
	private void doWork(ImHelpDir help, FileStatus f, String prefix, 
			String option, List<FileStatus> res) throws Exception{
		if( help.bDir_ ){
			if( help.bFullFile_ ){
				return;
			}
			if( !tmpPrefixs.contains(f.getPath().toUri().getPath()) ){
				res.add(f);
				tmpPrefixs.add(f.getPath().toUri().getPath());
			}
		}
		if( help.bDfs_ ){
			getObjectDfsTree(help, prefix, option, res);
		}else{//都作为文件处理
			getObjectDirTree(help, prefix, option, res);
		}
	}
	
	/**
	 * Lists the prefix recursively, then keeps directories only in directory mode or files only
	 * otherwise. With bFullDir_ the result is narrowed to paths containing "/" plus path_.
	 */
	private void getObjectDfsTree(ImHelpDir help, String prefix, String option, List<FileStatus> res) throws Exception {
		String path = prefix;
		String sFilter = help.path_;
		if( help.bFullDir_ ){
			sFilter = "/" + sFilter;
		}
		List<FileStatus> ls = listFileStatus(path, true);
		
		// Recorded so the prefix folder itself is excluded from the results.
		if( prefix!=null && !"/".equals(prefix) ){
			tmpPrefixs.add(prefix);
		}
		
		if( help.bDir_ ){
			if( help.bFullFile_ ){
				return;
			}
			getDirList(ls, tmpPrefixs, res);
		}else{
			getAllList(ls, tmpPrefixs, res);
			if( help.bFullDir_ ){//过滤掉
				String s = null;
				List<FileStatus> list = new ArrayList<FileStatus>();
				for(FileStatus file:res){
					s = file.getPath().toUri().getPath();
					if( s.contains(sFilter) ){
						list.add(file);
					}
				}
				// Replaces res wholesale, so entries added earlier in the same call that lack the
				// filter text are dropped too.
				res.clear();
				res.addAll(list);
				return;
			}
		}
	}
	
	/**
	 * Single-level counterpart of getObjectDfsTree. With bFullFile_ the exact storePath_ is looked
	 * up, and only a file, never a directory, is added; its path is recorded either way.
	 */
	private void getObjectDirTree(ImHelpDir help, String prefix, String option, List<FileStatus> res) throws Exception {
		if( help.bFullFile_ ){ //精确匹配prefix，处理文件夹和文件
			if( help.bDir_ ){
				return;
			}
			if( hasPath(help.storePath_) ){ //路径存在
				FileStatus f = getFileStatus(help.storePath_);
				if( !f.isDirectory() ){
					res.add(f);
				}
				tmpPrefixs.add(f.getPath().toUri().getPath());
			}
		} else {
			List<FileStatus> list = listFileStatus(prefix, false);
			// An empty folder returns before the prefix is recorded.
			if( list.size()<1 ){
				return;
			}
			if( help.bDir_ ){
				getDirList(list, tmpPrefixs, res);
			}else{
				tmpPrefixs.add(prefix);
				getAllList(list, tmpPrefixs, res);
			}
		}
	}
	
	/**
	 * Adds unseen directories and records each in prefixs so later passes skip them.
	 */
	private void getDirList(List<FileStatus> resp, List<String> prefixs, List<FileStatus> res){
		String skey = null;
		for (FileStatus obj:resp) {
			skey = obj.getPath().toUri().getPath();
			if ( obj.isDirectory() && !prefixs.contains(skey) ) {
				res.add(obj);
				prefixs.add(skey);
			}
		}
	}
	
	/**
	 * Adds unseen files, then re-sorts all of res, including entries added by earlier passes.
	 */
	private void getAllList(List<FileStatus> resp, List<String> prefixs, List<FileStatus> res){
		String skey = null;
		for (FileStatus obj:resp) {
			skey = obj.getPath().toUri().getPath();
			if ( !prefixs.contains(skey) && !obj.isDirectory() ) {
				res.add(obj);
				prefixs.add(skey);
			}
		}
		objectSort(res);
	}

	/**
	 * Orders paths by UTF-16 code unit and puts a shorter path first when it is a prefix of the
	 * longer, e.g. "/a" before "/a/b" and "/a/b" before "/ab".
	 */
	public void objectSort(List<FileStatus> res) {
		Collections.sort(res, new Comparator<FileStatus>() {
			@Override
			public int compare(FileStatus o1, FileStatus o2) {
				String path1 = o1.getPath().toUri().getPath();
				String path2 = o2.getPath().toUri().getPath();
				int len = Math.min(path1.length(), path2.length());
				for (int i = 0; i < len; i++) {
					if (path1.charAt(i) > path2.charAt(i)) {
						return 1;
					}
					if (path1.charAt(i) < path2.charAt(i)) {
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

	

	/**
	 * 上传文件或者目录
	 * @param localFile
	 * @param storePath
	 * @return
	 * @throws Exception
	 */
	public boolean upload(File localFile, String storePath) throws Exception {
		boolean bRet = false;
		long nSize = localFile.length();
		// 5242880 bytes is 5 MiB; larger files go through the streaming path.
		if (nSize <= 5242880L) {
			bRet = uploadFile(storePath, localFile.getAbsolutePath());
		} else {
			bRet = uploadFilesByChunk(storePath, localFile);
		}
		return bRet;
	}
	
	/**
	 * 上传文件
	 * 
	 * @param storePath  存储路径
	 * @param localFileName 本地文件
	 * @return
	 * @throws Exception
	 */
	public boolean uploadFile(String storePath, String localFileName)
			throws Exception {
		// With a dataKey the local file is encrypted to "<name>.des" beside it and that file is
		// uploaded, so the size check compares against the encrypted length. On a size mismatch
		// the remote copy is deleted and false is returned.
		String dKey = option.getString("dataKey");
		File localFile = new File(localFileName);
		if (dKey != null && !dKey.isEmpty()) {
			String dstName = localFile.getAbsolutePath() + ".des";
			try (FileInputStream fis = new FileInputStream(localFile); 
					FileOutputStream fos = new FileOutputStream(new File(dstName))) {
				DesUtil.encrypt(fis, fos, dKey, ImUtils.getCacheSystem().getBlockBufferSize());
			}
			localFileName = dstName;
		}
		Path src = new Path(localFileName);
		Path dst = getPath(storePath);
		mkdirParentPath(dst);
		hdfsClient.copyFromLocalFile(src, dst);
		long blobSize = getHdfsFileSize(dst);
		long localSize = new File(localFileName).length();
		boolean bRet = (blobSize == localSize);
		if (!bRet) { // 上传失败
			Logger.warn("upload file false.");
			deletePath(storePath);
		} else {
			Logger.info("upload file ok.");
		}
		return bRet;
	}

	/**
	 * Copies in 1 KB chunks and closes both streams; returns true only when the stored length
	 * equals streamSize. Any exception is logged and yields false.
	 */
	public boolean uploadStream(String storePath, InputStream in, long streamSize){
		try {
			Path path = getPath(storePath);
			mkdirParentPath(path);
	        FSDataOutputStream out = hdfsClient.create(path);
			byte[] data = new byte[1024];
			int read = -1;
			while ((read = in.read(data)) > 0) {
				out.write(data, 0, read);
			}
			out.close();
			in.close();
			long dfsSize = getHdfsFileSize(path);
			if( dfsSize==streamSize ){
				return true;
			}
		} catch (Exception e) {
			Logger.error(e);
		}
		return false;
	}
	
	/**
	 * With a dataKey the buffer is encrypted with the first cached cipher and reassigned, so the
	 * size check uses the encrypted length; on a mismatch the remote file is deleted.
	 */
	public boolean uploadBuffer(String storePath, byte[] buffer) throws Exception {
		String dKey = option.getString("dataKey");
		Path hdfsPath = getPath(storePath);
		mkdirParentPath(hdfsPath);
        FSDataOutputStream out = hdfsClient.create(hdfsPath);
        if( dKey!=null && !dKey.isEmpty() ){
			Cipher[] ciphers = ImUtils.getCacheSystem().getCiphers();
			byte[] buf = ImUtils.encoderBuffer(buffer, ciphers[0]);
			out.write(buf);
			buffer = buf;
		}else{
			out.write(buffer);
		}
		out.close();
		
		long blobSize = getHdfsFileSize(hdfsPath);
		long localSize = buffer.length;
		boolean bRet = (blobSize == localSize);
		if (!bRet) { // 上传失败
			Logger.warn("upload file false.");
			deletePath(storePath);
		} else {
			Logger.info("upload file ok.");
		}
		return bRet;
	}

	/**
	 * 分块上传文件
	 * 
	 * @param storePath  存储路径
	 * @param filePath 本地文件
	 * @return
	 * @throws Exception
	 */
	public boolean uploadFilesByChunk(String storePath, File filePath) throws Exception {
		boolean bRet = false;
		String sOutTmp = null;
		InputStream stream = new FileInputStream(filePath);
		if( !StringUtils.isSpaceString(option.getString("dataKey")) ){
			sOutTmp = ImUtils.getDataOutFullFile(option.getType(), storePath) + ".des";
			OutputStream out = new FileOutputStream(sOutTmp);
			DesUtil.encrypt(stream, out, option.getString("dataKey"), ImUtils.getCacheSystem().getBlockBufferSize());
			out.close();
			stream = new FileInputStream(sOutTmp);
		}
		bRet = uploadStream(storePath, stream, sOutTmp!=null ? new File(sOutTmp).length() : filePath.length());
		if ( !bRet ) { // 传输失败
        	throw new RQException(filePath.getCanonicalPath() + " upload false.");
        }
		if( sOutTmp!=null ){
			File f = new File(sOutTmp);
			f.delete();
		}
		return bRet;
	}

	public boolean download(String storePath, File localFile, boolean bAppend) throws Exception {
		boolean bRet = false;
		// The stored size is fetched first, so a missing path throws before any local file is
		// opened.
		long filesize = getHdfsFileSize(storePath);
		if (filesize < 5 * 1024 * 1024) { // 下载到文件[加密也小于流大小，不需处理]
			bRet = downloadFile(storePath, localFile, bAppend);
		} else { // 下载流
			bRet = downloadFile(storePath, localFile, bAppend);
		}
		return bRet;
	}
	
	/**
	 * 下载一个文件
	 * 
	 * @param storePath  存储文件路径
	 * @param localFilePath  本地文件路径
	 * @throws Exception
	 */
	private boolean downloadFile(String storePath, String localFilePath) throws Exception {
		return downloadFile(storePath, new File(localFilePath), false);
	}

	/**
	 * bAppend writes after existing local content. If decryption fails, both streams are closed,
	 * the local file is deleted, even in append mode, and false is returned; plain copies use 64
	 * KB reads.
	 */
	private boolean downloadFile(String storePath, File localFile, boolean bAppend) throws Exception {
		boolean bRet = false;
		InputStream fin = hdfsClient.open(getPath(storePath));
		if (fin == null) {
            throw new Exception(storePath+" "+ EcloudMessage.get().getMessage("cloud.isnull"));
        }
		String dKey = option.getString("dataKey");
		FileOutputStream fos = new FileOutputStream(localFile, bAppend);
		if (dKey != null && !dKey.isEmpty()) {
			try {
				DesUtil.decrypt(fin, fos, dKey, ImUtils.getCacheSystem().getBlockBufferSize());
            } catch (Exception e) {
                fin.close();
                fos.close();
                localFile.delete();
                Logger.error("decrypt:: "+e.getMessage());
                return false;
            }
		} else {
		  int read_len = 0;
		  byte[] read_buf = new byte[65536];
		  while ((read_len = fin.read(read_buf)) > 0) {
		      fos.write(read_buf, 0, read_len);
		  }
		}
		fin.close();
		fos.close();
		bRet = true;
		return bRet;
	}
	
	/**
	 * Returns an open stream that the caller must close.
	 */
	public FSDataInputStream getFSDataInputStream(String storePath) throws IOException{
		return hdfsClient.open(getPath(storePath));
	}
	
	/**
	 * Keeps reading until the stream ends or bufSize bytes are in; e.g. bufSize 100 and a first
	 * read of 60 make the next read ask for 40 at offset 60. A request for 0 bytes returns 0 and
	 * ends the loop.
	 */
	public void downloadBuffer(FSDataInputStream fin, byte[] buffer, int bufSize) throws Exception {
		int nRead = 0;
		int part = bufSize;
		int read = fin.read(buffer);
		while (read > 0) {
			part -= read;
			nRead += read;
			read = fin.read(buffer, nRead, part);
		}

		String dKey = option.getString("dataKey");
		if (dKey != null && !dKey.isEmpty()) {
			try {
				buffer = DesUtil.decrypt(buffer, dKey);
			} catch (Exception e) {
				Logger.error("decrypt:: " + e.getMessage());
			}
		}
	}
	
	public void downloadBuffer(String storePath, long start, byte[] buffer, int bufSize) throws Exception {
		long fileSize = getHdfsFileSize(storePath);
		// A start past the end logs and returns with the buffer untouched; start equal to the size
		// is allowed and reads nothing.
		if( start>fileSize ){
			Logger.error("downloadBuffer fileSize="+fileSize+" less than start="+start);
			return;
		}
		
		FSDataInputStream fin = hdfsClient.open(getPath(storePath));
		if (fin == null) {
	         throw new Exception(storePath+" "+EcloudMessage.get().getMessage("cloud.isnull"));
	    }
		long nSkip = start;
		// skip may move fewer bytes than asked, so it repeats until start is reached or a call
		// makes no progress.
		long off = fin.skip(nSkip);
		nSkip -= off;
		while( nSkip>0 ){
			off = fin.skip(nSkip);
			if( off<=0 ){
				break;
			}
			nSkip -= off;
		}
		
		int nRead = 0;
		int part = bufSize;
		int read = fin.read(buffer);
		while (read > 0) {
			part -= read;
			nRead += read;
			read = fin.read(buffer, nRead, part);
		}
		fin.close();
		
		String dKey = option.getString("dataKey");
		if (dKey != null && !dKey.isEmpty()) {
			try {
				byte[] dec = DesUtil.decrypt(buffer, dKey);
				// Decrypted bytes are copied into the caller's array, truncated to its length,
				// because only that array is visible to the caller.
				System.arraycopy(dec, 0, buffer, 0, Math.min(dec.length, buffer.length));
			} catch (Exception e) {
				Logger.error("decrypt:: " + e.getMessage());
			}
		}
	}

	public void close() throws IOException {
		// FileSystem.get hands out cached instances keyed by scheme, authority and user, so
		// closing here also closes that instance for other holders in the JVM. Nulling the field
		// makes a second close do nothing.
		if( hdfsClient!=null ){
			hdfsClient.close();
			hdfsClient = null;
		}
	}
	
	/**
	 * Errors are logged rather than thrown, so the write that follows is what reports a failure.
	 */
	private void mkdirParentPath(Path dst){
		try {
			if (!hdfsClient.exists(dst.getParent())) {
				hdfsClient.mkdirs(dst.getParent());
			}
		} catch (Exception e) {
			Logger.error("hdfs mkdirs: "+e);
		}
	}

}
