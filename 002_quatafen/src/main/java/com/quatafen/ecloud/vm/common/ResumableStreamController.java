/*
 * Dispatches one servlet entry point by the numeric action parameter to resumable download, upload
 * preparation, part upload or a manual merge of uploaded parts. Request bodies carry a serialized
 * ServerAsk, read through a stream that resolves only classes under java. or com.quatafen. and
 * refuses proxy classes. Download and upload work goes to StreamDownloadService and
 * StreamUploadService, and the shared PartRecordManager is passed to the upload service on every
 * request. A merge builds a MultiPartMergeTask from the parts held by MultiPartUploadMonitor,
 * after checking that the target resolves strictly inside its area root.
 */
package com.quatafen.ecloud.vm.common;

import com.quatafen.common.Logger;
import com.quatafen.dm.Env;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.server.debug.ReplyUtil;
import com.quatafen.ecloud.server.debug.file.Consts;
import com.quatafen.ecloud.server.debug.file.multipart.MultiPartMergeTask;
import com.quatafen.ecloud.server.debug.file.multipart.MultiPartUploadMonitor;
import com.quatafen.ecloud.server.debug.file.multipart.Part;
import com.quatafen.ecloud.server.debug.file.multipart.PartRecordManager;
import com.quatafen.ecloud.vm.common.stream.StreamDownloadService;
import com.quatafen.ecloud.vm.common.stream.StreamUploadService;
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

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/*大数据流操作 (上传/下载),仿一个断点续传的通用服务*/
@Controller
@RequestMapping("/resumable")
public class ResumableStreamController extends HttpServlet {

	private  StoreProvider storeProvider; 
	private StoreOption storeOption;
	StreamDownloadService down = new StreamDownloadService(storeProvider,storeOption);
	StreamUploadService up= StreamUploadService.instance();
	
	/**
	 * Action codes are matched against the action request parameter; any other number falls to the
	 * default branch and no response is written.
	 */
	private static final int ACTION_DOWN=0;
	private static final int ACTION_UPLOAD_PREPARE=1;
	private static final int ACTION_DOUPLOAD=2;
	private static final int ACTION_MANUALLYMERGE=18;
	
	@RequestMapping("/servlet")
	@ResponseBody
	protected void service(HttpServletRequest req,  HttpServletResponse resp)  throws ServletException, IOException {
		Logger.info(1);
		// Hands this controller's record manager to the upload service before every dispatch, so
		// the service always holds prm.
		up.setPm(prm);
		Logger.info(2);
		String action = req.getParameter("action");
		Logger.info(3);
		// A missing or non-numeric action makes parseInt throw NumberFormatException, which
		// escapes service.
		int ia = Integer.parseInt(action);
		switch(ia) {
			case ACTION_DOWN:
				resumableDownload(req,resp);
				break;
			case ACTION_UPLOAD_PREPARE:
				Logger.info(4);
				// The listings before and after each step only write the main path's contents to
				// the log; they never change the reply.
				printLocalFiles();
				uploadPrepare(req,resp);
				Logger.info(4.1);
				printLocalFiles();
				break;
			case ACTION_DOUPLOAD:
				Logger.info(5);
				printLocalFiles();
				resumableUpload(req,resp);
				Logger.info(5.1);
				printLocalFiles();
				break;
			case ACTION_MANUALLYMERGE:
				Logger.info("before merge");
				printLocalFiles();
				callMerge(req,resp);
				Logger.info("after merge");
				printLocalFiles();
				break;
			default:break;
		}
	}
	
