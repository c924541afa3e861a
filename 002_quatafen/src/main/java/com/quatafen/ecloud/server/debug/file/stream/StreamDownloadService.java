/*
 * Serves files and directories under an area root as zips built in memory, and lets the client
 * resume from a byte offset into that zip. download resolves and checks the path, may first pull a
 * missing area-1 file from the store provider, then passes the request string to processRequest,
 * which reads action, path or id, type and offset from its '::'-separated fields. An info request
 * reports status, zipped length and hash, and a down request streams the zip from the offset.
 * Files marked very large are cut by splitZip into 1 MB zip parts in temp/bigzip and fetched one
 * part at a time.
 */
package com.quatafen.ecloud.server.debug.file.stream;

import com.quatafen.common.Logger;
import com.quatafen.common.MD5;
import com.quatafen.dm.Env;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.server.debug.ReplyUtil;
import com.quatafen.ecloud.server.debug.file.Consts;
import com.quatafen.ecloud.server.debug.file.FileService;
import com.quatafen.ecloud.util.Util;
import com.quatafen.ecloud.vm.util.FileUtils;
import com.quatafen.ide.custom.FileInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/***
 * 
 * 支持断点下载，按偏移量请求文件或目录下载
 * 
 */
public class StreamDownloadService {
	/**
	 * Does the zipping and directory listing; chosen by the constructors and replaceable through
	 * setFs.
	 */
	FileService fileService;
	/**
	 * Field separator of the client request string and of the info reply, e.g. "1::docs/a.txt::1"
	 * is an info request for a single file.
	 */
	public static final String seperater = "::";
	/**
	 * Type codes read from the third field of the request.
	 */
	public static final byte TYPE_SINGLEFILE = 1;
	public static final byte TYPE_DIR = 2;
	public static final byte TYPE_SINGLEFILE_LARGEFILE = 3;
	
	/**
	 * Action codes read from the first field of the request; a stop request does nothing here.
	 */
	public static final byte REQUEST_INFO = 1;
	public static final byte REQUEST_DOWN = 2;
	public static final byte REQUEST_STOP = 3;
	
	/**
	 * First field of an info reply: whether the requested file exists.
	 */
	public static final byte STAT_OK = 1;
	public static final byte STAT_NULL = 0;
	

	
	StreamDownloadService(StoreProvider sp,StoreOption so){
		fileService=new FileService(sp,so);
	}
	
	/**
	 * With true, FileService's no-argument constructor is used; with false it gets no store
	 * provider and no store option.
	 */
	StreamDownloadService(boolean storeIsSet){//storeIsSet为Store是否使用
		if(storeIsSet){
			fileService=new FileService();
		}else{
			fileService=new FileService(null,null);
		}
		
	}
	
	public FileService getFs(){
		return fileService;
	}
	
