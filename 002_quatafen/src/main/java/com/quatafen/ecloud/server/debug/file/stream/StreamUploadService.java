/*
 * Handles control messages for chunked file uploads into server file areas. The singleton service
 * gets '::'-separated info messages. A new UploadTask parses each into a request type, a
 * URL-decoded path and a total length, and the path must resolve under the area root. The request
 * then starts a merge task, lists the parts still needed, compares a stored part record, or
 * reports percent done, with replies written through ReplyUtil. Part data goes through upload,
 * which keeps each Recieving in a shared list while it runs, and setPm must supply the
 * PartRecordManager before record requests arrive.
 */
package com.quatafen.ecloud.server.debug.file.stream;

import com.quatafen.common.Logger;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.ecloud.server.debug.ReplyUtil;
import com.quatafen.ecloud.server.debug.file.Consts;
import com.quatafen.ecloud.server.debug.file.multipart.MultiPartMergeTask;
import com.quatafen.ecloud.server.debug.file.multipart.MultiPartUploadMonitor;
import com.quatafen.ecloud.server.debug.file.multipart.PartRecordManager;
import com.quatafen.ecloud.server.debug.file.multipart.TaskFactory;
import com.quatafen.ecloud.server.debug.file.multipart.VarifyService;
import com.quatafen.expression.Expression;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class StreamUploadService {

	/**
	 * Eagerly created singleton shared by every caller of instance() and destory().
	 */
	private static StreamUploadService INSTANCE = new StreamUploadService();

	public static StreamUploadService instance() {
		return INSTANCE;
	}

	/**
	 * shutdown lets work already queued in the executor finish but refuses new submissions; it
	 * does not interrupt running tasks as shutdownNow would.
	 */
	public static void destory() {
		INSTANCE.executor.shutdown();
	}

	/**
	 * Static map keyed by decoded file path. UploadTask.info stores itself here for request types
	 * 11 to 14, while Task.info stores null for the same types.
	 */
	public static Map<String, UploadTask> tasks = new HashMap<String, UploadTask>();

	public static void put(String key, UploadTask t) {
		tasks.put(key, t);
	}

	public static UploadTask getTask(String key) {
		return tasks.get(key);

	}

	/**
	 * Returns null both when the key is absent and when it was stored with a null task.
	 */
	public static UploadTask remove(String key) {
		return tasks.remove(key);

	}

	/**
	 * Part-record store that the handlers use to create and read records. The constructor does not
	 * set it, so setPm must run before info handles upload, compare or progress requests.
	 */
	PartRecordManager pm;

	public PartRecordManager getPm() {
		return pm;
	}

	public void setPm(PartRecordManager pm) {
		this.pm = pm;
	}

	LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Eight fixed threads with an unbounded queue, so work beyond eight running tasks waits in the
	 * queue instead of adding threads; the 10 second keep-alive does not apply to core threads by
	 * default.
	 */
	ThreadPoolExecutor executor = new ThreadPoolExecutor(8, 8, 10L,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * Field separator for info messages; split treats it as a regex, and here it matches the
	 * literal two colons.
	 */
	public static final String seperater = "::";

	/**
	 * Request type codes taken from the first message field. Within info, only types 1, 2, 4 and
	 * 11 can write a reply; the other listed types fall through silently.
	 */
	public static final byte REQUEST_UPLOAD = 1; // 普通文件
	public static final byte REQUEST_CONTINUE = 2;
	public static final byte REQUEST_STOP = 3;
	public static final byte REQUEST_COMPARE = 4;
	public static final byte REQUEST_UPGRADE_EXTLIB = 5; // 上传自定义方法jar包
	public static final byte REQUEST_CONTINUE_UPGRADE_EXTLIB = 6;
	public static final byte REQUEST_UPGRADE_VM = 7; // 上传虚拟机
	public static final byte REQUEST_CONTINUE_UPGRADE_VM = 8;
	public static final byte REQUEST_UPGRADE_DRIVER = 9; // 上传驱动包
	public static final byte REQUEST_CONTINUE_UPGRADE_DRIVER = 10;
	private static final byte REQUEST_INFO = 11;

	/**
	 * STAT_OK is sent as the status of a started upload, and STAT_ERROR is prefixed to the error
	 * text of a failed continue request.
	 */
	public static final byte STAT_OK = 1;
	public static final byte STAT_ERROR = 0;
	public static final byte STAT_FIN = 2;

	public static final byte STAT_INTERRUPT = 3;

	/**
	 * Part size in MiB: 2 gives parts of 2 * 1024 * 1024 = 2097152 bytes, the divisor for every
	 * part count below.
	 */
	public static final int stepmbsize = 2;

	/**
	 * Holds each Recieving only while upload is receiving it; every access synchronizes on the
	 * list itself.
	 */
	private List<Recieving> recievings = new ArrayList<Recieving>();

	/**
	 * Builds a new UploadTask per message, so nothing parsed survives between calls except what
	 * lands in tasks and the part records. An IOException, such as a path outside the area root,
	 * is only printed, and no reply is written.
	 */
	public void info(String msg, byte area, HttpServletResponse res,
			HttpServletRequest req) {
		UploadTask t = new UploadTask();
		try {
			t.info(msg, area, res, req);
		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Canonicalizes both paths, resolving '..' and symlinks, then walks the target's parents
	 * looking for the root. Example: root "/data" and path "/../etc" give target "/etc"; neither
	 * "/etc" nor "/" equals "/data", so the result is false.
	 */
	private static boolean isUnderRoot(String root, String path)
			throws IOException {
		File base = new File(root).getCanonicalFile();
		// Root and path are joined without adding a separator. Root "/data" with path "x" gives
		// "/datax", which is not under "/data".
		File target = new File(root + path).getCanonicalFile();
		for (File f = target; f != null; f = f.getParentFile()) {
			if (f.equals(base)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each call makes its own Recieving for one part. The list entry exists only for the duration
	 * of recieveData.
	 */
	public void upload(byte[] bs, int partid, String hash, String path_file,
			int totalPart, String userId, HttpServletResponse res) {
		Recieving re = new Recieving(path_file, totalPart, userId);
		synchronized (recievings) {
			recievings.add(re);
		}
		try {
			// The finally block removes the entry even when recieveData throws, so the list never
			// keeps a finished or failed receipt.
			re.recieveData(bs, partid, hash, res);
		} finally {
			synchronized (recievings) {
				recievings.remove(re);
			}
		}
	}

	/**
	 * Request handler that reaches pm through the enclosing instance. It parses the same message
	 * layout as UploadTask but registers null in tasks for progress types.
	 */
	class Task {

		public void info(String msg, byte area, HttpServletResponse res,
				HttpServletRequest request) throws IOException {
			String areaRoot = Consts.getAreaRoot(area);
			String[] infos = (msg.split(seperater));

			byte type = Byte.parseByte(infos[0]);
			String path_file = (infos[1]);

			// Message layout: type::encodedPath::(unused here)::totalLength; a message with fewer
			// than four fields throws ArrayIndexOutOfBoundsException.
			long totalLength = Long.parseLong(infos[3]);
			Integer totalPart = Integer.valueOf(0);
			try {
				path_file = URLDecoder.decode(path_file, "UTF-8");
			} catch (UnsupportedEncodingException e4) {
				e4.printStackTrace();
			}

			if (!isUnderRoot(areaRoot, path_file)) {
				throw new IOException("invalid file path: " + path_file);
			}

			if (type >= REQUEST_INFO && type <= 14) {
				StreamUploadService.put(path_file, null);
			}

			// file is split into parts of stepmbsize MB each
			int step = stepmbsize * 1024 * 1024;

			// Ceiling division by the part size: 5 MiB (5242880) gives left 4194304, 2 full parts,
			// and a remainder of 1048576, so 3 parts; a length of 0 gives 0 parts.
			long right = totalLength % (step);
			long left = totalLength - right;
			totalPart = (int) (left / (step));
			if (right > 0) {
				totalPart++;
			}

			String responseJsonStr = ("");

			JSONArray list = null;

			String enfileKey = null;
			try {
				enfileKey = URLEncoder.encode(path_file, "UTF-8");
			} catch (UnsupportedEncodingException e4) {
				Logger.info(e4);
			}
			String recordsDir = Consts.getBigfileTemp_sections() + enfileKey
					+ "_partRecords.txt";
			File record = new File(recordsDir);

			Table t = null;
			int intv = 0;
			String ptf = null;
			Map<String, Object> values_p = new HashMap<String, Object>();
			// The branches mirror those of UploadTask.info, with the same reply keys.
			switch (type) {

			case REQUEST_UPLOAD: {
				Logger.info("REQUEST_UPLOAD :");
				if (record.exists()) {
					Logger.info("cover upload task");

				} else {
					try {
						pm.init(path_file, totalLength, areaRoot + path_file);
					} catch (Exception e) {
					}
				}

				Logger.info("1");
				MultiPartUploadMonitor.kill(path_file);

				Logger.info("2");
				MultiPartMergeTask task = null;
				try {
					task = TaskFactory.createTask(0, null, path_file,
							totalPart, areaRoot + path_file);
					Logger.info("3");
				} catch (Exception e) {
					e.printStackTrace();
				}
				Logger.info("4");
				MultiPartUploadMonitor.startTask(task);

				Logger.info("5");
				Map<String, Object> values = new HashMap<String, Object>();
				values.put("status", Byte.valueOf(STAT_OK));
				ReplyUtil.commonReply(res, values);
				break;
			}
			case REQUEST_CONTINUE:
				try {
					if (!record.exists()) {
						throw new RuntimeException("record file not exist");
					}
					VarifyService varify = new VarifyService();
					list = varify.varifyUploaded(path_file, areaRoot,
							totalPart);

					if (list != null) {
						responseJsonStr = list.toString();
					} else {
						throw new RuntimeException("file list is null");
					}

					Map<String, Object> values = new HashMap<String, Object>();
					values.put("neededParts", responseJsonStr);
					ReplyUtil.commonReply(res, values);

				} catch (Exception e2) {
					Logger.debug(e2);
					Map<String, Object> values = new HashMap<String, Object>();

					values.put("status", (new StringBuilder("")
							.append(STAT_ERROR).append(e2.getMessage()))
							.toString());
					ReplyUtil.commonReply(res, values);
				}

				break;
			case REQUEST_COMPARE: {
				Logger.info("REQUEST_COMPARE :");
				if (!record.exists()) {
					Map<String, Object> values = new HashMap<String, Object>();
					values.put("exists", Boolean.valueOf(false));
					values.put("same", Boolean.valueOf(false));
					ReplyUtil.commonReply(res, values);
					break;
				}
				Logger.info("rec exists");

				try {
					Logger.info("21");
					t = pm.read(path_file);
				} catch (Exception e1) {
					Logger.info(e1);
					ReplyUtil.replyErrorJson(res, 300, "error", e1);
					break;
				}
				Logger.info("22");
				if (t == null || t.length() == 0) {
					Map<String, Object> values = new HashMap<String, Object>();
					Logger.info("23");
					values.put("exists", Boolean.valueOf(true));
					values.put("same", Boolean.valueOf(false));
					ReplyUtil.commonReply(res, values);
					break;
				}
				Logger.info("24");
				Context context = new Context();
				Expression e = new Expression("part==0");
				Object o = t.select(e, null, context);
				int per = 0;
				Logger.info("25");
				if (o != null) {
					Logger.info("26");
					Sequence seq = (Sequence) o;
					Object o1 = seq.get(1);
					Record r = (Record) o1;
					if (seq.length() == 0) {
						Map<String, Object> values = new HashMap<String, Object>();
						values.put("exists", Boolean.valueOf(true));
						values.put("same", Boolean.valueOf(false));
						values.put("percent", Integer.valueOf(per));
						ReplyUtil.commonReply(res, values);
						break;
					}
					Object length = r.getFieldNames()[5];
					long parseLong = Long.parseLong(length.toString());
					boolean same = parseLong == totalLength;
					Object fieldValue = r.getFieldValue("total");
					int total = Integer.parseInt(fieldValue.toString());
					if (t.length() == total) {
						per = 100;
					} else {
						per = (int) (t.length() * 1.0 / total * 100.0);
					}
					Logger.info("27");
					Logger.debug("looking for continue upload same?" + same
							+ " " + parseLong + " " + totalLength);
					Map<String, Object> values = new HashMap<String, Object>();
					values.put("exists", Boolean.valueOf(true));
					values.put("same", Boolean.valueOf(same));
					values.put("percent", Integer.valueOf(per));
					ReplyUtil.commonReply(res, values);
				}
				break;
			}
				
			// Strips a leading slash before reading the record, so the lookup key differs from the
			// one compare uses.
			case REQUEST_INFO :
				 ptf = path_file;
				 if(ptf.startsWith("/")){
					 ptf= ptf.substring(1);
				 }
				try {
					t = pm.read(ptf);
				} catch (Exception e) {
					Logger.info(e);

				}
				if (record.exists() && t != null) {
					DataStruct firstRecordDataStruct = t
							.getFirstRecordDataStruct();
					if (firstRecordDataStruct != null) {
						String[] fieldNames = firstRecordDataStruct
								.getFieldNames();
						Object totalLengthObj = fieldNames[5];

						long tl = Long.parseLong(totalLengthObj.toString());
						long right_ = tl % (stepmbsize * 1024 * 1024);
						long left_ = tl - right_;
						totalPart = (int) (left_ / (stepmbsize * 1024 * 1024));
						if (right_ > 0) {
							totalPart++;
						}

					}
					intv = t.length()*100 / totalPart;
				}
				values_p.put("percent", intv);
				ReplyUtil.commonReply(res, values_p);
				break;
				
			case REQUEST_UPGRADE_VM:
				break;
			case REQUEST_CONTINUE_UPGRADE_VM:
				break;
			case REQUEST_UPGRADE_DRIVER:
				break;
			case REQUEST_CONTINUE_UPGRADE_DRIVER:
				break;
			case REQUEST_STOP:
				break;
			case REQUEST_UPGRADE_EXTLIB:
				break;

			case REQUEST_CONTINUE_UPGRADE_EXTLIB:
				break;
			}
		}
	}

	/**
	 * Request handler used by info(); it also registers itself in tasks for progress types.
	 */
	class UploadTask {
		/**
		 * Enclosing service captured explicitly so handlers reach its pm.
		 */
		final StreamUploadService owner;

		UploadTask() {
			owner = StreamUploadService.this;
		}

		public void info(String msg, byte area, HttpServletResponse res,
				HttpServletRequest request) throws IOException {
			String areaRoot = Consts.getAreaRoot(area);
			// Same layout as Task: the first field is the type, the second the URL-encoded path,
			// and the fourth the total length in bytes.
			String[] infos = (msg.split(seperater));

			byte type = Byte.parseByte(infos[0]);
			String path_file = (infos[1]);

			long totalLength = Long.parseLong(infos[3]);
			Integer totalPart = Integer.valueOf(0);
			try {
				path_file = URLDecoder.decode(path_file, "UTF-8");
			} catch (UnsupportedEncodingException e4) {
				e4.printStackTrace();
			}

			// The check runs before any record or task work, so a rejected path creates no record
			// file and registers nothing in tasks.
			if (!isUnderRoot(areaRoot, path_file)) {
				throw new IOException("invalid file path: " + path_file);
			}

			// Only types 11 to 14 register; uploads and compares leave the tasks map unchanged.
			if (type >= REQUEST_INFO && type <= 14) {
				StreamUploadService.put(path_file, this);
			}

			// file is split into parts of stepmbsize MB each
			int step = stepmbsize * 1024 * 1024;

			// Part count is ceil(totalLength / 2097152). For example, 4194304 bytes give exactly 2
			// parts with no remainder.
			long right = totalLength % (step);
			long left = totalLength - right;
			totalPart = (int) (left / (step));
			if (right > 0) {
				totalPart++;
			}

			String responseJsonStr = ("");

			JSONArray list = null;

			String enfileKey = null;
			try {
				enfileKey = URLEncoder.encode(path_file, "UTF-8");
			} catch (UnsupportedEncodingException e4) {
				Logger.info(e4);
			}
			// The record file name is the URL-encoded path plus "_partRecords.txt" in the sections
			// temp folder; whether it exists picks the branch in each case below.
			String recordsDir = Consts.getBigfileTemp_sections() + enfileKey
					+ "_partRecords.txt";
			File record = new File(recordsDir);

			Table t = null;
			int intv = 0;
			String ptf = null;
			Map<String, Object> values_p = new HashMap<String, Object>();
			// Unmatched types, including 12 to 14, leave the switch without a reply.
			switch (type) {

			case REQUEST_UPLOAD: {
				Logger.info("REQUEST_UPLOAD :");
				// An existing record file is kept so earlier parts survive. pm.init runs only when
				// no record exists, and a failure is replied as an error.
				if (record.exists()) {
					Logger.info("cover upload task");

				} else {
					try {
						owner.pm.init(path_file, totalLength, areaRoot
								+ path_file);
					} catch (Exception e) {
						Logger.info(e);
						ReplyUtil.replyErrorJson(res, 300, "error", e);
						break;
					}
				}

				Logger.info("1");
				// Runs before createTask so that any monitor task for this path is killed before
				// the new one starts.
				MultiPartUploadMonitor.kill(path_file);

				Logger.info("2");
				MultiPartMergeTask task = null;
				try {
					task = TaskFactory.createTask(0, null, path_file,
							totalPart, areaRoot + path_file);
					Logger.info("3");
				} catch (Exception e) {
					e.printStackTrace();
					ReplyUtil.replyErrorJson(res, 300, "error", e);
					break;
				}
				Logger.info("4");
				MultiPartUploadMonitor.startTask(task);

				Logger.info("5");
				Map<String, Object> values = new HashMap<String, Object>();
				values.put("status", Byte.valueOf(STAT_OK));
				ReplyUtil.commonReply(res, values);
				break;
			}
			// Needs an existing record file. The JSON array from varifyUploaded is sent as a
			// string under neededParts.
			case REQUEST_CONTINUE:
				try {
					if (!record.exists()) {
						throw new RuntimeException("record file not exist");
					}
					VarifyService varify = new VarifyService();
					list = varify.varifyUploaded(path_file, areaRoot,
							totalPart);

					if (list != null) {
						responseJsonStr = list.toString();
					} else {
						throw new RuntimeException("file list is null");
					}

					Map<String, Object> values = new HashMap<String, Object>();
					values.put("neededParts", responseJsonStr);
					ReplyUtil.commonReply(res, values);

				} catch (Exception e2) {
					Logger.debug(e2);
					Map<String, Object> values = new HashMap<String, Object>();

					// The error status is the digit 0 joined to the message, for example "0record
					// file not exist".
					values.put("status", ""
							+ STAT_ERROR+e2.getMessage());
					ReplyUtil.commonReply(res, values);
				}

				break;
			// Replies with exists and same flags, plus percent once a part-0 row is found. A
			// missing record or an empty table replies without percent.
			case REQUEST_COMPARE: {
				Logger.info("REQUEST_COMPARE :");
				if (!record.exists()) {
					Map<String, Object> values = new HashMap<String, Object>();
					values.put("exists", Boolean.valueOf(false));
					values.put("same", Boolean.valueOf(false));
					ReplyUtil.commonReply(res, values);
					break;
				}
				Logger.info("rec exists");

				try {
					Logger.info("21");
					t = owner.pm.read(path_file);
				} catch (Exception e1) {
					Logger.info(e1);
					ReplyUtil.replyErrorJson(res, 300, "error", e1);
					break;
				}
				Logger.info("22");
				if (t == null || t.length() == 0) {
					Map<String, Object> values = new HashMap<String, Object>();
					Logger.info("23");
					values.put("exists", Boolean.valueOf(true));
					values.put("same", Boolean.valueOf(false));
					ReplyUtil.commonReply(res, values);
					break;
				}
				Logger.info("24");
				Context context = new Context();
				Expression e = new Expression("part==0");
				// Selects rows whose part field equals 0. The first such row supplies the total
				// part count used for the percentage.
				Object o = t.select(e, null, context);
				int per = 0;
				Logger.info("25");
				if (o != null) {
					Logger.info("26");
					Sequence seq = (Sequence) o;
					if (seq.length() == 0) { // no part 0 yet: read the row only after this
						Map<String, Object> values = new HashMap<String, Object>();
						values.put("exists", Boolean.valueOf(true));
						values.put("same", Boolean.valueOf(false));
						values.put("percent", Integer.valueOf(per));
						ReplyUtil.commonReply(res, values);
						break;
					}
					Object o1 = seq.get(1);
					Record r = (Record) o1;
					Object length = r.getFieldNames()[5];
					long parseLong = Long.parseLong(length.toString());
					boolean same = parseLong == totalLength;
					Object fieldValue = r.getFieldValue("total");
					int total = Integer.parseInt(fieldValue.toString());
					// Percent is truncated: 3 rows of total 4 gives 75, and only an exact match
					// gives 100.
					if (t.length() == total) {
						per = 100;
					} else {
						per = (int) (t.length() * 1.0 / total * 100.0);
					}
					Logger.info("27");
					Logger.debug("looking for continue upload same?" + same
							+ " " + parseLong + " " + totalLength);
					Map<String, Object> values = new HashMap<String, Object>();
					values.put("exists", Boolean.valueOf(true));
					values.put("same", Boolean.valueOf(same));
					values.put("percent", Integer.valueOf(per));
					ReplyUtil.commonReply(res, values);
				}
				break;
			}
				
			// Progress query: percent stays 0 when the record file is missing or reading the
			// record fails.
			case REQUEST_INFO :
				 ptf = path_file;
				 if(ptf.startsWith("/")){
					 ptf= ptf.substring(1);
				 }
				try {
					// The leading slash was removed, so "/a/b.txt" is looked up as "a/b.txt".
					t = owner.pm.read(ptf);
				} catch (Exception e) {
					Logger.info(e);

				}
				if (record.exists() && t != null) {
					DataStruct firstRecordDataStruct = t
							.getFirstRecordDataStruct();
					// When the record's first structure is available, totalPart is recomputed from
					// it instead of from the request's length, using the same ceiling division.
					if (firstRecordDataStruct != null) {
						String[] fieldNames = firstRecordDataStruct
								.getFieldNames();
						Object totalLengthObj = fieldNames[5];

						long tl = Long.parseLong(totalLengthObj.toString());
						long right_ = tl % (stepmbsize * 1024 * 1024);
						long left_ = tl - right_;
						totalPart = (int) (left_ / (stepmbsize * 1024 * 1024));
						if (right_ > 0) {
							totalPart++;
						}

					}
					// Integer arithmetic: 2 rows of 3 parts gives 200 / 3 = 66.
					intv = t.length()*100 / totalPart;
				}
				values_p.put("percent", intv);
				ReplyUtil.commonReply(res, values_p);
				break;
				
			// The remaining request types are accepted but write no reply here.
			case REQUEST_UPGRADE_VM:
				break;
			case REQUEST_CONTINUE_UPGRADE_VM:
				break;
			case REQUEST_UPGRADE_DRIVER:
				break;
			case REQUEST_CONTINUE_UPGRADE_DRIVER:
				break;
			case REQUEST_STOP:
				break;
			case REQUEST_UPGRADE_EXTLIB:
				break;

			case REQUEST_CONTINUE_UPGRADE_EXTLIB:
				break;
			}
		}
	}
}
