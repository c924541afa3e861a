/*
 * Provides static helpers for a storage cache layer: it resolves and creates the cache and main
 * directories, builds local file names for stored objects and byte ranges, and splits
 * bucket/object keys. It also converts between bytes, longs and bit sets, matches names against
 * wildcards and regex patterns, lists buckets and files through a StoreProvider, and reads Java
 * serialization only for allowed classes. The two directories live in static fields that
 * getCachePath and getMainPath fill lazily and re-resolve when the folder has vanished, and that
 * the setters can override. makeBucketPath, clearCacheFile and deleteDirectoryStream read
 * m_cachePath directly, so they see null until a getter or setter has run.
 */
package com.quatafen.ecloud.util;

import com.quatafen.app.common.AppUtil;
import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.common.UUID;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Env;
import com.quatafen.dm.Table;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.env.StoreProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * 工具包
 *
 */
public class ImUtils {
	/**
	 * Always held with forward slashes; deleteFolder compares folder paths against this value so
	 * the cache root itself is never removed.
	 */
	private static String m_cachePath = null;
	private static String m_mainPath = null;
	/**
	 * Shared parser used by getDateConvertString; its pattern matches the 19-character form that
	 * getSimpleDateConvertString produces.
	 */
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * 取得缓存目录
	 *
	 */
	public static String getCachePath(){
		// A cached value is reused only while the folder still exists; if it was removed, the
		// whole lookup order in getCacheDir runs again.
		if (m_cachePath!=null){
			File f = new File(m_cachePath);
			if (f.exists())
				return m_cachePath;
		}
		// Backslashes become slashes so string concatenation and the comparison in deleteFolder
		// use one separator style.
		m_cachePath = getCacheDir().replaceAll("\\\\", "/");
		return m_cachePath;
	}

	public static String getMainPath(){
		if (m_mainPath!=null){
			File f = new File(m_mainPath);
			// Reuse also requires the configured main path, when one is set, to appear inside the
			// cached value, so changing the setting forces a fresh lookup.
			String main = Env.getMainPath();
			if (f.exists() && (main==null || m_mainPath.contains(main)) )//如果main目录未设置，或包含main目录, 才复用缓存
				return m_mainPath;
		}
		// Same slash normalization as the cache path.
		m_mainPath = getMainDir().replaceAll("\\\\", "/");
		return m_mainPath;
	}

	/**
	 * 优先使用环境变量cachepath作为缓存路径。
	 * @return
	 */
	private static String getCacheDir(){
		// Lookup order: the cachepath environment variable, then the configured temp path, then an
		// OS default; the first non-null source wins.
		File f = null;
		//1.优先使用环境变量cachepath作为缓存路径
		String path = System.getenv("cachepath");
		if (path!=null){
			f = new File(path);
			// The outcome of mkdirPath is not checked, so the path is returned even when creating
			// it failed.
			if (!f.exists()){
				mkdirPath(path);
			}
			return path;
		}

		//2.使用配置的临时目录,目录不存在时添加 __scudatacache
		path = Env.getTempPath();
		if (path!=null) {
			f = new File(path);
			// An existing temp path is used as it is; only a missing one gets the __scudatacache
			// subfolder appended and created.
			if (!f.exists()){
				path = path + "/" + "__scudatacache";
				mkdirPath(path);
			}
			return path;
		}

		//3.windows使用appdata，其它系统使用/tmp作为缓存路径
		if (AppUtil.isWindowsOS()){ //windows
			// When APPDATA is unset, string concatenation turns the null into the text "null" at
			// the front of the path.
			path = System.getenv("APPDATA")+"/__scudatacache";
		}else{
			path = "/tmp/__scudatacache";
		}
		mkdirPath(path);
		return path;
	}

	/**
	 * main使用相对路径，以初始路径为基准
	 * @return
	 */
	private static String getMainDir(){
		File file = null;
		//1.使用配置项中的main目录
		String path = Env.getMainPath();
		// A configured main path wins and is created if missing.
		if (path!=null){
			file = new File(path);
			if (!file.exists()){
				mkdirPath(path);
			}
			return path;
		}
		//2.使用start.home下的main目录
		path = System.getProperty("start.home");
		path = path+"/"+"main";
		file = new File(path);
		if (!file.exists()){
			// After mkdirs succeeds, mkdirPath finds the folder already there and just returns
			// false without logging.
			file.mkdirs();
			mkdirPath(path);
		}
		return path;
	}

	//统一使用"/"分隔符，并去掉末尾的"/"
	private static String getPath(String sVal){
		// Example: "C:\data\" becomes "C:/data"; a lone "/" is kept so the root is not emptied;
		// null passes through as null.
		String path = sVal;
		if (path!=null){
			path = path.replaceAll("\\\\", "/");
			if (!path.equals("/") && path.endsWith("/")) {
				path = path.substring(0, path.length()-1);
			}
		}
		return path;
	}

	/**
	 * 设置CachePath
	 *
	 */
	public static void setCachePath(String path){
		// Neither checks nor creates the folder; getCachePath later discards the value if that
		// folder does not exist.
		m_cachePath = getPath(path);
	}

	public static void setMainPath(String path){
		m_mainPath = getPath(path);
	}

