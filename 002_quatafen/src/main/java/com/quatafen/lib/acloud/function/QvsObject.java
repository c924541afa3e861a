/*
 * Wraps a QvsSession as a context resource for working with a remote qvm over HTTP. exec submits a
 * script and, unless run asynchronously, fetches its result by the returned task sequence. The
 * upload and download methods move whole files or partitions through the resumable servlet at the
 * session's qvm url. Option letters given at construction switch session flags. close notifies the
 * server once and drops the session, after which every call through getSession throws.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.IFile;
import com.quatafen.dm.IResource;
import com.quatafen.dm.LocalFile;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.ide.ResumableDownload;
import com.quatafen.ecloud.ide.ResumableUpload;
import com.quatafen.ide.custom.server.ServerAsk;
import com.quatafen.ide.custom.server.ServerReply;
import com.quatafen.resources.EngineMessage;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QvsObject implements IResource {
	/**
	 * Set to null by close; getSession then throws "session closed".
	 */
	private QvsSession session = null;
	/**
	 * Makes close act once; a second call only logs.
	 */
	private boolean canClose = true;
	private String connectOpt;

	/**
	 * Letter e turns on error mode, r asks the qvm to clear its cache on close, and n turns off
	 * spot use; letters can combine, as "er". Registering with ctx lets the context close this
	 * resource.
	 */
	public QvsObject(QvsSession session, String opt, Context ctx) {
		this.session = session;
		this.connectOpt = opt;
		if (connectOpt != null) {
			if (connectOpt.indexOf('e') != -1) {
				getSession().setErrorMode(true);
			}
			if (connectOpt.indexOf('r') != -1) {
				getSession().setClearQvmCache(true);
			}
			if (connectOpt.indexOf('n') != -1) {
				getSession().setUseSpot(false);
			}
		}
		// 把这个连接加入到当前的资源栈，最后会自动clear
		ctx.addResource(this);
	}

	/**
	 * Same option handling, but the object is not added to the context's resources, so the caller
	 * must close it.
	 */
	public QvsObject(QvsSession session, String opt, Context ctx, boolean local) {
		this.session = session;
		this.connectOpt = opt;

		if (connectOpt != null) {
			if (connectOpt.indexOf('e') != -1) {
				getSession().setErrorMode(true);
			}
			if (connectOpt.indexOf('r') != -1) {
				getSession().setClearQvmCache(true);
			}
			if (connectOpt.indexOf('n') != -1) {
				getSession().setUseSpot(false);
			}
		}
	}

	@Override
	public void close() {
		if (canClose) {
			String token = getSession().getToken();
			System.out.println("qvs close");
			String qvmurl = getSession().getQvmurl();
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", token);
				map.put("action", "close");
				map.put("clearCache", getSession().isClearQvmCache() + "");

				String c = "/task/close";
				if (!session.qvsIsQvmMode()) {
					JSONObject jsonObject = HttpUtil.access(qvmurl + c, map);
					String parseError = HttpUtil.parseError(jsonObject);
					if (getSession().isRegisterCause() && !"ok".equals(parseError)) {
						throw new RuntimeException(parseError);
					}
				} else {
					c = "/asqvm";
				}
			} catch (Exception e) {
				Logger.debug(e);
			}
			getSession().close();
			session = null;
		} else {
			Logger.debug("connection has closed");
		}
		canClose = false;
	}

	/**
	 * Runs in two steps: an exec request queues the script and returns JSON holding taskSeq, then
	 * a customExec request waits for that task's result.
	 */
	public Object exec(String splx, String option, Sequence params, Integer timeout) throws Exception {
		String token = getSession().getToken();
		// 得到最后执行再返回结果
		String qvmurl = getSession().getQvmurl();

		ServerReply qvmQueryResult = null;
		try {
			String c = "/splx/exec";
			if (session.qvsIsQvmMode()) {
				c = "/asqvm";
			}
			Logger.debug("exec goes to:" + qvmurl);
			ServerAsk serverAsk = new ServerAsk();
			serverAsk.setAttr("splx", splx);
			serverAsk.setAttr("token", token);
			if (params != null) {
				serverAsk.setAttr("params", params);
			}
			serverAsk.setAttr("opt", option);
			serverAsk.setAttr("action", "exec");
			if (timeout != null) {
				serverAsk.setAttr("timeout", timeout);
			} else {
				// A null timeout defaults to 30 seconds, reused for the second request's wait: 30
				// * 1000 = 30000 ms.
				timeout = 30; // default
				serverAsk.setAttr("timeout", timeout);
			}
			// This first request passes 0 as its wait value.
			ServerReply askForReply = ComputeEnv.instance().askForReply(qvmurl + c, serverAsk, 0);

			Throwable error = askForReply.getThrowable();
			if (error != null) {
				throw new RuntimeException(error);
			}
			Object result = askForReply.getAttr("result");
			String qvmAddTaskResult = (String) result;

			// 调用qvm的customExec，按taskSeq获取执行结果
			boolean async = false;
			// Option r submits only and returns null without fetching a result.
			if (option != null && option.indexOf('r') != -1)
				async = true;
			if (async) {
				Logger.info("task arranged");
				return null;
			}
			JSONObject jo = new JSONObject(qvmAddTaskResult);
			String taskSeq = jo.getString("taskSeq");
			c = "/splx/customExec";
			if (session.qvsIsQvmMode()) {
				c = "/asqvm";
			}

			serverAsk = new ServerAsk();
			serverAsk.setAttr("token", token);
			serverAsk.setAttr("taskSeq", taskSeq);
			serverAsk.setAttr("action", "customExec");
			serverAsk.setAttr("timeout", timeout);
			// The customExec values are sent both as ask attributes and in the query string.
			qvmurl = qvmurl + c + "?token=" + token + "&taskSeq=" + taskSeq + "&action=" + "customExec" + "&timeout="
					+ timeout;
			int timeout2 = (int) timeout;
			try {
				qvmQueryResult = ComputeEnv.instance().askForReply(qvmurl, serverAsk, timeout2 * 1000);
			} catch (Exception te) {
				Logger.info("qvm server connect error--", te);
				// Exceptions whose class name contains "timeout" get extra logging; all are
				// rethrown.
				if (te.getClass().getName().toLowerCase().indexOf("timeout") >= 0) {
					Logger.info("timeout");
					Logger.info(te.getClass().getName() + " " + qvmurl);
				}
				throw te;
			}
			if (qvmQueryResult != null && qvmQueryResult.getThrowable() != null) {
				throw new RuntimeException("qvm server exec error--", qvmQueryResult.getThrowable());
			}
			if (qvmQueryResult != null) {
				Logger.info(qvmQueryResult.toString());
			}

		} catch (Throwable e) {
			Logger.debug(e);
			// In error mode any failure is returned as an error message object instead of thrown.
			if (getSession().isRegisterCause()) {
				return HttpUtil.errorMsg(new Exception(e));
			} else {
				throw e;
			}
		} finally {
			// 选项包含"x"且不包含"r"时，执行完毕关闭连接
			if (option != null) {
				// Option x without r closes this connection after the call, whether it succeeded
				// or failed.
				if ((option.indexOf("x") != -1) && (option.indexOf("r") == -1)) {
					close();
				}
			}
		}

		if (qvmQueryResult == null) {
			Logger.info("qvm result reply null");
			return null;
		} else {
			return qvmQueryResult.getAttr("result");
		}

	}

	@SuppressWarnings("unused")
	protected void download(String path, String local, Object partObj) {
		FileObject fileObject = new FileObject(path);
		FileObject localObject = new FileObject(local == null ? path : local); // the file written
		if (partObj instanceof Sequence) {
			Sequence partSeq = (Sequence) partObj;
			int[] parts = partSeq.toIntArray();
			boolean result = true;
			for (int part : parts) {
				// A part of zero or less sets no partition.
				if (part > 0) {
					fileObject.setPartition(part);
					localObject.setPartition(part);
				}
				IFile file = fileObject.getFile();
				// Assumes the file resolves to a LocalFile; anything else fails the cast.
				LocalFile lf = (LocalFile) file;
				download(path, lf, localObject);
			}

			if (!result) {
				throw new RuntimeException("");
			}

		} else if (partObj instanceof Number) {
			int part = ((Number) partObj).intValue();
			// A Number of zero or less downloads nothing.
			if (part > 0) {
				fileObject.setPartition(part);
				localObject.setPartition(part);

				IFile file = fileObject.getFile();
				LocalFile lf = (LocalFile) file;

				download(path, lf, localObject);
			}

		} else if (partObj == null) {
			IFile file = fileObject.getFile();
			LocalFile lf = (LocalFile) file;
			download(path, lf, localObject);

		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException("movefile" + mm.getMessage("function.invalidParam"));

		}

	}

	protected void download(String path, LocalFile lf, FileObject local) {

		// Called for its checks alone: it throws if the session is closed or expired.
		getSession().getToken();
		// The servlet address is set statically on ResumableDownload before each download.
		ResumableDownload.setUrl(getSession().getQvmurl() + "/resumable/servlet"); // 设置文件服务器的地址
		ResumableDownload d = new ResumableDownload();

		try {
			File destFile = lf.file();

			String dest = ((LocalFile) local.getFile()).file().getAbsolutePath();
			// The remote path is the directory part of path plus the name of lf (path's own file,
			// of the partition if one is set); the bytes go to local's file. The last backslash is
			// preferred over the last slash.
			int index2 = path.lastIndexOf('\\');
			index2 = index2 == -1 ? path.lastIndexOf('/') : index2;
			String relPath = null;
			if (index2 == -1) {
				// 如果直接进行文件操作,文件名和路径名应该结合起来
				relPath = destFile.getName(); // 相对路径
			} else {
				// For example, path "dir/t.btx" with lf named "t.btx" gives "dir/t.btx".
				relPath = path.substring(0, index2 + 1) + destFile.getName(); // 相对路径
			}

			Logger.debug("Download file from storepath " + relPath + " to " + dest);
			// IO errors are rethrown unchecked, so a failed download does not return normally.
			d.down(relPath, dest, (byte) 1, (byte) 2); // 从文件服务器download文件
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

	@SuppressWarnings("unused")
	protected void upload(String path, Object partObj) {
		FileObject fileObject = new FileObject(path);
		if (partObj instanceof Sequence) {
			Sequence partSeq = (Sequence) partObj;
			int[] parts = partSeq.toIntArray();
			boolean result = true;
			for (int part : parts) {
				if (part > 0) fileObject.setPartition(part);
				IFile file = fileObject.getFile();
				LocalFile lf = (LocalFile) file;
				if (!fileObject.isExists()) {
					System.out.println("local file not found");
					System.out.println(lf.file().getAbsoluteFile());
					throw new RuntimeException("local file not found");
				}
				upload(path, fileObject);
			}

			if (!result) {
				throw new RuntimeException("");
			}

		} else if (partObj instanceof Number) {
			int part = ((Number) partObj).intValue();
			if (part > 0) {
				fileObject.setPartition(part);
				IFile file = fileObject.getFile();
				LocalFile lf = (LocalFile) file;

				if (fileObject.isExists()) {
					upload(path, fileObject);
				} else {
					System.out.println("local file not found");
					System.out.println(lf.file().getAbsoluteFile());
				}
			}
		} else if (partObj == null) {
			upload(path, fileObject);
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException("movefile" + mm.getMessage("function.invalidParam"));
		}
	}

	private void upload(String path, FileObject fileObject) {
		// Checks the session is open and unexpired before uploading.
		getSession().getToken();
		ResumableUpload.setInfoUrl(getSession().getQvmurl() + "/resumable/servlet"); // 设置文件服务器的地址
		ResumableUpload u = new ResumableUpload();

		if (fileObject.isExists()) {
			IFile file = fileObject.getFile();
			LocalFile lf = (LocalFile) file;

			File destFile = lf.file();
			String dest = destFile.getAbsolutePath();
			int index2 = path.lastIndexOf('\\');
			index2 = index2 == -1 ? path.lastIndexOf('/') : index2;
			String relPath = null;
			// With no separator in path the remote path is just the local file name.
			if (index2 == -1) {
				// 如果直接进行文件操作,文件名和路径名应该结合起来
				relPath = destFile.getName(); // 相对路径
			} else {
				relPath = path.substring(0, index2 + 1) + destFile.getName(); // 相对路径
			}
			Logger.debug("Upload file from " + dest + " to storepath " + relPath);
			u.upload(dest, relPath, getSession().getToken(), (byte) 2); // 上传文件到文件服务器
		} else {
			IFile file = fileObject.getFile();
			LocalFile lf = (LocalFile) file;
			System.out.println(lf.file().getAbsoluteFile());
			throw new RuntimeException("local file not found");
		}

	}

	/**
	 * Every session access goes through here, so use after close fails fast.
	 */
	private QvsSession getSession() {
		if (session == null) {
			throw new RuntimeException("session closed");
		} else {
			return session;
		}
	}

	@Override
	public String toString() {
		boolean closed = session == null || session.isClosed();
		String url = null;
		if (session != null) {
			url = session.getQvmurl();
		}

		// 返回json格式的连接状态
		return "{\"connected\":\"" + (closed ? "no" : "ok") + "\",\"qvmurl\":\"" + url + "\"}";
	}

}
