/*
 * Downloads a server file into a local cache file that can be resumed, then moves the finished
 * content into place. down looks for a cache file whose 40-byte header holds the expected length
 * and hash; if the body after the header already has that length, it goes straight to transfer.
 * Otherwise info POSTs a serialized ServerAsk and reads back a reply whose info string is status,
 * length and hash joined by "::". A reply marked large is fetched part by part into zip files and
 * merged by unzipSplit; any other reply is streamed from the current offset onto the cache file.
 * transfer strips the header into a .zip, and for single files unzip extracts it under the target
 * name. The static url is shared by every instance and must be set before any request.
 */
package com.quatafen.ecloud.ide;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ecloud.util.Util;
import com.quatafen.ide.custom.server.ServerAsk;
import com.quatafen.ide.custom.server.ServerReply;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * 断点续传式下载本地文件
 */
public  class ResumableDownload{
	//服务器地址
	private static String url="";
	
	/* 1 单文件
	 * 2 文件夹
	 * 3 分段下载
	 * */
	// 请求参数和服务器应答信息的分隔符
	public final static String seperater="::";
	/**
	 * The cache file sits beside the target and is named localPrefix + target name + localSuffix;
	 * transfer and getPercent rebuild the same name, so changing these orphans existing partial
	 * downloads.
	 */
	public static final String localPrefix="scudatadowntempfile_";
	public static final String localSuffix=".temp";
	/**
	 * Type codes go into the request paramstr; transfer extracts only TYPE_SINGLEFILE, and split
	 * parts are requested as TYPE_SINGLEFILE_LARGEFILE.
	 */
	public static final byte TYPE_SINGLEFILE_LARGEFILE=3;
	public static final byte TYPE_SINGLEFILE=1;
	public static final byte TYPE_DIR=2;
	/**
	 * Request codes lead paramstr: info sends REQUEST_INFO, while download and downloadSplitedFile
	 * send REQUEST_DOWN.
	 */
	public static final byte REQUEST_INFO=1;
	public static final byte REQUEST_DOWN=2;
	public static final byte REQUEST_STOP=3;
	
	/**
	 * The first field of the server's info string is parsed as a byte and compared with STAT_OK;
	 * any other value makes down throw.
	 */
	public static final byte STAT_OK=1;
	public static final byte STAT_NULL=0;

	// 缓存文件头长度：8字节文件长度 + 32字节MD5
	public static final int skip=40;
	/**
	 * Set by stop or setInterrupt and checked once per 1024-byte chunk in down; nothing resets it,
	 * so once set, later down calls on the same instance stop after their first chunk.
	 */
	private boolean interrupt=false;
	private static final int EOF=-1;
	
	
	/**
	 * Delegates with cover set to true, so unzip overwrites an existing target file.
	 */
	public void down(String relativeFilePath,String  absLoalFile,byte type,byte area) throws UnknownHostException, IOException{
		down(relativeFilePath,absLoalFile,type,area,true);
	}
	
