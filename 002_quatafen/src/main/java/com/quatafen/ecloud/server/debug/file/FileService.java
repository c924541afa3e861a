/*
 * Serves IDE file requests against a remote store and a local root directory. Uploads and saves
 * write the received bytes to a local file and then push that file to the StoreProvider. Opens and
 * listings read from the store and answer through ReplyUtil. Downloads first pull store objects
 * into the local root, then zip them onto the servlet response. Every store call shares the
 * storeProvider and storeOption fields, while rootDir bounds local paths through resolveInRoot.
 * The static listing helpers turn store Table rows into FileInfo entries.
 */
package com.quatafen.ecloud.server.debug.file;

import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Record;
import com.quatafen.dm.Table;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.server.debug.ReplyUtil;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ide.custom.FileInfo;
import com.quatafen.ide.custom.server.ServerAsk;
import com.quatafen.util.CellSetUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class FileService {
	/**
	 * Local directory for area 1, taken from Consts.getAreaRoot; received and downloaded files are
	 * placed under it through resolveInRoot. Only the no-argument constructor sets it.
	 */
	private File rootDir;
	private StoreProvider storeProvider;
	private StoreOption storeOption;

	public static void main(String[] args) throws Exception {
	}

	/**
	 * Each store lookup has its own try, so a failure fetching the provider still lets the option
	 * be fetched, and the other way round. A failed lookup only prints its trace and leaves that
	 * field null.
	 */
	public FileService() {
		try {
			storeProvider = ComputeEnv.instance().getStoreProvider();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			storeOption = ComputeEnv.instance().getStoreOption();
		} catch (Exception e) {
			e.printStackTrace();
		}
		byte area = 1;
		// Passes area 1 to Consts.getAreaRoot; mkdirs below also creates missing parents, so later
		// writes under rootDir find the directory in place.
		rootDir = new File(Consts.getAreaRoot(area));
		if (!rootDir.exists()) {
			rootDir.mkdirs();
		}
	}

	/**
	 * Sets only the two store fields; rootDir stays null for instances built this way.
	 */
	public FileService(StoreProvider storeProvider, StoreOption storeOption) {
		this.storeProvider = storeProvider;
		this.storeOption = storeOption;
	}

	/**
	 * Writes the "data" attribute bytes to a file under rootDir, then uploads that file to the
	 * store under the same name. It replies with OK JSON, or with error JSON carrying code 300.
	 * With isCover false, an existing local file aborts the call before anything is written.
	 */
	public void uploadFile_ide(ServerAsk ask, boolean isCover, String fileName, HttpServletResponse response)
			throws Exception, Exception {
		byte[] src = null;
		try {
			src = (byte[]) ask.getAttr("data");
			// resolveInRoot throws for names whose canonical path leaves the root, such as "../x",
			// and the catch below turns that into an error reply.
			File file = resolveInRoot(fileName);
			if (!isCover && file.exists()) {
				throw new Exception(file.getName() + " already exists");
			}
			File dir = file.getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Writes in 1024-byte chunks and shrinks the last chunk to the remainder. For 2500
			// bytes, offsets 0 and 1024 write 1024 each, and at offset 2048 split becomes 452. An
			// empty array writes nothing and leaves an empty file.
			int split = 1024;
			FileOutputStream fos = new FileOutputStream(file);
			try {
				int length = src.length;
				for (int offset = 0; offset < length; offset += split) {
					if (offset + split >= length) {
						split = length - offset;
					}
					fos.write(src, offset, split);
				}
			} finally {
				// Flushing and closing in finally releases the handle even when a write fails, and
				// the exception still reaches the outer catch.
				fos.flush();
				fos.close();
			}
			// The upload runs only after the stream is closed, so the whole content is on disk
			// when the provider reads the file.
			storeProvider.upload(storeOption, file, fileName);
			ReplyUtil.replyOkJson(response);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved before the check. The
	 * separator added to prefix keeps a sibling such as "/rootX/a" from passing as inside "/root",
	 * while the root itself is accepted. When rootDir is null, the name is used as given and no
	 * check runs.
	 */
	private File resolveInRoot(String fileName) throws IOException {
		File file = new File(rootDir, fileName);
		if (rootDir != null) {
			String base = rootDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if (!path.equals(base) && !path.startsWith(prefix)) {
				throw new IOException(fileName + " is outside the root directory");
			}
		}
		return file;
	}

	/**
	 * Parses the received bytes as a cell set and rewrites it to the local data-out file that
	 * ImUtils picks for the store type. It then copies that file to a timestamped ".temp" sibling
	 * and uploads the copy under fileName, replying OK or error JSON with code 300.
	 */
	public void saveCellSet_ide_singlemotion(ServerAsk ask, String fileName, HttpServletResponse response)
			throws Exception, Exception {
		byte[] bytes = null;
		try {
			bytes = (byte[]) ask.getAttr("data");
			Logger.info("qvs save action");
			Logger.info("recieve data byte length:" + bytes.length);
			String dataOutFullFile = ImUtils.getDataOutFullFile(storeProvider.getType(), fileName);
			File file = new File(dataOutFullFile);
			if (!file.exists()) {
				Logger.info("old file not found " + file.getAbsolutePath());
			}
			Logger.info("write to " + file.getAbsolutePath());

			FileOutputStream fos = null;
			ByteArrayInputStream in = null;
			try {
				// Opening the stream truncates the target, so a name matching neither extension
				// below leaves the file empty.
				fos = new FileOutputStream(file);
				in = new ByteArrayInputStream(bytes);
				// The extension chooses the format. Names ending in "spl" go through AppUtil's
				// reader and a writer that writes by path rather than through fos. Names ending in
				// "splx" or "dfx" are parsed by CellSetUtil and written onto fos.
				if (fileName.toLowerCase().endsWith("spl")) {
					PgmCellSet readSPL = AppUtil.readSPL(in);
					AppUtil.writeSPLFile(file.getAbsolutePath(), readSPL);
				} else if (fileName.toLowerCase().endsWith("splx") || fileName.toLowerCase().endsWith("dfx")) {
					PgmCellSet cs = CellSetUtil.readPgmCellSet(in);
					CellSetUtil.writePgmCellSet(fos, cs);
				}
			} finally {
				fos.flush();
				fos.close();
			}

			Logger.info("to file," + file.getAbsolutePath() + ", length:" + file.length());
			// The temp name adds the current millis and ".temp" to the file name, e.g.
			// "a.splx.<millis>.temp", so repeated saves do not collide.
			File temp = new File(file.getParent(), file.getName() + "." + System.currentTimeMillis() + ".temp");
			InputStream in1 = new FileInputStream(file);
			OutputStream out1 = new FileOutputStream(temp);
			IOUtils.copy(in1, out1);
			in1.close();
			out1.close();

			Logger.info("copy to file," + temp.getAbsolutePath() + ", length:" + temp.length());
			storeProvider.upload(storeOption, temp, fileName);
			temp.delete(); // else the copy lies in the cache folder that the package downloads zip
			Logger.info("upload to remote finished");
			ReplyUtil.replyOkJson(response);
		} catch (Exception e) {
			Logger.info(e);
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	/**
	 * Deletes the local data-out copy if it is present, then deletes fileName from the store
	 * through storeProvider. The local path is chosen with the type of RemoteStoreManager's
	 * default store rather than this instance's provider. Only a false result from the store sends
	 * a reply, which is the error JSON.
	 */
	public void ide_removeFile_singlemotion(String fileName, HttpServletResponse response)
			throws Exception, Exception {
		String dataOutFullFile = ImUtils
				.getDataOutFullFile(RemoteStoreManager.instance().getDefault().getStoreOption().getType(), fileName);
		File file = new File(dataOutFullFile);
		if (!file.exists()) {
			Logger.info("qvs local cache " + file.getName() + " not exists");
		} else {
			// Files.delete throws when it fails, so a local copy that cannot be removed stops the
			// method before the store delete.
			Files.delete(file.toPath());
		}
		boolean delete = storeProvider.delete(storeOption, fileName);
		if (!delete) {
			ReplyUtil.replyErrorJson(response, 300, "error", new RuntimeException("remote delete failure"));
		}
	}

	/**
	 * Reads the object with start 0 and length -1 and sends the bytes under "file". A read that
	 * throws leaves the method, because the read sits outside the try.
	 */
	public void ide_open(HttpServletResponse response, String fileName) throws Exception {
		byte[] read = storeProvider.read(storeOption, fileName, 0, -1);
		Logger.info("now read from remote store, " + fileName + " byte length :" + (read == null ? null : read.length));
		try {
			Map<String, Object> values = new HashMap<>();
			values.put("file", read);
			ReplyUtil.commonReply(response, values);
		} catch (Exception e) {
			Logger.info(e);
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	/**
	 * Lists store paths under relativePath and replies with them under "files". A listing failure
	 * is logged and answered with error JSON, and listPaths stays null for the block below.
	 */
	public void ide_findDirsRecrusively(HttpServletResponse response, String relativePath) {
		List<String> listPaths = null;
		try {
			listPaths = storeProvider.listPaths(storeOption, relativePath);
		} catch (Throwable t) {
			Logger.info(t);
			ReplyUtil.replyErrorJson(response, 300, "error", t);
		}
		try {
			Map<String, Object> values = new HashMap<>();
			values.put("files", listPaths);
			ReplyUtil.commonReply(response, values);
		} catch (Throwable e1) {
			Logger.info(e1);
			ReplyUtil.replyErrorJson(response, 300, "error", e1);
		}
	}

	/**
	 * Builds a one-level listing. Directory entries come first, as type 1 with length 0 and time
	 * 0, followed by files of type 0. Failures while listing are only logged, so a partial or
	 * empty list may come back. Failures while building file entries are rethrown as
	 * RuntimeException.
	 */
	public static List<FileInfo> getStoreFileInfos(String packagePath, List<String> types,
			StoreProvider storeProvider, StoreOption storeOption) {
		// 先列路径
		List<FileInfo> list = new ArrayList<>();
		List<String> listPaths = new ArrayList<>();
		String bucket=null, prefix=null;
		Table listObjects=null;
		try {

			// With no packagePath, directories come from listPaths("") and files from listObjects
			// with all-null arguments. With a packagePath, the bucket is packagePath plus "/", and
			// directories come from the "d" listing.
			if (!StringUtils.isValidString(packagePath)) {
				listPaths = storeProvider.listPaths(storeOption, "");
				// Strips a leading slash in place, e.g. "/data" becomes "data", so names match the
				// slash-free keys.
				for (int n = 0; n < listPaths.size(); n++) {
					String path=listPaths.get(n);
					String temp=path;
					if(path.startsWith("/")) {
						temp=path.substring(1);
						Logger.debug(path+"--"+temp);
						listPaths.set(n, temp);
					}
				}

				listObjects = storeProvider.listObjects(null, null, null, null);
			} else {
				bucket = packagePath + "/"; prefix = "";

				Table listPaths_sub = storeProvider.listObjects(bucket, prefix, null, "d");
				listObjects = storeProvider.listObjects(bucket, prefix, null, null);

				// Table rows are indexed from 1. Each key is cut at its last "/", so "sub/a/" and
				// "sub/a/x" both give "sub/a", and contains drops the duplicate.
				for (int i = 1; i <= listPaths_sub.length(); i++) {
					Record ri = (Record) listPaths_sub.get(i);
					String fieldValue = ri.getFieldValue("Key").toString();
					String v = fieldValue.substring(0, fieldValue.lastIndexOf("/"));
					if (!listPaths.contains(v)) {
						listPaths.add(v);
					}
				}
			}
		} catch (Throwable e1) {
			Logger.info(e1);
		}

		for (String dir : listPaths) {
			FileInfo fi = new FileInfo();
			fi.setFilename(dir);
			fi.setLastModified(0);
			fi.setType(1);
			fi.setLen(0);
			// Mode bits are read 1, write 2, and delete 4; delete follows the write flag. With
			// both flags true the mode is 1|2|4 = 7.
			boolean read = true;
			boolean write = true;
			int readInt = read ? 1 : 0;
			int writeInt = write ? 2 : 0;
			int deleteInt = write ? 4 : 0;
			fi.setMode(readInt | writeInt | deleteInt);
			list.add(fi);
		}

		try {
			if(listObjects == null)
				return list;

			for (int i = 1; i <= listObjects.count(); i++) {
				BaseRecord record = listObjects.getRecord(i);
				String key = record.getFieldValue("Key").toString();
				// Only keys with no "/" count as files at this level; keys with a slash belong to
				// deeper directories.
				if (key.indexOf("/") < 0) {
					Logger.info(key);
					FileInfo fi = new FileInfo();
					fi.setFilename(key);
					// The Date column must match "yyyy-MM-dd hh:mm:ss". A value that does not
					// match throws ParseException, which the catch below rethrows as
					// RuntimeException.
					Date lmdate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
							.parse(record.getFieldValue("Date").toString());
					long ml = lmdate.getTime();
					fi.setLastModified(ml);
					fi.setType(0);
					fi.setLen(Long.valueOf(record.getFieldValue("Size").toString()));
					boolean read = true;
					boolean write = true;
					int readInt = read ? 1 : 0;
					int writeInt = write ? 2 : 0;
					int deleteInt = write ? 4 : 0;
					fi.setMode(readInt | writeInt | deleteInt);
					list.add(fi);
				}
			}
			return list;
		} catch (Throwable e) {
			Logger.info(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Hands hdfs stores to getHdfsStoreFileInfos. Other stores are listed by splitting packagePath
	 * into a bucket and a prefix. Directories are added before files, and listing errors are
	 * logged rather than thrown.
	 */
	public static List<FileInfo> getStoreFileInfos_deprecated(String packagePath, List<String> types,
			StoreProvider storeProvider, StoreOption storeOption) {
		if ("hdfs".equalsIgnoreCase(storeProvider.getType())) {
			try {
				return getHdfsStoreFileInfos(packagePath, types, storeProvider, storeOption);
			} catch (Exception e) {
				Logger.info(e);
				throw new RuntimeException(e);
			}
		}

		// 先列路径
		List<FileInfo> list = new ArrayList<>();
		List<String> listPaths = new ArrayList<>();
		String bucket=null, prefix=null, funcopt=null;
		Table listObjects=null;
		try {
			Logger.info("*************fs goto " + packagePath);

			// With no path, directories come from listPaths(null). On nfs, files are also read
			// from listObjects("/"); rows flagged IsDir and keys already listed as paths are
			// skipped.
			if (!StringUtils.isValidString(packagePath)) {
				listPaths = storeProvider.listPaths(storeOption, null);
				if ("nfs".equalsIgnoreCase(storeProvider.getType())) {
					Table listObjects2 = storeProvider.listObjects("/", "", null, null);
					Logger.info(listObjects2);

					for (int i = 1; i <= listObjects2.length(); i++) {
						Record ri = (Record) listObjects2.get(i);
						Boolean isDir = null;
						try {
							// If reading IsDir fails, the error is logged, isDir stays null, and
							// the row is treated as a file.
							isDir = (Boolean) ri.getFieldValue("IsDir");
						} catch (Exception e) {
							Logger.info(e);
						}
						if (isDir != null && isDir) {
							continue;
						}
						String key = ri.getFieldValue("Key").toString();
						if (listPaths.contains(key)) {
							continue;
						}
						Logger.info(key);
						FileInfo fi = new FileInfo();
						fi.setFilename(key);
						Date lmdate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
								.parse(ri.getFieldValue("Date").toString());
						long ml = lmdate.getTime();
						fi.setLastModified(ml);
						fi.setType(0);
						fi.setLen(Long.valueOf(ri.getFieldValue("Size").toString()));
						boolean read = true;
						boolean write = true;
						int readInt = read ? 1 : 0;
						int writeInt = write ? 2 : 0;
						int deleteInt = write ? 4 : 0;
						fi.setMode(readInt | writeInt | deleteInt);
						list.add(fi);
					}
				}

			} else {
				// A packagePath without "/" names a bucket. Directories are the first segment of
				// keys that have exactly one "/" or end in "/". So "a/b" and "a/b/c/" both give
				// "a", while "a/b/c" adds nothing.
				if (packagePath.indexOf("/") < 0) {
					bucket = packagePath;
					prefix = "";
					funcopt = null;
					listObjects = storeProvider.listObjects(bucket, prefix, null, funcopt);

					for (int i = 1; i <= listObjects.length(); i++) {
						Record ri = (Record) listObjects.get(i);
						String fieldValue = ri.getFieldValue("Key").toString();
						if ((fieldValue.indexOf("/") >= 0 && fieldValue.indexOf("/") == fieldValue.lastIndexOf("/"))
								|| fieldValue.lastIndexOf("/") == fieldValue.length() - 1) {
							String substring = fieldValue.substring(0, fieldValue.indexOf("/"));
							String v = substring;
							if (!listPaths.contains(v)) {
								listPaths.add(v);
							}
						}
					}

				} else {
					// Splits at the first slash, so "bkt/sub/dir" gives bucket "bkt" and prefix
					// "sub/dir". Key "sub/dir/x/y" leaves "x/y" after prefix plus "/", which adds
					// directory "x".
					bucket = packagePath.substring(0, packagePath.indexOf("/"));
					prefix = packagePath.substring(packagePath.indexOf("/") + 1);
					funcopt = null;
					listObjects = storeProvider.listObjects(bucket, prefix, null, funcopt);

					for (int i = 1; i <= listObjects.length(); i++) {
						Record ri = (Record) listObjects.get(i);
						String fieldValue = ri.getFieldValue("Key").toString();
						String substring = fieldValue.substring(prefix.length() + 1);
						if (substring.indexOf("/") >= 0) {
							String[] split = substring.split("/");
							String v = split[0];
							if (!listPaths.contains(v)) {
								listPaths.add(v);
							}
						}
					}
				}

			}
			Logger.info(listPaths);

		} catch (Throwable e1) {
			Logger.info(e1);
		}

		for (String dir : listPaths) {
			FileInfo fi = new FileInfo();
			fi.setFilename(dir);
			fi.setLastModified(0);
			fi.setType(1);
			fi.setLen(0);
			boolean read = true;
			boolean write = true;
			int readInt = read ? 1 : 0;
			int writeInt = write ? 2 : 0;
			int deleteInt = write ? 4 : 0;
			fi.setMode(readInt | writeInt | deleteInt);
			list.add(fi);
		}

		try {

			// A null packagePath returns here, because the nfs files, if any, were already added
			// above.
			if (packagePath == null) {
				return list;
			}
			if (listObjects == null)
				return list;

			// At bucket level, files are the keys with no "/", mirroring the directory rule above.
			if (packagePath.indexOf("/") == -1) {
				for (int i = 1; i <= listObjects.count(); i++) {
					BaseRecord record = listObjects.getRecord(i);
					String key = record.getFieldValue("Key").toString();
					if (key.indexOf("/") < 0) {
						Logger.info(key);
						FileInfo fi = new FileInfo();
						fi.setFilename(key);
						Date lmdate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
								.parse(record.getFieldValue("Date").toString());
						long ml = lmdate.getTime();
						fi.setLastModified(ml);
						fi.setType(0);
						fi.setLen(Long.valueOf(record.getFieldValue("Size").toString()));
						boolean read = true;
						boolean write = true;
						int readInt = read ? 1 : 0;
						int writeInt = write ? 2 : 0;
						int deleteInt = write ? 4 : 0;
						fi.setMode(readInt | writeInt | deleteInt);
						list.add(fi);
					}
				}
			} else {
				for (int i = 1; i <= listObjects.count(); i++) {
					BaseRecord record = listObjects.getRecord(i);
					String key = record.getFieldValue("Key").toString();
					Logger.info("sub2 key " + key);
					// Skips keys with no slash and keys ending in a slash. A key is a file here
					// only if the part after prefix plus "/" has no further slash. For example,
					// "sub/dir/f.splx" gives "f.splx", and File.getName keeps only that last
					// segment.
					int lastslash = key.lastIndexOf("/");
					if (lastslash == -1 || lastslash == key.length() - 1) {
						continue;
					}
					String pureFileName = key.substring(prefix.length() + 1);

					if (pureFileName.indexOf("/") < 0) {
						FileInfo fi = new FileInfo();
						fi.setFilename(new File(key).getName());
						Logger.info(key);

						Date lmdate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
								.parse(record.getFieldValue("Date").toString());
						long ml = lmdate.getTime();
						fi.setLastModified(ml);
						fi.setType(0);
						fi.setLen(Long.valueOf(record.getFieldValue("Size").toString()));
						boolean read = true;
						boolean write = true;
						int readInt = read ? 1 : 0;
						int writeInt = write ? 2 : 0;
						int deleteInt = write ? 4 : 0;
						fi.setMode(readInt | writeInt | deleteInt);
						list.add(fi);
					}
				}
			}
			return list;
		} catch (Throwable e) {
			Logger.info(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lists hdfs entries under packagePath, treating null as "". Unlike the other listings, files
	 * come first here and directories second. Each key is reduced to its last path segment. A
	 * leading "/" is stripped from directory names. Errors propagate to the caller.
	 */
	private static List<FileInfo> getHdfsStoreFileInfos(String packagePath, List<String> types,
			StoreProvider storeProvider, StoreOption storeOption) throws Exception {
		Logger.info("*************fs goto " + packagePath);

		if (packagePath == null) {
			packagePath = "";
		}
		List<FileInfo> list = new ArrayList<>();

		List<String> cpths = storeProvider.listPaths(storeOption, packagePath);
		Logger.info(cpths);

		Table cfis = storeProvider.listObjects(packagePath, null, null, null);
		Logger.info(cfis);

		for (int i = 1; i <= cfis.length(); i++) {
			Record ri = (Record) cfis.get(i);
			String key = null;

			key = ri.getFieldValue("Key").toString();

			FileInfo fi = new FileInfo();
			fi.setFilename(new File(key).getName());
			Date lmdate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(ri.getFieldValue("Date").toString());
			long ml = lmdate.getTime();
			fi.setLastModified(ml);
			fi.setType(0);
			fi.setLen(Long.valueOf(ri.getFieldValue("Size").toString()));
			boolean read = true;
			boolean write = true;
			int r = read ? 1 : 0;
			int w = write ? 2 : 0;
			int d = write ? 4 : 0;
			fi.setMode(r | w | d);
			list.add(fi);
		}

		for (int i = 0; i < cpths.size(); i++) {
			String dir = cpths.get(i);
			if (dir.startsWith("/")) {
				dir = dir.substring(1);
			}
			FileInfo fi = new FileInfo();
			fi.setFilename(dir);
			fi.setLastModified(0);
			fi.setType(1);
			fi.setLen(0);
			boolean read = true;
			boolean write = true;
			int r = read ? 1 : 0;
			int w = write ? 2 : 0;
			int d = write ? 4 : 0;
			fi.setMode(r | w | d);
			list.add(fi);
		}
		return list;
	}

	/**
	 * When both store fields are set, replies with the store listing. A failure still replies,
	 * with an empty "files" list plus the error. Without a store, "files" is sent as null.
	 */
	public void ide_findFilesInCurrentDir(HttpServletResponse response, String packagePath, List<String> types) {
		if (storeProvider != null && storeOption != null) {
			try {
				List<FileInfo> storeFileInfos = getStoreFileInfos(packagePath, types, storeProvider, storeOption);
				Map<String, Object> values = new HashMap<>();
				values.put("files", storeFileInfos);
				ReplyUtil.commonReply(response, values);
			} catch (Throwable e) {
				e.printStackTrace();
				Map<String, Object> values = new HashMap<>();
				values.put("files", new ArrayList<>());
				ReplyUtil.commonReply(response, values, e);
			}

			return;
		}
		List<FileInfo> result = new ArrayList<>();

		Map<String, Object> values = new HashMap<>();
		values.put("files", null);

		ReplyUtil.commonReply(response, values);
	}

	/**
	 * Maps packagePath to a pattern. Null, empty or "/" gives "%/%", and "bkt/sub" gives
	 * "bkt/sub/%". For each store path found, FileCache supplies the name, the cloud modified time
	 * and the length. Mode is not set on these entries.
	 */
	public void ide_findFilesRecrusively(HttpServletResponse response, String packagePath, List<String> types) {
		String p = null;
		if ((packagePath == null) || (packagePath.length() == 0) || packagePath.equals("/")) {
			p = "%/%";
			packagePath = null;
		} else {
			p = packagePath + "/%";
		}
		try {
			Map<String, String> mapFiles = storeProvider.getFiles(storeOption, p, types);
			ArrayList<FileInfo> listFiles = new ArrayList<>();

			for (String storePath : mapFiles.keySet()) {
				FileCache fileCache = storeProvider.getFileCache(storePath);
				FileInfo fi = new FileInfo();
				int lastIndexOf = storePath.lastIndexOf("/");
				String substring = storePath.substring(lastIndexOf + 1);
				fi.setFilename(fileCache.getFileName());
				fi.setLastModified(fileCache.getCloudLastModified());
				fi.setType(0);
				fi.setLen(fileCache.getFileLength());
				listFiles.add(fi);
			}

			Map<String, Object> values = new HashMap<>();
			values.put("files", listFiles);
			ReplyUtil.commonReply(response, values);
		} catch (Throwable e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}

	}

	/**
	 * 取得服务器目录下的文件信息列表
	 */
	public List<FileInfo> findFilesInCurrentDir(String currdir, List<String> types) {
		// Returns null when currdir cannot be listed, for example when it is missing or not a
		// directory.
		File parent = new File(currdir);
		File[] list = parent.listFiles();
		if (list == null) {
			return null;
		}

		ArrayList<FileInfo> result = new ArrayList<FileInfo>();
		for (File file : list) {
			if (file.isDirectory()) {
				FileInfo fi = new FileInfo();
				fi.setFilename(file.getName());
				fi.setLastModified(file.lastModified());
				fi.setType(1);
				fi.setLen(file.length());
				result.add(fi);
			} else {
				String name = file.getName();
				// The extension is the text after the last '.', so "a.SPLX" gives "SPLX", which is
				// lowercased before the lookup; types must therefore hold lowercase names. A name
				// without a '.' uses the whole name. Directories are always included, without a
				// mode, while kept files get mode 7.
				String type = name.substring(name.lastIndexOf('.') + 1);
				if (types == null || types.size() == 0 || types.contains(type.toLowerCase())) {
					FileInfo fi = new FileInfo();
					fi.setFilename(file.getName());
					fi.setLastModified(file.lastModified());
					fi.setType(0);
					fi.setLen(file.length());
					boolean read = true;
					boolean write = true;
					int r = read ? 1 : 0;
					int w = write ? 2 : 0;
					int d = write ? 4 : 0;
					fi.setMode(r | w | d);
					result.add(fi);
				}
			}
		}
		return result;
	}

	/**
	 * 递归取得服务器目录下的文件信息列表
	 */
	public List<String> findFilesRecrusively(String currdir, List<String> types) {
		// Returns absolute paths for files at every depth that pass the same extension filter. A
		// subdirectory that cannot be listed contributes nothing.
		File parent = new File(currdir);
		File[] list = parent.listFiles();
		if (list == null) {
			return null;
		}

		ArrayList<String> result = new ArrayList<String>();
		for (File file : list) {
			if (file.isDirectory()) {
				List<String> sub = findFilesRecrusively(file.getAbsolutePath(), types);
				if (sub != null) {
					result.addAll(sub);
				}
			} else {
				String name = file.getName();
				String type = name.substring(name.lastIndexOf('.') + 1);
				if (types == null || types.size() == 0 || types.contains(type.toLowerCase())) {
					result.add(file.getAbsolutePath());
				}
			}
		}
		return result;
	}

	/**
	 * 递归取得服务器目录下的目录列表
	 */
	private List<String> findDirsRecursively(String currdir) {
		// Pre-order: each directory's absolute path is added before the directories inside it.
		File parent = new File(currdir);
		File[] list = parent.listFiles();
		ArrayList<String> result = new ArrayList<String>();
		if (list == null) {
			return null;
		}
		for (File file : list) {
			if (file.isDirectory()) {
				result.add(file.getAbsolutePath());
				List<String> sub = findDirsRecursively(file.getAbsolutePath());
				if (sub != null) {
					result.addAll(sub);
				}
			}
		}
		return result;
	}

	/**
	 * Calls the listing with null types.
	 */
	public void ide_findFilesInCurrentDir(HttpServletRequest request, HttpServletResponse response, String relativePath)
			throws Exception {
		ide_findFilesInCurrentDir(response, relativePath, null);
	}

	/**
	 * Calls the recursive listing with null types.
	 */
	public void ide_findFilesRecrusively(HttpServletRequest request, HttpServletResponse response, String relativePath)
			throws Exception {
		ide_findFilesRecrusively(response, relativePath, null);
	}

	/**
	 * Downloads one store object into rootDir, then streams it as a zip with a single entry named
	 * by the full fileName. A failed download, or a name outside the root, gets error JSON and no
	 * zip.
	 */
	public void ide_downloadSingle(HttpServletRequest request, HttpServletResponse response, String fileName) {
		// 打包当前目录下的一个文件
		File file = null;
		try {
			file = resolveInRoot(fileName);
			storeProvider.download(storeOption, fileName, file, false);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
			return;
		}

		// Slashes in the zip name become dashes and the last extension is dropped. "a/b/c.splx"
		// becomes "a-b-c.zip", and "c.splx" becomes "root-c.zip". The header then adds "down-".
		int pos = fileName.lastIndexOf("/");
		String zipFileName = "";
		if (pos == -1) {
			zipFileName = "root-" + fileName;
		} else {
			zipFileName = fileName.replaceAll("/", "-");
		}
		int lastDot = zipFileName.lastIndexOf('.');
		if (lastDot >= 0) {
			zipFileName = zipFileName.substring(0, lastDot);
		}
		zipFileName += ".zip";

		ServletOutputStream sos = null;
		response.setHeader("Pragma", "public");
		response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
		response.setContentType("application/zip");
		response.setHeader("Content-Disposition", "attachment; filename=down-" + zipFileName);

		try {
			sos = response.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If the file is missing after the download, the response carries the zip headers and no
		// body.
		if (file.exists()) {
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
				ZipOutputStream zos = new ZipOutputStream(sos);
				if (is != null) {
					zos.putNextEntry(new ZipEntry(fileName));
					IOUtils.copyLarge(is, zos);
					zos.flush();
					zos.closeEntry();

					IOUtils.closeQuietly(zos);
				}
				sos.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(is);
				try {
					if (sos != null)
						sos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Fetches every store file matching the pattern into rootDir, logging each failure and moving
	 * on. It then zips the non-directory files found directly in the local package directory.
	 */
	@Deprecated
	public void ide_downloadPackage(HttpServletRequest request, HttpServletResponse response, String packagePath,
			ArrayList<String> types) {
		String p = null;
		if ((packagePath == null) || (packagePath.length() == 0) || packagePath.equals("/")) {
			p = "%/%";
			packagePath = null;
		} else {
			p = packagePath + "/%";
		}
		Map<String, String> files = new HashMap<>();
		try {
			files = storeProvider.getFiles(storeOption, p, types);
		} catch (Exception e1) {
			Logger.info(e1);
		}

		Set<String> storePaths = files.keySet();
		for (String s : storePaths) {
			try {
				storeProvider.download(storeOption, s, resolveInRoot(s), false);
			} catch (Exception e) {
				Logger.info(e);
			}
		}

		// 打包当前目录下的文件
		ServletOutputStream sos = null;
		try {
			sos = response.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {

			String serverPath_ = rootDir.getAbsolutePath() + "/" + packagePath;
			if (packagePath == null) {
				serverPath_ = rootDir.getAbsolutePath();
			} else {
				// Called only for its check: a packagePath that leaves the root throws here,
				// before the zip headers are set.
				resolveInRoot(packagePath);
			}

			setZipResponseHeaders(response, packagePath, false);

			ZipOutputStream zos = new ZipOutputStream(sos);
			List<FileInfo> fList = findFilesInCurrentDir(serverPath_, types);
			for (FileInfo fi : fList) {
				if (fi.isDirectory()) {
					continue;
				}
				String relativeFileName = null;
				if (packagePath == null) {
					relativeFileName = fi.getFilename();
				} else {
					// Cuts packagePath down to its last segment, so entries read like "b/f.splx"
					// for "a/b". Later iterations find no slash and keep the same value.
					packagePath = packagePath.substring(packagePath.lastIndexOf("/") < 0 ? 0 : packagePath.lastIndexOf("/") + 1);
					relativeFileName = packagePath + "/" + fi.getFilename();
				}
				File file = new File(serverPath_, fi.getFilename());
				createZipEntry(zos, file, relativeFileName);
			}
			zos.closeEntry();

			IOUtils.closeQuietly(zos);
			sos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (sos != null)
					sos.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Downloads the matching store files like the method above, then zips every matching file
	 * below the package directory. Entry names are made relative to the package directory's
	 * parent.
	 */
	@Deprecated
	public void ide_downloadRecrusively(HttpServletRequest request, HttpServletResponse response, String packagePath,
			ArrayList<String> types) {

		String p = null;
		if ((packagePath == null) || (packagePath.length() == 0) || packagePath.equals("/")) {
			p = "%/%";
			packagePath = null;
		} else {
			p = packagePath + "/%";
		}

		Map<String, String> files = new HashMap<>();
		try {
			files = storeProvider.getFiles(storeOption, p, types);
		} catch (Exception e1) {
			Logger.info(e1);
		}

		Set<String> storePaths = files.keySet();
		for (String s : storePaths) {
			try {
				storeProvider.download(storeOption, s, resolveInRoot(s), false);
			} catch (Exception e) {
				Logger.info(e);
			}
		}

		// 打包当前目录下的文件夹
		ServletOutputStream sos = null;
		try {
			sos = response.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			String root = rootDir.getAbsolutePath();
			String serverPath_ = rootDir.getAbsolutePath() + "/" + packagePath;
			if (packagePath == null) {
				serverPath_ = rootDir.getAbsolutePath();
			} else {
				resolveInRoot(packagePath);
			}
			setZipResponseHeaders(response, packagePath, true);

			ZipOutputStream zos = new ZipOutputStream(sos);
			List<String> fList = findFilesRecrusively(serverPath_, types);
			for (String fp : fList) {
				String relativeFileName = null;
				int rootLength = root.length();

				relativeFileName = fp.substring(rootLength);
				File file = new File(fp);
				// Backslashes become "/" so the cut below works on Windows paths as well. With
				// serverPath_ "/r/a/b", tmp is "/r/a", and "/r/a/b/c/f.dfx" gives "b/c/f.dfx".
				fp = fp.replaceAll("\\\\", "/");
				String tmp = serverPath_.substring(0, serverPath_.lastIndexOf("/"));
				relativeFileName = fp.substring(tmp.length() + 1);
				createZipEntry(zos, file, relativeFileName);
			}
			zos.closeEntry();

			IOUtils.closeQuietly(zos);
			sos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (sos != null)
					sos.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Zip names: null gives "root.zip", "a/b" gives "a-b.zip", and a recursive download gives
	 * "recrusively-a-b.zip"; the header prefixes "down-".
	 */
	private void setZipResponseHeaders(HttpServletResponse response, String packagePath, boolean recrusively) {
		String zipFileName = null;

		if (packagePath == null) {
			zipFileName = "root";
		} else {
			zipFileName = packagePath.replaceAll("/", "-");
		}
		if (recrusively) {
			zipFileName = "recrusively-" + zipFileName;
		}
		zipFileName += ".zip";

		response.setHeader("Pragma", "public");
		response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
		response.setContentType("application/zip");
		response.setHeader("Content-Disposition", "attachment; filename=down-" + zipFileName);
	}

	public void createZipEntry(ZipOutputStream zos, File file, String relativeFileName) {
		createZipEntry(zos, file, relativeFileName, null);
	}

	/**
	 * Opens the file when no stream is given. The finally always closes the stream, including one
	 * supplied by the caller. A missing file adds no entry. The entry is left open, and the next
	 * putNextEntry or closeEntry on zos closes it.
	 */
	public void createZipEntry(ZipOutputStream zos, File file, String relativeFileName, FileInputStream is) {
		if (file.exists()) {
			try {
				if (is == null) {
					is = new FileInputStream(file);
				}
				if (is != null) {
					zos.putNextEntry(new ZipEntry(relativeFileName));
					IOUtils.copyLarge(is, zos);
					zos.flush();
				}
			} catch (Exception e) {
				Logger.info(e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Logger.info(e);
					}
				}
			}
		}
	}

	/**
	 * 删除服务器目录下的一个文件或目录
	 */
	public void do_removeFile(String path) throws Exception {
		// A missing path throws with just the name; a directory is removed with everything below
		// it.
		File file = new File(path);
		if (!file.exists()) {
			throw new Exception(file.getName() + " not exists");
		}
		if (file.isDirectory()) {
			deleteFolder(file);
		} else {
			try {
				Files.delete(file.toPath());
			} catch (FileNotFoundException e) {

			}
		}
	}

	/**
	 * Works depth-first and removes children before the folder, because Files.delete removes only
	 * empty directories. A child that fails sets success to false, but the folder delete is still
	 * attempted.
	 */
	private boolean deleteFolder(File folder) throws IOException {
		boolean success = true;
		File[] files = folder.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				if (!deleteFolder(file)) {
					success = false;
				}
			} else {
				if (!deleteFile(file))
					success = false;
			}
		}

		try {
			Files.delete(folder.toPath());
		} catch (FileNotFoundException e) {
		}
		return success;
	}

	/**
	 * Returns false for a missing file or one that cannot be written, without trying the delete.
	 */
	private boolean deleteFile(File f) throws IOException {
		if (!f.exists()) {
			return false;
		}
		if (!f.canWrite()) {
			return false;
		}

		try {
			Files.delete(f.toPath());
		} catch (FileNotFoundException e) {
		}

		// 删除后文件仍在则视为失败
		if (f.exists()) {
			return false;
		}

		return true;
	}
}
