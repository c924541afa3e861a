/*
 * Checks, before a multipart upload resumes, which parts still need sending. Each public method
 * registers a fresh continuing merge task for the key with MultiPartUploadMonitor, loads the part
 * table through PartRecordManager and walks part indexes 0 to totalCount-1. A part with no row, a
 * missing file or a hash mismatch goes into the returned array and its row is removed from the
 * record file. A verified part is passed to MultiPartUploadMonitor.partCreater. The methods differ
 * only in task type and target path.
 */
package com.quatafen.ecloud.vm.common.multipart;

import com.quatafen.common.Logger;
import com.quatafen.dm.Context;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.ecloud.vm.config.AutoConfig;
import com.quatafen.ecloud.vm.util.FileUtils;
import com.quatafen.expression.Expression;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VarifyService {
	@Autowired
	AutoConfig ac;
	@Autowired
	PartRecordManager pm;

	/**
	 * Splits on slashes and backslashes and rejects any segment that is exactly "..". So
	 * "lib/../x" throws, while "a..b" and "./x" pass.
	 */
	private static void checkRelativeName(String name) throws IOException {
		for (String seg : name.split("[/\\\\]")) {
			if ("..".equals(seg))
				throw new IOException("Invalid file key: " + name);
		}
	}

	/**
	 * The target path is root plus the key when no record file exists, and the stored header
	 * otherwise. Returns null, not an empty array, when there is no record file or the table is
	 * empty; the task is registered before these checks either way.
	 */
	public JSONArray varifyUploaded(String fileKey, String root,
			 int totalCount)
			throws Exception {
		JSONArray need = new JSONArray();
		String enfileKey = URLEncoder.encode(fileKey, "UTF-8");
		// The record file name is the URL-encoded key plus the suffix shared with
		// PartRecordManager.
		String recordsDir = ac.getBigfiletemp() + "multipartUpload/" + enfileKey
				+ PartRecordManager.suffix;
		String tf = fileKey;
		// Dropping one leading slash keeps the key relative, e.g. root "/data/" and key "/x/y.zip"
		// give "/data/x/y.zip".
		if (tf.startsWith("/"))
			tf = tf.substring(1);
		File record = new File(recordsDir);
		Logger.info("record at " + record.getAbsolutePath());
		Table t = null;
		String abs="";
		if (!record.exists()){
			checkRelativeName(tf);
			abs = root + tf;
			
		}else{
			t = pm.read(fileKey);
			//保存路径记录在表头第7列
			abs=t.dataStruct().getFieldName(6);
		}
			
		Context context = new Context();
		Logger.info("v create Task ");
		MultiPartMergeTask task = TaskFactory.createTask(TaskFactory.COMMON, "",
				fileKey, totalCount, abs);
		//填充已有记录
		task.setIsContinue(true);
		// Removing first drops any task already registered for this key before startTask receives
		// the new one.
		MultiPartUploadMonitor.remove(fileKey);
		MultiPartUploadMonitor.startTask(task);

		if (!record.exists()) {
			return null;
		}

		if (t == null || t.length() == 0)
			return null;

		// For example, totalCount 3 with rows for parts 0 and 2, where part 2's file is gone,
		// returns [1, 2] and rewrites the record file without part 2.
		for (int i = 0; i < totalCount; i++) {
			Expression e = new Expression("part==" + i);
			Object o = t.select(e, null, context);
			if (o == null) {
				need.put(i);
				continue;
			}
			Sequence seq = (Sequence) o;
			if (seq.length() == 0) {
				need.put(i);
			} else {
				Object o1 = null;
				o1 = seq.get(1);

				Record r = (Record) o1;
				String hash = (String) r.getFieldValue("hash");
				String partabspath = (String) r.getFieldValue("partFilePath");
				File pD = new File(partabspath);
				if (!pD.exists()) {
					need.put(i);
					// t is replaced by the rewritten table, so later selects see the reduced rows.
					t = pm.deleteOneAndWrite(fileKey, i);
				} else if (!FileUtils.varifyMD5(partabspath, hash)) {
					// A part whose MD5 differs from the recorded hash is deleted so it can be
					// uploaded again.
					new File(partabspath).delete();
					need.put(i);
					t = pm.deleteOneAndWrite(fileKey, i);
				} else {

					// For "/a/b.tar.gz", type is "gz" and fn is "b.tar.gz". A key with no dot or
					// no slash yields the whole key for that value.
					int lastIndexOf = fileKey.lastIndexOf(".");
					String type = fileKey.substring(lastIndexOf + 1);
					int lastIndexOfS = fileKey.lastIndexOf("/");
					String fn = fileKey.substring(lastIndexOfS + 1);
					// A verified part is reported with its index, hash, extension, key, file name,
					// stored path and total count.
					MultiPartUploadMonitor.partCreater(i, hash, type, fileKey,
							fn, partabspath, totalCount);
				}
			}
		}
		return need;
	}
	
	/**
	 * Extlib variant: the target is getExtlibsPath() plus the relative key, and TaskFactory marks
	 * the task for unzip. Unlike varifyUploaded, the path check always runs and the target never
	 * comes from the record header.
	 */
	public JSONArray varifyUpgradeExtlib(String fileKey, Integer totalCount)throws Exception {
		JSONArray need = new JSONArray();
		String enfileKey = URLEncoder.encode(fileKey, "UTF-8");
		String recordsDir = ac.getBigfiletemp() + "multipartUpload/" + enfileKey
				+ PartRecordManager.suffix;
		File record = new File(recordsDir);
		Context context = new Context();
		//去掉文件名开头的“/”
		String tf = fileKey;
		if (tf.startsWith("/"))
			tf = tf.substring(1);
		checkRelativeName(tf);
		MultiPartMergeTask task = TaskFactory.createTask(TaskFactory.EXTLIB, "",
				fileKey, totalCount, ac.getExtlibsPath()+tf);
		
		task.setIsContinue(true);
		//如果正在执行这个task 则移除并重新开始
		MultiPartUploadMonitor.remove(fileKey);
		MultiPartUploadMonitor.startTask(task);

		if (!record.exists()) {
			return null;
		}

		Table t = pm.read(fileKey);
		if (t == null || t.length() == 0)
			return null;

		for (int i = 0; i < totalCount; i++) {
			Expression e = new Expression("part==" + i);
			Object o = t.select(e, null, context);
			if (o == null) {
				need.put(i);
				continue;
			}
			Sequence seq = (Sequence) o;
			if (seq.length() == 0) {
				need.put(i);
			} else {
				Object o1 = null;
				o1 = seq.get(1);

				Record r = (Record) o1;
				String hash = (String) r.getFieldValue("hash");
				String abspath = (String) r.getFieldValue("partFilePath");
				File pD = new File(abspath);
				if (!pD.exists()) {
					need.put(i);
					t = pm.deleteOneAndWrite(fileKey, i);
				} else if (!FileUtils.varifyMD5(abspath, hash)) {
					new File(abspath).delete();
					need.put(i);
					t = pm.deleteOneAndWrite(fileKey, i);
				} else {

					//开始创建part
					int lastIndexOf = fileKey.lastIndexOf(".");
					String type = fileKey.substring(lastIndexOf + 1);
					int lastIndexOfS = fileKey.lastIndexOf("/");
					String fn = fileKey.substring(lastIndexOfS + 1);
					MultiPartUploadMonitor.partCreater(i, hash, type, fileKey,
							fn, abspath, totalCount);
				}
			}
		}
		return need;
	}

	/**
	 * VM variant: the target is a fixed war path under the servlet context's real path. Task
	 * creation errors are printed and not rethrown, so verification still runs.
	 */
	public JSONArray varifyUpgradeVm(String fileKey, Integer totalCount,
			HttpServletRequest request) throws Exception {
		JSONArray need = new JSONArray();
		String enfileKey = URLEncoder.encode(fileKey, "UTF-8");
		String recordsDir = ac.getBigfiletemp() + "multipartUpload/" + enfileKey
				+ PartRecordManager.suffix;
		File record = new File(recordsDir);
		Context context = new Context();
		MultiPartMergeTask task=null;
		try {
			task = TaskFactory.createTask(TaskFactory.VMWAR, "",
					fileKey, totalCount, request.getServletContext().getRealPath("")+"WEB-INF/home/vm_server/webapps/splserver.war");
			task.setIsContinue(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		MultiPartUploadMonitor.remove(fileKey);
		MultiPartUploadMonitor.startTask(task);

		if (!record.exists()) {
			return null;
		}

		Table t = pm.read(fileKey);
		if (t == null || t.length() == 0)
			return null;

		for (int i = 0; i < totalCount; i++) {
			Expression e = new Expression("part==" + i);
			Object o = t.select(e, null, context);
			if (o == null) {
				need.put(i);
				continue;
			}
			Sequence seq = (Sequence) o;
			if (seq.length() == 0) {
				need.put(i);
			} else {
				Object o1 = null;
				o1 = seq.get(1);

				Record r = (Record) o1;
				String hash = (String) r.getFieldValue("hash");
				String abspath = (String) r.getFieldValue("partFilePath");
				File pD = new File(abspath);
				if (!pD.exists()) {
					need.put(i);
					t = pm.deleteOneAndWrite(fileKey, i);
				} else if (!FileUtils.varifyMD5(abspath, hash)) {
					new File(abspath).delete();
					need.put(i);
					t = pm.deleteOneAndWrite(fileKey, i);
				} else {

					//创建part
					int lastIndexOf = fileKey.lastIndexOf(".");
					String type = fileKey.substring(lastIndexOf + 1);
					int lastIndexOfS = fileKey.lastIndexOf("/");
					String fn = fileKey.substring(lastIndexOfS + 1);
					MultiPartUploadMonitor.partCreater(i, hash, type, fileKey,
							fn, abspath, totalCount);
				}
			}
		}
		return need;
	}
	
	/**
	 * Driver variant: the target is getDriverLib() plus the relative key, and TaskFactory sets
	 * unzip.
	 */
	public JSONArray varifyUpgradeDriver(String fileKey, Integer totalCount)
			throws Exception {
		JSONArray need = new JSONArray();
		String enfileKey = URLEncoder.encode(fileKey, "UTF-8");
		String recordsDir = ac.getBigfiletemp() + "multipartUpload/" + enfileKey
				+ PartRecordManager.suffix;
		File record = new File(recordsDir);
		Context context = new Context();
		//去掉文件名开头的“/”
		String tf = fileKey;
		if (tf.startsWith("/"))
			tf = tf.substring(1);
		checkRelativeName(tf);
		MultiPartMergeTask task = TaskFactory.createTask(TaskFactory.DRIVER, "",
				fileKey, totalCount, ac.getDriverLib()+tf);
		task.setIsContinue(true);
		//如果正在执行这个task 则移除并重新开始
		MultiPartUploadMonitor.remove(fileKey);
		MultiPartUploadMonitor.startTask(task);

		if (!record.exists()) {
			return null;
		}

		Table t = pm.read(fileKey);
		if (t == null || t.length() == 0)
			return null;

		for (int i = 0; i < totalCount; i++) {
			Expression e = new Expression("part==" + i);
			Object o = t.select(e, null, context);
			if (o == null) {
				need.put(i);
				continue;
			}
			Sequence seq = (Sequence) o;
			if (seq.length() == 0) {
				need.put(i);
			} else {
				Object o1 = null;
				o1 = seq.get(1);

				Record r = (Record) o1;
				String hash = (String) r.getFieldValue("hash");
				String abspath = (String) r.getFieldValue("partFilePath");
				File pD = new File(abspath);
				if (!pD.exists()) {
					need.put(i);
					t = pm.deleteOneAndWrite(fileKey, i);
				} else if (!FileUtils.varifyMD5(abspath, hash)) {
					new File(abspath).delete();
					need.put(i);
					t = pm.deleteOneAndWrite(fileKey, i);
				} else {

					//开始创建part
					int lastIndexOf = fileKey.lastIndexOf(".");
					String type = fileKey.substring(lastIndexOf + 1);
					int lastIndexOfS = fileKey.lastIndexOf("/");
					String fn = fileKey.substring(lastIndexOfS + 1);
					MultiPartUploadMonitor.partCreater(i, hash, type, fileKey,
							fn, abspath, totalCount);
				}
			}
		}
		return need;
	}
	
	/**
	 * Same check for the RALBETIX type, placed under getRalbetixLib() plus the key.
	 */
	public JSONArray varifyUpgradeRalbetix(String fileKey, Integer totalCount)throws Exception {
		JSONArray need = new JSONArray();
		String enfileKey = URLEncoder.encode(fileKey, "UTF-8");
		String recordsDir = ac.getBigfiletemp() + "multipartUpload/" + enfileKey
				+ PartRecordManager.suffix;
		File record = new File(recordsDir);
		Context context = new Context();
		//去掉文件名开头的“/”
		String tf = fileKey;
		if (tf.startsWith("/"))
			tf = tf.substring(1);
		checkRelativeName(tf);
		// RALBETIX tasks are marked for unzip like extlib and driver tasks.
		MultiPartMergeTask task = TaskFactory.createTask(TaskFactory.RALBETIX, "",
				fileKey, totalCount, ac.getRalbetixLib()+tf);
		task.setIsContinue(true);
		//如果正在执行这个task 则移除并重新开始
		MultiPartUploadMonitor.remove(fileKey);
		MultiPartUploadMonitor.startTask(task);

		if (!record.exists()) {
			return null;
		}

		Table t = pm.read(fileKey);
		if (t == null || t.length() == 0)
			return null;

		for (int i = 0; i < totalCount; i++) {
			Expression e = new Expression("part==" + i);
			Object o = t.select(e, null, context);
			if (o == null) {
				need.put(i);
				continue;
			}
			Sequence seq = (Sequence) o;
			if (seq.length() == 0) {
				need.put(i);
			} else {
				Object o1 = null;
				o1 = seq.get(1);

				Record r = (Record) o1;
				String hash = (String) r.getFieldValue("hash");
				String abspath = (String) r.getFieldValue("partFilePath");
				File pD = new File(abspath);
				if (!pD.exists()) {
					need.put(i);
					t = pm.deleteOneAndWrite(fileKey, i);
				} else if (!FileUtils.varifyMD5(abspath, hash)) {
					// Same repair as the other variants: the corrupt part is deleted, listed and
					// removed from the record file.
					new File(abspath).delete();
					need.put(i);
					t = pm.deleteOneAndWrite(fileKey, i);
				} else {

					//开始创建part
					int lastIndexOf = fileKey.lastIndexOf(".");
					String type = fileKey.substring(lastIndexOf + 1);
					int lastIndexOfS = fileKey.lastIndexOf("/");
					String fn = fileKey.substring(lastIndexOfS + 1);
					MultiPartUploadMonitor.partCreater(i, hash, type, fileKey,
							fn, abspath, totalCount);
				}
			}
		}
		return need;
	}

}