	/**
	 * 断点续传下载服务器文件到本地
	 * @param relativeFilePath
	 * @param absLocalFile
	 * @param type
	 * @param area
	 * @param cover
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public void down( String relativeFilePath,String  absLocalFile,byte type,byte area,boolean cover) throws UnknownHostException, IOException {
		
		// A null path returns without doing anything; stripping a leading slash makes "/a/b" and
		// "a/b" send the same request.
		if(relativeFilePath==null) return;
		if(relativeFilePath.startsWith("/")){
			relativeFilePath=relativeFilePath.substring(1);
		}
		File targetLocalFile = new File(absLocalFile);
		//本地存储的目录
		File localdir = targetLocalFile.getParentFile();
		String newName = targetLocalFile.getName();
		if(!localdir.exists()){
			localdir.mkdirs();
		}
		//本地下载文件
		File localTempSave = new File(localdir, localPrefix+ newName+ localSuffix);
		// offset counts body bytes already cached, which is the cache length minus the 40-byte
		// header: a 1040-byte cache file gives offset 1000.
		Long offset = 0L;
		String sfhash="";
		//本地有下载缓存文件,检查本地文件是否是个完整的文件，需要处理脏文件：下载未完成导致的脏文件
		if (localTempSave.exists()) {
			Object[] savingInfo = readLocalSavingInfo(localTempSave);
			// Example: the header says 5000 and the file is 5040 bytes, so offset is 5000, it
			// matches, and transfer runs with no network call.
			offset = localTempSave.length() - skip;
			sfhash=(String) savingInfo[1];
			// 缓存文件已下载完整，直接本地处理
			if (Long.compare(offset,(Long) savingInfo[0]) == 0) {
				transfer(localTempSave,type, cover,new File(absLocalFile).getName());
				return;
			}
		}
		//某种原因导致上面的方法没有返回。
		//从服务器获取服务器端文件长度和MD5哈希值
		ServerReply info = info(relativeFilePath, type, area);
		String infostr=(String) info.getAttr("info");
		Object large=info.getAttr("large");
		// infos[1] and infos[2] are read only on the non-large path below.
		String[] infos = infostr.split(seperater);
		String status=infos[0];//状态码
		byte parseByte = Byte.parseByte(status);
		//服务器有该文件
		if(parseByte!=STAT_OK){
			throw new RuntimeException("File not exists:"+relativeFilePath);
		}
		// The presence of the large attribute selects the split path; parts are saved in a
		// largeZip subfolder as id__partN.zip, numbered from 1, because unzipSplit opens them by
		// that numbering.
		if(large!=null){
			Integer splitsize =(Integer) info.getAttr("splitsize");
			String id = (String) info.getAttr("id");
			File zpfParent=new File(localdir,"largeZip");
			if(!zpfParent.exists()) zpfParent.mkdirs();
			for (int i = 1; i <= splitsize; i++) {
				// Only the last part is requested with lastLargeFilePart=1.
				InputStream down = downloadSplitedFile(id, TYPE_SINGLEFILE_LARGEFILE, area, i,i==splitsize);
				byte[] b = new byte[1024];
				int len = 0;
				File zpf=new File(zpfParent,id+"__part"+i+".zip");
				FileOutputStream fos = new FileOutputStream(zpf);
				try {
					while ((len = down.read(b)) > 0) {
						//写入
						fos.write(b, 0, len);
					}
				}catch (Exception e) {
					// An exception whose message contains "EOF" is logged and taken as the end of
					// that part; any other exception closes the part file and is rethrown.
					if(e.getMessage()==null||e.getMessage().indexOf("EOF")<0){
						fos.close();
						throw e;
					}
					Logger.debug(e.getMessage());
				}
				fos.close();
			}
			// The split path ignores the cache file and offset, so every call fetches all parts
			// from part 1; largeZip is removed after Util cleans the part files.
			File merged= unzipSplit(zpfParent,localdir,id);
			merged.renameTo(new File(absLocalFile));
			Util.cleanSplitZipFiles(zpfParent, id);
			zpfParent.delete();
			return;
		}
		//保存在服务器上的文件的大小解压缩之前
		String fileLength = infos[1];
		//转化的MD5哈希值
		String hash = infos[2];
		
		FileOutputStream fos=null;
		// When resuming, a positive server length must equal the length stored in the header, or
		// the call throws rather than append bytes of a different file; a length of zero or less
		// skips the check.
		if(localTempSave.exists()){
			//校验总体的状态，
			Long serverZipFileLength = Long.parseLong(fileLength);
			Object[] savingInfo = readLocalSavingInfo(localTempSave);
			long saveFullLength=(long) savingInfo[0];
			if(serverZipFileLength>0){
				// 校验原服务器文件没有发生变化
				if (Long.compare(saveFullLength,serverZipFileLength) != 0)
					throw new RuntimeException("server file changed");
			}
			// Append mode keeps the header and cached body; a new cache file gets its header first
			// so the body always starts at byte 40.
			fos=new FileOutputStream(localTempSave,true);
		}else{
			fos=new FileOutputStream(localTempSave);
			writeLocalSavingInfo(fileLength, hash, fos);
		}
		// 直接下载..
		InputStream down = download(relativeFilePath, type, area, offset);
		byte[] b = new byte[1024];
		int len = 0;
		
		try {
			while ((len = down.read(b)) > 0) {
				// Returning here still runs the finally block, which closes the file and transfers
				// it only if it is complete.
				if(interrupt){
					Logger.info("interrupt");
					return;
				}
				//写入
				fos.write(b, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally{
			fos.flush();
			fos.close();
			// The offset is recomputed from the flushed file; only an exact match with the header
			// length triggers transfer, so a short file stays for the next call.
			Object[] savingInfo = readLocalSavingInfo(localTempSave);
			offset = localTempSave.length() - skip;
			sfhash=(String) savingInfo[1];
			if (Long.compare(offset,(Long) savingInfo[0]) == 0) {
				transfer(localTempSave,type, cover,new File(absLocalFile).getName());
			}
			down.close();
		}
		
	}


    
    
    /**
     * paramstr takes the form REQUEST_DOWN::encoded id::type::part number, with area and the
     * last-part flag sent as query parameters.
     */
    private InputStream downloadSplitedFile(String id, byte type, byte area,int partId,boolean end) throws UnsupportedEncodingException {
		String msg1= REQUEST_DOWN+seperater+URLEncoder.encode(id, "UTF-8")+seperater+ type+seperater+partId;
		ServerAsk ask = new ServerAsk(); 
		return getConnectionStream(url+"?action=0"+ "&area="+ area +"&paramstr="+msg1+"&lastLargeFilePart="+(end?1:0)+"&downloadLargePart=1",ask);
	}


/**
 * 合并zip文件到指定目录:
 * 
 * @param zpfParent
 * @param localdir
 * @param prefix
 * @return 返回合并后的文件
 * @throws ZipException
 * @throws IOException
 */
public  File unzipSplit(File zpfParent, File localdir,final String prefix) throws ZipException, IOException {
    
    
    // The filter counts the parts by prefix, and the loop opens them by index 1 to n, so part
    // numbers must run without gaps.
    FileFilter ff=new FileFilter() {
    	
    	@Override
    	public boolean accept(File pathname) {
    		return pathname.getName().startsWith(prefix+"__part");
    	}
    };
    File[] fs = zpfParent.listFiles(ff);
    // The merged output is written to localdir as prefix__merge.
    File first= new File(localdir,prefix+"__merge");
    FileOutputStream out =null;
    for(int i=1;i<=fs.length;i++){
        File zff=new File(zpfParent,prefix+"__part"+i+".zip");
        ZipFile zf = new ZipFile(zff);
        InputStream in = null;
        Enumeration<? extends ZipEntry> entries = zf.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            entry.getName().replaceAll("\\\\", "/");
            //文件要放在目标目录下:
            File parentFile = first.getParentFile();
            if(!parentFile.exists()) parentFile.mkdirs();
            try {
            	in = zf.getInputStream(entry);
                //没有文件夹，所以直接得到所有文件
                //直接写入文件夹
            	if(i==1){
            		// Part 1 creates the output without append, truncating any earlier merge file,
            		// and closes it.
            		out = new FileOutputStream(first);
                	IOUtils.copy(in, out);
					out.flush();
                	out.close();
            	}else{
            		// One append stream is opened at part 2 and reused for all later parts; it is
            		// closed after the loop only when there is more than one part.
            		if(i==2) out = new FileOutputStream(first,true);
            		int chunkSize = 1024;
					byte[] buffer = new byte[chunkSize];

					int count = -1;
					// Each entry is first copied to a scratch file in zpfParent, then appended to
					// the merge in 1024-byte chunks, and the scratch file is deleted.
					File temp1 = new File(zpfParent,prefix
							+ "__temp");
					FileOutputStream outtemp = new FileOutputStream(
							temp1);
					IOUtils.copy(in, outtemp);
					outtemp.close();
					in.close();
					FileInputStream fistemp = new FileInputStream(temp1);
					while ((count = fistemp.read(buffer)) != -1) {
						out.write(buffer, 0, count);

					}
					out.flush();
					fistemp.close();
					temp1.delete();
            	}
                
                
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
        IOUtils.closeQuietly(zf);
        
    }
    // With a single part, out was already closed in the first-part branch.
    if(out!=null&&fs.length>1)out.close();
    
    return first;
}

	/**
	 * 传递文件到合适的地方
	 * @param file
	 * @param type
	 * @param cover
	 * @param setName
	 * @throws FileNotFoundException 
	 */
	private void transfer(File file,byte type,boolean cover,String setName) throws FileNotFoundException {
		// The zip name comes from removing the prefix and suffix: localPrefix + "report.txt" +
		// localSuffix becomes "report.txt.zip", and an empty middle gives "root.zip".
		String name = file.getName();
		name=name.substring(localPrefix.length(),name.length()-localSuffix.length());
		if(name.length()==0)name="root";
		name=name+".zip";
		String localFilePath=file.getParent();
		File zipFile=new File(localFilePath,name);
		//下载完成，复制到目标地址localFile.
		FileOutputStream out = new FileOutputStream(new File(localFilePath, name));
		FileInputStream in = new FileInputStream(file);
		try {
			// Skipping the 40-byte header leaves only the downloaded body in the zip.
			in.skip(skip);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		int len = 1024;

		byte[] b = new byte[len];
		try {
			while ((len = in.read(b, 0, b.length)) > 0) {
				out.write(b, 0, len);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
				out.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
		}
		// Deleting the cache file means a later down call for the same target starts a fresh
		// download.
		file.delete();
		// Only single-file downloads are extracted; other types stay as a .zip beside the target.
		if(type==TYPE_SINGLEFILE){
			try {
				// Extraction errors are printed and not propagated, so down returns normally.
				unzip(zipFile,cover,setName);
				Logger.info("unziped");
			} catch (ZipException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * @param file
	 * @param cover 是否覆盖已存在的文件
	 * @param setName 
	 * @throws ZipException
	 * @throws IOException
	 */
	private  void unzip(File file,boolean cover, String setName) throws ZipException, IOException {
        ZipFile zf = new ZipFile(file);
        InputStream in = null;
        FileOutputStream out = null;
        Enumeration<? extends ZipEntry> entries = zf.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // Backslashes are turned into slashes, and the canonical-path check rejects entries
            // such as "../x" that resolve outside the zip's folder.
            File newFile = new File(file.getParentFile(), entry.getName().replaceAll("\\\\", "/"));
            if (!newFile.getCanonicalPath().startsWith(file.getParentFile().getCanonicalPath() + File.separator))
                throw new IOException("Invalid zip entry: " + entry.getName());
            if (entry.isDirectory()) {
            	//解压缩自己的文件夹：直接创建
                newFile.mkdirs();
            } else {
            	
            	//文件要放在目标目录下
            	File parentFile = newFile.getParentFile();
                if(!parentFile.exists()) parentFile.mkdirs();
            	// A file entry is written as setName in its entry's folder, so a zip holding one
            	// file yields the requested target name; with cover false an existing file is kept
            	// and the entry is skipped.
            	File renamedFile = new File(parentFile, setName);
            	if(renamedFile.exists()&&!cover) continue;
                try {
                	out = new FileOutputStream(renamedFile);
                	in = zf.getInputStream(entry);
                    copy(in, out, new byte[4096]);
                }finally {
                    in.close();
                    out.close();
                }
            }
        }
        zf.close();
        // The zip is deleted after extraction, leaving only the extracted files.
        file.delete();
    }

	/**
	 * Copies until read returns -1; the caller closes both streams.
	 */
	private  void copy(InputStream input, OutputStream output, byte[] buffer)
			throws IOException {
		long count = 0;
		int n = 0;
		while (EOF != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
	}

	/**
	 * 校验本地文件是正常（是否下载完毕了）
	 * @param file
	 * @return
	 */
	private boolean localVarify(File file){
		// Checks whether a cache file is complete: its size must be the header length plus 40, and
		// the MD5 of its body must equal the stored hash.
		Object[] savingInfo=null;
		try {
			savingInfo = readLocalSavingInfo(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Long fullLength=(Long) savingInfo[0];
		String sfhash=(String) savingInfo[1];
		String localhash = getFileMD5(file);
		//判断服务器端文件是已经修改的文件和本地文件。
		if (file.length() == fullLength + skip) {
			return localhash.equals(sfhash);
		} else {
			return false;
		}
	}
	
	
	/**
	 * 把获取的服务器端的保存条件存储起来。
	 * 保存到本地文件：
	 * @param fileLength
	 * @param hash
	 * @param os
	 * @throws IOException
	 */
	private void writeLocalSavingInfo(String fileLength, String hash, FileOutputStream os)throws IOException{
		// Header layout is 8 bytes of length in ByteBuffer's default big-endian order, then 32
		// bytes of the hash string, the same width as getFileMD5's hex output.
		Long length = Long.parseLong(fileLength);
		ByteBuffer buffer=ByteBuffer.allocate(8);
		buffer.putLong(0, length);
		byte[] array = buffer.array();
		try {
			os.write(array, 0, 8);
			byte[] bytes = hash.getBytes();
			os.write(bytes, 0, 32);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			os.flush();
		}
	}
	
	/**
	 * Reads the first 40 bytes and decodes them; if an exception is caught, the defaults array is
	 * returned instead.
	 */
	private Object[] readLocalSavingInfo(File file) throws IOException {
		String[] defaults ={"NA","NA"};
		FileInputStream fis =new  FileInputStream(file);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] header = new byte[skip];
			fis.read(header);
			fis.close();
			return parseLocalSavingInfo(header);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			bos.flush();
			bos.close();
			
		}
		return defaults;
	}
	
	/**
	 * Reverses writeLocalSavingInfo: result[0] is the Long length and result[1] is the 32 hash
	 * bytes decoded with the platform charset.
	 */
	private Object[] parseLocalSavingInfo(byte[] bytes){
		Object[] result=new  Object[2];
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.put(bytes,0,8);
		buffer.flip();
		result[0]=buffer.getLong();
		buffer.clear();
		byte[] hashbyte = new byte[32];
		for(int i=0;i<hashbyte.length;i++){
			hashbyte[i]=bytes[i+8];
		}
		String hash=new String(hashbyte);
		result[1]=hash;
		return result;
	}

	/**
	 * 描述服务器端的文件资源
	 * @param relativeFilePath
	 * @param type
	 * @param area
	 * @return
	 * @throws IOException 
	 * @throws UnknownHostException 
	 */
	private ServerReply info(String relativeFilePath,byte type,byte area) throws UnknownHostException, IOException {
		// paramstr takes the form REQUEST_INFO::encoded path::type; area is sent both in the query
		// string and as a ServerAsk attribute.
		String msg1= REQUEST_INFO+seperater+URLEncoder.encode(relativeFilePath, "UTF-8")+seperater+type;
		ServerAsk ask = new ServerAsk();
		ask.setAttr("area", area);
		ServerReply reply = getReply(url+"?action=0&area="+area+"&paramstr="+msg1,ask);
		return reply;
	}

	/**
	 * @param relativeFilePath
	 * @param type
	 * @param area
	 * @param offset
	 * @return
	 * @throws IOException
	 * @throws UnknownHostException
	 */
	private InputStream download(String relativeFilePath,byte type,byte area,long offset) throws UnknownHostException, IOException {
		// The fourth paramstr field is the resume offset, e.g. "2::a%2Fb.txt::1::1000" to continue
		// after 1000 body bytes.
		String msg1= REQUEST_DOWN+seperater+URLEncoder.encode(relativeFilePath, "UTF-8")+seperater+type+seperater+offset;
		ServerAsk ask = new ServerAsk(); 
		return getConnectionStream(url+"?action=0"+ "&area="+ area +"&paramstr="+msg1,ask);
	}
	
	/**
	 * 计算缓存文件头之后内容的MD5
	 * @param file
	 * @return
	 */
	private   String getFileMD5(File file){
		// Returns null for anything that is not a regular file, or when reading or hashing fails.
		if (!file.isFile()) {
			return null;
		}
		FileInputStream fis = null;
		byte[] buffer = new byte[1024];
		int len;
		MessageDigest digest;

		try {
			digest = MessageDigest.getInstance("MD5");
			fis=new FileInputStream(file);
			// Skipping the header makes the digest cover the body only.
			fis.skip(skip);
			boolean done=false;
			while (true) {
				if (((len = fis.read(buffer, 0, 1024)) == EOF)) {
					fis.close();
					done=true;
				}
				if(done)break;
				digest.update(buffer, 0, len);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}finally{
			if(fis!=null)try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Signum 1 keeps the digest positive, and %032x pads it to 32 hex digits, so a digest with
		// a leading zero byte still fills the 32-byte header field.
		BigInteger hashValue= new BigInteger( 1, digest.digest());
		return String.format("%1$032x",hashValue);
		
	}
	
	/**
	 * Returns null when getConnection sees a non-200 status and wraps any failure in a
	 * RuntimeException; the streams are closed and the connection disconnected in every case.
	 */
	private ServerReply getReply( String url,ServerAsk ask ) {
        InputStream is = null;
        ObjectInputStream ois = null;
        ServerReply reply = null;
        HttpURLConnection uc = null;
        try {
            uc = getConnection( url,ask );
            if ( uc == null ) return null;
            is = uc.getInputStream();
            ois = ImUtils.newObjectInputStream( is );
            reply = (ServerReply)ois.readObject();
            return reply;
        } catch ( Exception e ) {
            throw new RuntimeException(e);
        } finally {
            if ( is != null )
                try {
                    is.close();
                } catch ( IOException e ) {
                }
            if ( ois != null )
                try {
                    ois.close();
                } catch ( IOException e ) {
                }
            if ( uc != null )
                try {
                    uc.disconnect();
                } catch ( Exception e ) {
                }
        }
    }
	
	/**
	 * POSTs the serialized ask without a content type and returns the raw response stream, which
	 * the caller must close; an IOException is printed and gives null.
	 */
	private InputStream getConnectionStream( String url,ServerAsk ask ) {
        OutputStream os = null;
        ObjectOutputStream oos = null;
        HttpURLConnection uc = null;
        try {
	        URL u = new URL( url );
	        uc = (HttpURLConnection)u.openConnection();
	        uc.setDoOutput( true );
	        uc.setDoInput( true );
	        uc.setRequestMethod( "POST" );
	        uc.setUseCaches( false );
	        os = uc.getOutputStream();
	        oos = new ObjectOutputStream( os );
	        oos.writeObject( ask );
	        oos.flush();
	        InputStream inputStream = uc.getInputStream();
	        return inputStream;

        } catch ( IOException e ) {
        	e.printStackTrace();
        }  
        return null;
    }

	/**
	 * Sends the ask as a serialized Java object and returns the open connection only for status
	 * 200, otherwise null; the request streams are closed either way.
	 */
	private HttpURLConnection getConnection( String url,ServerAsk ask ) throws Exception{
		OutputStream os = null;
		ObjectOutputStream oos = null;
		HttpURLConnection uc = null;
		try {
			URL u = new URL( url );
			uc = (HttpURLConnection)u.openConnection();
			uc.setDoOutput( true );
			uc.setDoInput( true );
			uc.setRequestMethod( "POST" );
			uc.setUseCaches( false );
			uc.setRequestProperty( "Content-type",
					"application/x-java-serialized-object" );
			os = uc.getOutputStream();
			oos = new ObjectOutputStream( os );
			oos.writeObject( ask );
			oos.flush();
			// Asking for the response code completes the request before the status is checked.
			int responseCode = uc.getResponseCode();
			if( responseCode != 200) return null;
			return uc;
		} finally {
			if ( os != null )
				try {
					os.close();
				} catch ( IOException e ) {
				}
			if ( oos != null )
				try {
					oos.close();
				} catch ( IOException e ) {
				}
		}
	}

	public boolean isInterrupt() {
		return interrupt;
	}

	public void setInterrupt(boolean interrupt) {
		this.interrupt = interrupt;
	}
	
	
	public void stop(){
		setInterrupt(true);
	}

	public static String getUrl() {
		return url;
	}
	/**
	 * The field is static, so this changes the server address for every instance.
	 */
	public static void setUrl(String url) {
		ResumableDownload.url = url;
	}
	
	
	public int getPercent(String lFileAbsPath){
		return getPercent(new File(lFileAbsPath));
	}
	
	/**
	 * A relative path gives -1; when the cache file is missing, opening it throws and the method
	 * reports 100.
	 */
	public int getPercent(File localAbsFile){
		if(!localAbsFile.isAbsolute())return -1;
		File parentFile = localAbsFile.getParentFile();
		String fileName = localAbsFile.getName();
		File localTempSave = new File(parentFile, localPrefix+ fileName+ localSuffix);
		Object[] savingInfo;
		try {
			savingInfo = readLocalSavingInfo(localTempSave);
		} catch (IOException e) {
			return 100;
		}
		long saveFullLength=(long) savingInfo[0];
		long down=localTempSave.length()-skip;
		// 计算下载百分比
		Long per=down*100/saveFullLength;
		return per.intValue();
		
	}

}
