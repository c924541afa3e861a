/*
 * Serves file operations over a set of storage areas, each rooted at a configured directory, for
 * both a browser-based console and an IDE client. IDE-facing methods first read one serialized
 * ServerAsk from the request body through a class-filtering object stream, take the "area" byte
 * and any "data" bytes from it, and resolve the area root with getAreaRoot. They then write, read,
 * list, delete or zip files, answering through ReplyUtil JSON or a zip body. Web-facing methods
 * get roots, paths or areas as arguments instead. The listing helpers feed both the JSON replies
 * and the zip downloads, and web_getWebFolder builds a level-keyed JSON folder tree through
 * recursive listFiles calls that share id counters.
 */
package com.quatafen.ecloud.vm.common;

import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.query.metadata.Dictionary;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Visibility;
import com.quatafen.dm.query.utils.IOUtil;
import com.quatafen.ecloud.vm.config.AutoConfig;
import com.quatafen.ecloud.vm.config.Consts;
import com.quatafen.ecloud.vm.util.ReplyUtil;
import com.quatafen.ecloud.vm.util.SPLFileUtil;
import com.quatafen.ide.custom.FileInfo;
import com.quatafen.ide.custom.server.ServerAsk;
import com.quatafen.nlq.lexicon.LexiconConfig;
import com.quatafen.nlq.lexicon.QueryUtils;
import com.quatafen.util.CellSetUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FileService {
	/**
	 * Area codes arrive as a byte, either in the "area" attribute of a ServerAsk or as an
	 * argument, and getAreaRoot maps them to directories; listFiles tests codes 6 to 8 as a
	 * contiguous range, so adding a code between them changes which areas list only jar files.
	 */
	public static final byte AREA_BUSI = 1;// 业务文件
	public static final byte AREA_BUFFER = 2;// 自定义大文件
	public static final byte AREA_BACKUP = 3;// 备份
	public static final byte AREA_TEMP = 4;// 临时文件
	public static final byte AREA_LOG = 5;// 日志
	public static final byte AREA_L_DRIVER = 6;// 驱动库
	public static final byte AREA_L_EXT = 7;// 扩展库
	public static final byte AREA_L_RALBETIX = 8;// esProc库
	

	
	@Autowired
	AutoConfig autoConfig;
	/**
	 * 网页方式上传
	 * @param request
	 * @param isCover
	 * @param serverPath
	 * @param files
	 * @throws Exception
	 */
	public void web_uploadFile(HttpServletRequest request, boolean isCover, String serverPath, MultipartFile[] files) throws Exception {
		// Holds only the files this call has fully written, so a failure on a later item rolls
		// back the whole batch without touching other files in the directory.
		List<File> saved = new ArrayList<>();
		try {
			
			for (int i = 0; i < files.length; i++) {
				MultipartFile fileItem = files[i];
				File file;
				String fileName = fileItem.getOriginalFilename();
				Logger.info("fileItem: " + fileName);
				// The header is read again for every file, although it is the same for the whole
				// request.
				String UA = request.getHeader("user-agent");
				Logger.info("UA: " + UA);
				// The pattern matches the IE 11 user agent, which has no "msie" token, so both old
				// and newer IE clients take the branch below.
				boolean isIE = UA.matches(
						"Mozilla/5.0 \\(Windows NT [1234567890]*.[1234567890]*; WOW64; Trident/7.0; rv:11.0\\) like Gecko");
				if (UA.toLowerCase().indexOf("msie") >= 0 || isIE) {
					Logger.info("isIE");
					// These clients can send the full client-side path as the original filename;
					// only the last segment is kept, e.g. "C:\\data\\a.splx" becomes "a.splx",
					// trying backslash first and then slash.
					int i2 = fileName.lastIndexOf('\\');
					if (i2 == -1) {
						i2 = fileName.lastIndexOf('/');
					}
					if (i2 != -1) {
						fileName = fileName.substring(i2 + 1);
					}
				}
				file = new File(serverPath, fileName);
				// The canonical target must lie strictly inside serverPath: "../x" resolves
				// outside it, and a name that resolves to serverPath itself also fails because a
				// separator is appended; either case throws and triggers the rollback.
				if (!file.getCanonicalPath().startsWith(new File(serverPath).getCanonicalPath() + File.separator)) {
					throw new Exception("invalid file name " + fileName);
				}

				// 文件已存在
				if (file.exists()) {
					// With isCover an existing file is deleted before the transfer; without it the
					// whole batch aborts and earlier uploads are removed.
					if (isCover) // 覆盖
						file.delete(); // 先删除文件
					else {
						throw new Exception(file.getName() + " already exists");
					}
				}
				// Deletion can lag behind the call, so the loop polls once a second for up to ten
				// seconds before giving up with an exception.
				int oldCounter = 0;
				while (file.exists() && oldCounter < 10) {
					Thread.sleep(1000);
					oldCounter++;
				}
				if (file.exists()) {
					throw new Exception("can't remove old file " + file.getName());
				}
				
				// 上传文件
				fileItem.transferTo(file);

				// 最后添加到已保存文件list
				saved.add(file);
				
			}
		} catch (Exception e) {
			// Deletes every file saved so far and then rethrows, so the caller sees the original
			// failure.
			e.printStackTrace();
			Logger.info("file upload rollback, delete files already saved");
			for (File f1 : saved) {
				Logger.info("deleting " + f1.getAbsolutePath());
				if (f1.exists()) {
					f1.delete();
				}
			}
			// The original exception is rethrown unchanged after cleanup.
			throw e;
		}

	}
	/*
	 * IDE方式上传
	 */
	public void uploadFile_ide(HttpServletRequest request, boolean isCover, String fileName, HttpServletResponse response) throws Exception {

		// The ServerAsk must carry "data" as a byte[] and "area" as a Byte; any other type fails
		// the cast, and that failure is caught below and answered as an error reply.
		byte[] bytes = null;
		ObjectInputStream ois = null;
		try {
			ois = openAskStream(request);
			Object o = ois.readObject();
			ServerAsk ask = (ServerAsk) o;
			bytes = (byte[]) ask.getAttr("data");
			byte area = (byte) ask.getAttr("area");
			// getAreaRoot returns null for codes it does not map, and the root directory is
			// created on demand when it is missing.
			String serverPath = getAreaRoot(area);
			if (!(new File(serverPath)).isDirectory()) {
				(new File(serverPath)).mkdirs();
			}

			// fileName may contain subdirectories, and their parent directories are created below;
			// with isCover an existing file is simply truncated by the output stream rather than
			// deleted first.
			File file = new File(serverPath, fileName);

			// 文件已存在
			if (!isCover && file.exists()) {
				throw new Exception(file.getName() + " already exists");
			}

			// 父目录不存在时先创建
			File dir = file.getParentFile();
			// mkdirs creates every missing level, so a deep relative name such as "a/b/c.txt"
			// works on an empty area.
			if (!dir.exists()) {
				dir.mkdirs();
			}

			// 分块写入文件
			int index = 0;
			// Writes in 1024-byte slices and shrinks the last slice to the remainder: for 2500
			// bytes it writes 1024, 1024 and then 452, because 2048 + 1024 >= 2500.
			int split = 1024;
			FileOutputStream fos = new FileOutputStream(file);

			int len = bytes.length;
			try {
				while (index < len) {
					if (index + split >= len) {
						split = len - index;
					}
					fos.write(bytes, index, split);
					index += split;
				}
			} finally {
				// Flushes and closes even when a write fails, so the file handle is released
				// before the error reply.
				fos.flush();
				fos.close();
			}

			// 返回值
			ReplyUtil.replyOkJson(response);
		} catch (Exception e) {
			// Failures are reported in the response body with code 300 instead of propagating to
			// the caller.
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Looks up AutoConfig from the bean factory on every call, so the method can be static; codes
	 * 3 and 5, and any other unmapped byte, return null. Callers that join root and path by string
	 * concatenation depend on whether the configured root ends with a separator.
	 */
	public static String getAreaRoot(byte area) {
		AutoConfig ac = Consts.instance().beanFactory.getBean(AutoConfig.class);
		switch (area) {
		case AREA_BUSI:
			return ac.getBusiParent();
		case AREA_BUFFER:
			return ac.getBufferPath();
		case AREA_TEMP:
			return ac.getBigfiletemp();
		case AREA_L_DRIVER:
			return ac.getDriverLib();
		case AREA_L_EXT:
			return ac.getExtlibsPath();
		case AREA_L_RALBETIX:
			return ac.getRalbetixLib();
		}
		return null;
	}

	/**
	 * Wraps the request body so that each class descriptor is checked before it is resolved; a
	 * rejected class makes readObject throw InvalidClassException.
	 */
	private static ObjectInputStream openAskStream(HttpServletRequest request) throws IOException {
		return new ObjectInputStream(new BufferedInputStream(request.getInputStream())) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Checks the name before super.resolveClass, so a rejected class is never loaded.
				if (!isAcceptedClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "class not accepted");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Accepts a class name in the form ObjectStreamClass reports, including array names such as
	 * "[B" or "[Ljava.lang.String;".
	 */
	private static boolean isAcceptedClass(String name) {
		String n = name;
		// Strips every array dimension so that only the component type is judged.
		while (n.startsWith("[")) {
			n = n.substring(1);
		}
		// A single remaining character is a primitive component code, e.g. "[B" reduces to "B".
		if (n.length() == 1) {
			return true;
		}
		// Object-array components come wrapped as "L...;", and that wrapper is removed here.
		if (n.startsWith("L") && n.endsWith(";")) {
			n = n.substring(1, n.length() - 1);
		}
		// Only direct members of java.lang pass: "java.lang.String" is accepted, while
		// "java.lang.reflect.Proxy" is rejected because another dot follows the prefix.
		if (n.startsWith("java.lang.")) {
			return n.indexOf('.', "java.lang.".length()) < 0;
		}
		// Apart from java.lang, only names under these three package prefixes are accepted, which
		// covers ServerAsk itself.
		return n.startsWith("java.util.") || n.startsWith("java.math.") || n.startsWith("com.quatafen.");
	}

	/**
	 * Saves over an existing cell-set file in the business area; any area attribute in the request
	 * is ignored.
	 */
	public void saveCellSet_ide_singlemotion(HttpServletRequest request, String fileName, HttpServletResponse response) throws Exception {

		byte[] bytes = null;
		ObjectInputStream ois = null;
		try {
			ois = openAskStream(request);
			Object o = ois.readObject();
			ServerAsk ask = (ServerAsk) o;
			bytes = (byte[]) ask.getAttr("data");
			// The area is fixed to AREA_BUSI regardless of what the ServerAsk carries.
			String serverPath = getAreaRoot(AREA_BUSI);

			File file = new File(serverPath, fileName);
			// 文件不存在
			if (!file.exists()) {
				// Only existing files can be saved, so this call never creates new files.
				throw new Exception("file not found " + file.getAbsolutePath());
			}
			FileOutputStream fos = null;
			ByteArrayInputStream in = null;
			try {
				in = new ByteArrayInputStream(bytes);
				// The incoming bytes are parsed first and then written back, so malformed input
				// throws before the target is truncated; names ending in anything other than these
				// extensions are left untouched but still get an OK reply.
				if (fileName.toLowerCase().endsWith("spl")) {
					// For SPL text files the writer takes a path instead of the stream opened
					// below.
					PgmCellSet readSPL = AppUtil.readSPL(in);
					AppUtil.writeSPLFile(file.getAbsolutePath(), readSPL);
				} else if (fileName.toLowerCase().endsWith("splx") || fileName.toLowerCase().endsWith("dfx")) {
					// "splx" does not end with "spl", so the branches never overlap despite the
					// missing dot in the first test.
					PgmCellSet cs = CellSetUtil.readPgmCellSet(in);
					fos = new FileOutputStream(file);
					CellSetUtil.writePgmCellSet(fos, cs);
				}

			} finally {
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			}

			// 返回值
			ReplyUtil.replyOkJson(response);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Saves over an existing metadata-style file in the requested area, choosing the reader and
	 * writer pair by extension.
	 */
	public void saveStreamFile_ide_singlemotion(HttpServletRequest request, String fileName, HttpServletResponse response) throws Exception {

		InputStream is = null;
		byte[] bytes = null;
		ObjectInputStream ois = null;
		try {
			ois = openAskStream(request);
			Object o = ois.readObject();
			ServerAsk ask = (ServerAsk) o;
			bytes = (byte[]) ask.getAttr("data");

			// Unlike saveCellSet_ide_singlemotion, the area comes from the request.
			byte area = (byte) ask.getAttr("area");
			String serverPath = getAreaRoot(area);

			File file = new File(serverPath, fileName);
			// 文件不存在
			if (!file.exists()) {
				throw new Exception("file not found " + file.getAbsolutePath());
			}

			FileOutputStream fos = null;
			ByteArrayInputStream in = null;
			try {
				in = new ByteArrayInputStream(bytes);

				// Each branch parses the bytes fully before opening the output stream, so
				// unreadable content leaves the existing file intact; other extensions write
				// nothing.
				if (fileName.toLowerCase().endsWith(".glmd")) {// 元数据
					LogicMetaData readLogicMetaData = IOUtil.readLogicMetaData(in);
					fos = new FileOutputStream(file);
					IOUtil.writeLogicMetaData(fos, readLogicMetaData);
				} else if (fileName.toLowerCase().endsWith(".gvsb")) {// 可见性
					Visibility read = IOUtil.readVisibility(in);
					fos = new FileOutputStream(file);
					IOUtil.writeVisibility(fos, read);
				} else if (fileName.toLowerCase().endsWith(".gdct")) {// 词库
					Dictionary read = IOUtil.readDictionary(in);
					fos = new FileOutputStream(file);
					IOUtil.writeDictionary(fos, read);
				} else if (fileName.toLowerCase().endsWith(".glxc")) {
					LexiconConfig read = QueryUtils.readLexiconConfig(in);
					fos = new FileOutputStream(file);
					QueryUtils.writeLexiconConfig(fos, read);
				}

				// 返回值
				ReplyUtil.replyOkJson(response);

			} finally {
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Exceptions propagate to the caller here instead of becoming an error reply.
	 */
	public void ide_removeFile_singlemotion(HttpServletRequest request, String fileName) throws Exception {

		ObjectInputStream ois = null;
		ois = openAskStream(request);
		Object o = ois.readObject();
		ServerAsk ask = (ServerAsk) o;

		byte area = (byte) ask.getAttr("area");
		String serverPath = getAreaRoot(area);

		// The path is joined by string concatenation, so fileName has to start with a separator
		// unless the configured root ends with one.
		File file = new File(serverPath + fileName);
		if (!file.exists()) {
			throw new Exception(file.getName() + " not exists");
		}
		// Files.delete removes only files and empty directories; a non-empty directory makes it
		// throw.
		Files.delete(file.toPath());
	}

	/**
	 * serverPath comes from the caller, but the request body is still read through openAskStream,
	 * so a body that is not an accepted serialized object fails the call.
	 */
	public void ide_open(HttpServletRequest request, HttpServletResponse response, String serverPath, String fileName) throws Exception {
		ByteArrayOutputStream bos = null;
		File file = new File(serverPath, fileName);

		try {
			ObjectInputStream ois = null;
			// The file is read from disk only after the ServerAsk has been deserialized.
			ois = openAskStream(request);
			Object o = ois.readObject();
			ServerAsk ask = (ServerAsk) o;

			// A missing file is answered with an error reply and an early return instead of an
			// exception.
			if (!file.exists()) {
				ReplyUtil.replyErrorJson(response, 300, "error", new RuntimeException("file not exists"));
				return;
			}

			FileInputStream is = null;
			is = new FileInputStream(file);

			// Copies the whole file into memory in 1 KB reads, so the reply size equals the file
			// size.
			byte[] b = new byte[1024];
			int n;
			if (is != null) {
				bos = new ByteArrayOutputStream(1024);
				while ((n = is.read(b)) != -1) {
					bos.write(b, 0, n);
				}
			}
			if (bos.size() > 0) {
				Logger.info("file length is " + bos.size());
			}
			bos.close();
			is.close();

			Map<String, Object> values = new HashMap<>();
			// The raw bytes go back under the "file" key.
			values.put("file", bos.toByteArray());
			ReplyUtil.commonReply(response, values);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}




	/**
	 * Replies with the absolute paths of every directory below the area root plus relativePath,
	 * with parents listed before their children.
	 */
	public void ide_findDirsRecrusively(HttpServletRequest request, HttpServletResponse response, String relativePath) throws Exception {
		try {
			Map<String, Object> values = new HashMap<>();

			ObjectInputStream ois = null;
			ois = openAskStream(request);
			Object o = ois.readObject();
			ServerAsk ask = (ServerAsk) o;

			byte area = (byte) ask.getAttr("area");
			String serverPath = getAreaRoot(area);

			// relativePath is appended by plain concatenation, so it needs a leading separator
			// unless the root ends with one.
			if (relativePath != null) {
				serverPath += relativePath;
			}
			// A missing or unreadable directory yields null, which is put into the reply as-is.
			List<String> list = findDirsRecrusively(serverPath);
			values.put("files", list);

			ReplyUtil.commonReply(response, values);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	/**
	 * 列出目录下的文件和子目录，文件带读写删除权限
	 * 
	 * @param request
	 * @param response
	 * @param relativePath
	 *            这里是相对路径，需要拼实际路径
	 * @param types
	 * @throws Exception
	 */
	public void ide_findFilesInCurrentDir(HttpServletRequest request, HttpServletResponse response, String relativePath,
			List<String> types) throws Exception {
		// Unlike the recursive variant below, deserialization errors here are caught and answered
		// as error replies.
		try {
			ObjectInputStream ois = null;
			ois = openAskStream(request);
			Object o = ois.readObject();
			ServerAsk ask = (ServerAsk) o;

			byte area = (byte) ask.getAttr("area");
			String serverPath = getAreaRoot(area);

			if (relativePath != null) {
				serverPath += relativePath;
			}
			Map<String, Object> values = new HashMap<>();
			// Only the immediate children are listed; types restricts file extensions and never
			// filters directories.
			List<FileInfo> list = findFilesInCurrentDir(serverPath, types);
			values.put("files", list);

			ReplyUtil.commonReply(response, values);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	/**
	 * 
	 * @param request
	 * @param response
	 * @param relativePath
	 *            这里是相对路径，需要拼实际路径
	 * @param types
	 * @throws Exception
	 */
	public void ide_findFilesRecrusively(HttpServletRequest request, HttpServletResponse response, String relativePath,
			List<String> types) throws Exception {
		// openAskStream and readObject run outside the try, so deserialization failures propagate
		// as exceptions instead of error replies.
		ObjectInputStream ois = null;
		ois = openAskStream(request);
		Object o = ois.readObject();
		ServerAsk ask = (ServerAsk) o;

		byte area = (byte) ask.getAttr("area");
		String serverPath = getAreaRoot(area);

		if (relativePath != null) {
			serverPath += relativePath;
		}
		// Only the listing and the reply are wrapped in error handling.
		try {
			Map<String, Object> values = new HashMap<>();
			List<String> list = findFilesRecrusively(serverPath, types);
			values.put("files", list);

			ReplyUtil.commonReply(response, values);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	/**
	 * 
	 * @param currdir
	 * @param types
	 *            只列出这些扩展名的文件
	 */
	public List<FileInfo> testfindFilesInCurrentDir(String currdir, List<String> types) {
		// Same as findFilesInCurrentDir except that types must be non-null, and an empty list
		// yields directories only.
		File f = new File(currdir);

		File[] list = f.listFiles();
		// listFiles returns null when currdir is missing or not a directory, and that null is
		// passed back to the caller.
		if (list == null) {
			return null;
		}
		ArrayList<FileInfo> ss = new ArrayList<>();
		for (File x : list) {
			if (x.isDirectory()) {
				FileInfo fi = new FileInfo();
				fi.setFilename(x.getName());
				fi.setLastModified(x.lastModified());
				fi.setType(1);
				fi.setLen(x.length());
				ss.add(fi);
			} else {
				String name = x.getName();
				// The extension is everything after the last dot; with no dot the whole name
				// counts, e.g. "Makefile" gives "makefile" after lowercasing.
				String type = name.substring(name.lastIndexOf('.') + 1);
				// The extension is lowercased before the lookup, so entries in types must be
				// lowercase to match.
				if (types.contains(type.toLowerCase())) {
					FileInfo fi = new FileInfo();
					fi.setFilename(x.getName());
					fi.setLastModified(x.lastModified());
					fi.setType(0);
					fi.setLen(x.length());
					boolean can_read = true;
					boolean can_write = true;
					int rOpRight = can_read ? 1 : 0;
					int wOpRight = can_write ? 2 : 0;
					int dOpRight = can_write ? 4 : 0;
					// Bits are read 1, write 2 and delete 4; both flags are constant true, so
					// files always get mode 7, while directories get type 1 and no mode.
					fi.setMode(rOpRight | wOpRight | dOpRight);
					ss.add(fi);
				}
			}
		}
		return ss;
	}
	/**
	 * 
	 * @param currdir
	 * @param types
	 *            为空时列出全部文件
	 */
	public List<FileInfo> findFilesInCurrentDir(String currdir, List<String> types) {
		// A null or empty types lists every file; the order follows File.listFiles and is not
		// sorted.
		File f = new File(currdir);

		File[] list = f.listFiles();
		// A null return, not an empty list, signals a missing or unreadable directory.
		if (list == null) {
			return null;
		}
		ArrayList<FileInfo> ss = new ArrayList<>();
		for (File x : list) {
			if (x.isDirectory()) {
				FileInfo fi = new FileInfo();
				fi.setFilename(x.getName());
				fi.setLastModified(x.lastModified());
				fi.setType(1);
				fi.setLen(x.length());
				ss.add(fi);
			} else {
				String name = x.getName();
				String type = name.substring(name.lastIndexOf('.') + 1);
				// An empty list means no filter here, unlike testfindFilesInCurrentDir.
				if (types == null || types.size() == 0 || types.contains(type.toLowerCase())) {
					FileInfo fi = new FileInfo();
					fi.setFilename(x.getName());
					fi.setLastModified(x.lastModified());
					fi.setType(0);
					fi.setLen(x.length());
					boolean can_read = true;
					boolean can_write = true;
					int rOpRight = can_read ? 1 : 0;
					int wOpRight = can_write ? 2 : 0;
					int dOpRight = can_write ? 4 : 0;
					// Every listed file gets mode 7, the same as in testfindFilesInCurrentDir.
					fi.setMode(rOpRight | wOpRight | dOpRight);
					ss.add(fi);
				}
			}
		}
		return ss;
	}

	public List<String> findFilesRecrusively(String currdir, List<String> types) {
		// Returns absolute paths of matching files in the whole tree; directories themselves are
		// never included.
		File f = new File(currdir);

		File[] list = f.listFiles();
		if (list == null) {
			return null;
		}
		ArrayList<String> ss = new ArrayList<>();
		for (File x : list) {
			if (x.isDirectory()) {
				// An unreadable subdirectory returns null and is skipped, so the rest of the tree
				// is still listed.
				List<String> sub = findFilesRecrusively(x.getAbsolutePath(), types);
				if (sub != null)
					ss.addAll(sub);
			} else {
				String name = x.getName();
				String type = name.substring(name.lastIndexOf('.') + 1);
				if (types == null || types.size() == 0 || types.contains(type.toLowerCase())) {
					ss.add(x.getAbsolutePath());
				}
			}
		}
		return ss;
	}

	/**
	 * Pre-order walk: each directory is added before its descendants, e.g. a, a/b, c.
	 */
	public List<String> findDirsRecrusively(String currdir) {
		File f = new File(currdir);
		File[] list = f.listFiles();

		List<String> ss = new ArrayList<String>();
		if (list == null) {
			return null;
		}
		for (File x : list) {
			if (x.isDirectory()) {
				// The parent path is added before the recursion so that ordering holds.
				ss.add(x.getAbsolutePath());
				List<String> sub = findDirsRecrusively(x.getAbsolutePath());
				if (sub != null)
					ss.addAll(sub);
			}
		}
		return ss;
	}

	/**
	 * A null types means every file is listed.
	 */
	public void ide_findFilesInCurrentDir(HttpServletRequest request, HttpServletResponse response, String relativePath) throws Exception {
		ide_findFilesInCurrentDir(request, response, relativePath, null);
	}

	/**
	 * A null types means every file in the tree is listed.
	 */
	public void ide_findFilesRecrusively(HttpServletRequest request, HttpServletResponse response, String relativePath) throws Exception {
		ide_findFilesRecrusively(request, response, relativePath, null);
	}

	/**
	 * Streams one file from the requested area as a single-entry zip whose entry name is fileName
	 * as given, slashes included.
	 */
	public void ide_downloadSingle(HttpServletRequest request, HttpServletResponse response, String fileName) {

		ObjectInputStream ois = null;
		File file = null;
		try {
			ois = openAskStream(request);
			Object o = ois.readObject();
			ServerAsk ask = (ServerAsk) o;

			byte area = (byte) ask.getAttr("area");
			String serverPath = getAreaRoot(area);

			file = new File(serverPath, fileName);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
			return;
		}


		
		// Builds the download name: "a.splx" becomes "root-a" and "sub/a.splx" becomes "sub-a",
		// then ".zip" is appended and the header adds "down-", giving "down-sub-a.zip".
		int pos = fileName.lastIndexOf("/");
		String zipFileName = "";
		if (pos == -1) {
			// A name without a slash gets the "root-" prefix so it is distinguished from nested
			// files.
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
		// Headers are set before the output stream is obtained and written, since they cannot
		// change once the response is committed.
		response.setHeader("Pragma", "public");
		response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
		response.setContentType("application/zip");
		response.setHeader("Content-Disposition", "attachment; filename=down-" + zipFileName);

		try {
			sos = response.getOutputStream();
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		// A missing file leaves the zip headers set but sends an empty body.
		if (file.exists()) {
			FileInputStream is = null;
			try {
				try {
					is = new FileInputStream(file);
					// The file is read and zipped straight into the response stream without
					// buffering the whole file.
					ZipOutputStream zos = new ZipOutputStream(sos);
					if (is != null) {
						zos.putNextEntry(new ZipEntry(fileName));
						IOUtils.copyLarge(is, zos);
						zos.flush();
						zos.closeEntry();
						// Closing the ZipOutputStream writes the zip directory and also closes the
						// servlet stream beneath it; the later sos.close is a second close.
						IOUtils.closeQuietly(zos);
					}
					sos.flush();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			} finally {
				IOUtils.closeQuietly(is);
				try {
					if (sos != null) {
						sos.close();
					}
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Zips only the files directly inside packagePath, skipping subdirectories, with each entry
	 * placed under the last path segment, e.g. "/a/b" holding x.splx gives "b/x.splx".
	 */
	public void ide_downloadPackage(HttpServletRequest request, HttpServletResponse response, String packagePath, ArrayList<String> types) {

		ObjectInputStream ois = null;
		String root = null;
		try {
			ois = openAskStream(request);
			Object o = ois.readObject();
			ServerAsk ask = (ServerAsk) o;

			byte area = (byte) ask.getAttr("area");
			root = getAreaRoot(area);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
			return;
		}

		ServletOutputStream sos = null;

		try {
			sos = response.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// A null packagePath would concatenate as "null", so the next line resets serverPath
			// to the bare root.
			String serverPath = root + packagePath;
			if (packagePath == null)
				serverPath = root;
			// Headers go out before any zip bytes are written.
			zipWebDefine(response, packagePath, false);

			ZipOutputStream zos = new ZipOutputStream(sos);
			List<FileInfo> fList = findFilesInCurrentDir(serverPath, types);
			for (FileInfo fi : fList) {

				// Directories are listed by findFilesInCurrentDir but not zipped here.
				if (fi.isDirectory()) {
					continue;
				}
				String relativeFileName = null;
				if (packagePath == null) {
					relativeFileName = fi.getFilename();
				} else {
					// packagePath is overwritten with its last segment inside the loop; that
					// result contains no slash, so applying the same step again on later
					// iterations gives the same value.
					packagePath = packagePath
							.substring(packagePath.lastIndexOf("/") < 0 ? 0
									: packagePath.lastIndexOf("/") + 1);
					relativeFileName = packagePath + "/"
							+ fi.getFilename();
				}
				File file = new File(serverPath, fi.getFilename());
				createZipEntry(zos, file, relativeFileName);

			}
			// createZipEntry leaves each entry open, and putNextEntry closes the previous one, so
			// only the last entry needs closing here.
			zos.closeEntry();
			IOUtils.closeQuietly(zos);
			sos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (sos != null) {
					sos.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Zips the whole tree under packagePath, with entry names starting at the last segment of the
	 * selected directory.
	 */
	public void ide_downloadRecrusively(HttpServletRequest request, HttpServletResponse response, String packagePath, ArrayList<String> types) {
		ServletOutputStream sos = null;
		ObjectInputStream ois = null;
		String root = null;
		try {
			ois = openAskStream(request);
			Object o = ois.readObject();
			ServerAsk ask = (ServerAsk) o;

			byte area = (byte) ask.getAttr("area");
			root = getAreaRoot(area);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
			return;
		}
		try {
			sos = response.getOutputStream();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			// A null packagePath falls back to the bare root, as in ide_downloadPackage.
			String serverPath = root + packagePath;
			if (packagePath == null)
				serverPath = root;
			zipWebDefine(response, packagePath, true);

			ZipOutputStream zos = new ZipOutputStream(sos);
			List<String> fList = findFilesRecrusively(serverPath, types);
			for (String fp : fList) {

				String relativeFileName = null;
				int rootLength = root.length();
				relativeFileName = fp.substring(rootLength);
				File file = new File(fp);

				// Backslashes are normalised to slashes before the offset is taken, so Windows
				// paths produce slash-separated entry names.
				fp = fp.replaceAll("\\\\", "/");
				String tmp = serverPath.substring(0,
						serverPath.lastIndexOf("/"));
				// Entry names are relative to the parent of serverPath: with serverPath
				// "/d/busi/proj" and a file "/d/busi/proj/x/a.splx", tmp is "/d/busi" and the
				// entry is "proj/x/a.splx".
				relativeFileName = fp.substring(tmp.length() + 1);

				createZipEntry(zos, file, relativeFileName);
			}
			// Closes the last open entry before the zip is finished.
			zos.closeEntry();
			IOUtils.closeQuietly(zos);
			sos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (sos != null) {
					sos.close();
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Sets the zip download headers; the name comes from packagePath with slashes turned into
	 * dashes, e.g. "/a/b" with recrusively becomes "down-recrusively--a-b.zip", and a null
	 * packagePath gives "down-root.zip".
	 */
	private void zipWebDefine(HttpServletResponse response, String packagePath, boolean recrusively) {
		String zipFileName = null;
		if (packagePath == null) {
			zipFileName = "root";
		} else {
			zipFileName = packagePath.replaceAll("/", "-");
		}
		if (recrusively) {
			zipFileName = "recrusively-" + zipFileName;
		}
		// Must run before anything is written to the response body.
		zipFileName += ".zip";
		response.setHeader("Pragma", "public");
		response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
		response.setContentType("application/zip");
		response.setHeader("Content-Disposition", "attachment; filename=down-" + zipFileName);
	}

	/**
	 * Adds one file as an entry and leaves it open; the next putNextEntry or the caller's
	 * closeEntry finishes it. A missing file is skipped and any failure is printed and swallowed.
	 */
	public void createZipEntry(ZipOutputStream zos, File file, String relativeFileName) {
		if (file.exists()) {
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
				if (is != null) {
					// ZipOutputStream rejects a duplicate entry name, and that exception is caught
					// below, so the later file with the same name is left out.
					zos.putNextEntry(new ZipEntry(relativeFileName));
					IOUtils.copyLarge(is, zos);
					zos.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Files and folders are handled the same way, because do_removeFile checks isDirectory itself;
	 * blank entries are skipped.
	 */
	public void web_removeFile_singlemotion(HttpServletRequest request, List<String> files, List<String> folders, byte area) throws Exception {
		String root = getAreaRoot(area);
		for (String f : files) {
			if (f == null || f.length() == 0) {
				continue;
			}
			// Joined by concatenation, so each entry has to start with a separator unless the root
			// ends with one.
			String serverPath = root + f;
			do_removeFile(serverPath);
		}

		// The first missing path throws and stops the loop, while deletions done before it stay in
		// place.
		for (String f : folders) {
			if (f == null || f.length() == 0) {
				continue;
			}
			String serverPath = root + f;
			do_removeFile(serverPath);
		}

	}

	/**
	 * Throws for a missing path and removes directories recursively.
	 */
	public void do_removeFile(String path) throws Exception {
		File file = new File(path);
		if (!file.exists()) {
			throw new Exception(file.getName() + " not exists");
		}
		// Directories go through the recursive helper because Files.delete requires an empty
		// directory.
		if (file.isDirectory())
			deleteFolderAndInnerFile(file);
		else {
			try {
				Files.delete(file.toPath());
			} catch (FileNotFoundException e) {
			}

		}

	}

	/**
	 * Depth-first: children are removed before their folder, because Files.delete refuses a
	 * non-empty directory.
	 */
	private boolean deleteFolderAndInnerFile(File folder) throws IOException {
		boolean success = true;

		// A file skipped by deleteFile leaves the folder non-empty, so the Files.delete of that
		// folder throws and ends the whole removal.
		File[] files = folder.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				if (!deleteFolderAndInnerFile(file))
					success = false;
				continue;
			}
			if (!deleteFile(file)) {
				success = false;
				continue;
			}

		}
		// The folder itself is removed only after all of its children have been tried.
		try {
			Files.delete(folder.toPath());
		} catch (FileNotFoundException e) {
		}

		return success;
	}

	/**
	 * Refuses missing or read-only files by returning false without trying a delete.
	 */
	private boolean deleteFile(File f) throws IOException {
		if (!f.exists() || !f.canWrite())
			return false;
		try {
			Files.delete(f.toPath());
		} catch (FileNotFoundException e) {
		}

		// Success is judged by whether the file is gone afterwards, not by the delete call.
		return (!f.exists());
	}

	/**
	 * Returns the tree under mainPath as a JSON string; on a JSONException it returns "[]".
	 */
	public String web_getWebFolder(HttpServletRequest request, String mainPath, byte area, boolean vm) throws Exception {

		JSONObject jdbd = null;
		try {
			// org.json accepts the unquoted keys; "folders" maps "level0", "level1" and so on to
			// arrays of folder objects, and "files" is one flat array.
			jdbd = new JSONObject("{folders:{},files:[]}");
			JSONObject jfolders = jdbd.getJSONObject("folders");
			JSONArray jfiles = jdbd.getJSONArray("files");

			File mainFolder = new File(mainPath);
			int level = 0;
			// Both counters live in this map, so ids stay unique across every recursive listFiles
			// call.
			HashMap<String, Integer> map = new HashMap<>();
			map.put("folderId", 0);
			map.put("fileId", 0);
			// The net effect is that mainFolder is created with a single-level mkdir only when it
			// does not exist.
			if ((!mainFolder.exists() || mainFolder.listFiles().length == 0 || !mainFolder.isDirectory())
					&& !mainFolder.exists()) {
				// 目录不存在时创建
				mainFolder.mkdir();
			}
			// The root entry has id 0, belong "-1" and an empty files array; top-level files
			// attach to it through level0.
			JSONArray folder0 = new JSONArray();
			jfolders.put("level" + level, folder0);
			JSONObject folder0_ = new JSONObject();
			folder0.put(folder0_);
			folder0_.put("id", 0);
			folder0_.put("name", "root");
			folder0_.put("belong", "-1");
			folder0_.put("files", new JSONArray());
			level = 1;
			// Recursion starts at level 1 with parent id 0.
			listFiles(level, mainFolder, 0, jfolders, jfiles, map, area, vm);

		} catch (JSONException e) {
			// Any JSON failure yields an empty array string instead of an exception.
			e.printStackTrace();
			return "[]";
		}

		return jdbd.toString();

	}

	/**
	 * Appends topfolder's subfolders to "level"+level and its files to jfiles, then recurses into
	 * each subfolder.
	 */
	private void listFiles(int level, File topfolder, int topfolderId, JSONObject jfolders, JSONArray jfiles, HashMap<String, Integer> map,  byte area, boolean vm)
			throws JSONException {
		// getJSONArray throws on a missing key, so this creates the level array on first use.
		try {
			jfolders.getJSONArray("level" + level);
		} catch (Exception e) {
			jfolders.put("level" + level, new JSONArray());
		}
		JSONArray folderLeveln = jfolders.getJSONArray("level" + level);
		File[] files = topfolder.listFiles();
		// Taken before the loop, this equals topfolderId, because each recursive call receives the
		// counter value just assigned to its folder.
		Integer currFolderId = map.get("folderId");
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					JSONObject folder = new JSONObject();
					// Folder ids are assigned in pre-order: a root holding A (with child B) and C
					// gives A=1, B=2, C=3.
					folder.put("id", map.get("folderId") + 1);
					map.put("folderId", map.get("folderId") + 1);
					folder.put("name", file.getName());
					folder.put("belong", topfolderId);
					folder.put("files", new JSONArray());

					long last = file.lastModified();
					Date date = new Date(last);
					// The timestamp uses the server's default time zone.
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String datestring = simpleDateFormat.format(date);
					folder.put("last", datestring);

					long length1 = file.length();
					// Keeps one digit after the decimal point: 1536 bytes gives "1.5 KB" and 100
					// bytes gives "0.0 KB".
					String len = length1 / 1024.0 + "";
					int lastIndexOf = len.lastIndexOf('.');
					len = len.substring(0, lastIndexOf + 2) + " KB";
					folder.put("len", len);

					folderLeveln.put(folder);
					// Recursing before the next sibling is what makes ids follow pre-order.
					listFiles(level + 1, file, map.get("folderId"), jfolders, jfiles, map, area, vm);
				} else {
					//业务文件目录下的第一级不展示文件
					if(vm && area == AREA_BUSI && level == 1) {
						// For vm listings of the business area, files directly under the root are
						// hidden, though its folders are still shown.
						continue;
					}
					// Library areas 6 to 8 list only names ending in "jar".
					if ((area >= AREA_L_DRIVER && area <= AREA_L_RALBETIX) && !file.getName().endsWith("jar")) {
						continue;
					}
					JSONObject jfile = new JSONObject();
					jfile.put("id", map.get("fileId"));
					jfile.put("name", file.getName());
					long last = file.lastModified();
					Date date = new Date(last);
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String datestring = simpleDateFormat.format(date);
					jfile.put("last", datestring);
					jfiles.put(jfile);
					long length1 = file.length();
					String len = "";
					
					String unit= "KB";
					long kb = length1/1024;
					len = length1 / 1024.0 + "";
					// Above 1048576 KB both nested conditions hold, so the size is shown in GB:
					// 2147483648 bytes gives kb 2097152, mb 2048 and "2.0 GB".
					if(Long.compare(kb, 1048576)>0) {
						long mb = kb/1024;
						len = (kb / 1024.0) + "";
						unit = "MB";
						
						if(Long.compare(kb, 1048576)>0) {
							long gb = mb/1024;
							len = (mb / 1024.0) + "";
							unit = "GB";
						}
					}
					
					// Truncates, not rounds, to one decimal place.
					int lastIndexOf = len.lastIndexOf('.');
					len = len.substring(0, lastIndexOf + 2) + " "+unit;
					jfile.put("len", len);

					// The owning folder sits one level up, and its id is matched against
					// currFolderId to attach this file's id.
					JSONArray foldersl = jfolders.getJSONArray("level" + (level - 1));
					for (int j = 0; j < foldersl.length(); j++) {
						JSONObject foldersn = foldersl.getJSONObject(j);
						// Integer is compared with int here, so the value is unboxed and compared
						// numerically.
						if (currFolderId == foldersn.getInt("id")) {
							JSONArray ofiles = (JSONArray) foldersn.get("files");
							ofiles.put(map.get("fileId"));
						}

					}
					// The file id advances only for files that were listed, so skipped files use
					// no ids.
					map.put("fileId", map.get("fileId") + 1);
				}
			}
		}
	}

	/**
	 * mainPath is the base and path the new folder relative to it.
	 */
	public void web_newFolder(HttpServletRequest request, String mainPath, String path) throws Exception {
		createFolder(mainPath, path);
	}

	/**
	 * Creates one directory level only; the parent must already exist.
	 */
	public void createFolder(String mainPath, String path) throws Exception {
		File file = new File(mainPath, path);
		if (file.exists()) {
			Logger.info("has dir " + file.getAbsolutePath());
			throw new Exception("error: dir exists");
		}
		// mkdir returns false when the parent is missing or the directory cannot be created.
		if (!file.mkdir()) {
			throw new Exception("error: app maybe not authorized to mkdir");
		}
	}

	/**
	 * Same zip download as ide_downloadSingle, but the file comes from absPath, and fileName sets
	 * only the zip name and entry name.
	 */
	public void web_downloadSingle(HttpServletRequest request, HttpServletResponse response, String absPath, String fileName) {
		File file = new File(absPath); 
		int pos = fileName.lastIndexOf("/");
		String zipFileName = "";
		// "a.txt" gives "down-root-a.zip", and "x/a.txt" gives "down-x-a.zip".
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
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		// A missing file sends headers with an empty body.
		if (file.exists()) {
			FileInputStream is = null;
			try {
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
					return;
				}
			} finally {
				IOUtils.closeQuietly(is);
				try {
					if (sos != null) {
						sos.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Zips every file below root plus packagePath, with entry names made by cutting the root's
	 * length off each absolute path.
	 */
	public void web_downloadRecrusively(HttpServletRequest request, HttpServletResponse response, String root, String packagePath) {
		ServletOutputStream sos = null;
		try {
			sos = response.getOutputStream();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			// A null packagePath falls back to the bare root.
			String serverPath = root + packagePath;
			if (packagePath == null)
				serverPath = root;
			zipWebDefine(response, packagePath, true);

			ZipOutputStream zos = new ZipOutputStream(sos);
			List<String> fList = findFilesRecrusively(serverPath, null);
			for (String fp : fList) {

				String relativeFileName = null;
				// root must match the absolute path prefix returned by findFilesRecrusively, or
				// the cut lands in the wrong place.
				int rootLength = root.length();
				// With root "/d/busi/" and a file "/d/busi/p/a.txt" the entry is "p/a.txt";
				// without the trailing slash it would be "/p/a.txt".
				relativeFileName = fp.substring(rootLength);

				File file = new File(fp);

				createZipEntry(zos, file, relativeFileName);
			}
			zos.closeEntry();
			IOUtils.closeQuietly(zos);
			sos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (sos != null) {
					sos.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Web version of ide_downloadPackage: it lists every extension, and the root is passed in
	 * directly.
	 */
	public void web_downloadPackage(HttpServletRequest request, HttpServletResponse response, String root, String packagePath) {

		ServletOutputStream sos = null;

		try {
			sos = response.getOutputStream();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			String serverPath = root + packagePath;
			if (packagePath == null)
				serverPath = root;
			zipWebDefine(response, packagePath, false);

			ZipOutputStream zos = new ZipOutputStream(sos);
			// A null types lists files of every extension.
			List<FileInfo> fList = findFilesInCurrentDir(serverPath, null);
			for (FileInfo fi : fList) {

				if (fi.isDirectory()) {
					continue;
				}
				String relativeFileName = null;
				if (packagePath == null) {
					relativeFileName = fi.getFilename();
				} else {
					// Reduced to its last segment, as in the IDE variant, so "/a/b" places files
					// under "b/".
					packagePath = packagePath.substring(packagePath.lastIndexOf("/") < 0 ? 0 : packagePath.lastIndexOf("/") + 1);
					relativeFileName = packagePath + "/" + fi.getFilename();
				}

				File file = new File(serverPath, fi.getFilename());
				createZipEntry(zos, file, relativeFileName);

			}
			zos.closeEntry();
			IOUtils.closeQuietly(zos);
			sos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (sos != null) {
					sos.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Delegates to web_downloadRecrusively with the same arguments.
	 */
	public void web_downloadPackageRecrusively(HttpServletRequest request, HttpServletResponse response, String root,
			String packagePath) {
		web_downloadRecrusively(request, response, root, packagePath);
	}

	/**
	 * Builds one "down-files.zip" holding the listed files at the top level and each listed folder
	 * as a subtree.
	 */
	public void web_downloadThese(HttpServletRequest request, HttpServletResponse response, List<String> folders, List<String> files,  byte area) {
		ServletOutputStream sos = null;
		try {
			sos = response.getOutputStream();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		String root = getAreaRoot(area);

		try {
			// The fixed name "files" produces the download name "down-files.zip".
			zipWebDefine(response, "files", false);
			ZipOutputStream zos = new ZipOutputStream(sos);
			for (String f : files) {
				if (f == null || f.length() == 0) {
					continue;
				}
				String _root = root;
				// A slash is added to the root when missing, so it joins cleanly with relative
				// entries.
				if (!root.endsWith("/")) {
					_root += "/";
				}
				String serverPath = _root + f;
				// Files are stored under their bare names, so two files with the same name in
				// different folders give only one entry.
				createZipEntry(zos, new File(serverPath), new File(serverPath).getName());

			}
			for (String f : folders) {
				if (f == null || f.length() == 0) {
					continue;
				}
				// A leading slash is removed to avoid a double separator after the normalised
				// root.
				if (f.startsWith("/")) {
					f = f.substring(1);
				}
				String _root = root;
				if (!root.endsWith("/")) {
					_root += "/";
				}
				String serverPath = _root + f;

				List<String> fList = findFilesRecrusively(serverPath, null);
				if (fList == null) {
					continue;
				}
				for (String fp : fList) {

					String relativeFileName = null;
					fp = fp.replaceAll("\\\\", "/");

					// Entries are relative to the folder's parent: root "/d/busi/" with folder
					// "p/q" gives entries that begin "q/".
					String tmp = serverPath.substring(0,
							serverPath.lastIndexOf("/"));
					relativeFileName = fp.substring(tmp.length() + 1);

					File file = new File(fp);
					createZipEntry(zos, file, relativeFileName);
				}

			}

			zos.closeEntry();
			IOUtils.closeQuietly(zos);
			sos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (sos != null) {
					sos.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Loads the SPL file as a cell set and returns one JSON object per parameter, holding name,
	 * value, desc and sometimes type.
	 */
	public JSONArray getSPLFileParamList(String file) throws Exception {
		PgmCellSet cs = SPLFileUtil.toCellSet2(file);
		ParamList paramList = cs.getParamList();
		JSONArray ja = new JSONArray();

		// A cell set without parameters yields an empty array rather than null.
		if (paramList == null) {
			return ja;
		}
		int size = paramList.count();
		for (int i = 0; i < size; i++) {
			Param p = paramList.get(i);
			Object value = p.getValue();
			JSONObject jo = new JSONObject();
			jo.put("name", p.getName());
			// "value" is always an empty string; only parameters with a non-null value also get
			// "type" set to "11".
			if (value == null) {
				jo.put("value", "");
			} else {
				jo.put("value", "");
				jo.put("type", "11");
			}
			// Invalid remarks are replaced with an empty string, so "desc" is always present.
			if (StringUtils.isValidString(p.getRemark())) {
				jo.put("desc", p.getRemark());
			} else {
				jo.put("desc", "");
			}
			ja.put(jo);
		}
		return ja;
	}

}