	public void setFs(FileService fs){
		this.fileService=fs;
	}
	
	
	/**
	 * Writes the reply or the zip bytes straight to the response. split[3] is the offset for down
	 * requests and the part number for large-file parts, where split[1] is the split id rather
	 * than the path.
	 */
	private void processRequest(String input,String path,HttpServletRequest req,HttpServletResponse res) throws IOException{
		ServletOutputStream outputStream = res.getOutputStream();
		String[] split = input.split(seperater);
		int len=0;
		String action = split[0];
	
		byte actionb = Byte.parseByte(action);
		byte type = Byte.parseByte(split[2]);
		int offset;
		byte[] ziparray=null;
		String hash = null;
		Map<String,Object> values=null;
		ByteArrayOutputStream bos=null;
		switch(actionb){
		case REQUEST_INFO: 
			long length;
			switch(type){
			case TYPE_SINGLEFILE:
				File file = new File(path);
				byte status=-1;
				if(file.exists()){
					Logger.info("ok");
					status=STAT_OK;
				}else{
					Logger.info("not found");
					status=STAT_NULL;
				}
				// The info reply is built as status::length::hash; a zip failure reports length 0
				// instead of aborting the reply.
				String reply="";
				reply+=status+seperater;
				length=0L;
				try{
					length=zipSingleFile(path);
					Logger.info("zipped");
					reply+=length+seperater;
				}catch(Throwable e){
					reply+="0"+seperater;
					Logger.info(e);
				}
				try{
					hash="1";
				}catch(Exception e){}
				reply+=hash;
				values = new HashMap<String, Object>();
				// A negative length from zipSingleFile sends the file down the split path. The id
				// mixes the request string with the current time, so each info call makes a
				// separate set of parts, and the reply carries the part count and id the client
				// needs for its later part requests.
				if(length<0 && status==STAT_OK){
					Logger.debug("large file 2G");
					//特大文件 进行分割压缩传输
					file = new File(path);
					MD5 md5=new MD5();
					String id=md5.getMD5ofStr(input+System.currentTimeMillis());
					FileInputStream is=null;
					is=new FileInputStream(file);
					int splitZipSize=splitZip(is,id);
					values.put("splitsize",splitZipSize);
					values.put("id", id);
					values.put("large",true);
				}
				
				values.put("info", reply);
				ReplyUtil.commonReply(res, values);
				break;
			case TYPE_DIR:
				File dir=new File(path);
				if(dir.exists()){
				
				}else{
					ReplyUtil.replyErrorJson(res, 300, "error",new RuntimeException("dir not exists"));
					return;
				}
				// A path that exists but is not a directory falls through with nothing written to
				// the response.
				if(dir.isDirectory()){
					byte status2=-1;
					File[] listFiles = dir.listFiles();
					// listFiles returns null when the directory cannot be listed; that case and an
					// empty directory get the same error.
					if(listFiles==null){
						ReplyUtil.replyErrorJson(res, 300, "error",new RuntimeException("empty dir"));
						return;
					}
					if(listFiles.length==0){
						ReplyUtil.replyErrorJson(res, 300, "error",new RuntimeException("empty dir"));
						return;
					}
					status2=STAT_OK;//文件夹一定存在且不为空
					String reply2="";
					reply2+=status2+seperater;
					try{
						// The whole directory zip is built here only to report its length and MD5;
						// a down request builds it again.
						ziparray=zipDirectory(path);
						length=ziparray.length;
						reply2+=length+seperater;
					}catch(IOException e){
						reply2+="0"+seperater;
						e.printStackTrace();
					}
					hash=FileUtils.getFileMD5(ziparray);
					reply2+=hash;
					values = new HashMap<String, Object>();
					values.put("info", reply2);
					ReplyUtil.commonReply(res, values);
					
				}
				
				break;
			}
			break;
		case REQUEST_DOWN:
			switch(type){
			case TYPE_SINGLEFILE:
				
				// The offset counts bytes in the zipped form, not in the raw file.
				offset=Integer.parseInt(split[3]);
				File file = new File(path);
				if(file.exists()){
					FileInputStream is=null;

					
					try{
						is=new FileInputStream(file);
						len=1024;
						// The single file is zipped in memory on every request, then sent from the
						// offset in writes of at most 1024 bytes.
						byte[] byteArray = zipFileStream(is, path);
						// len becomes the smaller of 1024 and the bytes left, or 0 once the offset
						// reaches the end. With 2500 zip bytes and offset 0 it writes 1024, 1024
						// and 452, then stops; an offset at or past the length writes nothing.
						while((len=(byteArray.length-offset)>0?((byteArray.length-offset>len?len:byteArray.length-offset)):0)>0){
							outputStream.write(byteArray,offset,len);
							offset+=len;
						}
						outputStream.flush();
						is.close();	
					
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						
						try {
							if(is!=null) is.close();
							if(bos!=null) bos.close();	
						} catch (Exception e) {
							
						}
					}
				}
				break;
			case TYPE_DIR:
				
				offset=Integer.parseInt(split[3]);
				File dir2=new File(path);
				String zipFileName="";
				int pos = path.lastIndexOf("/");
				//当存在当期目录下的文件进行压缩时生成zip文件
				if(pos==-1){
					zipFileName = "root-" + path;
				}else{
					zipFileName = path.replaceAll("/", "-");
				}
				int lastDot=zipFileName.lastIndexOf('.');
				if(lastDot>=0){
					zipFileName=zipFileName.substring(0,lastDot);
				}
				zipFileName+=".zip";
				
				if(dir2.exists()){
					try{
						len=1024;
						// Same offset loop as for a single file, run over the in-memory zip of the
						// directory's files.
						byte[] byteArray = zipDirectory(path);
						while((len=(byteArray.length-offset)>0?((byteArray.length-offset>len?len:byteArray.length-offset)):0)>0){
							
							outputStream.write(byteArray,offset,len);
							offset+=len;
						}
						outputStream.flush();
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						
						try {if(bos!=null) bos.close();} catch (Exception e) {}
					}
				}
				break;
			case TYPE_SINGLEFILE_LARGEFILE:
				String partId=split[3];
				String id=split[1];
				// Both id and part number come from the request, so names holding a path separator
				// are refused before they become a file name under bigzip.
				boolean plainNames=isPlainName(id) && isPlainName(partId);
				File temp = new File(Env.getMainPath() + "/temp");
				File f2 = new File(temp, "bigzip");
				// Matches the prefix__partN.zip naming written by splitZip, where N starts at 1.
				file=new File(f2,id+"__part"+partId+".zip");
				len = 1024;
				byte[] buffer = new byte[len];
				if(plainNames && file.exists()){
					FileInputStream is=null;
					
					try{
						is=new FileInputStream(file);
						
						int bytesRead;
						while ((bytesRead = is.read(buffer)) != -1) {
							outputStream.write(buffer, 0, bytesRead);
						}
						is.close();	
						outputStream.flush();
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						
						try {if(is!=null) is.close();if(bos!=null) bos.close();} catch (Exception e) {}
					}
				}
				//全下完就删除part池代表自动最后一个一定是最后一个part
				if(plainNames && req.getParameter("lastLargeFilePart")!=null){
					if("1".equals(req.getParameter("lastLargeFilePart"))){
						Util.cleanSplitZipFiles(f2, id);
					}
				}
				break;
			}
			break;
		case REQUEST_STOP:
			break;
				
		}
		
	}
	
