/*
 * Handles resumable, part-wise uploads of files into a per-area root directory, driven by text
 * control messages whose "::"-separated fields give a request type, a URL-encoded path and a total
 * length. info builds a fresh Task_2 for each message. Task_2 decodes the path, checks that it
 * stays inside the area root, counts 2 MB parts and finds the file's part-record file. It then
 * branches on the type to start a merge task, list needed parts, compare with an earlier upload or
 * report progress. The part-record work goes through pm, set by setPm on the shared singleton, and
 * the static tasks map is shared by all callers.
 */
package com.quatafen.ecloud.vm.common.stream;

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
import com.quatafen.ecloud.vm.common.ResumableStreamController;
import com.quatafen.expression.Expression;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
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
	 * Built eagerly when the class loads, so every caller of instance() shares one executor, one
	 * pm and one recievings list.
	 */
	private static StreamUploadService instance =new StreamUploadService();
	public static StreamUploadService instance(){
		return instance;
	}
	/**
	 * shutdown stops new submissions to executor but does not wait for, or interrupt, work already
	 * queued.
	 */
	public static void destory(){
		instance.executor.shutdown();
	}
	/**
	 * A plain HashMap keyed by decoded path; Task_2.info adds to it for request types 11 to 14,
	 * and a later request for the same path replaces the earlier entry.
	 */
	public static Map<String,Task_2> tasks=new HashMap<String, Task_2>();
	public static void put(String key, Task_2 t){
		tasks.put(key, t);
	}
	public static Task_2 getTask(String key){
		return tasks.get(key);
	}
	public static Task_2 remove(String key){
		return tasks.remove(key);
	}
	/**
	 * Both paths are made canonical so ".." steps are resolved before comparing; for root "/data",
	 * path "/a/../b.txt" becomes "/data/b.txt" and passes, while "/../etc" becomes "/etc" and
	 * fails. areaRoot and path are joined with no separator added, so path is expected to begin
	 * with one.
	 */
	private static boolean isInArea(String areaRoot, String path) throws IOException {
		String base = new File(String.valueOf(areaRoot)).getCanonicalPath();
		String target = new File(areaRoot + path).getCanonicalPath();
		// The trailing separator keeps a sibling such as "/data2/x" from matching base "/data" by
		// plain prefix.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	/**
	 * Returns true only after it has already written a STAT_ERROR reply, so a caller that gets
	 * true must write nothing more and return.
	 */
	private static boolean rejectOutsideArea(String areaRoot, String path, HttpServletResponse res) throws IOException {
		if (isInArea(areaRoot, path)) {
			return false;
		}
		Map<String,Object> values = new HashMap<String,Object>();
		values.put("status", STAT_ERROR);
		ReplyUtil.commonReply(res,values);
		return true;
	}
	PartRecordManager pm;
	public PartRecordManager getPm() {
		return pm;
	}
	public void setPm(PartRecordManager pm) {
		this.pm = pm;
	}
	LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Core and maximum size are both 8 and the queue is unbounded, so the pool stays at 8 threads,
	 * extra work waits in the queue, and the 10-second keep-alive does not shrink it.
	 */
	ThreadPoolExecutor executor = new ThreadPoolExecutor(8, 8, 10,
			 TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()); 
	public final static String seperater = "::";

	/**
	 * Request type codes, read from the first message field.
	 */
	public final static byte REQUEST_UPLOAD = 1;
	public final static byte REQUEST_CONTINUE = 2;
	public final static byte REQUEST_STOP = 3;
	public final static byte REQUEST_COMPARE = 4;
	public final static byte REQUEST_UPGRADE_EXTLIB = 5;
	public final static byte REQUEST_CONTINUE_UPGRADE_EXTLIB = 6;
	public final static byte REQUEST_UPGRADE_VM = 7;
	public final static byte REQUEST_CONTINUE_UPGRADE_VM = 8;
	public final static byte REQUEST_UPGRADE_DRIVER = 9;
	public final static byte REQUEST_CONTINUE_UPGRADE_DRIVER = 10;
	private final static byte REQUEST_PROGRESS = 11;
	/**
	 * Values sent under the "status" key in replies.
	 */
	public static final byte STAT_OK =1;
	public static final byte STAT_ERROR = 0;
	public static final byte STAT_FIN = 2;
	public static final byte STAT_INTERRUPT =3;
	public static final int stepmbsize =2;
	
	/**
	 * Synchronized because concurrent upload calls add and remove entries at the same time.
	 */
	private List<Recieving> recievings = Collections.synchronizedList(new ArrayList<Recieving>());
	/**
	 * An IOException from the handler is only printed, so the client may get no reply; parse
	 * errors on a short or non-numeric message are runtime exceptions and leave this method.
	 */
	public void info(String msg,byte area,HttpServletResponse res,HttpServletRequest req){
		Task_2 t = new Task_2();
		try {
			t.info(msg, area, res, req);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Each call adds a new Recieving to recievings for the duration of the call.
	 */
	public void upload(byte[] bs, int partid,String hash, String path_file,
			int totalPart, String userId,HttpServletResponse res) {
		Recieving re = new Recieving(path_file,totalPart,userId);
		recievings.add(re);
		try {
			// The finally block takes the entry out of recievings even when recieveData throws.
			re.recieveData(bs, partid, hash, res);
		} finally {
			recievings.remove(re);
		}
		
	}
	/**
	 * Same flow as Task_2, except it does not register itself in tasks, and failures in pm.init or
	 * TaskFactory.createTask are ignored or logged, after which it still starts the task and
	 * replies STAT_OK.
	 */
	class Task {


		public void info(String msg, byte area, HttpServletResponse res, HttpServletRequest request) throws IOException {
			String areaRoot = Consts.getAreaRoot(area);
			String[] infos = msg.split(seperater);
			// Fields 0, 1 and 3 are used and field 2 is skipped; a message with fewer than four
			// fields throws ArrayIndexOutOfBoundsException.
			byte type = Byte.parseByte(infos[0]);
			String path_file = infos[1];
			long totalLength = Long.parseLong(infos[3]);
			Integer totalPart = 0;
			try {
				path_file = URLDecoder.decode(path_file,"UTF-8");
			} catch (UnsupportedEncodingException e4) {
				e4.printStackTrace();
			}
			if (rejectOutsideArea(areaRoot, path_file, res)) {
				return;
			}
			
			// number of 2MB parts needed for the whole file
			int step =2*1024*1024;
			long right = totalLength%step;
			long left = totalLength-right;
			totalPart = (int) (left/step);
			if(right>0)
				totalPart++;
			String responseJsonStr ="";
			JSONArray list =null;
			String enfileKey = null;
			try {
					enfileKey = URLEncoder.encode(path_file,"UTF-8");
				} catch (UnsupportedEncodingException e4) {
					Logger.info(e4);
				}

			String recordsDir = Consts.getBigfileTemp_multipartUpload() + enfileKey+"_partRecords.txt";
			File record = new File(recordsDir);
			Table t = null;
			int intv = 0;
			String ptf = null;
			Map<String,Object> values_p = new HashMap();
			switch (type) {
			case REQUEST_UPLOAD:
				Logger.info("REQUEST_UPLOAD :");

				if (record.exists()) {
					Logger.info("cover upload task");
				} else {
					// Any exception from pm.init is discarded here and the upload goes on.
					try {

						pm.init(path_file, totalLength, areaRoot+path_file);
					} catch (Exception e) {
					}

				}

				MultiPartUploadMonitor.kill(path_file);
				MultiPartMergeTask task = null;
				try {
					// If this throws, task stays null and is still passed to startTask below.
					task = TaskFactory.createTask(0,null, path_file,
							totalPart,areaRoot+ path_file);
					Logger.info("created task");
					ResumableStreamController.printLocalFiles();

				} catch (Exception e) {
					e.printStackTrace();
				}
				MultiPartUploadMonitor.startTask(task);
				Logger.info("started task");
				ResumableStreamController.printLocalFiles();

				Map<String,Object> values = new HashMap();
				values.put("status", STAT_OK);
				ReplyUtil.commonReply(res,values);
				break;
				
			case REQUEST_CONTINUE:
				try {
					if(record.exists()==false){
						throw new RuntimeException("record file not exist");
					}
					VarifyService varify = new VarifyService();
					list = varify.varifyUploaded(path_file, areaRoot, totalPart);
					if(list==null){
						throw new RuntimeException("file list is null");
					}
					responseJsonStr = list.toString();
					Map<String,Object> values1 = new HashMap();
					values1.put("neededParts", responseJsonStr);
					ReplyUtil.commonReply(res,values1);

				} catch (Exception e) {
					e.printStackTrace();
					Map<String,Object> values1 = new HashMap();
					values1.put("status", STAT_ERROR + e.getMessage());
					ReplyUtil.commonReply(res,values1);
				}
				break;
			case REQUEST_COMPARE:
				Logger.info("REQUEST_COMPARE :");
				if (!record.exists()) {
					Map<String,Object> values1 = new HashMap();
					values1.put("exists", false);
					values1.put("same", false);
					Logger.info("rec exists");
					ReplyUtil.commonReply(res,values1);
				} else {
					try {
						t = pm.read(path_file);
					} catch (Exception e1) {
                       ReplyUtil.replyErrorJson(res,300, "error", e1);
                       Logger.info(e1);
                       return;
					}
					if (t != null&&t.length()!=0) {
						Context context = new Context();
						Expression e = new Expression("part==0");
						Object o = t.select(e, null, context);
						int per = 0;
						if (o != null) {
							Sequence seq = (Sequence) o;
							if (seq.length() == 0) {

								Map<String,Object> values1 = new HashMap();
								values1.put("exists", true);
								values1.put("same", false);
								values1.put("percent", per);
								ReplyUtil.commonReply(res,values1);
								return;
							}
							Object o1 = seq.get(1);
							Record r = (Record) o1;
							Object length = r.getFieldNames()[5];
							long parseLong = Long.parseLong(length.toString());
							boolean same = parseLong == totalLength;
							Object fieldValue = r.getFieldValue("total");
							int total = Integer.parseInt(fieldValue.toString());
							if (t.length() == total) {
								per = 100;
							} else {
								per = (int) ((t.length() * 1.0 / total) * 100);
							}
							
							Map<String,Object> values1 = new HashMap();
							values1.put("exists", true);
							values1.put("same", same);
							values1.put("percent", per);
							ReplyUtil.commonReply(res,values1);


						}
						break;
					} else {
						Map<String,Object> values1 = new HashMap();
						values1.put("exists", true);
						values1.put("same", false);
						ReplyUtil.commonReply(res,values1);
						break;
					}
				}
				break;
				// Same progress calculation as in Task_2.
				case REQUEST_PROGRESS:
					ptf = path_file;
					if(ptf.startsWith("/"))
						ptf = ptf.substring(1);
					try {
						t = pm.read(ptf);
					} catch (Exception e) {
					}
					
					
					if(record.exists()&&t!=null)
					{
						DataStruct firstRecordDataStruct = t.getFirstRecordDataStruct();
						if(firstRecordDataStruct!=null){
								Object length = firstRecordDataStruct.getFieldNames()[5];
								long parseLong = Long.parseLong(length.toString());
								long right2 = parseLong%step;
								
								long left2 = parseLong-right2;
								totalPart = (int) (left2/step);
								if(right2>0)
									totalPart++;
						}
						intv =  (t.length()*100)/(totalPart);
					} 
					values_p.put("percent", intv);
					ReplyUtil.commonReply(res,values_p);
					break;
	
				default:
					break;
				}
		}
		
		
	}
	class Task_2 {
		/**
		 * The message is split on "::" into type, URL-encoded path, an unused field and the total
		 * length in bytes, and a message with fewer than four fields throws out of this method.
		 */
		public void info(String msg, byte area, HttpServletResponse res, HttpServletRequest request) throws IOException {
			String areaRoot = Consts.getAreaRoot(area);
			String[] infos = msg.split(seperater);
			byte type = Byte.parseByte(infos[0]);
			String path_file = infos[1];
			long totalLength = Long.parseLong(infos[3]);
			Integer totalPart = 0;
			try {
				// Decoding comes before the area check, so an encoded ".." is resolved and checked
				// as a real path step.
				path_file = URLDecoder.decode(path_file,"UTF-8");
			} catch (UnsupportedEncodingException e4) {
				e4.printStackTrace();
			}
			if (rejectOutsideArea(areaRoot, path_file, res)) {
				return;
			}
			// Of types 11 to 14, only 11 (REQUEST_PROGRESS) has a case below; the others are
			// registered and then fall to default.
			if(type>=11&&type<=14){
				put(path_file, this);
			}
			
			// number of 2MB parts needed for the whole file
			int step =2*1024*1024;
			// Ceiling division by 2 MB: for 5,000,000 bytes, right is 805,696, left is 4,194,304,
			// left/step is 2, and the remainder adds a third part; 0 bytes gives 0 parts.
			long right = totalLength%step;
			long left = totalLength-right;
			totalPart = (int) (left/step);
			if(right>0)
				totalPart++;
			String responseJsonStr ="";
			JSONArray list =null;
			String enfileKey = null;
			try {
					// Re-encoding turns "/" into "%2F", so each path maps to one flat file name in
					// the temp directory, such as "%2Fa%2Fb.txt_partRecords.txt".
					enfileKey = URLEncoder.encode(path_file,"UTF-8");
				} catch (UnsupportedEncodingException e4) {
					Logger.info(e4);
				}

			String recordsDir = Consts.getBigfileTemp_multipartUpload() + enfileKey+"_partRecords.txt";
			File record = new File(recordsDir);
			Table t = null;
			int intv = 0;
			String ptf = null;
			Map<String,Object> values_p = new HashMap();
			switch (type) {
			case REQUEST_UPLOAD:
				Logger.info("REQUEST_UPLOAD :");

				// An existing record is reused as is. pm.init runs only for a first upload, and
				// its exceptions end the request with an error reply.
				if (record.exists()) {
					Logger.info("cover upload task");
				} else {
					try {

						pm.init(path_file, totalLength, areaRoot+path_file);
					} catch (Exception e) {
						Logger.info(e);
						Map<String,Object> valuesErr = new HashMap();
						valuesErr.put("status", STAT_ERROR);
						ReplyUtil.commonReply(res,valuesErr);
						return;
					}

				}

				// Any monitored task already running for this path is killed before a new one
				// starts, so one file never has two merge tasks.
				MultiPartUploadMonitor.kill(path_file);
				MultiPartMergeTask task = null;
				try {
					task = TaskFactory.createTask(0,null, path_file,
							totalPart,areaRoot+ path_file);
					Logger.info("created task");
					ResumableStreamController.printLocalFiles();

				} catch (Exception e) {
					e.printStackTrace();
					Map<String,Object> valuesErr = new HashMap();
					valuesErr.put("status", STAT_ERROR);
					ReplyUtil.commonReply(res,valuesErr);
					return;
				}
				MultiPartUploadMonitor.startTask(task);
				Logger.info("started task");
				ResumableStreamController.printLocalFiles();

				// STAT_OK is sent once the merge task has started; the part data itself arrives
				// later through upload.
				Map<String,Object> values = new HashMap();
				values.put("status", STAT_OK);
				ReplyUtil.commonReply(res,values);
				break;
				
			// Resuming needs the record written by an earlier REQUEST_UPLOAD; without it the catch
			// below replies with an error.
			case REQUEST_CONTINUE:
				try {
					if(record.exists()==false){
						throw new RuntimeException("record file not exist");
					}
					VarifyService varify = new VarifyService();
					list = varify.varifyUploaded(path_file, areaRoot, totalPart);
					if(list==null){
						throw new RuntimeException("file list is null");
					}
					responseJsonStr = list.toString();
					Map<String,Object> values1 = new HashMap();
					// A successful reply carries only "neededParts", the JSON array as text, and
					// has no "status" key.
					values1.put("neededParts", responseJsonStr);
					ReplyUtil.commonReply(res,values1);

				} catch (Exception e) {
					e.printStackTrace();
					Map<String,Object> values1 = new HashMap();
					// A byte plus a String concatenates, so "record file not exist" is sent as
					// "0record file not exist".
					values1.put("status", STAT_ERROR + e.getMessage());
					ReplyUtil.commonReply(res,values1);
				}
				break;
			case REQUEST_COMPARE:
				Logger.info("REQUEST_COMPARE :");
				// With no record file the client learns that no earlier upload exists for this
				// path.
				if (!record.exists()) {
					Map<String,Object> values1 = new HashMap();
					values1.put("exists", false);
					values1.put("same", false);
					Logger.info("rec exists");
					ReplyUtil.commonReply(res,values1);
				} else {
					try {
						t = pm.read(path_file);
					} catch (Exception e1) {
                       // A failing read ends the request with error code 300 and no exists/same
                       // fields.
                       ReplyUtil.replyErrorJson(res,300, "error", e1);
                       Logger.info(e1);
                       return;
					}
					if (t != null&&t.length()!=0) {
						Context context = new Context();
						// Only records whose part field is 0 are selected, and the first of them
						// supplies the stored length and part total.
						Expression e = new Expression("part==0");
						Object o = t.select(e, null, context);
						int per = 0;
						if (o != null) {
							Sequence seq = (Sequence) o;
							// Records exist but none has part 0: reported as existing but not the
							// same, at 0 percent.
							if (seq.length() == 0) {

								Map<String,Object> values1 = new HashMap();
								values1.put("exists", true);
								values1.put("same", false);
								values1.put("percent", per);
								ReplyUtil.commonReply(res,values1);
								return;
							}
							Object o1 = seq.get(1);
							Record r = (Record) o1;
							// The stored length is taken from the sixth field name, not a field
							// value, and parsed as a long; "same" means it equals the length in
							// this message.
							Object length = r.getFieldNames()[5];
							long parseLong = Long.parseLong(length.toString());
							boolean same = parseLong == totalLength;
							Object fieldValue = r.getFieldValue("total");
							int total = Integer.parseInt(fieldValue.toString());
							if (t.length() == total) {
								per = 100;
							} else {
								// Truncated percentage of records to the stored total; 3 records
								// out of 8 gives 37, and equal counts give 100 exactly.
								per = (int) ((t.length() * 1.0 / total) * 100);
							}
							
							Map<String,Object> values1 = new HashMap();
							values1.put("exists", true);
							values1.put("same", same);
							values1.put("percent", per);
							ReplyUtil.commonReply(res,values1);


						}
						break;
					} else {
						// A null or empty table still counts as existing, but no percent is sent.
						Map<String,Object> values1 = new HashMap();
						values1.put("exists", true);
						values1.put("same", false);
						ReplyUtil.commonReply(res,values1);
						break;
					}
				}
				break;
				case REQUEST_PROGRESS:
					// Only this case strips one leading "/" before pm.read, so the key looked up
					// can differ from the one used by the other cases.
					ptf = path_file;
					if(ptf.startsWith("/"))
						ptf = ptf.substring(1);
					try {
						// Read failures are ignored, which leaves t null and the reply at 0
						// percent.
						t = pm.read(ptf);
					} catch (Exception e) {
					}
					
					
					if(record.exists()&&t!=null)
					{
						DataStruct firstRecordDataStruct = t.getFirstRecordDataStruct();
						if(firstRecordDataStruct!=null){
								// totalPart is recomputed from the stored length with the same 2
								// MB ceiling, in place of the length in this message.
								Object length = firstRecordDataStruct.getFieldNames()[5];
								long parseLong = Long.parseLong(length.toString());
								long right2 = parseLong%step;
								
								long left2 = parseLong-right2;
								totalPart = (int) (left2/step);
								if(right2>0)
									totalPart++;
						}
						// Integer arithmetic: 3 records with 5 parts gives 60; a part count of 0
						// throws ArithmeticException out of info, and no reply is sent.
						intv =  (t.length()*100)/(totalPart);
					} 
					values_p.put("percent", intv);
					ReplyUtil.commonReply(res,values_p);
					break;
	
				// Unknown types, including the registered types 12 to 14, get no reply.
				default:
					break;
				}
		}
	}
}