    /**
     * 创建目录
     * @param bucketPath
     */
    public static void makeBucketPath(String bucketPath){
    	// Uses the field rather than getCachePath, so before any resolution the prefix is the text
    	// "null".
    	String sFile = m_cachePath+"/"+bucketPath;
    	mkdirPath(sFile);
    }
	/**
	 * name如果是绝对路径，且存在, 直接返回，否则
	 * 返回main目录的文件
	 * 返回demo目录的文件
	 * 否则, 返回相对路径
	 *
	 * @param sfile
	 * @return
	 */
	public static File getFileByName(String sfile){
		// Lookup order: the name as given, then under the main path, then under main/demo; the
		// first existing file is returned.
		File file = new File(sfile);
		File orgFile = file;
		if (file.exists())
			return file;

		String fullFile = null;
		String path = getMainPath();
		if ( path !=null){
			fullFile = path+"/"+sfile;
			file = new File(fullFile);
			if (file.exists())
				return file;
		}

		//查找相对路径下的demo目录：pgm/getvals.dfx查找，正常路径是demo/pgm/getvals.dfx
		fullFile = path+"/"+"demo"+ "/"+sfile;
		file = new File(fullFile);
		if (file.exists())
			return file;

		//未找到，返回
		Logger.info("File: "+ sfile+" not existed.");
		// When nothing exists, the original File is returned rather than null, so callers must
		// check exists themselves.
		return orgFile;
	}
	/**
	 * 取sCurrDir所在的绝对路径下的完整文件名
	 * @param sCurrDir 路径
	 * @param src 文件名
	 *  sCurrDir目录在D:/ cref取出的标记为c:abc.dim 结果为D:/c:abc.dim
	 *  其它的没有特殊符号的带提示目录位置在sCurrDir目录下的其它目录，需要加上sCurrDir
	 */
    public static String getFullPathFileName(String sCurrDir, String src){
       // Example on Linux: sCurrDir "/cache/s3" and src "bk/a.ctx" give "/cache/s3/bk/a.ctx", and
       // the folder "/cache/s3/bk" is created as a side effect.
       String sRet = new String(src);
       // Checks the JVM os.name property directly rather than AppUtil.isWindowsOS.
       String os = System.getProperty("os.name");
       if(os.toLowerCase().startsWith("win")){
           /*
            sRet匹配：开头 c:/
                  或非开头 d:c:/ 时，已是绝对路径，不加sCurrDir
            */
           if (((sRet.length()<=3) || (sRet.indexOf(":"+File.separator)==-1)) && (sRet.indexOf(":/")==-1)) {
               // A leading slash already supplies the separator, so "/abc/c/abc.dim" is appended
               // directly to sCurrDir.
               if (src.startsWith("/")) {
                    /*
                     sRet以"/"符号开头 /abc/c/abc.dim，则sRet为sCurrDir/abc/c/abc.dim
                    */
                   sRet = sCurrDir + sRet;
               }else{
                   sRet = sCurrDir + File.separator + sRet;
               }
           }
       }else{
           // On other systems, only names starting with the separator are left as they are.
           if (!sRet.startsWith(File.separator )) {
               sRet = sCurrDir + File.separator + sRet;
           }
       }

       File pfile = new File(sRet);
       String sPath = pfile.getParent();
       // The parent folder is created so the caller can open the returned file for writing at
       // once.
       mkdirPath(sPath);
       // The result is returned with forward slashes even on Windows.
       return sRet.replaceAll("\\\\", "/");
    }

	/**
     * 创建目录,如果存在，不做处理
	 * @param path  路径名
	 * @return
	 */
	public static boolean mkdirPath(String path){
		return mkdirPath(new File(path));
	}
	public static boolean mkdirPath(File pfile){
		// Returns true only when this call created the folder; an existing folder and a failed
		// creation both give false, and only the failure is logged.
		boolean bRet = false;
		try{
			if (!pfile.exists()){
				bRet = pfile.mkdirs();
				if (!bRet){
					Logger.error("mkdir "+pfile.getAbsolutePath()+" false.");
				}
			}
		}catch(Exception e){
			Logger.error("create path: " + e.getMessage());
		}
		return bRet;
	}

	/**
	 * 创建文件
	 *
	 * @param file
	 * @param nFileSize 创建文件长度
	 */
	public static RandomAccessFile createFileWithSize(File file, long nFileSize, String option){
		// Returns null on any failure after logging it; the caller owns the returned handle and
		// must close it.
		RandomAccessFile randFile = null;
		try{
		    randFile = new RandomAccessFile(file, option);
		    // A size of zero or less leaves the current file length untouched.
		    if (nFileSize > 0)
		    	randFile.setLength(nFileSize);
		}catch(Exception e){
			Logger.error("create file: " + e.getMessage());
		}
		return randFile;
	}

	/**
	 * 返回数据文件
	 *
	 * @param objectName
	 */
	public static String getDataOutFullFile(String storeType, String objectName){
		// Resolves to cachePath/storeType/objectName through getFullPathFileName, which also
		// creates the parent folder.
		return ImUtils.getFullPathFileName(ImUtils.getCachePath()+"/"+storeType, objectName);
	}

	/**
	 * 返回数据文件 main/object temp/data/ID--->main/temp/data/ID
	 *
	 * @param objectName
	 */
	public static String getDataOutFullFileInMainPath(String storeType, String objectName){
		// With no store type, the object lands directly under the main path.
		if (storeType==null)
			return ImUtils.getFullPathFileName(ImUtils.getMainPath(), objectName);
		return ImUtils.getFullPathFileName(ImUtils.getMainPath()+"/"+storeType, objectName);
	}