	private void callMerge(HttpServletRequest req, HttpServletResponse resp) {
		// -1 is the area used when the body carries no area attribute; it is passed unchanged to
		// Consts.getAreaRoot.
		byte area = -1;
		//提取参数
		ObjectInputStream ois = null;
		try{
			ois = openRequestStream(req);
				Object o = null;
				try {
					// readObject fails both on a class refused by openRequestStream and on a
					// broken stream; either way the method returns without writing any reply.
					o = ois.readObject();
				} catch (Exception e) {
					// An exception class name containing clientabort, compared case-insensitively,
					// marks a client that disconnected mid-request.
					if(e.getClass().getName().toLowerCase().indexOf("clientabort")>=0){
						Logger.info("client stopped");
						return;
					}else{
						Logger.info(e);
						return;
					}
				}
				ServerAsk ask = (ServerAsk) o;
				Object b = ask.getAttr("area");
				if(b!=null){
					// An area attribute that is not a Byte throws ClassCastException, which the
					// outer catch answers with a 300 error reply.
					area = (Byte) ask.getAttr("area");
				}
		}catch (Exception e) {
			Logger.info(e);
			ReplyUtil.replyErrorJson(resp, 300, "error", e);
			return;
		}
		
		
		String path_file = req.getParameter("file");
		String key = path_file;
		MultiPartMergeTask t = null;
		//提取parts
		String count_s = req.getParameter("count");
		// count is parsed outside any try, so a missing or non-numeric value throws
		// NumberFormatException out of callMerge.
		int count = Integer.parseInt(count_s);
		String areaRoot = Consts.getAreaRoot(area);
		// The key is appended to the root with no separator added, so the joined string is exactly
		// the root followed by the key.
		String absPath = areaRoot + key;
		// Keys whose canonical form leaves the area root, for example through ../ segments, are
		// refused before any merge work starts.
		if (!isUnderRoot(areaRoot, absPath)) {
			ReplyUtil.replyErrorJson(resp, 300, "error", new IOException("invalid file path"));
			return;
		}
		//自建合并任务
		t = new MultiPartMergeTask(null, path_file, count);
		// Parts recorded under this key by earlier part uploads; the same key is removed from the
		// monitor only after a successful merge.
		Map<Integer, Part> list = MultiPartUploadMonitor.getList(key);
		t.setAbsFilePath(absPath);
		t.setParts(list);
		// The merge runs synchronously on the request thread through merge(), with no
		// continuation, unzip or store upload afterwards.
		t.setIsContinue(false);
		t.setNeedUnzip(false);
		t.setNeedUploadStore(false);
		//线程直接run
		t.merge();
		// On failure only the task's error is sent back, and the parts stay registered under the
		// key.
		if( t.getError()!=null ){
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("merge_ok", false);
			values.put("e", false);
			ReplyUtil.replyErrorJson(resp, 300, "error", t.getError());
		}else{
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("merge_ok", true);
			// The success reply carries merge_ok=true, and the cache entry is dropped only after
			// that reply is written.
			ReplyUtil.commonReply(resp, values);
			//移除内存缓存
			MultiPartUploadMonitor.remove(key);
		}
	}

	/*文件下载*/
	PartRecordManager prm = new PartRecordManager();
	/**
	 * Unlike the other actions, this one takes area from a query parameter rather than the body;
	 * paramstr goes unchanged to the download service, which writes the response.
	 */
	public void resumableDownload(HttpServletRequest req, HttpServletResponse res){
		String paramstr = req.getParameter("paramstr");
		Logger.info(paramstr);
		byte area = -1;
		String b = req.getParameter("area");
		Logger.info(b);
		if (b != null) {
			// parseByte runs before the try, so a non-numeric area or one outside -128..127 throws
			// NumberFormatException to the caller.
			area = Byte.parseByte(b);
		}
		try {
			down.download(paramstr, area, res);
		} catch (Exception e) {
			// Download errors never produce an error reply here; they are only logged, and client
			// aborts are told apart only by class name.
			if(e.getClass().getName().toLowerCase().indexOf("clientabort")>=0){
				Logger.info("client stoped");
			}else{
				Logger.info(e);
			}
		}
	}


