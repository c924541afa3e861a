/*
 * Single servlet entry for downloads, upload preparation, part upload and merging, chosen by the
 * numeric action parameter. The singleton StreamUploadService gets this servlet's
 * PartRecordManager on every request, and init creates the download service according to whether
 * the default remote store has a cache system. Each upload request carries one serialized
 * ServerAsk holding one part. A merge request then joins the parts recorded in
 * MultiPartUploadMonitor under the same relative path.
 */
package com.quatafen.ecloud.server.debug.file.stream;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.server.debug.ReplyUtil;
import com.quatafen.ecloud.server.debug.file.Consts;
import com.quatafen.ecloud.server.debug.file.multipart.MultiPartMergeTask;
import com.quatafen.ecloud.server.debug.file.multipart.MultiPartUploadMonitor;
import com.quatafen.ecloud.server.debug.file.multipart.Part;
import com.quatafen.ecloud.server.debug.file.multipart.PartRecordManager;
import com.quatafen.ide.custom.server.ServerAsk;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is a uniform entrance to file download and resumable file upload
 *
 */
public class StreamServlet extends HttpServlet{
	StreamDownloadService downloadService; 
	StreamUploadService uploadService;
	
	PartRecordManager partRecordManager;
	
	private static final int ACTION_DOWNLOAD = 0;
	private static final int ACTION_UPLOAD_PREPARE = 1;
	private static final int ACTION_RESUMABLE_UPLOAD = 2;
	private static final int ACTION_MERGE = 18;
	
	
	
	/**
	 * The upload service is shared and exists before init, but the download service is set only in
	 * init, so downloads depend on init having run.
	 */
	public StreamServlet(){
		uploadService=StreamUploadService.instance();
		partRecordManager=new PartRecordManager();
	}
	