	/*
	 * 取得临时文件
	 */
	public static File getTemplateFile(){
		File tempFile = null;
		try {
	        String spaceId = UUID.randomUUID().toString();
			// The random UUID in the prefix keeps names distinct; on IOException the trace is
			// printed and null is returned.
			tempFile = File.createTempFile("ctx-"+spaceId, ".tmp");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tempFile;
	}

	public static String[] getFileInfo(String sFile){
		// info[0] is the parent or null, info[1] the base name, info[2] the extension including
		// its dot or null. Example: "a/b.x.ctx" gives "a", "b.x", ".ctx".
		String[] info = new String[3];
		try{
			File file = new File(sFile);
			//info[0]路径 info[1]文件 info[2]扩展名
			info[0] = file.getParent(); //获取相对路径的父目录
			String fileName = file.getName();
			if (fileName.lastIndexOf(".") != -1){
				info[2] = fileName.substring(fileName.lastIndexOf("."), fileName.length());
				// replace removes every occurrence of the extension text in the name, not only the
				// trailing one.
				info[1] = fileName.replace(info[2],"");
			}else{
				info[1] = fileName;
			}
		}catch(Exception e){
			Logger.error("getFileInfo:"+e.getMessage());
		}
		return info;
	}

	/**
	 * Example: sKey "bk/dir/f.ctx", range 0 to 99 gives cachePath/bk_dir_f_0_99.ctx; without
	 * bRange it gives cachePath/bk_dir_f.ctx.
	 */
	public static String getOutputFile(String sKey, long nStart, long nEnd, boolean bRange){
		String outputFile = null;
		String[] st = sKey.split("/"); //按"/"拆分路径
		String lastVal = st[st.length-1];
		// replace drops every occurrence of the last segment, leaving the leading folders with
		// their slashes, e.g. "bk/dir/".
		String tmp = sKey.replace(lastVal, "");  //得到原文件的路径， 除去最后的文件名
		if (bRange){
			String[] vs = ImUtils.getFileInfo(lastVal);
			if (vs[0]!=null){
				lastVal = vs[0]+"/"+vs[1];}
			else{
				lastVal = vs[1];
			}
			if (vs[2]!=null){
				// The range bounds go between the base name and the extension, so the extension
				// stays last.
				lastVal = String.format(lastVal+"_%d_%d"+vs[2], nStart, nEnd);
			}else{
				lastVal = String.format(lastVal+"_%d_%d", nStart, nEnd);
			}
		}

		// Slashes in the folder part become underscores, flattening the key into one file name
		// inside the cache folder.
		tmp = tmp.replace("/", "_");
		tmp = tmp+lastVal;
		outputFile = ImUtils.getCachePath()+File.separatorChar+tmp;
		// The first replace targets doubled backslashes and the second single ones, so the result
		// uses only forward slashes.
		outputFile = outputFile.replace("\\\\", "/");
		outputFile = outputFile.replace("\\", "/");
		return outputFile;
	}

    public static boolean hasDriver(String path) {//true表示包含驱动盘符；false表示不包含
        // True for names such as "c:abc" or "D:/x"; the letter must be the first character.
        return path.matches("^[a-zA-Z]:.*$");
    }

	/**
	 *  s=bucket/object_200404.ctx
	 *  @return bucketName objectName
	 */
	public static String[] splitS3String(String s){
		String[] vs = null;
		String tmp = s;
		if (s.equals("/"))  {
			return new String[]{"/"};
		}
		// Absolute local paths and drive-letter paths are returned whole as a single element and
		// are not split.
		if (s.startsWith("/")){
			return new String[]{s};
		}else if (hasDriver(s)){
			return new String[]{s};
		}
		int start = tmp.indexOf("//");
		if (start==-1){
			start = 0;
		}else{
			start +=2;
		}
		int end = tmp.indexOf("/", start);
		if (end==-1){
			vs = new String[1];
			vs[0] = tmp;
		}else{
			vs = new String[2];
			vs[0] = tmp.substring(start, end);
			vs[1] = tmp.substring(end+1);
		}

		return vs;
	}

	/**
	 *  s=bucket/path/object_200404.ctx
	 *  @return 路径 文件名
	 */
	public static String[] splitS3Filename(String s){
		// Splits at the last slash instead of the first: "bk/path/obj.ctx" gives {"bk/path",
		// "obj.ctx"}.
		String[] vs = null;
		String tmp = s;
		if (s.equals("/"))  {
			return new String[]{"/"};
		}

		int start = tmp.indexOf("//");
		if (start==-1){
			start = 0;
		}else{
			start +=2;
		}
		int end = tmp.lastIndexOf("/");
		if (end==-1){
			vs = new String[1];
			vs[0] = tmp;
		}else{
			vs = new String[2];
			vs[0] = tmp.substring(start, end);
			vs[1] = tmp.substring(end+1);
		}

		return vs;
	}


	/**
	 * convert bytes to g
	 */
    public static long transformation(long size){
        // Each division rounds down, so 3,221,225,471 bytes (one byte short of 3 GiB) gives 2.
        long kbsize = size / 1024;
        long mbsize = kbsize / 1024;
        long gbsize = mbsize / 1024;
        return gbsize;
    }

	/**
	 * 将 BitSet 转换成 byte[]，每 8 bit 放一个 byte 中
	 * BitSet的尺寸必须是8的倍数
	 * 
	 * @param bitSet
	 * @return
	 */
	public static byte[] bitSet2ByteArray(BitSet bitSet) {
		// BitSet.size() is the allocated capacity, not the highest set bit, so the array covers
		// every allocated bit. Bit i lands in byte i/8 at position 7 - i%8, so bits {0, 9} give
		// 0x80, 0x40.
		byte[] bytes = new byte[bitSet.size() / 8];
		for (int i = 0; i < bitSet.size(); i++) {
			int index = i / 8;
			int offset = 7 - i % 8;

			// OR-ing works because a new byte array starts as all zeros.
			bytes[index] |= (bitSet.get(i) ? 1 : 0) << offset;
		}
		return bytes;
	}

	/**
	 * 将 byte[] 转换成 BitSet，每 byte 取最右 8个 bit
	 * 
	 * @param bytes
	 * @return
	 */
	public static BitSet byteArray2BitSet(byte[] bytes) {
		// Inverse of bitSet2ByteArray: the highest bit of byte 0 becomes bit 0, so 0x80 sets only
		// bit 0.
		BitSet bitSet = new BitSet(bytes.length * 8);

		int index = 0;
		for (int i = 0; i < bytes.length; i++) {
			for (int j = 7; j >= 0; j--) {
				// The sign-extended byte still gives exactly 1 after masking and shifting, so a
				// negative byte such as 0x80 is handled at j = 7.
				bitSet.set(index++, (bytes[i] & (1 << j)) >> j == 1);
			}
		}
		return bitSet;
	}

	/**
	 * 向输出流写入一个整型 int（高位在前）
	 *
	 * @param out
	 * @param size
	 * @throws IOException
	 */
	public static void writeInt(OutputStream out, final int size) throws IOException {
		// A null stream is ignored without error.
		if (out == null) {
			return;
		}

		// Big-endian: 0x01020304 is written as 01 02 03 04.
		out.write((size >>> 24) & 0xFF);
		out.write((size >>> 16) & 0xFF);
		out.write((size >>> 8) & 0xFF);
		out.write((size >>> 0) & 0xFF);
	}

	
	
	/**
	 * 从 byte[] 的index位置读取5字节为一个 Long
	 *
	 * @param data
	 * @return
	 * @exception IOException
	 */
	public static long readLong40(byte[] data, int index) throws IOException {
		// Reads five big-endian bytes into a value from 0 to 2^40 - 1. Bytes 01 00 00 00 02 give
		// 4294967298. The lower three terms are int but stay non-negative, so adding them does not
		// disturb the high bits. index + 4 must lie inside the array.
		return ((long) (data[index] & 0xff) << 32)
				+ ((long) (data[index + 1] & 0xff) << 24) + ((data[index + 2] & 0xff) << 16)
				+ ((data[index + 3] & 0xff) << 8) + (data[index + 4] & 0xff);
	}
	
	
	/**
	 * 将 long 转 byte[]
	 *
	 * @param l
	 * @return
	 */
	public static byte[] longToBytes(long l) {
		byte[] result = new byte[8];
		for (int i = 7; i >= 0; i--) {
			// The lowest byte fills the last slot first, giving big-endian order; 258 becomes 00
			// 00 00 00 00 00 01 02.
			result[i] = (byte) (l & 0xFF);
			l >>= 8;
		}
		return result;
	}

	/**
	 * 将 byte[] 转 long
	 *
	 * @param b
	 * @return
	 */
	public static long bytesToLong(byte[] b) {
		long result = 0;
		// Reads exactly the first eight bytes; a shorter array throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < 8; i++) {
			result <<= 8;
			result |= (b[i] & 0xFF);
		}
		return result;
	}

