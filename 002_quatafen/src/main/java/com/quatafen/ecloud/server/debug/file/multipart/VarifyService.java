/*
 * Resumes a multipart upload by restarting the merge task for a key and checking each recorded
 * part against its file on disk and its MD5 hash. Parts that pass are registered with
 * MultiPartUploadMonitor, and bad ones are removed from the record through PartRecordManager. The
 * method returns the indexes of the parts that still need uploading.
 */
package com.quatafen.ecloud.server.debug.file.multipart;

import com.quatafen.common.Logger;
import com.quatafen.dm.Context;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.ecloud.server.debug.file.Consts;
import com.quatafen.ecloud.vm.util.FileUtils;
import com.quatafen.expression.Expression;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;

public class VarifyService {

	PartRecordManager pm = new PartRecordManager();

	public PartRecordManager getPm() {
		return pm;
	}

	public void setPm(PartRecordManager pm) {
		this.pm = pm;
	}

	/**
	 * Restarts the merge task for the file and checks the recorded parts.
	 *
	 * @return indexes of parts that still need uploading, or null if there is no record
	 */
	public JSONArray varifyUploaded(String fileKey, String root,int totalCount) throws Exception {
		JSONArray need=new JSONArray();
		String enfileKey = URLEncoder.encode(fileKey, "UTF-8");
		String recordsDir = Consts.getBigfileTemp_sections() + enfileKey + PartRecordManager.suffix;
		String tf=fileKey;
		// Dropping the leading slash lets root+tf join into a path under root and gives
		// checkRelativeKey a relative path to check.
		if(tf.startsWith("/")) {	tf=tf.substring(1);  }
		
		File record = new File(recordsDir);
		Logger.info("varify record at "+record.getAbsolutePath());
		
		Table t=null;
		String abs="";
		// Without a record, the target is root plus the checked key; with one, it is the seventh
		// header column that init wrote.
		if(!record.exists()){
			checkRelativeKey(tf);
			abs=root+tf;			
		}
		else{
			t=pm.read(fileKey);
			// the header line carries the absolute save path as its seventh column
			abs=t.dataStruct().getFieldName(6);			
		}
		Context context = new Context();
				
		Logger.info("v create Task ");		
		MultiPartMergeTask task = TaskFactory.createTask(TaskFactory.COMMON, "", fileKey, totalCount,abs);
		task.setIsContinue(true);
		// Any earlier task for the key is removed before the new one starts, whether or not a
		// record exists.
		MultiPartUploadMonitor.remove(fileKey);
		MultiPartUploadMonitor.startTask(task);
		
		
		
		// Null tells the caller there is nothing to resume, even though a task has already been
		// started.
		if(!record.exists()){
			return null;
		}
		t=pm.read(fileKey);
		if(t==null||t.length()==0) return null;
		Logger.debug(t.length());
		Logger.debug(t);
		// Example: with totalCount 4, valid rows for parts 0 and 2 and no rows for 1 or 3, the
		// result is [1, 3].
		for(int i=0;i<totalCount;i++){
			Expression e = new Expression("part=="+i);
			Object o = t.select(e, null, context);
			if (o == null) {
				need.put(i);
				continue;
			} 
			Logger.debug("o "+o);
			Sequence seq = (Sequence) o;
			if (seq.length() == 0) {
				need.put(i);
				continue;
			}
			Object o1 = seq.get(1);			
			Logger.debug("o1 "+o1);
			Record r = (Record) o1;
			String hash = (String) r.getFieldValue("hash");
			String partabspath = (String) r.getFieldValue("partFilePath");
			// A part whose file is gone, or whose MD5 differs from the stored hash, is dropped
			// from the record so that a re-upload can append a fresh row. A mismatched file is
			// also deleted, and t is replaced by the rewritten table.
			if (!new File(partabspath).exists()) {
				need.put(i);
				t = pm.deleteOneAndWrite(fileKey, i);
		
			} else if (!FileUtils.varifyMD5(partabspath, hash)) {
				Logger.debug("hash "+o1);
				Logger.debug(partabspath + " hash "+FileUtils.getFileMD5(new File(partabspath)));
				
				new File(partabspath).delete();
				need.put(i);
				t=pm.deleteOneAndWrite(fileKey, i);
				
			} else {
				Logger.debug("create part mem:"+i);
				
				// For the key /a/b.zip this gives the type zip and the file name b.zip.
				int lastIndexOf = fileKey.lastIndexOf(".");
				String type = fileKey.substring(lastIndexOf + 1);
				int lastIndexOfS = fileKey.lastIndexOf("/");
				String fn = fileKey.substring(lastIndexOfS + 1);
				MultiPartUploadMonitor.partCreater(i, hash, type,
						fileKey, fn, partabspath, totalCount);
			}			
		}
		return need;			
	}

	/**
	 * Normalizing first means a key like x/../../y, which becomes ../y, is rejected along with
	 * absolute paths.
	 */
	private static void checkRelativeKey(String key) {
		Path p = Paths.get(key).normalize();
		if (p.isAbsolute() || p.startsWith("..")) {
			throw new IllegalArgumentException("Invalid file key: " + key);
		}
	}

}