	/**
	 * Takes paramstr from the query and area from the serialized body, then lets the upload
	 * service write the prepare answer.
	 */
	public void uploadPrepare(HttpServletRequest req, HttpServletResponse res) {
		String paramstr = req.getParameter("paramstr");
		//提取参数
		ObjectInputStream ois = null;
		byte area = -1;
		try{
			ois = openRequestStream(req);
				Object o = null;
				try {
					o = ois.readObject();
				} catch (Exception e) {
					if(e.getClass().getName().toLowerCase().indexOf("clientabort")>=0){
						Logger.info("client stoped");
						return;
					}else{
						Logger.info(e);
						return;
					}
				}
				ServerAsk ask = (ServerAsk) o;
				Object b = ask.getAttr("area");
				if(b!=null){
					area = (Byte) ask.getAttr("area");
				}
		}catch (Exception e) {
			 ReplyUtil.replyErrorJson(res, 300, "error", e);
		}
		
		up.info( paramstr, area,res,req);
	}
	
	
	/**
	 * Expects a ServerAsk with data, partid, totalparts, hash, path_file and userid; a missing or
	 * mistyped attribute throws and is answered with a 300 error reply.
	 */
	public void resumableUpload(HttpServletRequest req, HttpServletResponse res) {
		//提取参数
			ObjectInputStream ois = null;
			try{
				ois = openRequestStream(req);
					Object o = null;
					try {
						o = ois.readObject();
					} catch (Exception e) {
						if(e.getClass().getName().toLowerCase().indexOf("clientabort")>=0){
							Logger.info("client stoped");
							return;
						}else{
						    Logger.info(e);
						return;
						}
					}
					ServerAsk ask = (ServerAsk) o;
					// data must arrive as byte[], which isAcceptedClass admits as the one-letter
					// array class [B.
					byte[] bs = (byte[]) ask.getAttr("data");
					// partid arrives as a Long and is narrowed to int.
					int partid = ((Long) ask.getAttr("partid")).intValue();
					// Casting Object to int unboxes through Integer, so totalparts must arrive as
					// an Integer, not as a Long like partid.
					int totalparts = (int) ask.getAttr("totalparts");;
					// toString on a missing attribute throws NullPointerException, which the catch
					// below turns into an error reply.
					String hash=ask.getAttr("hash").toString();
					String path_file=ask.getAttr("path_file").toString();
					String userid=ask.getAttr("userid").toString();
					
		 up.upload(bs,partid,hash,path_file,totalparts,userid,res);
			}catch (Exception e) {
				e.printStackTrace();
				ReplyUtil.replyErrorJson(res, 300, "error", e);
			}
	}
	
	
	/**
	 * Creating the ObjectInputStream reads the stream header at once, so an empty or
	 * non-serialized body already fails here with an IOException.
	 */
	private static ObjectInputStream openRequestStream(HttpServletRequest req) throws IOException {
		return new ObjectInputStream(new BufferedInputStream(req.getInputStream())) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Every class descriptor in the incoming object graph, nested field types
				// included, passes this check before the class is loaded.
				if (!isAcceptedClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "class not accepted");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				// Dynamic proxy descriptors are refused whatever interfaces they list.
				throw new InvalidClassException("proxy class not accepted");
			}
		};
	}

	/**
	 * Canonical paths resolve .. segments and symbolic links before the comparison; a failure to
	 * canonicalize counts as outside the root.
	 */
	private static boolean isUnderRoot(String root, String path) {
		try {
			String r = new File(root).getCanonicalPath();
			String p = new File(path).getCanonicalPath();
			// Comparing against root plus separator keeps a sibling such as /data/area2 from
			// matching root /data/area, and the length check refuses the root itself.
			String prefix = r.endsWith(File.separator) ? r : r + File.separator;
			return p.startsWith(prefix) && p.length() > prefix.length();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Example: [[B strips to B, a single primitive letter, and is accepted; [Lcom.quatafen.X;
	 * unwraps to com.quatafen.X and passes; [Lorg.Y; unwraps to org.Y and fails the prefix test.
	 */
	private static boolean isAcceptedClass(String name) {
		String n = name;
		boolean array = false;
		while (n.startsWith("[")) {
			n = n.substring(1);
			array = true;
		}
		if (array) {
			if (n.length() == 1)
				return true;
			if (n.startsWith("L") && n.endsWith(";"))
				n = n.substring(1, n.length() - 1);
		}
		return n.startsWith("java.") || n.startsWith("com.quatafen.");
	}
	
	//日志辅助方法
	public static void printLocalFiles(){
		// Only the main path is listed; the big-file temp path is logged but not listed. When
		// list() returns null because main is not a readable directory, 0 is logged.
		String main = Env.getMainPath();
		String path = Consts.getBigfileTemp();
		Logger.info("path1 : "+main);
		Logger.info("path2 : "+path);
		File mf = new File(main);
		String[] list = mf.list();
		if(list!=null){
			for(String f : list){
				Logger.info(f);
			}
		}
		if(list!=null)
			Logger.info("now size is "+list.length);
		else
			Logger.info(0);
	}
	
	
	
}
