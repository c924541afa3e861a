/*
 * Serves zipped copies of files or directories that lie under an area root, using a "::"-separated
 * command string. download takes the path from the second field, prefixes the area root,
 * URL-decodes it and rejects anything outside the root. For area 1 it first tries to fetch a
 * missing file from the store provider, then hands off to processRequest. An info request replies
 * "status::length::md5" for the zip. A download request writes the zip bytes from a given offset.
 * The archive is rebuilt in memory on every call, and the offset indexes into that freshly built
 * archive.
 */
package com.quatafen.ecloud.vm.common.stream;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.server.debug.ReplyUtil;
import com.quatafen.ecloud.server.debug.file.Consts;
import com.quatafen.ecloud.server.debug.file.FileService;
import com.quatafen.ecloud.vm.util.FileUtils;
import com.quatafen.ide.custom.FileInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class StreamDownloadService {
	FileService fileService;
	public static final String seperater = "::";
	/**
	 * Type codes come from the third field, action codes from the first, and the status codes
	 * start the info reply.
	 */
	public static final byte TYPE_SINGLEFILE = 1;
	public static final byte TYPE_DIR = 2;
	public static final byte REQUEST_INFO = 1;
	public static final byte REQUEST_DOWN = 2;
	public static final byte REQUEST_STOP = 3;
	public static final byte STAT_OK = 1;
	public static final byte STAT_NULL = 0;
	
	public StreamDownloadService(StoreProvider sp,StoreOption so){
		fileService = new FileService(sp,so);
	}
	public FileService getFs() {
		return fileService;
	}
	public void setFs(FileService fs) {
		this.fileService = fs;
	}
	
	// input format: action::path::type[::offset]
	@SuppressWarnings("resource")
	private void processRequest(String input, String path, HttpServletResponse res) throws IOException {
		// The action and type are parsed before any check, so a non-numeric field or a missing
		// third field throws out of this method.
		ServletOutputStream outputStream = res.getOutputStream();
		String[] split = input.split(seperater);
		String action = split[0];
		byte actionb = Byte.parseByte(action);
		byte type = Byte.parseByte(split[2]);
		int offset;
		String reply = null;
		byte[] ziparray = null;
		String hash = null;
		Map<String, Object> values = null;
		FileInputStream is = null;
		ByteArrayOutputStream bos = null;
		switch(actionb){
			case REQUEST_INFO:
				switch(type){
				case TYPE_SINGLEFILE:
					//判断文件是否存在
					File file = new File(path);
					byte status = -1;
					if(file.exists()){
						Logger.info("ok");
						status = STAT_OK;
					}else{
						Logger.info("not found");
						status = STAT_NULL;
					}
					// The reply has the form status::length::hash, for example "1::345::" followed
					// by the digest. If zipping throws, the length field is "0" and ziparray stays
					// null.
					reply = "";
					reply += status + seperater;
					try {
						ziparray = zipSingleFile(path);
						Logger.info("zipped");
						long length = ziparray.length;
						reply += length+seperater;
					} catch (Throwable e) {
						reply +="0"+seperater;
						Logger.info(e);
					}
					try{
						// Any exception here is swallowed, leaving hash null, so string
						// concatenation appends the text "null".
						hash = FileUtils.getFileMD5(ziparray);
					}catch(Exception e){};
					reply += hash;
					Logger.info("reply:"+reply);
				    values = new HashMap<String, Object>();
					values.put("info", reply);
					ReplyUtil.commonReply(res, values);
					break;
				case TYPE_DIR:
					File dir = new File(path);
					if(dir.exists()){
						if(dir.isDirectory()){
							status = -1;
							File[] listFiles = dir.listFiles();
							// An empty or unreadable directory gets error code 300 instead of an
							// info reply.
							if(listFiles ==null||listFiles.length==0){
								ReplyUtil.replyErrorJson(res, 300, "error", new RuntimeException("empty dir"));
								return;
							}
							status = STAT_OK;
							reply = "";
							reply += status + seperater;
							try {
								ziparray = zipDirectory(path);
								long length = ziparray.length;
								reply += length+seperater;
							} catch (IOException e) {
								reply +="0"+seperater;
								e.printStackTrace();
							}
							// Unlike the single-file branch, an exception from the MD5 call is not
							// caught here and leaves processRequest.
							hash = FileUtils.getFileMD5(ziparray);
							reply += hash;
						    values = new HashMap<String, Object>();
							values.put("info", reply);
							ReplyUtil.commonReply(res, values);							
						}
					}else{
						ReplyUtil.replyErrorJson(res, 300, "error", new RuntimeException("dir not exists"));
					}
					break;
				default:
					break;
				}
				break;
			case REQUEST_DOWN:
				switch(type){
				case TYPE_SINGLEFILE:
					// The fourth field is the byte offset into the zip where this download
					// resumes.
					offset = Integer.parseInt(split[3]);
					File  file = new File(path);
					if(file.exists()){
						try {
							is = new FileInputStream(file);
							int len = 1024;
							// The whole archive is built in memory from the opened stream before
							// any byte is written.
							byte[] byteArray = zipFileStream(is, path);
						    while(true){
					    	   // The chunk is the smaller of len and the bytes remaining, or 0
					    	   // once none remain. For 2500 bytes at offset 0, it writes 1024,
					    	   // 1024 and 452, then stops. An offset at or past the end writes
					    	   // nothing.
					    	   len = (((byteArray.length - offset) >0)?
					    			     (((byteArray.length - offset) > len)?len:
							    	       (byteArray.length - offset)):0);
						       if (len > 0) {
							    	   outputStream.write(byteArray, offset, len);
						    	   offset += len;
						       } else{
						    	   break;						    	   
						       }
						    }
						    outputStream.flush();  
						} catch (Exception e) {
							e.printStackTrace();
						}finally{
							try {if(is != null){is.close();}if(bos != null){bos.close();}} catch (Exception e) {}
						}
					}
					break;
				case TYPE_DIR:
					offset = Integer.parseInt(split[3]);
					file = new File(path);
					//zip名字处理
					int pos = path.lastIndexOf("/");
					String zipFileName = "";
					if(pos == -1 ){
						zipFileName = "root-"+path;
					}else
						zipFileName = path.replaceAll("/", "-");
					int lastDot = zipFileName.lastIndexOf('.');
					if(lastDot >= 0){
						zipFileName = zipFileName.substring(0,lastDot);
					}
					zipFileName +=".zip";
					if(file.exists()){
						try {
							int len = 1024;
							// The directory is zipped again for each request, so the offset must
							// refer to an archive with the same content.
							byte[] byteArray = zipDirectory(path);
							while(true){
					    	   len = (((byteArray.length - offset) >0)?
				    			     (((byteArray.length - offset) > len)?len:
						    	       (byteArray.length - offset)):0);
						       if (len > 0) {
							    	   outputStream.write(byteArray, offset, len);
						    	   offset += len;
						       } else{
						    	   break;						    	   
						       }
						    }
						    outputStream.flush();
						} catch (Exception e) {
							e.printStackTrace();
						}finally{
							try {if(bos != null){bos.close();}} catch (Exception e) {}
						}
					}
					break;
				default:
					break;
				}
				break;
			default:break;
		}
	}
	public void download(String input, byte area, HttpServletResponse res) throws IOException {
		String[] split = input.split(seperater);
		String path = null;
 		// storePath keeps the path before the area root is added, and the store provider is given
 		// that form.
 		path = split[1];
 		String storePath = path;
 		String areaRoot = Consts.getAreaRoot(area);
		path = areaRoot + path; 

		String rootDir = areaRoot;
		try {
			// Decoding happens after joining and before the root check, so percent-encoded
			// segments such as dot-dot are already plain when the paths are canonicalised.
			path = URLDecoder.decode(path, "UTF-8");
			rootDir = URLDecoder.decode(areaRoot, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		Logger.info(path);
		if (!isInsideRoot(rootDir, path)) {
			ReplyUtil.replyErrorJson(res, 300, "error", new RuntimeException("invalid path"));
			return;
		}
		if(area ==1){
			// A missing local file in area 1 is fetched from the configured store into the same
			// path. A failed fetch is only logged, and processing still goes on.
			if (!new File(path).exists()) { 
				//判断下载文件,如果不在本地，则试着从sp里下载
				Logger.info("try find file in storage");
				try {
					StoreOption storeOption = ComputeEnv.instance().getStoreOption();
					File file = new File(path);
					ComputeEnv.instance().getStoreProvider().download(storeOption, storePath, file, false);
				}catch (Exception e) { 
					Logger.info(e);
				}
			}
		}
		processRequest(input, path, res);
	}
	private static boolean isInsideRoot(String root, String path) throws IOException {
		// Canonical paths resolve ".." and symbolic links. A null or empty root stands for the
		// current directory.
		String base = new File(root == null || root.length() == 0 ? "." : root).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/ab" from passing as inside
		// "/data/a". The root itself is accepted through the equals check.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	private byte[] zipDirectory(String pathFile) throws IOException {
		ByteArrayOutputStream bos = null;
		bos = new ByteArrayOutputStream();
		try {
			String serverPath = pathFile; 
			ZipOutputStream zos = new ZipOutputStream(bos);
			// Only the files directly in this directory are added, and subdirectories are skipped,
			// so the archive holds one level.
			List<FileInfo> fList = fileService.findFilesInCurrentDir(serverPath, null);
			for (FileInfo fi : fList) {
				if (fi.isDirectory()) {
					continue;
				}
				String relativeFileName = null;
				if (pathFile == null) {
					relativeFileName = fi.getFilename();
				} else {
					// This keeps the last path segment as the folder name inside the zip, for
					// example "/x/proj" gives entries "proj/a.txt". A path ending in a slash
					// leaves an empty segment, so entries use the bare file name. Repeating the
					// trim on later iterations changes nothing because no slash remains.
					pathFile = pathFile.substring(
							pathFile.lastIndexOf("/") < 0 ? 0 : pathFile
									.lastIndexOf("/") + 1);
					relativeFileName = pathFile + "/" + fi.getFilename();

					if (pathFile.length() == 0) {
						relativeFileName = fi.getFilename();
					}
				}

				File file = new File(serverPath, fi.getFilename());
				fileService.createZipEntry(zos, file, relativeFileName);
			}
			zos.closeEntry();
			IOUtils.closeQuietly(zos);
			bos.flush();
		} catch (Exception e) {
			// Errors while adding entries are only printed, so the caller gets whatever bytes were
			// written up to that point.
			e.printStackTrace();
		}finally{
			bos.close();
		}
		// Closing a ByteArrayOutputStream has no effect, so its bytes can still be read after
		// close.
		return bos.toByteArray();
	}
	private byte[] zipSingleFile(String abs_file) throws IOException{
		ByteArrayOutputStream bos = null;
		bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		File file = new File(abs_file);
		fileService.createZipEntry(zos, file, file.getName());
		zos.closeEntry();
		IOUtils.closeQuietly(zos);
		bos.flush();
		bos.close();
		return bos.toByteArray();
	}
	/**
	 * When the stream is null, nothing is written, and the result is an empty array.
	 */
	private byte[] zipFileStream(FileInputStream is, String abs_file) throws IOException {
		ByteArrayOutputStream bos = null;
		bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		if (is != null) {
			File file = new File(abs_file);
			Logger.info(abs_file);
			fileService.createZipEntry(zos, file, file.getName(), is);
			zos.closeEntry();
			IOUtils.closeQuietly(zos);
		}
		bos.flush();
		bos.close();
		return bos.toByteArray();
	}
}