	/**
	 * Field two of the input is a path relative to the area root. It is appended to
	 * Consts.getAreaRoot(area), URL-decoded, and must resolve inside that root before anything is
	 * read.
	 */
	public void download(String input,byte area,HttpServletRequest req,HttpServletResponse res) throws IOException{
		String[] split = input.split(seperater);
		String path=null;
		path=split[1];//客户端预传入的就是相对路径（基于各个area）
		//save原路径
		String storePath=path;
		String areaRoot = Consts.getAreaRoot(area);
		path=areaRoot+path;
		//对中文名进行解码
		try {
			// Decoding comes before the containment check, so percent-encoded '..' segments are
			// already resolved when the check runs.
			path = URLDecoder.decode(path,"UTF-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		if(!isInside(new File(areaRoot), new File(path))){
			ReplyUtil.replyErrorJson(res, 300, "error",new RuntimeException("path not allowed"));
			return;
		}
		String downloadLargePart = req.getParameter("downloadLargePart");
		// Large-file part requests carry a split id instead of a real path, so the store lookup is
		// skipped for them.
		if(downloadLargePart==null || !("1".equals(downloadLargePart))){
			if(area==1 && (!(new File(path).exists()))){//只是在默认area找不到文件时才从store下面载
				Logger.info("try find file in storage");
				 
				try{
					StoreOption storeOption = ComputeEnv.instance().getStoreOption();
					File file = new File(path);
					// The store is asked for storePath, the undecoded relative path, and writes
					// into the local file. A failure is only logged, and processRequest then works
					// with whatever is on disk.
					ComputeEnv.instance().getStoreProvider().download(storeOption, storePath, file, false);
				}catch(Exception ex){
					Logger.info(ex);
				}
			}
		}
		processRequest(input, path, req,res);
	}
	
	/**
	 * Compares canonical paths, so '..' and symbolic links are resolved first. The separator is
	 * added to the prefix so that root /data rejects /data2/x, while /data itself and /data/a
	 * pass.
	 */
	private static boolean isInside(File root, File f) throws IOException {
		String r = root.getCanonicalPath();
		String p = f.getCanonicalPath();
		String prefix = r.endsWith(File.separator) ? r : r + File.separator;
		return p.equals(r) || p.startsWith(prefix);
	}
	
	/**
	 * Rejects any name that contains '/', '\\' or the platform separator, so the value stays a
	 * single file name.
	 */
	private static boolean isPlainName(String s){
		return s.indexOf('/')<0 && s.indexOf('\\')<0 && s.indexOf(File.separatorChar)<0;
	}
	

	/**
	 * Zip Directory.
	 *
	 * @param path_file
	 *            the directory path
	 * @return the zipped content
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private byte[] zipDirectory(String path_file) throws IOException {
		ByteArrayOutputStream bos=null;
		
		bos = new ByteArrayOutputStream();
		
		try{
			String abs_file = path_file;
			String serverPath = abs_file;
			// Entries flagged as directories are skipped, so subdirectories are left out of the
			// zip.
			ZipOutputStream zos = new ZipOutputStream(bos);
			List<FileInfo> fList = fileService.findFilesInCurrentDir(serverPath, null);
			for (FileInfo fi : fList) {
				if(fi.isDirectory()) continue;//对文件夹不进行迭代
				String relativeFileName = null;
				if(path_file==null){
					relativeFileName=fi.getFilename();
				}
				else{
					// Keeps only the last segment of the path, so "area/docs" gives entries such
					// as "docs/a.txt". After the first pass the value has no '/' and stays the
					// same. A path ending in '/' leaves an empty segment and bare file names.
					path_file=path_file.substring(path_file.lastIndexOf("/")<0?0:(path_file.lastIndexOf("/")+1));
					relativeFileName=path_file+"/"+fi.getFilename();
					if(path_file.length()==0)
						relativeFileName=fi.getFilename();
				}
				File file = new File(serverPath, fi.getFilename());
				
				fileService.createZipEntry(zos, file, relativeFileName);
			}
			zos.closeEntry();
			IOUtils.closeQuietly(zos);
			bos.flush();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			bos.close();
		}
		return bos.toByteArray();
		
	}
	
	private long zipSingleFile(String abs_file) throws IOException {
		ByteArrayOutputStream bos=null;
		
		bos = new ByteArrayOutputStream();
		
		ZipOutputStream zos = new ZipOutputStream(bos);
		File file = new File(abs_file);
		long length=file.length();
		//超过此大小按特大文件处理，返回-1
		if(length>-1769996288L){
			return -1L;
		}
		fileService.createZipEntry(zos, file, file.getName());
		zos.closeEntry();
		Logger.info("z1");
		IOUtils.closeQuietly(zos);
		Logger.info("z2");
		bos.flush();
		bos.close();
		// The zip is built only to be measured; the value returned is the zipped size, not the
		// file size.
		return bos.size();
	}
	/**
	 * Zips the content read from is under the file's own name; with a null stream no entry is
	 * written and the returned array is empty.
	 */
	private byte[] zipFileStream(FileInputStream is,String abs_file) throws IOException{
		ByteArrayOutputStream bos=null;
		bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		
		if(is!=null) {
			
			File file = new File(abs_file);
			Logger.info(abs_file);
			fileService.createZipEntry(zos, file, file.getName(),is);
			zos.closeEntry();
			IOUtils.closeQuietly(zos);
		}
		bos.flush();
		bos.close();
		return bos.toByteArray();
	}
	
	/**
	 * Reads the stream in chunks of up to 1 MB and stores each chunk as its own zip file
	 * prefix__partN.zip in temp/bigzip, holding one entry named prefix__partN. N counts from 1,
	 * and the number of parts is returned: a 2.5 MB file read in full chunks gives parts 1 to 3
	 * and returns 3, and an empty stream returns 0. The input stream is closed at the end.
	 */
	public int splitZip(FileInputStream inputStream,String prefix) throws IOException{
		File tempPath = new File(Env.getMainPath() + "/temp");
		File outputDir = new File(tempPath, "bigzip");//存放分片文件专有的文件夹
		// The part directory is created on first use.
		if(!outputDir.exists()) outputDir.mkdirs();
		
		
		 //每片1M，每片单独压缩为一个zip文件
        int chunkSize = 1048576;
        byte[] buffer = new byte[chunkSize];
        File zipFile=null;
        long totalFileLength=0;
        int bytesRead;
        int i=1;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
        	
            totalFileLength+=bytesRead;
            zipFile=new File(outputDir, prefix+"__part"+i+".zip");
            ZipOutputStream zipOutputStream=new ZipOutputStream(new FileOutputStream(zipFile));
            zipOutputStream.putNextEntry(new ZipEntry(prefix+"__part"+i));
            //二进制流临时放入字节数组buffer
            ByteArrayInputStream bis=new ByteArrayInputStream(buffer, 0, bytesRead);
            IOUtils.copy(bis, zipOutputStream);
            bis.close();
            totalFileLength+=bytesRead;
            zipOutputStream.flush();
            zipOutputStream.close();
            i++;
        }
        inputStream.close();
        return i-1;
	}
	
	public static void main(String[] args) throws IOException {
	}
	public static void main2(String[] args) throws IOException {
		 File file = new File("E:/temp/Department.ctx");
		 FileInputStream fis=new FileInputStream(file);
		 
		 StreamDownloadService service=new StreamDownloadService(false);
		 service.splitZip(fis,"j");
		 fis.close();

	}
}
