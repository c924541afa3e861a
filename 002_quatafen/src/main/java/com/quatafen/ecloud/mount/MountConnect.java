/*
 * Maps logical store paths onto a local directory tree and provides listing, upload, download and
 * delete operations over it. Every path is resolved through getNfsFileName against rootPath, which
 * init fixes from the option's path. Uploads and downloads stream bytes between local files,
 * buffers or streams and files under that root, encrypting or decrypting with DES whenever the
 * option carries a non-empty "dataKey". The listObjects family shares the tmpPrefixs list to
 * remember paths already emitted, clearing it at the start and end of each listObjects call.
 */
package com.quatafen.ecloud.mount;

import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.DesUtil;
import com.quatafen.ecloud.util.ImHelpDir;
import com.quatafen.ecloud.util.ImUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class MountConnect {
	/**
	 * Source of credentials, the root path and the "dataKey" option that switches every transfer
	 * between plain copying and DES encryption.
	 */
	private MountOption option;
	private File rootDir = null;
	/**
	 * Always ends with "/", so it can be concatenated directly with relative names and stripped as
	 * a prefix.
	 */
	private String rootPath;
	/**
	 * Forward-slash absolute paths already added to a result, plus the listed prefix itself, so
	 * the listObjects helpers emit each entry only once.
	 */
	private List<String> tmpPrefixs = new ArrayList<String>();

	public MountConnect(MountOption opt) throws Exception {
		option = opt;
		String accountName = opt.getUserName();
		String accountKey = opt.getPasswd();
		String localPath = opt.getPath();
		init(accountName, accountKey, localPath);
	}

	/**
	 * Normalises rootPath with a trailing slash, for example "/data" becomes "/data/". It requires
	 * the root directory to exist and throws RQException otherwise. The password is masked before
	 * logging.
	 */
	private void init(String userName, String passwd, String localPath) throws Exception {
		if (localPath == null) {
			rootPath = "/";
		} else {
			if (localPath.endsWith("/")) {
				rootPath = localPath;
			} else {
				rootPath = localPath + "/";
			}
		}
		String format = "userName=%s;passwd=%s;localPath=%s";
		Logger.info(String.format(format, userName, "******", localPath));
		rootDir = new File(localPath);
		if (!rootDir.exists()) {
			throw new RQException(localPath + " is not existed.");
		}
	}

	public String getRootPath() {
		return rootPath;
	}

	public File getRootDir() {
		return rootDir;
	}

	/**
	 * Resolves a store path to an absolute path with a trailing slash. With rootPath "/data/",
	 * "/a/b" and "a/b" both give "/data/a/b/", a path already starting with "/data/" is kept, and
	 * "/" gives rootPath. The replace is literal, so only doubled backslashes become "/".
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
	 * Like getNfsFileName but always prepends rootPath, even to a path that already starts with
	 * it; with rootPath "/data/", "x" and "/x" both give "/data/x/".
	 */
	public String getPathEx(String path) {
		if (path.equals("/")) {
			return rootPath;
		}
		String prefix = path;
		if (prefix.startsWith("/")) {
			prefix = rootPath + prefix.substring(1);
		} else {
			prefix = rootPath + prefix;
		}
		if (!prefix.endsWith("/")) {
			prefix += "/";
		}
		return prefix;
	}

	/**
	 * Turns an absolute file path into a name relative to a store directory. With rootPath
	 * "/data/", fileName "/data/a/b.txt" and path "a" give prefix "/data/a/" and result "b.txt".
	 * Because getPathEx always prefixes rootPath, the result lies under rootPath unless rootPath
	 * is "/".
	 */
	public String getCanonicalFileName(String fileName, String path) {
		String tmp = null, prefix = null;
		path = getPathEx(path);
		if (path.equals("/")) {
			prefix = rootPath;
		} else {
			if (path.startsWith(rootPath)) {
				prefix = path;
			} else {
				if (path.startsWith("/")) {
					prefix = rootPath + path.substring(1);
				} else {
					prefix = rootPath + path;
				}
			}
		}

		tmp = fileName.replaceAll("\\\\", "/");
		// Removes every occurrence of the prefix, not only the leading one.
		tmp = tmp.replace(prefix, "");

		return tmp;
	}

	/**
	 * java.io.File drops the trailing slash that getNfsFileName adds, so the returned path matches
	 * the form produced by listFiles.
	 */
	public File getNfsFile(String fileName) {
		String nfsFile = getNfsFileName(fileName);
		return new File(nfsFile);
	}

	public boolean createPath(String storePath) throws Exception {
		File nfsFile = getNfsFile(storePath);
		// mkdirs returns false when the directory already exists, as well as on failure.
		return nfsFile.mkdirs();
	}

	public void deleteFile(String fileName) throws Exception {
		File nfsFile = getNfsFile(fileName);
		if (!nfsFile.delete()) {
			Logger.error(fileName + " is deleted false.");
		}
	}

	public boolean hasFile(String fileName) throws Exception {
		File nfsFile = getNfsFile(fileName);
		return nfsFile.exists();
	}

	/**
	 * Both branches add the same value, so every subdirectory directly under the root is returned
	 * as a name relative to rootPath, and plain files are skipped.
	 */
	public List<String> listRootPath(String prefix) throws Exception {
		List<String> ls = new ArrayList<String>();
		File nfsFile = getNfsFile("/");
		for (File f : nfsFile.listFiles()) {
			if (f.isDirectory()) {
				if (prefix == null || !f.getPath().contains(prefix)) {
					ls.add(getCanonicalFileName(f.getPath(), "/"));
				} else {
					ls.add(getCanonicalFileName(f.getPath(), "/"));
				}
			}
		}
		return ls;
	}

	/**
	 * Returns only the direct subdirectories of the resolved path; a null path means the root.
	 */
	public List<File> listNfsPath(String path) throws Exception {
		List<File> ls = new ArrayList<File>();
		if (path == null) {
			path = "/";
		}
		File nfsFile = getNfsFile(path);
		File[] list = nfsFile.listFiles();
		for (File file : list) {
			if (file.isDirectory()) {
				ls.add(file);
			}
		}
		return ls;
	}

	/**
	 * Collects directories in pre-order: each directory is followed by its descendants when bDfs
	 * is true. The recursive call passes the child's forward-slash path, which getNfsFileName
	 * keeps unchanged while it still begins with rootPath.
	 */
	public List<File> listSubNfsPath(String path, boolean bDfs) throws Exception {
		if (path == null || path.isEmpty()) {
			path = "/";
		}
		String tmp = null;
		List<File> ls = new ArrayList<File>();
		File nfsFile = getNfsFile(path);
		File[] list = nfsFile.listFiles();
		List<File> sub = null;
		for (File file : list) {
			if (file.isDirectory()) {
				ls.add(file);
				tmp = file.getPath().replaceAll("\\\\", "/");
				tmp = tmp.replaceFirst(Pattern.quote(rootPath + "/"), "");
				if (bDfs) {
					sub = listSubNfsPath(tmp, bDfs);
					ls.addAll(sub);
				}
			}
		}
		return ls;
	}

	/**
	 * Returns the files and directories under path, recursing when bDfs is true, sorted by File's
	 * natural ordering. A non-root path that fails isCaseMatch yields an empty list rather than an
	 * exception.
	 */
	public List<File> listNfsFile(String path, boolean bDfs) throws Exception {
		List<File> ls = new ArrayList<File>();
		if (path == null) {
			path = "/";
		}
		if (!path.equals("/")) {
			// Leading and trailing slashes are stripped so the last segment compared in
			// isCaseMatch is the bare name.
			String fileName = path;
			if (fileName.startsWith("/")) {
				fileName = fileName.substring(1);
			}
			if (fileName.endsWith("/")) {
				fileName = fileName.substring(0, fileName.length() - 1);
			}
			if (!isCaseMatch(fileName)) {
				return ls;
			}
		}

		listNfsFile(path, ls, bDfs);
		Collections.sort(ls);
		
		return ls;
	}

	/**
	 * Requires the path to exist and its parent to list a name that ends with the last segment,
	 * compared case-sensitively. On a case-insensitive file system, "dir/Foo" exists when the
	 * entry is "foo", but "foo" does not end with "Foo", so the check returns false.
	 */
	private boolean isCaseMatch(String path) {
		File nfsFile = getNfsFile(path);
		if (!nfsFile.exists()) {
			return false;
		}
		File parent = nfsFile.getParentFile();
		String tmp = path;
		if (path.contains("/")) {
			tmp = path.substring(path.lastIndexOf("/") + 1);
		}
		final String filter = tmp;
		File[] nFiles = parent.listFiles((File file, String name) -> name.endsWith(filter));

		if (nFiles.length > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Recursive worker that appends each entry before its children, giving pre-order. A path that
	 * is missing or not a listable directory adds nothing. Child paths are built relative to the
	 * root, so the recursive call resolves them through getNfsFile again.
	 */
	private void listNfsFile(String path, List<File> ls, boolean bDfs) throws Exception {
		File nfsFile = getNfsFile(path);

		if (!nfsFile.exists()) {
			return;
		}

		File[] nFiles = nfsFile.listFiles();
		if (nFiles == null) {
			return;
		}

		for (File file : nFiles) {
			ls.add(file);
			if (file.isDirectory() && bDfs) {
				// At the root the child name alone is passed, which avoids a leading "/" followed
				// by another slash.
				if (path.equals("/")) {
					listNfsFile(file.getName(), ls, bDfs);
				} else {
					listNfsFile(path + "/" + file.getName(), ls, bDfs);
				}
			}
		}
	}

	/**
	 * Recursive listing converted to names relative to path; for path "a" and file
	 * "/data/a/x/y.txt" the entry is "x/y.txt".
	 */
	public List<String> listFile(String path) throws Exception {
		List<String> ls = new ArrayList<String>();
		List<File> files = listNfsFile(path, true);
		for (File f : files) {
			String s = getCanonicalFileName(f.getPath(), path);
			ls.add(s);
		}
		return ls;
	}

	/**
	 * Filters the relative names from listFile(path) by a leading prefix; a null, blank or empty
	 * result returns the unfiltered list.
	 */
	public List<String> listFile(String path, String prefix) throws Exception {
		List<String> files = listFile(path);
		if (prefix == null || prefix.trim().isEmpty() || files.isEmpty()) {
			return files;
		}
		List<String> ls = new ArrayList<String>();
		for (String s : files) {
			if (s.startsWith(prefix)) {
				ls.add(s);
			}
		}
		return ls;
	}

	/**
	 * Builds a slash-delimited key with a leading and trailing "/". With rootPath "/data/" and
	 * bucket "b", "/data/b/x/y" becomes "/x/y/"; without a bucket, "/data/x" becomes "/x/".
	 */
	private String getFileName(File f, String bucketName) {
		String name = f.getPath();
		name = name.replaceAll("\\\\", "/");
		if (bucketName == null || bucketName.isEmpty()) {
			name = name.replace(rootPath, "/");
		} else {
			name = name.replace(rootPath + bucketName + "/", "/");
		}
		return name + "/";
	}

	/**
	 * Chooses a listing strategy from the ImHelpDir parsed from prefix and option: a regex over
	 * bucket subdirectories, a recursive tree, or a single directory level. Any exception is
	 * logged and the entries gathered so far are returned.
	 */
	public List<File> listObjects(ImHelpDir bucketHelpDir, String prefix, String option) throws Exception {
		ImHelpDir help = new ImHelpDir(null, prefix, null, option);
		List<File> res = new ArrayList<File>();
		try {
			tmpPrefixs.clear();

			// The full directory prefix is recorded without its trailing slash so that it matches
			// File.getPath and the directory itself is not returned as an entry.
			if (help.bFullDir_ && help.prefix_ != null) {
				String prefix_ = help.prefix_;
				if (prefix_.endsWith("/")) {
					tmpPrefixs.add(rootPath + prefix_.substring(0, prefix_.length() - 1));
				} else {
					tmpPrefixs.add(rootPath + prefix_);
				}
			}
			if (help.filekeyPattern_ != null) {
				// regexPattern
				String name = null;
				String sFilter = null;
				// Each bucket subdirectory is tested by its directory name, lowercased when
				// bIgnore_ is set, and matching ones are listed through doWork.
				List<File> paths = listSubNfsPath(help.bucketName_, true);
				for (File f : paths) {
					name = getFileName(f, help.bucketName_);
					sFilter = name;
					if (help.bIgnore_) {
						sFilter = name.toLowerCase();
					}
					sFilter = ImHelpDir.getDirName(sFilter);
					if (sFilter == null) {
						continue;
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

			// Directory results are sorted once here; file results are sorted inside getAllList.
			if (help.bDir_) {
				objectSort(res);
			}
			tmpPrefixs.clear();
		} catch (Exception e) {
			Logger.error("getObjectDir: " + e.getMessage());
		}
		return res;
	}

	/**
	 * In directory mode the matched directory itself is added first, at most once, unless
	 * bFullFile_ excludes directories entirely. The listing then continues below it using the
	 * slash-wrapped key from getFileName as the prefix.
	 */
	private void doWork(ImHelpDir help, File f, String prefix, String option, List<File> res) throws Exception {
		if (help.bDir_) {
			if (help.bFullFile_) {
				return;
			}
			String tmp = f.getAbsolutePath().replaceAll("\\\\", "/");
			if (!tmpPrefixs.contains(tmp)) {
				res.add(f);
				tmpPrefixs.add(tmp);
			}
		}
		if (help.bDfs_) {
			getObjectDfsTree(help, prefix, option, res);
		} else {
			getObjectDirTree(help, prefix, option, res);
		}
	}

	/**
	 * Lists everything under prefix recursively and records the prefix so that it is skipped. In
	 * directory mode only directories are kept, and only when bFullFile_ is not set. Otherwise
	 * plain files are kept.
	 */
	private void getObjectDfsTree(ImHelpDir help, String prefix, String option, List<File> res) throws Exception {
		String path = prefix;
		String sFilter = help.path_;
		if (help.bFullDir_) {
			sFilter = "/" + sFilter;
		}
		List<File> ls = listNfsFile(path, true);
		if (prefix != null) {
			tmpPrefixs.add(rootPath + prefix);
		}
		if (help.bDir_) {
			if (!help.bFullFile_) {
				getDirList(ls, tmpPrefixs, res);
			}
		} else {
			getAllList(ls, tmpPrefixs, res);
			// The filter runs over the whole res, including entries from earlier doWork calls, and
			// keeps only paths containing "/" plus path_.
			if (help.bFullDir_) {
				String s = null;
				List<File> list = new ArrayList<File>();
				for (File file : res) {
					s = file.getPath().replaceAll("\\\\", "/");
					if (s.contains(sFilter)) {
						list.add(file);
					}
				}
				res.clear();
				res.addAll(list);
				return;
			}
		}
	}

	/**
	 * Non-recursive counterpart. With bFullFile_, only the single store path is considered, and it
	 * is returned only when it is a regular file. Otherwise one directory level under prefix is
	 * listed.
	 */
	private void getObjectDirTree(ImHelpDir help, String prefix, String option, List<File> res) throws Exception {

		if (help.bFullFile_) {
			if (help.bDir_) {
				return;
			}
			if (hasFile(help.storePath_)) {
				File f = getNfsFile(help.storePath_);
				if (!f.isDirectory()) {
					res.add(f);
				}
				String skey = f.getPath().replaceAll("\\\\", "/");
				// The key is recorded even when the entry is a directory and not added to res.
				tmpPrefixs.add(skey);
			}
		} else {
			List<File> list = listNfsFile(prefix, false);
			if (list.size() < 1) {
				return;
			}
			if (help.bDir_) {
				getDirList(list, tmpPrefixs, res);
			} else {
				tmpPrefixs.add(rootPath + prefix);
				getAllList(list, tmpPrefixs, res);
			}
		}
	}

	/**
	 * Appends directories not yet in prefixs and records them, so repeated calls with overlapping
	 * listings add each directory once.
	 */
	private void getDirList(List<File> resp, List<String> prefixs, List<File> res) {
		String skey = null;
		for (File obj : resp) {
			skey = obj.getPath().replaceAll("\\\\", "/");
			if (obj.isDirectory() && !prefixs.contains(skey)) {
				res.add(obj);
				prefixs.add(skey);
			}
		}
	}

	/**
	 * Appends regular files not yet in prefixs and records them. The whole result is re-sorted on
	 * every call.
	 */
	private void getAllList(List<File> resp, List<String> prefixs, List<File> res) {
		String skey = null;
		for (File obj : resp) {
			skey = obj.getPath().replaceAll("\\\\", "/");
			if (prefixs.contains(skey))
				continue;
			if (!obj.isDirectory()) {
				res.add(obj);
				prefixs.add(skey);
			}
		}
		objectSort(res);
	}

	/**
	 * Orders paths by comparing characters one at a time by their UTF-16 values; when one path is
	 * a prefix of the other, the shorter one sorts first, so "/a" precedes "/a/b".
	 */
	public void objectSort(List<File> res) {
		// 利用Collections.sort方法排序
		Collections.sort(res, new Comparator<File>() {
			public int compare(File o1, File o2) {
				String path1 = o1.getPath();
				String path2 = o2.getPath();
				int len = Math.min(path1.length(), path2.length());
				for (int i = 0; i < len; i++) {
					if (path1.charAt(i) > path2.charAt(i)) {
						return 1;
					} else if (path1.charAt(i) < path2.charAt(i)) {
						return -1;
					}
				}
				if (path1.length() > path2.length()) {
					return 1;
				} else {
					return -1;
				}
			}
		});
	}

	public boolean upload(File localFile, String storePath) throws Exception {
		boolean bOk = false;
		long nSize = localFile.length();
		// The threshold is 5,242,880 bytes: a file of exactly 5 MiB goes through uploadFile, and a
		// larger one goes through uploadFilesByChunk.
		if (nSize <= 5 * 1024 * 1024) {
			bOk = uploadFile(storePath, localFile);
		} else {
			bOk = uploadFilesByChunk(storePath, localFile);
		}

		return bOk;
	}

	/**
	 * 流写入文件(有dataKey时以DES加密，长度按PKCS5补齐)，文件长度与之一致时返回true
	 */
	public boolean upload(InputStream is, long contentLength, String storePath) throws Exception {
		String dKey = option.getString("dataKey");
		if (dKey != null && !dKey.isEmpty()) {
			is = new CipherInputStream(is, ImUtils.getCacheSystem().getCiphers()[0]);
			// PKCS5 padding always adds 1 to 8 bytes, so 20 bytes become 24 and 16 bytes also
			// become 24. The stored length is compared with this padded figure.
			contentLength = (contentLength / 8 + 1) * 8;
		}
		File nfsFile = uploadFileToNfs(storePath, is);
		return nfsFile != null && nfsFile.length() == contentLength;
	}

	/**
	 * Takes ownership of inputStream and closes it in all cases. Parent directories are created
	 * and any existing target is deleted before copying in 1 KiB blocks. Errors are logged rather
	 * than thrown, so callers detect partial writes by comparing lengths. The result is null only
	 * if resolving the path failed.
	 */
	private File uploadFileToNfs(String storePath, InputStream inputStream) {
		File nfsFile = null;
		OutputStream outputStream = null;
		try {
			nfsFile = getNfsFile(storePath);
			ImUtils.mkdirPath(nfsFile.getParent());
			if (nfsFile.exists()) {
				nfsFile.delete();
			}
			outputStream = new BufferedOutputStream(new FileOutputStream(nfsFile));
			int nRead = 0;
			byte[] buffer = new byte[1024];
			while ((nRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, nRead);
			}
		} catch (Exception ex) {
			Logger.error(ex);
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ex) {
				Logger.error(ex);
			}
		}
		return nfsFile;
	}

	private File uploadFileToNfs(String storePath, File localFile) throws Exception {
		InputStream inputStream = new BufferedInputStream(new FileInputStream(localFile));
		File nfsFile = uploadFileToNfs(storePath, inputStream);
		if (nfsFile == null) {
			throw new RQException(localFile + " upload false.");
		}
		return nfsFile;
	}
	
	/**
	 * Copies srcFile over dstFile, truncating it, and returns true only when the whole copy
	 * finished without an IOException.
	 */
	public boolean copyNfs3File(File srcFile, File dstFile) {
		boolean bRet = false;
		InputStream inputStream = null; 
		OutputStream outputStream = null;
		try {
			inputStream = new BufferedInputStream(new FileInputStream(srcFile));
			outputStream = new BufferedOutputStream(new FileOutputStream(dstFile));
			int nRead = 0;
			byte[] buffer = new byte[1024];
			while ((nRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, nRead);
			}
			bRet = true;
		} catch (IOException ex) {
			Logger.error(ex);
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ex) {
				Logger.error(ex);
			}
		}
		
		return bRet;			
	}

	/**
	 * Stores the local file under its bare name directly at the root.
	 */
	public File uploadFile(String path) throws Exception {
		File localFile = new File(path);
		String sFileName = localFile.getName();
		File nfsFile = uploadFileToNfs(sFileName, localFile);
		if (nfsFile == null) {
			throw new RQException(path + " upload false.");
		}
		return nfsFile;
	}

	public boolean uploadFile(String storePath, File localFile) throws Exception {
		String dstName = null;
		String dKey = option.getString("dataKey");
		// The encrypted copy is written next to the source with a ".des" suffix and uploaded in
		// place of it.
		if (dKey != null && !dKey.isEmpty()) {
			dstName = localFile.getAbsolutePath() + ".des";
			try (FileInputStream fis = new FileInputStream(localFile); FileOutputStream fos = new FileOutputStream(new File(dstName))) {
				DesUtil.encrypt(fis, fos, dKey, ImUtils.getCacheSystem().getBlockBufferSize());
			}

			localFile = new File(dstName);
		}
		File nfsFile = uploadFileToNfs(storePath, localFile);
		if (nfsFile == null) {
			throw new RQException(localFile.getAbsolutePath() + " upload false.");
		}
		long blobSize = nfsFile.length();
		// Both sizes are read before the temporary file is deleted; afterwards its length would
		// read as 0 and the check would fail.
		long localSize = localFile.length();
		if (dstName != null) {
			new File(dstName).delete();
		}

		boolean bRet = (blobSize == localSize);
		if (!bRet) {
			Logger.warn(localFile.getAbsolutePath() + " upload file false.");
			// On a size mismatch the partial stored file is removed, so only complete uploads
			// remain.
			nfsFile.delete();
		} else {
			Logger.info(localFile.getAbsolutePath() + " upload file ok.");
		}
		return bRet;
	}

	/**
	 * Writes the whole buffer to the resolved file, encrypted with the first cached cipher when a
	 * dataKey is set. Success means the stored length equals the length of the bytes actually
	 * written, encrypted or not.
	 */
	public boolean uploadBuffer(String storePath, byte[] buffer) throws Exception {
		String dKey = option.getString("dataKey");
		File nfsFile = getNfsFile(storePath);
		OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(nfsFile));
		if (dKey != null && !dKey.isEmpty()) {
			Cipher[] ciphers = ImUtils.getCacheSystem().getCiphers();
			buffer = ImUtils.encoderBuffer(buffer, ciphers[0]);
		}
		outputStream.write(buffer);
		outputStream.close();

		long blobSize = nfsFile.length();
		long localSize = buffer.length;

		boolean bRet = (blobSize == localSize);
		if (!bRet) {
			Logger.warn("upload file false.");
			nfsFile.delete();
		} else {
			Logger.info("upload file ok.");
		}

		return bRet;
	}

	public boolean uploadFilesByChunk(String storePath, File filePath) throws Exception {
		boolean bRet = false;
		String sOutTmp = null;
		InputStream stream = new FileInputStream(filePath);

		// The encrypted temporary file is placed at a location derived from the option type and
		// storePath, and its size becomes the expected stored size.
		if (!StringUtils.isSpaceString(option.getString("dataKey"))) {
			sOutTmp = ImUtils.getDataOutFullFile(option.getType(), storePath) + ".des";
			OutputStream out = new FileOutputStream(sOutTmp);
			DesUtil.encrypt(stream, out, option.getString("dataKey"), ImUtils.getCacheSystem().getBlockBufferSize());
			out.close();
			filePath = new File(sOutTmp);
			stream = new FileInputStream(filePath);
		}

		long localSize = filePath.length();
		// uploadFileToNfs closes the stream it receives.
		File nfsFile = uploadFileToNfs(storePath, stream);
		if (nfsFile == null) {
			throw new RQException(filePath.getCanonicalPath() + " upload false.");
		}

		if (sOutTmp != null) {
			File f = new File(sOutTmp);
			f.delete();
		}

		long blobSize = nfsFile.length();
		bRet = (blobSize == localSize);
		if (!bRet) {
			Logger.warn("uploadChunk file false.");
			nfsFile.delete();
		} else {
			Logger.info("uploadChunk file ok.");
		}

		return bRet;
	}

	/**
	 * A missing store file has length 0 and takes the first branch. Files of 5 MiB or more are
	 * always written with bAppend false, which overwrites the local file.
	 */
	public boolean download(String storePath, File localFile, boolean bAppend) throws Exception {
		boolean bRet = false;
		long filesize = getNfsFile(storePath).length();
		if (filesize < 5 * 1024 * 1024) {
			bRet = downloadFiles(storePath, localFile, bAppend);
		} else {
			bRet = downloadFiles(storePath, localFile, false);
		}
		return bRet;
	}

	/**
	 * Copies or decrypts the store file into localFile. If decryption fails, the partial local
	 * file is deleted. Errors are logged, and the resolved File is returned regardless.
	 */
	private File downLoadFileFromNfs(String storePath, File localFile) {
		File nfsFile = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			nfsFile = getNfsFile(storePath);
			inputStream = new BufferedInputStream(new FileInputStream(nfsFile));
			outputStream = new BufferedOutputStream(new FileOutputStream(localFile));
			String dKey = option.getString("dataKey");
			if (dKey == null || dKey.isEmpty()) {
				int nRead = 0;
				byte[] buffer = new byte[1024];
				while ((nRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, nRead);
				}
			} else {
				try {
					DesUtil.decrypt(inputStream, outputStream, dKey, ImUtils.getCacheSystem().getBlockBufferSize());
				} catch (Exception e) {
					localFile.delete();
					Logger.error("decrypt:: " + e.getMessage());
				}
			}
		} catch (IOException ex) {
			Logger.error(ex);
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
				Logger.error(e.getMessage());
			}
		}
		return nfsFile;
	}

	/**
	 * Looks the file up at the root by the local file's bare name.
	 */
	private File downLoadFile(String localFileName) throws Exception {
		File localFile = new File(localFileName);
		String sFileName = localFile.getName();
		File nfsFile = downLoadFileFromNfs(sFileName, localFile);
		if (nfsFile == null) {
			throw new RQException(localFileName + " download false.");
		}
		return nfsFile;
	}

	private InputStream getInputStream(File nfsFile) throws IOException {
		InputStream fin = new BufferedInputStream(new FileInputStream(nfsFile));
		return fin;
	}

	/**
	 * Opens the store file read-only; the caller must close it.
	 */
	public RandomAccessFile getRandomAccessFile(File nfsFile) throws IOException {
		RandomAccessFile fin = new RandomAccessFile(nfsFile, "r");
		return fin;
	}

	/**
	 * A missing store file surfaces as FileNotFoundException from getInputStream. The method
	 * returns false only when decryption fails, after deleting localFile; I/O errors propagate.
	 */
	public boolean downloadFiles(String storePath, File localFile, boolean bAppend) throws Exception {
		boolean bRet = true;
		File nfsFile = getNfsFile(storePath);
		InputStream fin = getInputStream(nfsFile);
		if (fin == null) {
			throw new Exception("BlobObject " + EcloudMessage.get().getMessage("cloud.isnull"));
		}
		String dKey = option.getString("dataKey");
		FileOutputStream fos = new FileOutputStream(localFile, bAppend);

		if (dKey == null || dKey.isEmpty()) {
			int read_len = 0;
			byte[] read_buf = new byte[64 * 1024];
			while ((read_len = fin.read(read_buf)) > 0) {
				fos.write(read_buf, 0, read_len);
			}
		} else {
			try {
				DesUtil.decrypt(fin, fos, dKey, ImUtils.getCacheSystem().getBlockBufferSize());
			} catch (Exception e) {
				localFile.delete();
				Logger.error("decrypt:: " + e.getMessage());
				bRet = false;
			}
		}
		fin.close();
		fos.close();
		return bRet;
	}

	/**
	 * Fills buffer from byte offset start of the store file. When start is beyond the file size,
	 * the error is logged and the buffer is left untouched. When start equals the size, nothing is
	 * read.
	 */
	public void downloadBuffer(String storePath, long start, byte[] buffer, int bufSize) throws Exception {
		long fileSize = getNfsFile(storePath).length();
		if (start > fileSize) {
			Logger.error("downloadBuffer fileSize=" + fileSize + " less than start=" + start);
			return;
		}
		File nfsFile = getNfsFile(storePath);
		InputStream fin = getInputStream(nfsFile);
		if (fin == null) {
			throw new Exception(storePath + " " + EcloudMessage.get().getMessage("cloud.isnull"));
		}

		long nSkip = start, off = 0;
		// skip may move fewer bytes than requested, so it is repeated until the offset is reached
		// or no progress is made.
		off = fin.skip(nSkip);
		nSkip -= off;
		while (nSkip > 0) {
			off = fin.skip(nSkip);
			if (off <= 0)
				break;
			nSkip -= off;
		}

		// start to read
		int nRead = 0;
		int part = bufSize;

		// The loop accumulates partial reads; with bufSize 100 and a first read of 60, the next
		// call is read(buffer, 60, 40). Once part reaches 0, read returns 0 and ends the loop.
		int read = fin.read(buffer);
		while (read > 0) {
			part -= read;
			nRead += read;

			read = fin.read(buffer, nRead, part);
		}
		fin.close();

		String dKey = option.getString("dataKey");
		if (dKey == null || dKey.isEmpty()) {
			return;
		}
		try {
			// The whole buffer is decrypted in one call and copied back, truncated to the buffer's
			// length. A failure is only logged and leaves the encrypted bytes in place.
			byte[] decBuf = DesUtil.decrypt(buffer, dKey);
			System.arraycopy(decBuf, 0, buffer, 0, Math.min(decBuf.length, buffer.length));
		} catch (Exception e) {
			Logger.error("downloadBuffer decrypt:: " + e.getMessage());
		}
	}

	/**
	 * Reads up to bufSize bytes from the file's current pointer, which advances. No decryption is
	 * applied, and raf stays open for the caller.
	 */
	public void downloadBuffer(RandomAccessFile raf, byte[] buffer, int bufSize) throws Exception {
		int nRead = 0;
		// start to read
		int part = bufSize;

		int read = raf.read(buffer, 0, bufSize);
		while (read > 0) {
			part -= read;
			nRead += read;

			read = raf.read(buffer, nRead, part);
		}
	}

	/**
	 * Deletes only a regular file or an empty directory; a missing path or a non-empty directory
	 * is logged and returns false.
	 */
	public boolean delete(String storePath) throws Exception {
		boolean bRet = false;
		File nfsFile = getNfsFile(storePath);
		if (nfsFile == null || !nfsFile.exists()) {
			Logger.warning(storePath + " is not existed.");
		} else {
			if (nfsFile.isFile() || nfsFile.list().length == 0) {
				bRet = nfsFile.delete();
			} else {
				Logger.warning("There are files in " + storePath);
			}
		}
		return bRet;
	}

	/**
	 * Only the rootDir reference is dropped; rootPath is kept, so path resolution still works
	 * while getRootDir returns null.
	 */
	public void close() {
		if (rootDir != null) {
			rootDir = null;
		}
	}

}
