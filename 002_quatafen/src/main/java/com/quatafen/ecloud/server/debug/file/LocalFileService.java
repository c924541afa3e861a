/*
 * Handles an IDE client's file requests against one directory tree on the server: upload, saving
 * cell-set files, delete, open, listing and zip download. The constructor fixes the root directory
 * and creates it. The ide_ handlers check client-supplied names with resolveInRoot before using
 * them, while do_removeFile and the public list helpers take paths as given. Most handlers answer
 * through ReplyUtil, either an ok or common reply or an error reply with code 300, and listing
 * results go under the key "files". The download methods set attachment headers and stream a zip,
 * built entry by entry with createZipEntry, straight into the servlet output stream.
 */
package com.quatafen.ecloud.server.debug.file;

import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.Logger;
import com.quatafen.ecloud.server.debug.ReplyUtil;
import com.quatafen.ide.custom.FileInfo;
import com.quatafen.ide.custom.server.ServerAsk;
import com.quatafen.util.CellSetUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class LocalFileService {
	/**
	 * Base directory for every client-relative name; created by the constructor and again by
	 * uploadFile_ide if it has gone missing.
	 */
	private File rootDir;
	/**
	 * Directories whose forward-slash path starts with this value are left out of
	 * findFilesInCurrentDir listings.
	 */
	private String tempPath = Consts.getTempPath();
	
	public LocalFileService() {
		// The root comes from area 2 of Consts; it is created up front so later listings and
		// writes have a parent directory.
		byte area = 2;
		this.rootDir = new File(Consts.getAreaRoot(area));
		if (!this.rootDir.exists()) {
			this.rootDir.mkdirs();
		}
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
	 * Example: with root /data/r, "../x" becomes /data/x, which neither equals /data/r nor starts
	 * with "/data/r/", so an IOException is thrown. The trailing separator on the prefix also
	 * rejects a sibling such as /data/r2. The returned File is the non-canonical one.
	 */
	private File resolveInRoot(String name) throws IOException {
		File file = new File(rootDir, name);
		String base = rootDir.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("Invalid path: " + name);
		}
		return file;
	}
	
	/**
	 * Writes the byte array stored under the ask attribute "data" to the named file. An existing
	 * file is replaced only when isCover is true. Any exception is caught and turned into an error
	 * reply, so callers never see it.
	 */
	public void uploadFile_ide(ServerAsk ask,boolean isCover,String fileName,HttpServletResponse response) throws Exception,
			Exception {
		byte[] bytes = null;
		try {
			bytes = (byte[]) ask.getAttr("data");
			if (!rootDir.isDirectory()) {
				rootDir.mkdirs();
			}
			File file = resolveInRoot(fileName);
			if (!isCover && file.exists()) {
				throw new Exception(file.getName() + " already exists");
			}
			File dir = file.getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Writes in 1024-byte chunks and trims the last chunk. Example: 2500 bytes are written
			// as 1024, 1024, then 452. An empty array leaves an empty, truncated file.
			int split = 1024, offset = 0;
			FileOutputStream fos = new FileOutputStream(file);
			int length = bytes.length;
			try {
				while (offset < length) {
					if ((offset + split) >= length) {
						split = length - offset;
					}
					fos.write(bytes, offset, split);
					offset += split;
				}
			} finally {
				fos.flush();
				fos.close();
			}
			ReplyUtil.replyOkJson(response);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}
	
	/**
	 * Overwrites an existing file only. The bytes are parsed into a PgmCellSet and written again,
	 * not copied raw, so content that does not parse fails with an error reply.
	 */
	public void saveCellSet_ide_singlemotion(ServerAsk ask,String fileName,HttpServletResponse response) throws Exception,
	Exception {
		byte[] bytes = null;
		try {
			bytes = (byte[]) ask.getAttr("data");
			File file = resolveInRoot(fileName);
			if (!file.exists()) {
				throw new Exception("file not found " + file.getAbsolutePath());
			}
			FileOutputStream fos = null;
			ByteArrayInputStream in = null;
			try {
				in = new ByteArrayInputStream(bytes);
				// Names ending in "spl" go through AppUtil by absolute path, and "splx" or "dfx"
				// through CellSetUtil. The checks are lowercase, and "splx" does not end with
				// "spl", so the branches never overlap. Any other extension writes nothing but
				// still gets an ok reply.
				if(fileName.toLowerCase().endsWith("spl")) {
					PgmCellSet readSPL = AppUtil.readSPL(in);
					AppUtil.writeSPLFile(file.getAbsolutePath(), readSPL);
				} else if (fileName.toLowerCase().endsWith("splx") ||
						fileName.toLowerCase().endsWith("dfx")) {
					PgmCellSet cs = CellSetUtil.readPgmCellSet(in);
					fos = new FileOutputStream(file);
					CellSetUtil.writePgmCellSet(fos, cs);
				}
			} finally {
				// fos is only opened in the splx/dfx branch, hence the null check.
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			}
			ReplyUtil.replyOkJson(response);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	/**
	 * Unlike the other handlers it writes no reply, and exceptions reach the caller. Files.delete
	 * fails on a non-empty directory.
	 */
	public void ide_removeFile_singlemotion(String fileName,
			HttpServletResponse response) throws Exception, Exception {
		File file = resolveInRoot(fileName);
		if (!file.exists()) {
			throw new Exception(file.getName() + " not exists");
		}
		Files.delete(file.toPath());
	}
	
	/**
	 * Reads the whole file into memory and replies with its bytes under "file". A missing file
	 * gets an error reply. A name rejected by resolveInRoot throws before the try, so it
	 * propagates instead.
	 */
	public void ide_open(HttpServletResponse response,
			String fileName) throws Exception {
			File file = resolveInRoot(fileName);
			FileInputStream is = null;
			ByteArrayOutputStream bos = null;
			try {
				if (!file.exists()) {
					ReplyUtil.replyErrorJson(response, 300, "error", new RuntimeException("file not exists"));
					return;
				}
				is = new FileInputStream(file);
				byte[] b = new byte[1024];
				int n;
				if (is != null) {
					bos = new ByteArrayOutputStream(1024);
					while ((n = is.read(b)) != -1) {
						bos.write(b, 0, n);
					}
				}
				if(bos.size() >0) {
					Logger.info("file length is "+bos.size());
				}

				// Closing a ByteArrayOutputStream has no effect, so toByteArray below still
				// returns the data.
				bos.close();
				is.close();
				Map<String, Object> values = new HashMap<String, Object>();
				values.put("file",bos.toByteArray());
				ReplyUtil.commonReply(response, values);
			} catch (Exception e) {
				e.printStackTrace();
				ReplyUtil.replyErrorJson(response, 300, "error", e);
			}
	}
	
	/**
	 * A null relativePath lists from the root. "files" may be null when the start path cannot be
	 * listed.
	 */
	public void ide_findDirsRecrusively(HttpServletResponse response,
			String relativePath) throws Exception {
		try {
			Map<String, Object> values = new HashMap<String, Object>();
			File path = rootDir;
			if(relativePath!=null) {
				path = resolveInRoot(relativePath);
			}
			List<String> list = findDirsRecrusively(path.getAbsolutePath());
			values.put("files", list);
			ReplyUtil.commonReply(response, values);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}
	
	/**
	 * Returns absolute paths of every nested directory in depth-first order, each directory
	 * followed by its own subdirectories. Plain files are ignored. Returns null when listFiles
	 * gives null, for example when the path is not a directory, and callers must allow for that.
	 */
	public List<String> findDirsRecrusively(String currdir) {
        File parent = new File(currdir);
        File[] list=parent.listFiles();
        ArrayList<String> result = new ArrayList<String>();
        if (list == null) {
			return null;
		}
        for (File file : list) {
            if (file.isDirectory()) { 
            	result.add(file.getAbsolutePath());
            	List<String> sub = findDirsRecrusively(file.getAbsolutePath());
            	if(sub!=null) {
            		result.addAll(sub);
            	}
            	continue;
            } 
        }
        return result;
	}
	
	/**
	 * resolveInRoot runs outside the try, so a rejected path throws rather than producing an error
	 * reply.
	 */
	public void ide_findFilesInCurrentDir(HttpServletResponse response,
			String packagePath , List<String> types) throws Exception {
		File path = rootDir;
		if(packagePath!=null) {
			path = resolveInRoot(packagePath);
		}
		List<FileInfo> list = findFilesInCurrentDir(path.getAbsolutePath(),types);
		
		try {
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("files", list);
			ReplyUtil.commonReply(response, values);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	public void ide_findFilesRecrusively(HttpServletResponse response,
			String packagePath , List<String> types) throws Exception {
		File path = rootDir;
		if(packagePath!=null) {
			path = resolveInRoot(packagePath);
		}
		
		try {
			Map<String, Object> values = new HashMap<String, Object>();
			List<String> list = findFilesRecrusively(path.getAbsolutePath(),types);
			values.put("files", list);
			ReplyUtil.commonReply(response, values);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}
	
	/**
	 * Lists a single level. Directories are never filtered by type. Files carry a
	 * read/write/delete mode that is always 1|2|4 = 7, because both flags are fixed true. Unlike
	 * the recursive helpers it returns an empty list, not null, when the directory cannot be
	 * listed.
	 */
	public List<FileInfo> findFilesInCurrentDir(String currdir ,List<String> types) {
		String bannedPath_ = null;
		if(tempPath!=null) {
			// Backslashes become forward slashes so the temp path compares with the normalised
			// directory paths below.
			bannedPath_ = tempPath.replaceAll("\\\\", "/");
		}
        File parent = new File(currdir);
        File[] list=parent.listFiles();
        ArrayList<FileInfo> result = new ArrayList<FileInfo>();
        if (list == null) {
			return result;
		}
        for (File file : list) {
            if (file.isDirectory()) { 
            	String currdir_ = file.getAbsolutePath().replaceAll("\\\\", "/");
            	if(bannedPath_ !=null && currdir_.startsWith(bannedPath_)) {
            		continue;
            	}
            	FileInfo fi = new FileInfo();
    			fi.setFilename(file.getName());
    			fi.setLastModified(file.lastModified());
    			fi.setType(1);//directory
    			fi.setLen(file.length());
    			result.add(fi);
            } else {
            	String name = file.getName();
    			// The extension is the text after the last dot. A name with no dot yields the
    			// whole name, since -1 + 1 = 0. Example: "a.SPLX" gives "splx" after lowercasing,
    			// so types must hold lowercase entries to match.
    			String type  = name.substring(name.lastIndexOf(".")+1);
    			if(types!=null && types.size() >0) {
    				if(!types.contains(type.toLowerCase())) {
    					continue;
    				}
    			}
    			FileInfo fi = new FileInfo();
    			fi.setFilename(file.getName());
    			fi.setLastModified(file.lastModified());
    			fi.setType(0);//file
    			fi.setLen(file.length());
    			boolean read = true;
    			boolean write = true;
    			int readInt = read?1:0;
    			int writeInt = write?2:0;
    			int deleteInt = write?4:0;
    			fi.setMode(readInt|writeInt|deleteInt);
    			result.add(fi);
            }
        }
        return result;
	}
	
	/**
	 * Collects absolute paths of files only, at any depth. A null or empty types accepts every
	 * file. Subdirectories that cannot be listed return null and are skipped.
	 */
	public List<String> findFilesRecrusively(String currdir,List<String> types) {
		File parent = new File(currdir);
		File[] list = parent.listFiles();
		if (list == null) {
			return null;
		}
		ArrayList<String> result = new ArrayList<String>();
		for (File file : list) {
			if (file.isDirectory()) {
				//子文件夹
				List<String> sub = findFilesRecrusively(file.getAbsolutePath(),types);
				if (sub != null) {
					result.addAll(sub);
				}
			} else {
				String name = file.getName();
				String type = name.substring(name.lastIndexOf(".") + 1);
				if (types == null || types.size() == 0 || types.contains(type.toLowerCase())) {
					result.add(file.getAbsolutePath());
				}
				continue;
			}
		}
		return result;
	}
	
	/**
	 * The request is not used; null types means no filtering.
	 */
	public void ide_findFilesInCurrentDir(HttpServletRequest request,
			HttpServletResponse response, String relativePath) throws Exception {
		ide_findFilesInCurrentDir(response, relativePath , null);
	}

	public void ide_findFilesRecrusively(HttpServletRequest request,
			HttpServletResponse response, String relativePath) throws Exception {
		ide_findFilesRecrusively(response,relativePath, null);
	}
	
	/**
	 * Zips one file. The entry is named by the client path as given. Example: "a.spl" gives
	 * "root-a.zip", and "d/e/a.spl" gives "d-e-a.zip", both sent with a "down-" prefix. A rejected
	 * path returns before any header is set. A missing file leaves the headers set and the body
	 * empty.
	 */
	public void ide_downloadSingle(HttpServletRequest request,
			HttpServletResponse response, String fileName) {
		File file = null;
		try {
			file = resolveInRoot(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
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
		zipFileName = zipFileName + ".zip";
		ServletOutputStream sos = null;
		response.setHeader("Pragma", "public");
		response.setHeader("Cache-Control",
				"must-revalidate, post-check=0, pre-check=0");
		response.setContentType("application/zip");
		response.setHeader("Content-Disposition", "attachment; filename="
				+ "down-" + zipFileName);
		try {
			sos = response.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}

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

					// Closing the zip stream writes its central directory and also closes sos, so
					// the close in the finally repeats it.
					IOUtils.closeQuietly(zos);
				}

				sos.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(is);
				try {
					if (sos != null) {
						sos.close(); // 关闭字节流
					}
				} catch (Exception e) {
				}

			}
		}

	}
	
	/**
	 * Zips only the files directly inside packagePath, without recursion. resolveInRoot is called
	 * only for validation; the files are read from serverPath_, which is built by concatenation.
	 */
	public void ide_downloadPackage(HttpServletRequest request,
			HttpServletResponse response, String packagePath,ArrayList<String> types) {
		ServletOutputStream sos = null;
		try {
			sos = response.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			String serverPath_ = rootDir.getAbsolutePath() + '/' + packagePath;
			if (packagePath == null) {
				serverPath_ = rootDir.getAbsolutePath();
			} else {
				resolveInRoot(packagePath);
			}
			setZipResponseHeaders(response, packagePath,false);
			ZipOutputStream zos = new ZipOutputStream(sos);
			List<FileInfo> fList = findFilesInCurrentDir(serverPath_,types);
			for (FileInfo fi : fList) {
				if(fi.isDirectory()) {
					continue;
				}
				String relativeFileName = null;
				if (packagePath == null) {
					relativeFileName = fi.getFilename();
				} else {
					// Keeps only the last path segment. Example: "a/b" becomes "b", giving entries
					// "b/x.spl". Repeating this on later iterations has no effect, since the
					// result contains no slash.
					packagePath = packagePath.substring(packagePath.lastIndexOf("/")<0?0:packagePath.lastIndexOf("/")+1);
					relativeFileName = packagePath + "/"
							+ fi.getFilename();
				}
				File file = new File(serverPath_, fi.getFilename());
				createZipEntry(zos, file, relativeFileName);
			}
			// Closes the entry that createZipEntry left open for the last file.
			zos.closeEntry();
			IOUtils.closeQuietly(zos);
			sos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (sos != null) {
					sos.close(); // 关闭字节流
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Zips every file under packagePath at any depth. Entry names are relative to the parent of
	 * serverPath_, so the package folder is the top directory in the archive.
	 */
	public void ide_downloadRecrusively(HttpServletRequest request,
			HttpServletResponse response, final String packagePath,ArrayList<String> types) {
		ServletOutputStream sos = null;
		try {
			sos = response.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			String serverPath_ = rootDir.getAbsolutePath() + '/' + packagePath;
			if (packagePath == null) {
				serverPath_ = rootDir.getAbsolutePath();
			} else {
				resolveInRoot(packagePath);
			}
			setZipResponseHeaders(response, packagePath,true);
			ZipOutputStream zos = new ZipOutputStream(sos);
			List<String> fList = findFilesRecrusively(serverPath_,types);
			for (String fp : fList) {
				String relativeFileName = null;
				//Server root
				int rootLength = rootDir.getAbsolutePath().length();
				relativeFileName = fp.substring(rootLength);
				File file = new File(fp);
				
				fp = fp.replaceAll("\\\\", "/");
				// Example: with root /r and packagePath "a/b", tmp is "/r/a". The file
				// /r/a/b/c/x.spl then becomes the entry "b/c/x.spl". With a null packagePath,
				// entries start with the root directory's own name.
				String tmp = serverPath_.substring(0,serverPath_.lastIndexOf("/"));
				relativeFileName = fp.substring(tmp.length()+1);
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
					sos.close(); // 关闭字节流
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Example: "a/b" with recrusively true yields "down-recrusively-a-b.zip", and a null path
	 * yields "down-root.zip".
	 */
	private void setZipResponseHeaders(HttpServletResponse response,String packagePath , boolean recrusively) {
		String zipFileName = null;
		if (packagePath == null) {
			zipFileName = "root";
		} else {
			zipFileName = packagePath.replaceAll("/", "-");
		}
		if (recrusively) {
			zipFileName = "recrusively-" + zipFileName;
		}
		zipFileName = zipFileName + ".zip";
		response.setHeader("Pragma", "public");
		response.setHeader("Cache-Control",
				"must-revalidate, post-check=0, pre-check=0");
		response.setContentType("application/zip");
		response.setHeader("Content-Disposition", "attachment; filename="
				+ "down-" + zipFileName);
	}

	/**
	 * Leaves the entry open; the next putNextEntry or the caller's closeEntry closes it. Missing
	 * files are skipped silently. Errors are printed and not rethrown, so one unreadable file does
	 * not stop the rest of the archive.
	 */
	public void createZipEntry(ZipOutputStream zos, File file,
			String relativeFileName) {
		if (file.exists()) {
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
				if (is != null) {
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
	 * The path is used as given and not checked against rootDir. Directories are removed with all
	 * their contents, and the boolean result of that removal is discarded.
	 */
	public void do_removeFile(String path) throws Exception {
		File file = new File(path);
		if(!file.exists()) {
			throw new Exception(file.getName()+" not exists");
		}
		if(file.isDirectory()) {
			deleteFolderRecursively(file);
		}else {
			try {
				Files.delete(file.toPath());
			} catch (FileNotFoundException e) {
			}
		}
	}
	
	/**
	 * Children are removed first because Files.delete refuses a non-empty directory. If any child
	 * remains, deleting the folder throws and the exception propagates.
	 */
	private boolean deleteFolderRecursively(File folder) throws IOException {
        boolean success = true;
        File[] files = folder.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                if (!deleteFolderRecursively(file)) {
                    success = false;
                }
            } else {
                if (!deleteWritableFile(file)) {
                    success = false;
                }
            }
        }
        try {
        	Files.delete(folder.toPath());
        } catch (FileNotFoundException e) {
        } 
        return success;
    }
	
	/**
	 * Missing or read-only files are skipped and reported as false. Success is confirmed by
	 * checking that the file no longer exists.
	 */
	private boolean deleteWritableFile(File f) throws IOException {
        if (f.exists() && f.canWrite()) {
        	try {
				Files.delete(f.toPath());
			} catch (FileNotFoundException e) {
			}
            if (!f.exists()) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
}
