/*
 * Accepts one numbered part of an uploaded file, stores it through MultiPartFileUpload, and writes
 * a status reply. A full-size part that is not the last gets status 1, and the final part (partid
 * equal to totalPart minus one, so part ids count from zero) gets status 2. Any throwable gets
 * status 0. Once the final part has been stored, the upload's entry is removed from
 * StreamUploadService.
 */
package com.quatafen.ecloud.vm.common.stream;

import com.quatafen.ecloud.server.debug.ReplyUtil;
import com.quatafen.ecloud.server.debug.file.multipart.MultiPartFileUpload;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class Recieving {
	private String pathFile;
	private int totalPart;
	private String userId;
	public Recieving(String pathFile, int totalPart, String userId) {
		this.pathFile = pathFile;
		this.totalPart = totalPart;
		this.userId = userId;
	}
	public void recieveData(byte[] input, int partid, String hash, HttpServletResponse res){
		int step = 1024*1024*2;
		// The file name is the text after the last slash, and the type is the text after its last
		// dot: "a/b/c.txt" gives "c.txt" and "txt". With no dot, lastIndexOf returns -1, so the
		// type is the whole name.
		String oldFileName=pathFile.substring(pathFile.lastIndexOf("/")+1);
		String filetype = oldFileName.substring(oldFileName.lastIndexOf(".")+1);
		try {
			MultiPartFileUpload btm = new MultiPartFileUpload();
			// A part of exactly 2 MiB (2097152 bytes) that is not the last part counts as a middle part and gets status 1.
			// Any other part may be the last part.
			if(input.length == step && totalPart != partid+1){
				btm.ide_uploadPartFile( input,pathFile,oldFileName, userId, partid, hash, filetype,totalPart);
				Map<String,Object> values = new HashMap<String,Object>();
				values.put("status", (byte)1);
				ReplyUtil.commonReply(res, values);
			}else{
				btm.ide_uploadPartFile( input,pathFile,oldFileName, userId, partid, hash, filetype,totalPart);
				if(totalPart==partid+1){
					Map<String,Object> values = new HashMap<String,Object>();
					values.put("status", (byte)2);
					ReplyUtil.commonReply(res, values);
				}
				if(totalPart==partid+1){
					// Removal happens only after the status 2 reply is written, and only for the
					// final part.
					StreamUploadService.remove(pathFile);
				}
			}
		} catch (Throwable e) {
			// Catching Throwable means failures in storing the part or writing a reply both end
			// with a status 0 reply and a printed stack trace.
			Map<String,Object> values = new HashMap<String,Object>();
			values.put("status", (byte)0);
			ReplyUtil.commonReply(res, values);
			e.printStackTrace();
		}	
	}
}
