/*
 * Writes one uploaded chunk at a time to the big-file temp directory as its own file, then
 * registers it both in MultiPartUploadMonitor's in-memory part table and through partManager,
 * keyed by the target path path_file. A merge task waiting on the same path picks the part up from
 * that shared table. Any failure is recorded in the monitor's error map under the same key, where
 * the waiting task and askAll see it. askAll builds a status list from the monitor's maps, and
 * enduploadBig stops an upload by recording an "interrupted" error.
 */
package com.quatafen.ecloud.server.debug.file.multipart;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.server.debug.file.Consts;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiPartFileUpload {
	PartRecordManager partManager = new PartRecordManager();

	public PartRecordManager getPartManager() {
		return partManager;
	}

	public void setPartManager(PartRecordManager partManager) {
		this.partManager = partManager;
	}

	public void ide_uploadPartFile(byte[] bs, String path_file, String oldFileName, String userId, int partid, String hash, String type, Integer total) throws Throwable {
		File file = null;
		try {
			//用户名最多取前10个字符
			if (userId.length() > 10) {
				userId = userId.substring(0, 10);
			}
			String root = Consts.getBigfileTemp();
			// Dots become "__" and the user id and part number are appended; for example "a.txt",
			// user "bob", part 3 gives "a__txt_bob_part3".
			String newFileName = oldFileName.replaceAll("\\.", "__") + "_" + userId + "_part" + partid;
			//先删除旧文件，确保文件是新建的
			file = new File(root, newFileName);
			// Compares canonical paths so a name with path separators cannot resolve outside the
			// temp root; the added trailing separator keeps a sibling such as "/tmp2" from
			// matching the root "/tmp".
			String rootPath = new File(root == null ? "" : root).getCanonicalPath();
			if (!rootPath.endsWith(File.separator)) {
				rootPath = rootPath + File.separator;
			}
			if (!file.getCanonicalPath().startsWith(rootPath)) {
				throw new Exception("invalid file name");
			}
			if (file.exists()) {
				file.delete();
			}
			// A delete may not take effect at once, so this polls up to 20 times at 100 ms (about
			// two seconds) before giving up.
			for (int count = 0; file.exists() && count < 20; count++) {
				Thread.sleep(100);
			}
			if (file.exists()) {
				throw new Exception("can't remove old file");
			}
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(bs);
			fos.flush();
			fos.close();
			// The part is stored under its number in the path's table, so a resent part number
			// replaces the earlier entry instead of raising the count the merge task waits for.
			Part p = MultiPartUploadMonitor.partCreater(partid, hash, type, path_file, null, file.getAbsolutePath(), total);
			partManager.insert(path_file, p);
		} catch (Exception e) {
			Logger.info(e);
			// The error is recorded before rethrowing, so a task polling this path stops and
			// askAll reports "error".
			MultiPartUploadMonitor.addError(path_file, e);
			throw e;
		}
	}

	/** 查询所有上传任务
	 * @return
	 * @throws JSONException
	 */
	public JSONArray askAll() throws JSONException {
		JSONArray ja = new JSONArray();
		// Produces one JSON entry per path that has a part table; paths without a task report
		// upload state and part count, and paths with a task report the task's state and step.
		if (MultiPartUploadMonitor.temporary.size() == 0) {
			return ja;
		}
		Set<String> keySet = MultiPartUploadMonitor.temporary.keySet();
		for (String key : keySet) {
			MultiPartMergeTask task = MultiPartUploadMonitor.tasks.get(key);
			if (task == null) {
				JSONObject jo = new JSONObject();
				String status = "uploading";
				Throwable error = MultiPartUploadMonitor.getError(key);
				if (error != null) {
					status = "error";
					jo.put("error", error.getMessage());
					// Without a task, an "interrupted" error is shown as "fin", while its message
					// is still put under "error".
					if ("interrupted".equals(error.getMessage())) {
						status = "fin";
					}
				}
				jo.put("file", key);
				jo.put("status", status);
				Map<Integer, Part> list = MultiPartUploadMonitor.getList(key);
				int size = 0;
				if (list != null) {
					size = list.size();
				}
				jo.put("step", "parts " + size);
				ja.put(jo);
			} else {
				JSONObject jo = new JSONObject();
				Throwable error = task.getError();
				String status = "running";
				if (error != null) {
					status = "error";
					jo.put("error", error.getMessage());
				}
				// A finished task reports "fin" even if an error was also set.
				if (task.isFin()) {
					status = "fin";
				}
				String step = task.getStep();
				jo.put("file", task.getPath_file());
				jo.put("status", status);
				jo.put("step", step);
				ja.put(jo);
			}
		}
		return ja;
	}

	public void enduploadBig(String key) {
		MultiPartMergeTask task = MultiPartUploadMonitor.getTask(key);
		// The error is stored both in the monitor and on the task. A waiting run() then returns at
		// its error check, leaving the task registered, so askAll shows this path as "error" with
		// the message "interrupted".
		Exception exception = new Exception("interrupted");
		MultiPartUploadMonitor.addError(key, exception);
		if (task != null) {
			task.setInterrupted(true);
			task.setError(exception);
		}
	}
}
