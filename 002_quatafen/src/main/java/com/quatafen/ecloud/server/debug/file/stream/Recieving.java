/*
 * Stores one uploaded part of a file sent from the IDE through MultiPartFileUpload and writes a
 * status reply: 1 for a full intermediate part, 2 after the last part, 0 on any failure. Parts are
 * numbered from zero, so with totalPart 3 the part with partid 2 is the last one, and only then is
 * pathFile's entry removed from StreamUploadService.
 */
package com.quatafen.ecloud.server.debug.file.stream;

import com.quatafen.ecloud.server.debug.ReplyUtil;
import com.quatafen.ecloud.server.debug.file.multipart.MultiPartFileUpload;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * 接收ide端上传数据
 *
 */
public class Recieving {
	private String pathFile;
	private int totalPart;
	private String userId;
	
	public Recieving(String path_file,int totalPart,String userId){
		pathFile=path_file;
		this.totalPart=totalPart;
		this.userId=userId;
	}
	/**
	 * 接收数据
	 * @param input 数据内容
	 * @param partid 接收数据顺序
	 * @param hash 进行校验内容
	 * @param res 向ide端返回的内容
	 */
	public void recieveData(byte[] input,int partid,String hash,HttpServletResponse res){
		// Full part size, 2 MB; a part of exactly this length that is not the last one is the
		// normal mid-stream case.
		int step=2*1024*1024;
		String oldFileName=pathFile.substring(pathFile.lastIndexOf("/") + 1);
		String filetype=oldFileName.substring(oldFileName.lastIndexOf(".") + 1);
		try {
			MultiPartFileUpload btm=new MultiPartFileUpload();
			
			if(input.length==step && totalPart!=(partid+1)){//当上传数据大小等于2M且不是最后一块时上传内容
				btm.ide_uploadPartFile(input, pathFile, oldFileName, userId, partid, hash, filetype, totalPart);
				Map<String, Object> values = new HashMap<String, Object>();
				values.put("status", (byte) 1);
				ReplyUtil.commonReply(res, values);
			}else{//当上传数据大小不等于2M或是最后一块时上传内容
				// A part shorter than 2 MB that is not the last one is still stored but gets no
				// status body from this method.
				btm.ide_uploadPartFile(input, pathFile, oldFileName, userId, partid, hash, filetype, totalPart);
				//当全部接收
				if(totalPart==(partid+1)){
					Map<String, Object> values = new HashMap<String, Object>();
					values.put("status", (byte) 2);
					ReplyUtil.commonReply(res, values);
				}
				if(totalPart==(partid+1)){
					StreamUploadService.remove(pathFile);
				}
			} 
		} catch (Throwable e) {
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("status", (byte) 0);
			ReplyUtil.commonReply(res, values);
			e.printStackTrace();
		} 
	}
	
}