	  /**
	   * object类型转long
	   * @param o
	   * @return
	   */
    public static long object2Long(Object o){
		// Integer, Long and numeric String are converted, and bad text throws
		// NumberFormatException; null and any other type, such as Short or Double, give 0.
		long nSize = 0;
		if(o instanceof Integer){
			int i = (Integer) o;
			nSize = i;
		}else if(o instanceof Long){
			nSize = (Long) o;
		}else if (o instanceof String){
			nSize = Long.parseLong(o.toString());
		}
		return nSize;
    }

	/**
	 * 在文件头部8字节写入当前访问时间
	 * @param raf
	 */
	public static void updateAccessTimeOfTime(RandomAccessFile raf){
		try {
			// Puts the current time in milliseconds, big-endian, in the first eight bytes. It then
			// restores the caller's position, or moves to 8 when the caller was at 0 so later
			// reads start after this header. IO errors are logged, not thrown.
			long curPos = raf.getFilePointer();
			if (curPos!=0){ //指向不是0
				raf.seek(0);
			}

			long nTime = System.currentTimeMillis();
			raf.write(longToBytes(nTime)); //记录到指定文件
			if (curPos!=0){
				raf.seek(curPos);
			}else {
				raf.seek(8);
			}
		} catch (IOException e) {
			Logger.error("updateAccessTimeOfTime: "+e.getMessage());
		}
	}