	public void init() throws ServletException {
		
		Logger.debug("StreamServlet init...");
		
		if(RemoteStoreManager.instance().getDefault().getCacheSystem()==null)
			downloadService=new StreamDownloadService(false);//初始化fs，(表明客户端获取服务没有依赖store)
		else
			downloadService=new StreamDownloadService(true);//初始化fs，(表明客户端获取服务依赖store)
		
		Logger.debug("temp path is :"+Consts.getBigfileTemp()+" "+Consts.getBigfileTemp_multipartUpload());
	}
	
	
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		uploadService.setPm(partRecordManager);
		String action = req.getParameter("action");
		// A missing or non-numeric action throws NumberFormatException here, and an unknown number
		// writes nothing.
		int ia=Integer.parseInt(action);
        switch(ia){
        	case ACTION_DOWNLOAD:
        		resumableDownload(req,resp);
        		break;
        	case ACTION_UPLOAD_PREPARE:
        		uploadPrepare(req,resp);
        		break;
        	case ACTION_RESUMABLE_UPLOAD:
        		resumableUpload(req,resp);
        		break;
        	case ACTION_MERGE://合并各个块
        		mergeParts(req,resp);
        		break;
        }
		
	}
	
	
	/**
	 * Joins the uploaded parts for the relative path in "file" into the file under the area root;
	 * count is handed to MultiPartMergeTask as the number of parts.
	 */
	private void mergeParts(HttpServletRequest req, HttpServletResponse resp) {
		byte area=-1;
		try{
		area=Byte.parseByte(req.getParameter("area"));//区域：-1表示不读取任何area文件,  0表示扫描全部area提供的文件
		}catch(Exception e){
			Logger.debug(e);
		}
		String path_file = req.getParameter("file");
		Logger.debug(path_file);
		String key=path_file;
		MultiPartMergeTask t=null;
		String count_s = req.getParameter("count");
		int count = Integer.parseInt(count_s);
		String areaRoot = Consts.getAreaRoot(area);
		String absPath=areaRoot+key;
		Logger.debug(absPath);
		// Canonical containment check: a path that leaves the area root, or cannot be resolved, is
		// refused before any merge.
		if(!isUnderRoot(areaRoot,absPath)){
			ReplyUtil.replyErrorJson(resp, 300, "error", new IOException("invalid file path"));
			return;
		}
		t=new MultiPartMergeTask(null,path_file,count);
		// Parts are looked up by the relative path used as the key during upload, not by the
		// absolute path.
		Map<Integer, Part> list = MultiPartUploadMonitor.getList(key);
		Logger.debug("parts size "+list.size());
		Logger.debug("parts 0 "+list.get(0).getPartFilePath());
		t.setAbsFilePath(absPath);
		t.setParts(list);
		t.setIsContinue(false);
		t.setNeedUnzip(false);//不需要预解压
		// Area 2 files are merged without the store upload step.
		if(area==2)
			t.setNeedUploadStore(false);
		t.merge();//执行merge
		if(t.getError()!=null){
			Logger.debug(t.getError());
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("merge_ok", false);
			values.put("e", false);
			
			ReplyUtil.replyErrorJson(resp, 300, "error",t.getError());
		}else{
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("merge_ok", true);
			ReplyUtil.commonReply(resp, values);
			// The part record is removed only after a successful merge, so after a failed merge
			// the parts are still listed under the key.
			MultiPartUploadMonitor.remove(key);
		}
	}

	public void resumableDownload(HttpServletRequest req,
			HttpServletResponse res) {
		String paramstr=req.getParameter("paramstr");
		byte area=-1;
		String b=req.getParameter("area");
		if(b!=null)
			area=Byte.parseByte(b);
		try {
			downloadService.download(paramstr,area,req,res);
		} catch(Exception e){
			// Client disconnects are recognised by the exception's class name and logged without a
			// stack trace.
			if(e.getClass().getName().toLowerCase().indexOf("clientabort")>=0){
				Logger.info("client stoped");
				return;
			}else{
				Logger.info(e);
			}
		}
		
	}
	
	public void uploadPrepare(HttpServletRequest req,
			HttpServletResponse res) {
		String paramstr=req.getParameter("paramstr");
		if(paramstr.startsWith("2")){
			Logger.debug("continue get needed parts");
		}
		
		String areastr=req.getParameter("area");
		byte area=-1;
		if(areastr!=null)
			area=Byte.parseByte(areastr);
		uploadService.info(paramstr,area,res,req);
		
	}

	public void resumableUpload(HttpServletRequest req,
			HttpServletResponse res) {
		
		ObjectInputStream ois = null;
		try{
			// Every class named in the stream passes through resolveClass before any object of it
			// is built, and isAcceptedClass rejects the rest with InvalidClassException.
			ois=new ObjectInputStream(new BufferedInputStream(req.getInputStream())){
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					Class<?> cls=super.resolveClass(desc);
					if(!isAcceptedClass(cls)){
						throw new InvalidClassException(desc.getName(), "unexpected class");
					}
					return cls;
				}
			};
		
			Object o=null;
			try{
				o=ois.readObject();
			}catch(Exception e){
				if(e.getClass().getName().toLowerCase().indexOf("clientabort")>=0){
					Logger.info("client stoped");
					return;
				}else{
					Logger.info(e);
					return;
				}
			}
			// Expected attributes are data as byte[], partid as Long, totalparts as Integer, and
			// hash and path_file read through toString; a missing or mistyped one throws and gets
			// the error JSON below.
			ServerAsk ask=(ServerAsk)o;
			byte[] bs=(byte[])ask.getAttr("data");
			Long partid=(Long)ask.getAttr("partid");
			int totalparts=(Integer)ask.getAttr("totalparts");
			String hash =ask.getAttr("hash").toString();
			String path_file=ask.getAttr("path_file").toString();//怎样才能保证path_file不能被外部的攻击？路径解析
			String userid=null;
			try{
				// If reading userid throws, including when the attribute is null, the upload is
				// filed under "nouser".
				userid=ask.getAttr("userid").toString();
			}catch(Throwable e){
				userid="nouser";
			}
			uploadService.upload(bs,partid.intValue(),hash,path_file,totalparts,userid,res);
		}catch(Exception e){
			e.printStackTrace();
			ReplyUtil.replyErrorJson(res, 300, "error", e); 
		}
		
	}
	
	private static boolean isUnderRoot(String root,String path){
		try{
			String r=new File(root).getCanonicalPath();
			String p=new File(path).getCanonicalPath();
			String prefix=r.endsWith(File.separator)?r:r+File.separator;
			return p.equals(r)||p.startsWith(prefix);
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Arrays are unwrapped to their component type, so byte[] is judged as byte and accepted.
	 * isAssignableFrom passes ServerAsk and its supertypes; any other class must be under
	 * java.lang. or java.util., such as Long or HashMap.
	 */
	private static boolean isAcceptedClass(Class<?> cls){
		while(cls.isArray()) cls=cls.getComponentType();
		if(cls.isPrimitive()) return true;
		if(cls.isAssignableFrom(ServerAsk.class)) return true;
		String name=cls.getName();
		return name.startsWith("java.lang.") || name.startsWith("java.util.");
	}
	
}
