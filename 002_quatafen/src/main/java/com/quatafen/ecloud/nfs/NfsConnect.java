/*
 * Wraps one NFSv3 client, bound to a host and export path, and provides path normalization,
 * listing, upload, download, copy, move and delete on top of it. Nearly every operation resolves a
 * name through getNfsFile, which keeps the last resolved Nfs3File in a field and hands it back
 * when the same name is asked for again, so all methods share that one-entry cache. When the
 * option's dataKey is non-empty, uploads encrypt (with the first cached cipher or with DesUtil)
 * and downloads decrypt with DesUtil. listObjects drives filtered listing: it resets tmpPrefixs
 * and then picks a pattern, recursive or single-level walk, with tmpPrefixs acting as a seen-set
 * across the helper calls.
 */
package com.quatafen.ecloud.nfs;

import com.emc.ecs.nfsclient.nfs.NfsGetAttributes;
import com.emc.ecs.nfsclient.nfs.NfsRenameResponse;
import com.emc.ecs.nfsclient.nfs.io.Nfs3File;
import com.emc.ecs.nfsclient.nfs.io.NfsFileInputStream;
import com.emc.ecs.nfsclient.nfs.io.NfsFileOutputStream;
import com.emc.ecs.nfsclient.nfs.nfs3.Nfs3;
import com.emc.ecs.nfsclient.rpc.CredentialUnix;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class NfsConnect {
	/**
	 * Read again on each transfer for dataKey, so its value at call time decides whether that
	 * transfer encrypts or decrypts.
	 */
	private NfsOption option;
	private Nfs3 nfsClient = null;
	/**
	 * Last handle produced by getNfsFile; a later lookup of the same name returns this object
	 * instead of asking the client again.
	 */
	private Nfs3File nfsFile = null;
	/**
	 * Always ends with "/" once init has run.
	 */
	private String rootPath;
	/**
	 * Paths already reported or visited during one listObjects call; it is cleared at the start
	 * and after a normal finish.
	 */
	private List<String> tmpPrefixs = new ArrayList<String>();

	/**
	 * Takes user, password, host and path from the option. User and password are only logged, with
	 * the password masked, and the client gets a Unix credential with uid and gid 0.
	 */
	public NfsConnect(NfsOption opt) throws Exception {
		this.option = opt;
		String accountName = opt.getUserName();
		String accountKey = opt.getPasswd();
		String hostName = opt.getHost();
		String nfsPath = opt.getPath();
		init(accountName, accountKey, hostName, nfsPath);
	}

	private void init(String userName, String passwd, String hostname,
			String nfsPath) throws Exception {
		// A null path maps the root to "/"; otherwise a trailing slash is ensured, so "/data"
		// becomes "/data/".
		if (nfsPath == null) {
			rootPath = "/";
		} else {
			if (nfsPath.endsWith("/"))
				rootPath = nfsPath;
			else
				rootPath = nfsPath + "/";
		}

		String format = "userName=%s;passwd=%s;hostname=%s;nfsPath=%s";
		Logger.info(String.format(format, userName, "******", hostname, nfsPath));
		nfsClient = new Nfs3(hostname, nfsPath, new CredentialUnix(0, 0, null),
				3);
	}

	public String getRootPath() {
		return rootPath;
	}

	public Nfs3 getClient() {
		return nfsClient;
	}

	/**
	 * Turns a caller path into a directory name under rootPath that ends in "/". With rootPath
	 * "/exp/": "a/b" gives "/exp/a/b/", "/a" gives "/exp/a/", "/exp/a" gives "/exp/a/", and "/"
	 * gives rootPath itself.
	 */
	public String getNfsFileName(String path) {
		// String.replace is literal, so only a pair of consecutive backslashes becomes one slash.
		path = path.replace("\\\\", "/");
		if (path.equals("/"))
			return rootPath;

		String prefix = path;
		if (!path.startsWith(rootPath)) {
			if (prefix.startsWith("/"))
				prefix = rootPath + prefix.substring(1);
			else
				prefix = rootPath + prefix;
		}

		if (!prefix.endsWith("/"))
			prefix += "/";
		return prefix;
	}

	/**
	 * Adds a leading and a trailing slash without involving rootPath, so "a/b" gives "/a/b/". A
	 * path that already ends in "/" comes back unchanged, even without a leading slash.
	 */
	public String getPathEx(String path) {
		if (path.endsWith("/"))
			return path;

		String prefix = path;
		if (!prefix.startsWith("/")) {
			prefix = "/" + prefix;
		}

		if (!prefix.endsWith("/"))
			prefix += "/";
		return prefix;
	}

	/**
	 * Reuses the cached handle only when its absolute path, with everything up to and including
	 * the first occurrence of rootPath removed, equals fileName exactly. Otherwise it prefixes "/"
	 * and asks the client. For example, cached "/exp/a/b" with rootPath "/exp/" reduces to "a/b":
	 * a request for "a/b" reuses it, while "/a/b" triggers a new lookup.
	 */
	public com.emc.ecs.nfsclient.nfs.io.Nfs3File getNfsFile(String fileName) {
		try {
			String nfsName = null;
			if (nfsFile != null) {
				nfsName = nfsFile.getAbsolutePath();
				if (nfsName.indexOf(rootPath) != -1) {
					int off = nfsName.indexOf(rootPath);
					nfsName = nfsName.substring(off + rootPath.length());
				}
			}

			if (nfsName == null || !nfsName.equals(fileName)) {
				if (!fileName.startsWith("/")) {
					fileName = "/" + fileName;
				}
				nfsFile = nfsClient.newFile(fileName);
			}
		} catch (Exception e) {
			nfsFile = null;
			Logger.error("NfcConnect.getNfsFile: " + e.getMessage());
		}

		return nfsFile;
	}

	/**
	 * Returns directories directly under the export root, each path with its first character
	 * dropped. A non-null prefix keeps only paths that contain it anywhere, not just at the start.
	 */
	public List<String> listRootPath(String prefix) throws Exception {
		final List<String> ls = new ArrayList<String>();

		com.emc.ecs.nfsclient.nfs.io.Nfs3File nfsFile = getNfsFile("/");
		List<com.emc.ecs.nfsclient.nfs.io.Nfs3File> list = nfsFile
				.listFiles();
		for (com.emc.ecs.nfsclient.nfs.io.Nfs3File f : list) {
			if (f.isDirectory()) {
				if (prefix != null) {
					if (f.getPath().contains(prefix))
						ls.add(f.getPath().substring(1));
				} else
					ls.add(f.getPath().substring(1));
			}
		}

		return ls;
	}

	/**
	 * Returns true whenever mkdirs returns without throwing; the result of mkdirs is not
	 * consulted.
	 */
	public boolean createPath(String storePath) throws Exception {
		Nfs3File nfsFile = getNfsFile(storePath);
		nfsFile.mkdirs();
		return true;
	}

	public void deleteFile(String fileName) throws Exception {
		Nfs3File nfsFile = getNfsFile(fileName);
		nfsFile.delete();
	}

	public boolean moveFile(String srcFileName, String dstFileName)
			throws Exception {
		// srcFile is resolved before dstFile replaces the cache entry. The destination's parents
		// are created before the rename, and the rename response state is the result.
		Nfs3File srcFile = getNfsFile(srcFileName);
		Nfs3File dstFile = getNfsFile(dstFileName);
		mkdirParentPath(dstFile);
		NfsRenameResponse res = srcFile.rename(dstFile);
		return res.stateIsOk();
	}

	/**
	 * Gives false for a failed lookup as well as for a missing file.
	 */
	public boolean hasFile(String fileName) throws Exception {
		boolean bHas = false;
		com.emc.ecs.nfsclient.nfs.io.Nfs3File nfsFile = getNfsFile(fileName);
		bHas = nfsFile != null && nfsFile.exists();
		return bHas;
	}

	/**
	 * Returns null when the file does not exist.
	 */
	public NfsGetAttributes getHeader(String sFile) throws Exception {
		NfsGetAttributes attr;
		Nfs3File nfsFile = getNfsFile(sFile);
		if (nfsFile.exists()) {
			attr = nfsFile.getAttributes();
			return attr;
		} else
			return null;
	}

	/**
	 * One level only, directories only, sorted by Nfs3File's natural order; a null path means the
	 * root.
	 */
	public List<Nfs3File> listNfsPath(String path) throws Exception {
		List<Nfs3File> ls = new ArrayList<Nfs3File>();

		if (path == null)
			path = "/";

		final Nfs3File nfsFile = getNfsFile(path);
		List<Nfs3File> nFiles = nfsFile.listFiles();
		for (Nfs3File file : nFiles) {
			if (file.isDirectory()) {
				ls.add(file);
			}
		}
		Collections.sort(ls);
		return ls;
	}

	/**
	 * Collects directories under path. With bDfs it recurses into each one, using the directory
	 * path, with backslashes turned to slashes and rootPath plus "/" stripped, as the next name.
	 * Each level sorts its own list, and the caller re-sorts after appending subtrees.
	 */
	public List<Nfs3File> listSubNfsPath(String path, boolean bDfs)
			throws Exception {
		if (path == null || path.isEmpty())
			path = "/";
		String tmp = null;
		List<Nfs3File> ls = new ArrayList<Nfs3File>();
		final Nfs3File nfsFile = getNfsFile(path);
		List<Nfs3File> list = nfsFile.listFiles();
		for (Nfs3File file : list) {
			if (file.isDirectory()) {
				ls.add(file);
				tmp = file.getPath().replaceAll("\\\\", "/");
				// Pattern.quote keeps any regex characters in rootPath literal; replaceAll above
				// uses a regex that matches a single backslash.
				tmp = tmp.replaceFirst(Pattern.quote(rootPath + "/"), "");
				if (bDfs) {
					List<Nfs3File> sub = listSubNfsPath(tmp, bDfs);
					ls.addAll(sub);
				}
			}
		}
		Collections.sort(ls);
		return ls;
	}

	/**
	 * Returns files and directories, recursive when bDfs, in one flat list sorted once at the end.
	 * A missing path gives an empty list.
	 */
	public List<Nfs3File> listNfsFile(String path, boolean bDfs)
			throws Exception {
		List<Nfs3File> ls = new ArrayList<Nfs3File>();
		if (path == null)
			path = "/";
		listNfsFile(path, ls, bDfs);
		Collections.sort(ls);
		return ls;
	}

	/**
	 * Appends every child, then recurses into directories when bDfs, building child names as "x"
	 * under "/" and "a/x" under "a". Every recursion calls getNfsFile, which replaces the cached
	 * handle.
	 */
	private void listNfsFile(String path, List<Nfs3File> ls, boolean bDfs)
			throws Exception {
		final Nfs3File nfsFile = getNfsFile(path);
		if (!nfsFile.exists()) {
			return;
		}
		List<Nfs3File> nFiles = nfsFile.listFiles();
		for (Nfs3File file : nFiles) {
			ls.add(file);
			if (file.isDirectory()) {
				if (bDfs) {
					if (path.equals("/")) {
						listNfsFile(file.getName(), ls, bDfs);
					} else
						listNfsFile(path + "/" + file.getName(), ls, bDfs);
				}
			}
		}
	}

	/**
	 * Full recursive listing made relative to path by removing the first occurrence of
	 * getPathEx(path). For path "a" the prefix is "/a/", so an entry "/a/b/c" becomes "b/c".
	 */
	public List<String> listFile(String path) throws Exception {
		List<String> ls = new ArrayList<String>();
		String prefix = getPathEx(path);
		List<Nfs3File> files = listNfsFile(path, true);
		for (Nfs3File f : files) {
			String s = f.getPath().replaceFirst(Pattern.quote(prefix), "");
			ls.add(s);
		}
		return ls;
	}

	/**
	 * A null or blank prefix returns the full list; otherwise only names that start with the
	 * prefix are kept.
	 */
	public List<String> listFile(String path, String prefix) throws Exception {
		List<String> files = listFile(path);
		if (prefix != null && !prefix.trim().isEmpty() && !files.isEmpty()) {
			List<String> ls = new ArrayList<String>();
			for (String s : files) {
				if (s.startsWith(prefix)) {
					ls.add(s);
				}
			}
			return ls;
		} else
			return files;
	}

	/**
	 * Drops the first character, removes every "bucketName/" occurrence and appends "/", so
	 * "/bk/x" with "bk" gives "x/".
	 */
	private String getFileName(Nfs3File f, String bucketName) {
		String name = f.getPath().substring(1);
		if (bucketName != null && !bucketName.isEmpty())
			name = name.replace(bucketName + "/", "");
		return name + "/";
	}

	/**
	 * The flags read below come from ImHelpDir, built from prefix and option. Results are Nfs3File
	 * handles collected into res across the helper calls.
	 */
	public List<Nfs3File> listObjects(ImHelpDir bucketHelpDir, String prefix,
			String option) throws Exception {
		ImHelpDir help = new ImHelpDir(null, prefix, null, option);
		List<Nfs3File> res = new ArrayList<Nfs3File>();
		try {
			this.tmpPrefixs.clear();

			// Seeds the prefix itself as "/" plus the prefix without its trailing slash, so "a/b/"
			// becomes "/a/b". getDirList and getAllList then skip an entry with exactly that path.
			if (help.bFullDir_ && help.prefix_ != null) {
				String prefix_ = help.prefix_;
				if (prefix_.endsWith("/")) {
					this.tmpPrefixs.add("/"
							+ prefix_.substring(0, prefix_.length() - 1));
				} else {
					this.tmpPrefixs.add("/" + prefix_);
				}
			}

			// Walks every directory under bucketName_ recursively, tests its path plus "/"
			// (lowercased when bIgnore_) against filekeyPattern_, and lists under each match.
			if (help.filekeyPattern_ != null) { // 1.pattern filter
				String name = null;
				String sFilter = null;
				List<Nfs3File> paths = listSubNfsPath(help.bucketName_, true);
				for (Nfs3File f : paths) {
					name = f.getPath() + "/";
					sFilter = name;
					if (help.bIgnore_)
						sFilter = name.toLowerCase();

					if (ImHelpDir.regexPatternOfPath(help.filekeyPattern_,
							sFilter)) {
						doWork(help, f, name, option, res);
					}
				}
			} else {
				if (help.bDfs_) { // 2.DFS
					getObjectDfsTree(help, help.prefix_, option, res);
				} else { // 3.BFS
					getObjectDirTree(help, help.prefix_, option, res);
				}
			}

			// Only directory results get a final sort; getAllList already sorts file results each
			// time it runs.
			if (help.bDir_)
				objectSort(res);
			this.tmpPrefixs.clear();
		} catch (Exception e) {
			Logger.error("getObjectDir: " + e.getMessage());
		}

		return res;
	}

	/**
	 * With bDir_ the matched directory is added once, deduplicated by tmpPrefixs, unless
	 * bFullFile_, in which case nothing is listed. After that, the directory named by prefix is
	 * walked recursively or by one level.
	 */
	private void doWork(ImHelpDir help, Nfs3File f, String prefix,
			String option, List<Nfs3File> res) throws Exception {
		if (help.bDir_) {
			if (help.bFullFile_)
				return;
			if (!tmpPrefixs.contains(f.getPath())) {
				res.add(f);
				tmpPrefixs.add(f.getPath());
			}
		}

		if (help.bDfs_) { // 2.DFS
			getObjectDfsTree(help, prefix, option, res);
		} else { // 3.BFS
			getObjectDirTree(help, prefix, option, res);
		}
	}

	/**
	 * Lists recursively under prefix; a null prefix lists from "/", because listNfsFile
	 * substitutes it. Then it keeps unseen directories (bDir_ without bFullFile_) or unseen files.
	 * In the files case with bFullDir_, all of res, including entries added by earlier calls, is
	 * narrowed to paths containing "/" plus path_.
	 */
	private void getObjectDfsTree(ImHelpDir help, String prefix, String option,
			List<Nfs3File> res) throws Exception {
		String path = prefix;
		String sFilter = help.path_;
		if (help.bFullDir_)
			sFilter = "/" + sFilter;

		List<Nfs3File> ls = listNfsFile(path, true);
		if (prefix != null)
			tmpPrefixs.add(prefix);

		if (help.bDir_) {
			if (!help.bFullFile_)
				getDirList(ls, tmpPrefixs, res);
		} else {
			getAllList(ls, tmpPrefixs, res);
			if (help.bFullDir_) {
				List<Nfs3File> list = new ArrayList<Nfs3File>();
				for (Nfs3File file : res) {
					if (file.getPath().contains(sFilter))
						list.add(file);
				}
				res.clear();
				res.addAll(list);
				return;
			}
		}
	}

	/**
	 * Single-level variant. With bFullFile_, storePath_ names one entry, which is added only if it
	 * exists and is not a directory; nothing is added when bDir_ is also set. Otherwise the direct
	 * children of prefix are split into directories or files as in the recursive case.
	 */
	private void getObjectDirTree(ImHelpDir help, String prefix, String option,
			List<Nfs3File> res) throws Exception {
		if (help.bFullFile_) {// put dir, have file name

			if (help.bDir_)
				return;
			if (hasFile(help.storePath_)) {
				Nfs3File f = getNfsFile(help.storePath_);
				if (!f.isDirectory())
					res.add(f);
				// The path is recorded even for a directory, so later passes skip it.
				tmpPrefixs.add(f.getPath());
			}
		} else {
			List<Nfs3File> list = listNfsFile(prefix, false);
			// An empty listing returns before prefix is recorded as seen.
			if (list.size() < 1)
				return;

			if (help.bDir_) {
				getDirList(list, tmpPrefixs, res);
			} else {
				tmpPrefixs.add(prefix);
				getAllList(list, tmpPrefixs, res);
			}
		}
	}

	/**
	 * Adds directories whose path is not yet in prefixs and records them, so each path appears at
	 * most once within one listObjects call. An exception ends the loop quietly and keeps what was
	 * added so far.
	 */
	private void getDirList(List<Nfs3File> resp, List<String> prefixs,
			List<Nfs3File> res) {
		String skey = null;
		try {
			for (Nfs3File obj : resp) {
				skey = obj.getPath();
				if (obj.isDirectory()) {
					if (!prefixs.contains(skey)) {
						if (!prefixs.contains(skey)) {
							res.add(obj);
							prefixs.add(skey);
						}
					}
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Adds unseen non-directories and records them, then re-sorts all of res, including entries
	 * from earlier calls.
	 */
	private void getAllList(List<Nfs3File> resp, List<String> prefixs,
			List<Nfs3File> res) throws Exception {
		String skey = null;
		for (Nfs3File obj : resp) {
			skey = obj.getPath();
			if (prefixs.contains(skey) || obj.isDirectory()) {
				continue;
			} else {
				res.add(obj);
				prefixs.add(skey);
			}
		}

		objectSort(res);
	}

	/**
	 * Compares paths char by char; on a shared prefix the longer path is greater. "/a" sorts
	 * before "/a/b", and "/ab" after "/a/b" because 'b' is greater than '/'.
	 */
	public void objectSort(List<Nfs3File> res) {
		Collections.sort(res, new Comparator<Nfs3File>() {
			@Override
			public int compare(Nfs3File o1, Nfs3File o2) {
				String path1 = o1.getPath();
				String path2 = o2.getPath();
				int len = Math.min(path1.length(), path2.length());
				for (int i = 0; i < len; i++) {
					if (path1.charAt(i) > path2.charAt(i))
						return 1;
					else if (path1.charAt(i) < path2.charAt(i))
						return -1;
				}
				if (path1.length() > path2.length())
					return 1;
				else
					return -1;
			}
		});
	}

	public boolean upload(File localFile, String storePath) throws Exception {
		boolean bOk = false;
		long nSize = localFile.length();
		// 5 * 1024 * 1024 = 5242880 bytes; both branches write the whole file through
		// uploadFileToNfs and then compare sizes.
		if (nSize <= 5 * 1024 * 1024) { // 5M
			bOk = uploadFile(storePath, localFile);
		} else {
			bOk = uploadFilesByChunk(storePath, localFile);
		}
		return bOk;
	}

	public boolean upload(InputStream is, long contentLength, String storePath) throws Exception {
		String dKey = option.getString("dataKey");
		if (dKey != null && !dKey.isEmpty()) { // des
			is = new CipherInputStream(is, ImUtils.getCacheSystem().getCiphers()[0]);
			contentLength = (contentLength / 8 + 1) * 8;
		}
		Nfs3File nfsFile = uploadFileToNfs(storePath, contentLength, is);
		return nfsFile != null && nfsFile.length() == contentLength;
	}

	/**
	 * Creates parents and removes any old file, then copies in 5 MiB reads, printing a line each
	 * time the total crosses a 500 MiB boundary. Exceptions are logged and the handle is still
	 * returned, so the upload methods detect a failed write by comparing sizes. Both streams are
	 * closed in finally, including the caller's input.
	 */
	private Nfs3File uploadFileToNfs(String storePath, long streamSize,
			InputStream inputStream) {
		Nfs3File nfsFile = null;
		OutputStream outputStream = null;
		try {
			nfsFile = getNfsFile(storePath);
			mkdirParentPath(nfsFile);
			if (nfsFile.exists())
				nfsFile.delete();
			
			outputStream = new BufferedOutputStream(
					new NfsFileOutputStream(nfsFile));
			int nRead = 0;
			long nTotal = 0;
			int progress = 0;
			int lastProg = 0;
			byte[] buffer = new byte[5 * 1024 * 1024];
			while ((nRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, nRead);
				nTotal += nRead;
				progress = (int) (nTotal / (500 * 1024 * 1024));
				if (lastProg != progress) {
					lastProg = progress;
					System.out.println("upload: "
							+ nTotal
							+ "; progress="
							+ String.format("%5.2f", (float) (100L * nTotal
									/ streamSize)) + "%");
				}
			}
		} catch (Exception ex) {
			Logger.error(ex);
		} finally {
			try {
				if (outputStream != null)
					outputStream.close();
				if (inputStream != null)
					inputStream.close();
			} catch (IOException ex) {
				Logger.error(ex);
			}
		}
		return nfsFile;
	}

	/**
	 * A null handle, from a failed lookup, becomes an RQException.
	 */
	private Nfs3File uploadFileToNfs(String storePath, File localFile) throws Exception {
		InputStream inputStream = new BufferedInputStream(new FileInputStream(
				localFile));
		Nfs3File nfsFile = uploadFileToNfs(storePath, localFile.length(),
				inputStream);
		if (nfsFile == null)
			throw new RQException(localFile + " upload false.");

		return nfsFile;
	}

	/**
	 * Copies with a 1 KiB buffer; it returns false only on IOException, and both streams are
	 * closed either way.
	 */
	public boolean copyNfs3File(Nfs3File srcFile, Nfs3File dstFile) {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			inputStream = new BufferedInputStream(new NfsFileInputStream(
					srcFile));
			outputStream = new BufferedOutputStream(new NfsFileOutputStream(
					dstFile));
			int nRead = 0;
			byte[] buffer = new byte[1024];
			while ((nRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, nRead);
			}
		} catch (IOException ex) {
			Logger.error(ex);
			return false;
		} finally {
			try {
				if (outputStream != null)
					outputStream.close();
				if (inputStream != null)
					inputStream.close();
			} catch (IOException ex) {
				Logger.error(ex);
			}
		}
		return true;
	}

	/**
	 * Stores the file at the export root under its bare name, with no encryption and no size
	 * check.
	 */
	public Nfs3File uploadFile(String path) throws Exception {
		File localFile = new File(path);// 获取文件名称
		String sFileName = localFile.getName();
		Nfs3File nfsFile = uploadFileToNfs(sFileName, localFile);
		if (nfsFile == null)
			throw new RQException(path + " upload false.");
		return nfsFile;
	}

	public boolean uploadFile(String storePath, File localFile)
			throws Exception {
		boolean bRet;

		// With a key, the file is encrypted to a sibling "<name>.des" and that copy is uploaded,
		// so the size check below compares against the encrypted file.
		String dKey = option.getString("dataKey");
		if (dKey != null && !dKey.isEmpty()) { // des
			String dstName = localFile.getAbsolutePath() + ".des";
			try (FileInputStream fis = new FileInputStream(localFile);
					FileOutputStream fos = new FileOutputStream(new File(dstName))) {
				DesUtil.encrypt(fis, fos, dKey, ImUtils.getCacheSystem()
						.getBlockBufferSize());
			}
			localFile = new File(dstName);
		}

		Nfs3File nfsFile = uploadFileToNfs(storePath, localFile);
		if (nfsFile == null)
			throw new RQException(localFile.getAbsolutePath() + " upload false.");

		long blobSize = nfsFile.getAttributes().getSize();
		long localSize = localFile.length();
		bRet = blobSize == localSize;
		if (!bRet) {
			Logger.warn(localFile.getAbsolutePath() + " upload file false.");
			// A size mismatch removes the remote copy before returning false.
			nfsFile.delete();
		} else {
			Logger.info(localFile.getAbsolutePath() + " upload file ok.");
		}

		return bRet;
	}

	public boolean uploadBuffer(String storePath, byte[] buffer)
			throws Exception {
		boolean bRet;
		String dKey = option.getString("dataKey");
		Nfs3File nfsFile = getNfsFile(storePath);
		mkdirParentPath(nfsFile);
		if (nfsFile.exists()) // the stream writes over the old bytes without truncating
			nfsFile.delete();

		OutputStream outputStream = new BufferedOutputStream(
				new NfsFileOutputStream(nfsFile));

		if (dKey != null && !dKey.isEmpty()) { // des
			Cipher[] ciphers = ImUtils.getCacheSystem().getCiphers();

			// The buffer is reassigned, so the length check below uses the encrypted size.
			buffer = ImUtils.encoderBuffer(buffer, ciphers[0]);
			outputStream.write(buffer);
		} else
			outputStream.write(buffer);

		outputStream.close();

		long blobSize = nfsFile.length();
		long localSize = buffer.length;
		bRet = blobSize == localSize;
		if (!bRet) {
			Logger.warn("upload file false.");
			nfsFile.delete();
		} else {
			Logger.info("upload file ok.");
		}
		return bRet;
	}

	/**
	 * Sends the file as one stream through uploadFileToNfs. With a key, it first encrypts to a
	 * temporary ".des" path from ImUtils.getDataOutFullFile, uploads that, and deletes it once a
	 * handle comes back.
	 */
	public boolean uploadFilesByChunk(String storePath, File filePath)
			throws Exception {
		boolean bRet = false;
		String sOutTmp = null;
		InputStream stream = new FileInputStream(filePath);

		if (!StringUtils.isSpaceString(option.getString("dataKey"))) {
			sOutTmp = ImUtils.getDataOutFullFile(option.getType(), storePath)
					+ ".des";

			OutputStream out = new FileOutputStream(sOutTmp);
			DesUtil.encrypt(stream, out, option.getString("dataKey"),
					ImUtils.getCacheSystem().getBlockBufferSize());
			out.close();
			filePath = new File(sOutTmp);
			stream = new FileInputStream(filePath);
		}

		// Taken after any encryption, so it is the encrypted size.
		long localSize = filePath.length();

		Nfs3File nfsFile = uploadFileToNfs(storePath, filePath.length(), stream);
		if (nfsFile == null)
			throw new RQException(filePath.getCanonicalPath() + " upload false.");

		if (sOutTmp != null) {
			File f = new File(sOutTmp);
			f.delete();
		}

		long blobSize = nfsFile.length();
		bRet = blobSize == localSize;
		if (!bRet) {
			Logger.warn("blobSize =" + blobSize + "; localSize=" + localSize);
			Logger.warn("uploadChunk file false.");
			nfsFile.delete();
		} else {
			Logger.info("uploadChunk file ok.");
		}
		return bRet;
	}

	/**
	 * Both branches call downloadFiles; only files under 5 MiB honour bAppend, and larger ones
	 * always overwrite localFile.
	 */
	public boolean download(String storePath, File localFile, boolean bAppend)
			throws Exception {
		boolean bRet = false;
		long filesize = getNfsFile(storePath).length();
		if (filesize < 5 * 1024 * 1024) { // 5M
			bRet = downloadFiles(storePath, localFile, bAppend);
		} else {
			bRet = downloadFiles(storePath, localFile, false);
		}

		return bRet;
	}

	/**
	 * A decryption failure deletes the local file and is only logged. The handle is returned
	 * whatever happened to the copy.
	 */
	private Nfs3File downLoadFileFromNfs(String storePath, File localFile) {
		Nfs3File nfsFile = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			nfsFile = getNfsFile(storePath);

			inputStream = new BufferedInputStream(
					new NfsFileInputStream(nfsFile));
			outputStream = new BufferedOutputStream(
					new FileOutputStream(localFile));

			// 判读是否解密
			String dKey = option.getString("dataKey");
			if (dKey != null && !dKey.isEmpty()) { // des
				try {
					DesUtil.decrypt(inputStream, outputStream, dKey, ImUtils
							.getCacheSystem().getBlockBufferSize());
				} catch (Exception e) {
					localFile.delete();
					Logger.error("decrypt:: " + e.getMessage());
				}
			} else {
				int nRead = 0;
				byte[] buffer = new byte[1024];
				while ((nRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, nRead);
				}
			}

		} catch (IOException ex) {
			Logger.error(ex);
		} finally {
			try {
				if (outputStream != null)
					outputStream.close();
				if (inputStream != null)
					inputStream.close();
			} catch (Exception ex) {
				Logger.error(ex.getMessage());
			}
		}
		return nfsFile;
	}

	/**
	 * Reads the export-root file that has the same bare name as the local file.
	 */
	private Nfs3File downLoadFile(String localFileName) throws Exception {
		File localFile = new File(localFileName);// 获取文件名称
		String sFileName = localFile.getName();
		Nfs3File nfsFile = downLoadFileFromNfs(sFileName, localFile);
		if (nfsFile == null)
			throw new RQException(localFileName + " download false.");
		return nfsFile;
	}

	private InputStream getInputStream(Nfs3File nfsFile) throws IOException {
		InputStream fin = new BufferedInputStream(
				new NfsFileInputStream(nfsFile));
		return fin;
	}

	public InputStream getInputStream(Nfs3File nfsFile, long offset,
			int maximumBufferSize) throws IOException {
		InputStream fin = new BufferedInputStream(new NfsFileInputStream(
				nfsFile, offset, maximumBufferSize));
		return fin;

	}

	/**
	 * Without a key, it copies in 64 KiB reads. If decryption fails, it closes both streams,
	 * deletes the local file and returns false.
	 */
	public boolean downloadFiles(String storePath, File localFile,
			boolean bAppend) throws Exception {
		boolean bRet = false;

		Nfs3File nfsFile = getNfsFile(storePath);
		InputStream fin = getInputStream(nfsFile);

		if (fin == null) {
			throw new Exception("BlobObject "
					+ EcloudMessage.get().getMessage("cloud.isnull"));
		}

		String dKey = option.getString("dataKey");
		FileOutputStream fos = new FileOutputStream(localFile, bAppend);
		if (dKey == null || dKey.isEmpty()) {
			int read_len = 0;
			byte[] read_buf = new byte[65536];
			while ((read_len = fin.read(read_buf)) > 0) {
				fos.write(read_buf, 0, read_len);
			}
		} else {
			try {
				DesUtil.decrypt(fin, fos, dKey, ImUtils.getCacheSystem()
						.getBlockBufferSize());
			} catch (Exception e) {
				fin.close();
				fos.close();
				localFile.delete();
				Logger.error("decrypt:: " + e.getMessage());
				return false;
			}
		}

		fin.close();
		fos.close();
		bRet = true;
		return bRet;
	}

	/**
	 * Returns quietly when start is past the end; start equal to the size is allowed. It reads
	 * from start into buffer until read returns 0 or less. For bufSize 100 and a first read of 60,
	 * the next read asks for 40 bytes at offset 60.
	 */
	public void downloadBuffer(String storePath, long start, byte[] buffer,
			int bufSize) throws Exception {
		long fileSize = getNfsFile(storePath).length();
		if (start > fileSize) {
			Logger.error("downloadBuffer fileSize=" + fileSize
					+ " less than start=" + start);
			return;
		}

		Nfs3File nfsFile = getNfsFile(storePath);
		InputStream fin = getInputStream(nfsFile, start, bufSize * 2);

		if (fin == null) {
			throw new Exception(storePath
					+ " "
					+ EcloudMessage.get().getMessage("cloud.isnull"));
		}
		int read = 0;
		int nRead = 0;
		int part = bufSize;
		read = fin.read(buffer);
		while (read > 0) {
			part -= read;
			nRead += read;
			read = fin.read(buffer, nRead, part);
		}
		fin.close();

		String dKey = option.getString("dataKey");
		if (dKey != null && !dKey.isEmpty()) { // des
			try {
				byte[] dec = DesUtil.decrypt(buffer, dKey);
				// Only min(dec.length, buffer.length) bytes are overwritten; any bytes past that
				// keep what was read.
				System.arraycopy(dec, 0, buffer, 0, Math.min(dec.length, buffer.length));
			} catch (Exception e) {
				Logger.error("downloadBuffer decrypt:: " + e.getMessage());
			}
		}
	}

	/**
	 * Same fill loop, but the first read is bounded by bufSize and the stream is left open for the
	 * caller.
	 */
	public void downloadBuffer(InputStream fin, byte[] buffer, int bufSize)
			throws Exception {
		int read = 0;
		int nRead = 0;
		int part = bufSize;
		read = fin.read(buffer, 0, bufSize);
		while (read > 0) {
			part -= read;
			nRead += read;
			read = fin.read(buffer, nRead, part);
		}

		String dKey = option.getString("dataKey");
		if (dKey != null && !dKey.isEmpty()) { // des
			try {
				byte[] dec = DesUtil.decrypt(buffer, dKey);
				System.arraycopy(dec, 0, buffer, 0, Math.min(dec.length, buffer.length));
			} catch (Exception e) {
				Logger.error("downloadBuffer decrypt:: " + e.getMessage());
			}
		}
	}

	/**
	 * True whenever the lookup produced a handle; the result of delete is not consulted.
	 */
	public boolean delete(String storePath) throws Exception {
		boolean bRet = false;
		Nfs3File nfsFile = getNfsFile(storePath);
		if (nfsFile != null) {
			nfsFile.delete();
			bRet = true;
		}

		return bRet;
	}

	/**
	 * Only drops the client reference. Later lookups that miss the cached handle fail and return
	 * null.
	 */
	public void close() {
		if (nfsClient != null) {
			nfsClient = null;
		}
	}

	/**
	 * Creates any missing parent directories. Errors, including a null handle, are logged and
	 * swallowed.
	 */
	public void mkdirParentPath(Nfs3File nfs) {
		try {
			Nfs3File parent = (Nfs3File) nfs.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}
		} catch (Exception e) {
			Logger.error("nfs mkdir: " + e.getMessage());
		}
	}
}