	public static long getAccessTimeOfFile(String f){
		return getAccessTimeOfFile(new File(f));
	}
    /**
     * Reads the filesystem's last-access attribute without following links; this is separate from
     * the header time written by updateAccessTimeOfTime. It gives 0 on any error, for example a
     * missing file.
     */
    public static long getAccessTimeOfFile(File f){
    	long nTime = 0;
    	try {
			Path pfile = f.toPath();
			BasicFileAttributes attrs = Files.readAttributes(pfile, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			FileTime time = attrs.lastAccessTime();
			nTime = time.toMillis();
		} catch (Exception e) {
			Logger.error("getAccessTimeOfFile: "+e.getMessage());
		}
		return nTime;
    }

	public static String getAccessTimeOfFile(File f, String dataFormat){
    	try {
			long nTime = ImUtils.getAccessTimeOfFile(f);
			// Always formats with the fixed pattern; a failed attribute read gives 0, which is
			// formatted as the epoch in the local time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sdf.format(nTime);
		} catch (Exception e) {
			Logger.error("getAccessTimeOfFile: "+e.getMessage());
		}
		return null;
    }
	/**
	 * 将日期格式日期转成字符串
	 * @param sDate
	 * @throws Exception
	 * @return
	 */
	public  static String getSimpleDateConvertString(String sDate) throws Exception {

		// Keeps the first 19 characters and turns the ISO "T" separator into a space, dropping any
		// fraction or zone suffix. Null or shorter input throws.
		if(sDate!=null && sDate.length()>= 19){
			sDate = sDate.substring(0, 19);
			sDate=sDate.replace("T"," ");
		}else {
			throw new Exception(sDate + " dateFormat is not right.");
		}
		return sDate;
	}

	public static Date getDateConvertString(String sDate) throws Exception {
		sDate = getSimpleDateConvertString(sDate);
		// Parses with the shared sdf, whose pattern matches the trimmed 19-character text.
		return sdf.parse(sDate);
	}
	/**
	 * 从文件开头读取全部内容存为字节数组
	 * @param raf
	 * @return
	 */
	public static byte[] byteReadFile(RandomAccessFile raf) throws IOException {
		// Always reads from offset 0 whatever the current pointer, and leaves the pointer at the
		// end of the file.
		raf.seek(0);
		int total = (int) raf.length();
		byte[] buf = new byte[total];
		int off = 0; // 已经读取的总字节数
		int len = 0; // 单次读取的字节数
		// Keeps reading until the remaining count reaches zero or read reports end of file, since
		// one read may return fewer bytes than asked.
		while((len=raf.read(buf, off, total))>0){
			off+=len;
			total-=len;
		}
		return buf;
	}

	/**
	 * inputStream 转换为 byte[]
	 *
	 * @param inputStream
	 * @return
	 */
	public static byte[] readInputStream(InputStream inputStream) throws IOException {
		byte[] buffer = new byte[1024];
		int len = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Reads in 1 KB chunks until end of stream; the input stream is left open for the caller
		// to close.
		while ((len = inputStream.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		bos.close();
		return bos.toByteArray();
	}

	/**
	 * Skips n bytes of the stream, or up to its end. Where skip() moves no further, one byte is
	 * read instead.
	 */
	public static void skip(InputStream is, long n) throws IOException {
		while (n > 0) {
			long skipped = is.skip(n);
			// skip may return 0 before the end; a one-byte read tells a stall apart from end of
			// stream. For example, n = 10 with 4 bytes left stops after those 4.
			if (skipped <= 0) {
				if (is.read() < 0)
					break;
				skipped = 1;
			}
			n -= skipped;
		}
	}

	/**
	 * 清除缓存目录
	 */
	public static void clearCacheFile(){
		// Reads the field directly, so nothing is deleted unless the cache path was resolved or
		// set earlier.
		if (m_cachePath==null){
			Logger.warn("ImUtls.clearCacheFile appPath is null");
			return;
		}
		Logger.warn("ImUtls.clearCachePath:: "+m_cachePath);

		File file = new File(m_cachePath);
		// Empties the cache folder; deleteFolder keeps the root folder itself.
		deleteFolder(file);
	}

	/**
	 * Delete a folder including file and folder
	 *
	 * @param folder
	 * @return
	 */
	private static boolean deleteFolder(File folder) { // 递归
		// Deletes depth-first and keeps going after failures; the result is false if any file or
		// folder could not be deleted.
		if (!folder.exists())
			return true;
		if (folder.isFile())
			return folder.delete();

		boolean result = true;
		final File[] files = folder.listFiles();
		// listFiles returns null on an IO error, which is treated here as an empty folder.
		if (files != null) {
			for (File f : files) {
				if (!deleteFolder(f)) {
					result = false;
				}
			}
		}
		String s = folder.getAbsolutePath().replaceAll("\\\\", "/");
		// The comparison ignores case and uses forward slashes, matching how m_cachePath is
		// stored.
		if (!s.equalsIgnoreCase(m_cachePath)) {//不能删除缓存根目录
			if (!folder.delete()) {
				result = false;
			}
		}
		return result;
	}

	private static void deleteDirectoryStream(Path path) {
		try {
			// Path.startsWith and endsWith compare whole name elements, not text, so only entries
			// below the cache root qualify. Files.delete removes one entry and fails on a
			// non-empty folder.
			if (!path.endsWith(m_cachePath) && path.startsWith(m_cachePath)){
				Files.delete(path);
			}
		} catch (IOException e) {
			Logger.error(String.format("delete: %s%n%s", path, e));
		}
	}

	public static void getFiles(StoreProvider sp, Map<String, String> map, Pattern bucketPattern, Pattern filekeyPattern, List<String> fileExts)throws Exception {
		// First picks the buckets whose names match, then collects their files into map.
		List<String> bns = findBuckets(sp, bucketPattern, sp.getStoreOption());
		listFiles(sp, map, bns, filekeyPattern, fileExts);
	}
	private static List<String> findBuckets(StoreProvider sp, Pattern bucketPattern, StoreOption opt) throws Exception{
		// A null prefix lists top-level paths, which are treated as bucket names; a null pattern
		// keeps all of them.
		List<String> list = sp.listPaths(opt, null);
		List<String> buckets = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
        	String name = list.get(i);
        	if (bucketPattern== null || matchPattern(bucketPattern, name, null)){
        		buckets.add(name);
        	}
        }
        return buckets;
	}

	public static Map<String, String> listFiles(StoreProvider sp, Map<String, String> m, List<String> buckets, Pattern p, List<String> fileExts)throws Exception {
		for (int i=0; i<buckets.size(); i++) {
			// Each key found is stored as both key and value in the form "bucket/key", so repeated
			// keys collapse into one map entry; the caller's map is filled and returned.
			List<String> v2 = sp.listFiles(sp.getStoreOption(), buckets.get(i));
			for(Object obj : v2){
				String key = (String)obj;
				if (fileExts != null && fileExts.size() > 0) {
					for (String fileExt : fileExts) {
						// The key is lowercased but the extension is used as given, so extensions
						// must be lowercase to match.
						if (key.toLowerCase().endsWith(fileExt)&& (p== null || matchPattern(p, key, null))) {
							String n = buckets.get(i)+"/"+key;
							m.put(n, n);
						}
					}
				}else {
					if (p!= null && !matchPattern(p, key, null))
						continue;
					String n = buckets.get(i)+"/"+key;
					m.put(n, n);
				}
			}
		}
		return m;
	}
	/**
	 * 将字符串与Pattern进行匹配， 包含后缀和不包含后缀
	 * 为什么包含后缀去匹配表示式呢？因为有些String中包含"."号，
	 * 但是后缀如果是:ctx文件，例如:name="abc.ctx.1234"。
	 * @param pattern the pattern.
	 * @param name the string.
	 * @param fileExt the file ext.
	 * @return true-means: match
	 */
	public static boolean matchPattern(Pattern pattern, String name, String fileExt) {
		// First tries a full match on the whole name, then again with fileExt cut from the end.
		// Example: pattern "abc", name "abc.ctx", fileExt ".ctx" fails first and matches "abc". A
		// null pattern matches everything.
		boolean find = false;
		if (fileExt== null)
			fileExt= "";

		if (pattern == null) {
			return true;
		}
		Matcher m = pattern.matcher(name);
		find = m.matches();
		if (!find) {
			// Cuts by length only, without checking that the name really ends with fileExt; with a
			// null fileExt the retry repeats the same test.
			name = name.substring(0, name.length() - fileExt.length());
			m = pattern.matcher(name);
			find = m.matches();
		}
		return find;
	}
	/**
	 * Turns a wildcard filter into a regex; invalid input or a lone "%" gives null, which callers
	 * treat as match-all.
	 */
	public static Pattern getPattern(String filter) {
		Pattern pattern = null;
		if (StringUtils.isValidString(filter)) {
			if("%".equals(filter)){
				filter = null;
			}else{
				// Steps run in order: "*" and "%" become ".*", "?" becomes any one character, "_"
				// becomes ".?". So "a_b%" becomes "a.?b.*". Dots are not escaped and still match
				// any character.
				filter = filter.replaceAll("\\*", ".\\*");//对文件过滤表达式进行转换
				//匹配0个或多个字符：
				filter = filter.replaceAll("%", ".*");//转换
				//匹配1个单字符、数字或一个汉字：
				filter = filter.replace("?", "[\\s\\S]");

				filter = filter.replaceAll("_", ".?");

				// These run after the earlier steps, so a "!" becomes a bare "*" quantifier and a
				// "$" a bare "?" quantifier, instead of being turned into wildcards again.
				filter = filter.replaceAll("!", "*");
				filter = filter.replace("$", "?");
			}

			if (StringUtils.isValidString(filter)) {
				pattern = Pattern.compile(filter);//按转换后的文件过滤表达式进行模式编译
			}
		}
		return pattern;
	}
	/**
	 * Collects every folder level of the object keys, with the bucket in front. Example: bucket
	 * "bk", key "a/b/c.ctx" adds "bk/a" and "bk/a/b", in order of first appearance. Keys with no
	 * slash, or only a leading one, add nothing.
	 */
	public static List<String> listSubPaths(List<String> objects, String bucketName, String prefix){
		List<String> paths = null;
		try {
			paths = new ArrayList<String>();
			int nOff = 0;
			String skey ;
			for(String obj :objects){
					skey = obj;
					nOff = skey.lastIndexOf("/");
					if (nOff > 0) { // 有目录
						skey = skey.substring(0, nOff);
						String[] ss = skey.split("/");
						if (ss.length > 1) { // 多级目录，逐级加入每一级目录
							String stmp = null;
							for (String s : ss) {
								if (stmp == null) {
									// Only the first level goes through getStorePath; deeper
									// levels extend it with "/" so each entry is a full path.
									stmp =getStorePath(bucketName, s);
								} else
									stmp += "/" + s;
								if (!paths.contains(stmp)) {
									paths.add(stmp);
								}
							}
						} else { // 一级
							skey = getStorePath(bucketName, skey);
							if (!paths.contains(skey)) {
								paths.add(skey);
							}
						}
					}
			}
			// The listed prefix itself is removed, so only folders below it remain.
			if(prefix!=null&&!prefix.isEmpty())paths.remove(prefix);
		} catch (Exception e) {
			// On error the list built so far is still returned.
			Logger.error( "Provider.listFiles: " + e.getMessage());
		}
		return paths;
	}

	public static byte[] encoderBuffer(byte[] buffer, Cipher cipher) throws Exception {
		int bufSize = buffer.length;
		// Rounds the length up to a multiple of 8 and pads with zeros: 13 bytes become 16, 16 stay
		// 16. The original length is not stored, so the padding remains after decryption.
		bufSize = ((bufSize / 8) + (bufSize % 8 == 0 ? 0 : 1)) * 8;
		byte[] buf = new byte[bufSize];
		System.arraycopy(buffer, 0, buf, 0, buffer.length);
		buf = cipher.doFinal(buf, 0, bufSize);
		return buf;
	}

	/**
	 * sVal字符串是否利用正则表达式regExp进行匹配
	 * @param sVal
	 * @param regExp
	 * @param retMatch 接收正则表达式匹配返回Matcher
	 * @return true表示匹配 false表示不匹配
	 */
	public static boolean isRegMatch(String sVal,String regExp, Matcher[] retMatch){
		// Empty or null input throws RQException rather than returning false.
		if (sVal==null || sVal.isEmpty()){
			throw new RQException("isRegMatch sVal is empty");
		}
		if (regExp==null || regExp.isEmpty()){
			throw new RQException("isRegMatch regExp is empty");
		}
		Pattern p = Pattern.compile(regExp);
		// The caller supplies an array of at least one slot and gets the Matcher back, already
		// past the first match found anywhere in sVal, so it can read groups.
		retMatch[0] = p.matcher(sVal);
		return retMatch[0].find();
	}

	/**
	 * 判断字符串str和正则表达式regex，判断是不是匹配
	 * 举例A*b*B*B，wildcardstring=AAAB
	 * 可匹配 A!!!b0000B00!!!B
	 * @param str
	 * @param regex
	 * @return
	 */
	public static boolean isMatch(String str,String regex) {
		return isMatch(str,regex,false);
	}

	/**
	 * 判断字符串str和正则表达式regex，判断是不是匹配
	 * 举例A*b*B*B，wildcardstring=AAAB
	 * 可匹配 A!!!b0000B00!!!B
	 * @param str
	 * @param regex
	 * @param ignoreCase true表示不区分大小写
	 * @return
	 */
	public static boolean isMatch(String str,String regex,boolean ignoreCase){
		// Null input never matches; with ignoreCase both text and pattern are lowercased.
		if (str ==null || regex == null)return false;

		if (ignoreCase) {
			str = str.toLowerCase();
			regex = regex.toLowerCase();
		}

		return matchs(str,regex);
	}

	/**
	 * Wildcard match in which "?" matches one character and "*" any run, including none. Example:
	 * s "ab", p "a*" gives dp[2][1] true (star matches empty), dp[1][1] true (star takes "b"),
	 * dp[0][0] true. Time and memory are proportional to len1 × len2.
	 */
	private static boolean matchs(String s, String p) {
		int len1 = s.length();
		int len2 = p.length();
		boolean bMatch = false;

		/*
		  dp[i][j] 表示的内容是:s从第i个字符开始的后缀与p从第j个字符开始的后缀是否匹配
		 */
		boolean[][] dp = new boolean[len1 + 1][len2 + 1];
		dp[len1][len2] = true;  //两个空后缀相互匹配
		for (int i = len1; i >= 0; i--) {
			for (int j = len2; j >= 0; j--) {
				if (i == len1 && j == len2)//已经初始化
					continue;
				//i下标小于len1,j<len2时，才当成有效内容
				bMatch = false;
				if (i < len1 && j < len2) { //在范围内
					//s的第i个字符和p的第j个字符的匹配情况是:  同样的元素或p（j）为'?'或'*'
					bMatch = s.charAt(i) == p.charAt(j) || p.charAt(j) == '?' || p.charAt(j) == '*';
				}

				if (j < len2 && p.charAt(j) == '*') {
					/***
					 * dp[i][j]结果
					   EG1：长度相等。情况和dp[i][j+1]一致。如abaa.  a* ， 所以dp[0][0] = dp[0][1]
						EG2: interstellar   in*ar

					*/
					//i+1 j
					dp[i][j] = dp[i][j + 1] || (bMatch && dp[i + 1][j]);
				} else {
					// 情况和dp[i+1][j+1]一致 interstellar  in*arxx
					dp[i][j] = bMatch && dp[i + 1][j + 1];
				}
			}
		}

		return dp[0][0];
	}

	/**
	 * 根据 filename 和分段Id数组，取得一个文件集合
	 * @param fileName  路径+文件名
	 * @param partitions 索引集合
	 * @return
	 */
	public static List<String> getPartitionFiles(String fileName, int[] partitions){
		// The list keeps the order of the partitions array.
		String item = null;
		List<String> ls = new ArrayList<String>();
		for (int i=0; i<partitions.length; i++){
			item = getPartitionFile(fileName, partitions[i]);
			if(item!=null)
				ls.add(item);
		}
		return ls;
	}

	/**
	 * 根据文件名和分区取得分区文件路径和名称
	 * @param fileName 文件路径和名称
	 * @param partition 分区值Integer
	 */
	public static String getPartitionFile(String fileName, Integer partition){
		// Puts the partition number and a dot in front of the file name: "/data/t.ctx" with 3
		// gives "/data/3.t.ctx", and "t.ctx" gives "3.t.ctx". A null partition gives null.
		String sRet = null;
		if (partition != null){
			// A backslash is looked for first, so with mixed separators the last backslash decides
			// even if a slash follows it.
			int index = fileName.lastIndexOf('\\');
			if (index==-1){
				index = fileName.lastIndexOf('/');
			}
			if (index == -1){
				sRet = partition.toString()+"."+fileName;
			}else{
				sRet = fileName.substring(0, index+1)+partition.toString()+ "."+ fileName.substring(index+1);
			}
		}
		return sRet;
	}
	/**
	 * 取得远程的RemoteStore
	 */
	public static RemoteStore getRemoteStore(){
		// Each call fetches the default store again from the manager's singleton, and the two
		// accessors below go through it.
		RemoteStoreManager ins = RemoteStoreManager.instance();
		return ins.getDefault();
	}

	public static StoreProvider getStoreProvider(){
		return getRemoteStore().getStoreProvider();
	}

	public static CacheSystem getCacheSystem(){
		return getRemoteStore().getCacheSystem();
	}

	/**
	 * testPrintTable  仅用于自测使用
	 * @param table
	 */
	public static void testPrintTable(Table table){
		// Prints to standard output; records are read with 1-based indexes, hence i + 1.
		if (table == null)
			return;
		System.out.println("size = " + table.length());
		DataStruct ds = table.dataStruct();
		String[] fields = ds.getFieldNames();
		int i=0;
		for (i=0; i<fields.length; i++){
			System.out.print(fields[i] +"\t");
		}
		System.out.println();

		for (i=0; i<table.length(); i++ ){
			BaseRecord rc = table.getRecord(i+1);
			Object[] objs = rc.getFieldValues();
			for (Object o : objs) {
				System.out.printf(o +"\t");
			}
			System.out.println();
		}
	}

	/**
	 * isCtxFileByHeader
	 * @param ctxFile
	 * @return true-means ctx file
	 */
	public static boolean isCtxFileByHeader(File ctxFile){
		// Compares the first six bytes with the fixed characters "rqdwgt". A missing file gives
		// false without logging, and a shorter file leaves zero bytes that fail the test.
		boolean bCtx = false;
		InputStream in = null;
		try {
			if (ctxFile.exists()) {
				in = new FileInputStream(ctxFile);
				byte[] bytes = new byte[6];
				in.read(bytes);
				if (bytes[0] == 'r' && bytes[1] == 'q' && bytes[2] == 'd' && bytes[3] == 'w' && bytes[4] == 'g'
						&& bytes[5] == 't') {
					bCtx = true;
				}
				// The close in finally runs again afterwards; closing an already closed
				// FileInputStream has no effect.
				in.close();
			}
		} catch (Exception e) {
			Logger.error("read ctx: " + ctxFile + "; " + e.getMessage());
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		return bCtx;
	}

	public static List<String> parseFirewallRuleFromPropeties(Properties prop){
		String key = null;
		String value = null;
		List<String> rules = new ArrayList<String>();
		// Reads ipargs.1 through at most ipargs.20 in order and stops at the first missing key, so
		// a gap ends the list. A leading "-X" is stripped from each value.
		for (int i = 1; i <= 20; i++) {
			key = String.format("ipargs.%d", i);
			if (!prop.containsKey(key)) {
				break;
			}

			value = prop.getProperty(key);
			if (value.startsWith("-X")) {
				value = value.substring(2);
			}
			rules.add(value);
		}
		return rules;
	}
	/**
	 * 文件对象所在的全路径名称 bucket/obj  (包含“/”分隔符)
	 * @param bucket
	 * @param objectName
	 * @return
	 */
	public static String getStorePath(String bucket, String objectName) {
		// A null or blank bucket gives the object name alone, with no leading slash.
		if (bucket == null || bucket.trim().isEmpty())
			return objectName;
		return bucket + "/" + objectName;
	}

	/**
	 * Map转byte[]
	 *
	 * @param map 要转化的Map
	 * @return 返回byte[]
	 */
	public static byte[] mapToByteArray(Map<Integer, Integer> map) {
		// Uses standard Java serialization; failures are logged and give null.
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(map);
			objectOutputStream.close();
			return byteArrayOutputStream.toByteArray();
		} catch (Exception e) {
			Logger.error("ImUtils.mapToByteArray:: " + e);
		}
		return null;
	}

	/**
	 * byte[]转Map
	 *
	 * @param byteArray 要转化的byte[]
	 * @return 返回Map
	 */
	public static Map<Integer, Integer> byteArrayToMap(byte[] byteArray) {
		try {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray);
			// Resolving any class outside isIntegerMapClass throws InvalidClassException, which is
			// logged and gives null. A map holding Long values, for example, is rejected.
			ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isIntegerMapClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in map data");
					}
					return super.resolveClass(desc);
				}
			};
			Map<Integer, Integer> map = (Map<Integer, Integer>) objectInputStream.readObject();
			objectInputStream.close();
			return map;
		} catch (Exception e) {
			Logger.error("ImUtils.byteArrayToMap:: " + e);
		}
		return null;
	}

	/**
	 * Number is listed because the stream also carries Integer's superclass descriptor, which must
	 * resolve as well.
	 */
	private static boolean isIntegerMapClass(String name) {
		return "java.util.HashMap".equals(name)
				|| "java.util.LinkedHashMap".equals(name)
				|| "java.util.TreeMap".equals(name)
				|| "java.lang.Integer".equals(name)
				|| "java.lang.Number".equals(name);
	}

	/**
	 * An ObjectInputStream for the asks and replies that the servers and the clients send: only
	 * classes of java.* and com.quatafen.*, and arrays of them or of primitives, are loaded; any
	 * other class named in the stream throws InvalidClassException.
	 */
	public static ObjectInputStream newObjectInputStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Removes the array-of-objects prefix, so an object array is judged by its element
				// class name.
				String n = desc.getName().replaceFirst("^\\[+L", "");
				// Primitive arrays such as "[I" or "[[B" pass the pattern. Other names must start
				// with "java." or with the top-level package this class itself belongs to.
				if (!n.matches("\\[+[ZBCSIJFD]") && !n.startsWith("java.") && !n.startsWith("com.quatafen.")) {
					throw new InvalidClassException(desc.getName(), "class not accepted");
				}
				return super.resolveClass(desc);
			}
		};
	}




	/**
	 * Serializes a small Integer map and reads it back through the restricted reader, printing the
	 * result.
	 */
	public static void main(String... args)throws Exception {



		Map<Integer, Integer> map = new HashMap<>();
		map.put(5, 0);
		map.put(15, 1);
		map.put(16, 2);
		map.put(25, 3);

		byte[] byteArray = mapToByteArray(map);

		Map<Integer, Integer> map2 = byteArrayToMap(byteArray);

		System.out.println(map2);

	}

}
