/*
 * Receives the chunks of a file that is uploaded in pieces. Each chunk is written to its own file
 * under the configured temporary directory, then registered in MultiPartUploadMonitor's in-memory
 * maps and with PartRecordManager under the target path key. The two entry points differ in where
 * the bytes come from: a servlet MultipartFile, or a raw byte array whose chunk file name is built
 * from the original name, user id and part number. askAll reports the state of every key in the
 * registry, and enduploadBig ends an upload by recording an "interrupted" error.
 */
package com.quatafen.ecloud.vm.common.multipart;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.vm.config.AutoConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class MultiPartFileUpload{
	@Autowired
	AutoConfig ac;
	
	@Autowired
	PartRecordManager partManager;
	
	//only single file, normal servlet multipart upload chunk;
	public void web_uploadPartFile(HttpServletRequest request, 
			MultipartFile part,String path_file,
			String newFileName,
			int partid,String hash,String type,Integer total) throws Exception{
		File file=null;
		try{
			String root=ac.getBigfiletemp();
			file=new File(root,newFileName);
			// Rejects a name that resolves outside the temp root, so "../x" throws IOException
			// before any file is deleted or written.
			checkInRoot(root, file);
			if(file.exists()){
				file.delete();
			}
			// delete reports failure only through its return value, so this second check is what
			// stops transferTo from writing where a stale chunk remains.
			if(file.exists()){
				throw new Exception("can't remove old file");
			}
			part.transferTo(file);
			// partCreater already puts the part into the in-memory map for path_file; insert then
			// records it with PartRecordManager.
			Part p=MultiPartUploadMonitor.partCreater(partid,hash,
					type,path_file,null,file.getAbsolutePath(),total);
			partManager.insert(path_file, p);
		}catch(Exception e){
			e.printStackTrace();
			// The failure is stored as the key's error, so a waiting merge task sees it and stops
			// instead of waiting for the missing chunk.
			MultiPartUploadMonitor.addError(path_file, e);
			Logger.info("file upload error, reload this part:"+file.getAbsolutePath());
			throw e;
		}
	}
	
	public void ide_uploadPartFile(
			byte[] bs,String path_file,
			String oldFileName,
			String userId,int partid,String hash,String type,Integer total) throws Exception{
		File file=null;
		try {
			String root=ac.getBigfiletemp();
			// Dots become "__", so oldFileName "a.zip", userId "u1" and partid 3 give the chunk
			// name "a__zip_u1_part3".
			String newFileName=oldFileName.replaceAll("\\.", "__")+"_"+userId+"_part"+partid;
			file=new File(root,newFileName);
			checkInRoot(root, file);
			if(file.exists()){
				file.delete();
			}
			// wait up to 20 times 100ms for the old file to disappear
			int count=0;
			while(file.exists() && count++<20){
				Thread.sleep(100);
			}
			if(file.exists()){
				throw new Exception("can't remove old file");
			}
			FileOutputStream fos=new FileOutputStream(file);
			fos.write(bs);
			fos.flush();
			fos.close();
			Part p=MultiPartUploadMonitor.partCreater(partid,hash,
					type,path_file,null,file.getAbsolutePath(),total);
			partManager.insert(path_file, p);
		} catch (Exception e) {
			e.printStackTrace();
			MultiPartUploadMonitor.addError(path_file, e);
			throw e;
		}
	}
	
	/**
	 * Builds one JSON object per upload key known to the registry, so a key with no received
	 * chunks and no task does not appear.
	 */
	public JSONArray askAll() throws JSONException{
		JSONArray ja=new JSONArray();
		if(MultiPartUploadMonitor.temporary.size()==0){
			return ja;
		}
		Set<String> keySet = MultiPartUploadMonitor.temporary.keySet();
		for (String key : keySet) {
			// A merge task, once started, takes over the report; fin is checked after error, so a
			// finished task shows "fin" even when an error is also set.
			MultiPartMergeTask task = MultiPartUploadMonitor.tasks.get(key);
			if(task!=null){
				JSONObject jo=new JSONObject();
				Throwable error = task.getError();
				String status="running";
				if(error!=null){
					status="error";
					jo.put("error", error.getMessage());
				}
				if(task.isFin()){
					status="fin";
				}
				String step=task.getStep();
				
				jo.put("file", task.getPath_file());
				jo.put("status", status);
				jo.put("step", step);
				ja.put(jo);
				continue;
			}
			JSONObject jo=new JSONObject();
			String status="uploading";
			Throwable error = MultiPartUploadMonitor.getError(key);
			if(error!=null){
				status="error";
				jo.put("error", error.getMessage());
				// an upload ended through enduploadBig counts as finished
				if(error.getMessage().equals("interrupted")){
					status="fin";
				}
			}
			
			jo.put("file", key);
			jo.put("status", status);
			Map<Integer, Part> list = MultiPartUploadMonitor.getList(key);
			int size=0;
			if(list!=null){
				size=list.size();
			}
			// Counts received chunks, so four stored parts give "parts 4".
			jo.put("step", "parts "+size);
			ja.put(jo);
		}
		return ja;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links; the trailing separator stops a sibling such
	 * as "/tmp/big2" from matching the root "/tmp/big".
	 */
	private static void checkInRoot(String root, File file) throws IOException{
		String basePath=new File(root,"").getCanonicalPath();
		if(!basePath.endsWith(File.separator)){
			basePath=basePath+File.separator;
		}
		if(!file.getCanonicalPath().startsWith(basePath)){
			throw new IOException("invalid file name: "+file.getName());
		}
	}
	
	/**
	 * Setting interrupted lets a waiting task's loop exit at its next check; the same exception is
	 * stored in the error map, which askAll reads as "fin".
	 */
	public void enduploadBig(String key){
		MultiPartMergeTask task = MultiPartUploadMonitor.getTask(key);
		Exception exception = new Exception("interrupted");
		MultiPartUploadMonitor.addError(key, exception);
		if(task!=null){
			task.setInterrupted(true);
			task.setError(exception);
		}
	}
	
}
