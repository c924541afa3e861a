/*
 * Loads cell-set programs and runs them. A program is read from a local path, trying the splx, dfx
 * and spl extensions when none is given, or it is downloaded from a store into a local file and
 * parsed by its file ending. executeSpl binds positional arguments to the program's declared
 * parameters through prepareParams and runs it while holding DmManager's working flag.
 * executeSpl_qvmexec instead logs in through the Qva's URL with actXlogin, which yields a token
 * and a VM URL, and runs the script remotely through a QvsObject.
 */
package com.quatafen.maintain;

import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.Logger;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.JobSpace;
import com.quatafen.dm.JobSpaceManager;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.server.QVS;
import com.quatafen.ecloud.server.Qva;
import com.quatafen.ecloud.util.DesUtil;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.ecloud.util.URLUtils;
import com.quatafen.ecloud.util.Util;
import com.quatafen.expression.Expression;
import com.quatafen.lib.acloud.function.QvsObject;
import com.quatafen.lib.acloud.function.QvsSession;
import com.quatafen.util.CellSetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.PublicKey;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * spl文件的工具类。
 * 
 */
public class DMSplFileUtil {

	/* 判断文件是否没有扩展名 */
	private static boolean isFileNoExtension(String name) {
		if (name.lastIndexOf(".") == -1)
			return true;
		else {
			String extension = "";
			extension = name.substring(name.lastIndexOf("."));
			if (extension.length() == 0)
				return true;
			else
				return false;
		}
	}

	/**
	 * 将本地spl文件转换成执行对象集。
	 * 
	 * @param absFile
	 *            本地spl文件。
	 * @param auto
	 *            自动，是否自动添加已知的扩展名
	 * @return 返回可以执行的spl文件的执行对象。
	 */
	public static PgmCellSet toCellSet_local(String absFile, boolean auto) throws Exception {
		// The check looks at the whole path, so auto applies only when there is no dot anywhere in
		// it; "run.d/job" is read exactly as given.
		boolean fileNoExtension = isFileNoExtension(absFile);
		if (!fileNoExtension && auto) {
			auto = false;
		}
		// Tries absFile.splx, then .dfx, then .spl, and returns the first that reads to a non-null
		// cell set; each attempt is a non-auto call whose exceptions are swallowed so the next
		// ending is tried. For "/x/job" that is "/x/job.splx", "/x/job.dfx", "/x/job.spl".
		if (auto) {
			try {
				String temp = new StringBuilder(absFile).append(".").append("splx").toString();
				PgmCellSet toCellSet = toCellSet_local(temp, false);
				if (toCellSet != null) {
					return toCellSet;
				}
				else {
					Logger.info(new StringBuilder("auto get file").append(temp).append("return null").toString());
				}
			} catch (Exception e) {
			}
			try {
				String temp = new StringBuilder(absFile).append(".").append("dfx").toString();
				PgmCellSet toCellSet = toCellSet_local(temp, false);
				if (toCellSet != null) {
					return toCellSet;
				}
				else {
					Logger.info(new StringBuilder("auto get file").append(temp).append("return null").toString());
				}
			} catch (Exception e) {
			}
			try {
				String temp = new StringBuilder(absFile).append(".").append("spl").toString();
				PgmCellSet toCellSet = toCellSet_local(temp, false);
				if (toCellSet != null) {
					return toCellSet;
				}
				else {
					Logger.info(new StringBuilder("auto get file").append(temp).append("return null").toString());
				}
			} catch (Exception e) {
			}
			Logger.info(new StringBuilder(absFile).append(" get failed1").toString());
			// When all three endings fail, the result is null rather than an exception.
			return null;
		}
		// A relative path is resolved against the working directory before reading; read errors
		// propagate to the caller.
		PgmCellSet cellSet2 = toCellSet2(new File(absFile).getAbsolutePath());
		if (cellSet2 == null)
			Logger.info(new StringBuilder(absFile).append(" get failed2").toString());
		return cellSet2;
	}

	public static PgmCellSet toCellSet2(String absoluteFile) throws Exception {
		FileObject fileObject = new FileObject(absoluteFile);
		PgmCellSet pcs = fileObject.readPgmCellSet();
		return pcs;
	}

	/**
	 * 将远程spl文件转换成执行对象集，并且执行它。
	 * 
	 * @param splFile
	 *            远程服务器上的spl文件。
	 * @param sp
	 *            存储服务的回话对象。
	 * @param so
	 *            从服务器文件存储上下文
	 * @return 返回spl文件运行后得到的对象。
	 * @throws Exception
	 *             当执行spl过程中发生的异常。
	 */
	public static Object executeSpl_remote(String splFile, ArrayList<Object> paraml, StoreProvider sp, StoreOption so) throws Exception {
		// Each run gets a fresh Context, and executeSpl fills its parameter list and job space.
		Context ctx = new Context();
		PgmCellSet cs = toCellSet_remote(sp, so, splFile);
		return executeSpl(cs, ctx, paraml);
	}

	/**
	 * 将本地或远程spl文件转换成执行对象集。
	 * 
	 * @param storeProvider
	 *            存储服务的回话对象。
	 * @param config
	 *            从服务器文件存储上下文。
	 * @param splFile
	 *            spl文件。
	 * @return 返回可以执行的spl文件的执行对象。
	 */
	public static PgmCellSet toCellSet_remote(StoreProvider storeProvider, StoreOption config, String splFile) throws Exception {

		InputStream stGetInputStream = null;
		PgmCellSet pcs = null;
		try {
			// A null store option means the file is read from the local disk, with no extension
			// guessing.
			if (config == null) {
				// 本地运行模式
				pcs = toCellSet_local(splFile, false);
			} else {
				stGetInputStream = storeGetInputStream(storeProvider, config, splFile);
				// The format is picked from the path's ending: "spl" is read as text through
				// AppUtil, and "splx" or "dfx" through CellSetUtil.
				if (splFile.toLowerCase().endsWith("spl")) {
					pcs = AppUtil.readSPL(stGetInputStream);
				} else if (splFile.toLowerCase().endsWith("splx") || splFile.toLowerCase().endsWith("dfx")) {
					pcs = CellSetUtil.readPgmCellSet(stGetInputStream);
				} else {
					// With no known ending, the file is first parsed as spl text; if that throws,
					// the partly read stream is closed and the file is downloaded again so it can
					// be read as a cell set from the start.
					boolean isSPLFILE = true;
					try {
						pcs = AppUtil.readSPL(stGetInputStream);
					} catch (Exception e) {
						isSPLFILE = false;
					}
					if (isSPLFILE == false) {
						stGetInputStream.close();
						stGetInputStream = storeGetInputStream(storeProvider, config, splFile);
						pcs = CellSetUtil.readPgmCellSet(stGetInputStream);
					}
				}
			}
		} finally {
			// Closes whichever stream is current, including the second one opened on retry.
			if (stGetInputStream != null)
				try {
					stGetInputStream.close();
				} catch (Exception e) {
				}
		}

		// The program is named after the last path component, e.g. "job.splx" for "dir/job.splx".
		pcs.setName(new File(splFile).getName());
		return pcs;
	}

	/** get input stream from given file */
	public static InputStream storeGetInputStream(StoreProvider storeProvider, StoreOption storeOption, String storePath) throws Exception {
		// Downloads into a local file whose path ImUtils derives from the store type and path,
		// then opens it; the caller must close the returned stream. A download failure is logged
		// and rethrown as FileNotFoundException naming the store path.
		File fo = new File(ImUtils.getDataOutFullFile(storeOption.getType(), storePath));

		try {
			storeProvider.download(storeOption, storePath, fo, false);
			Logger.info(new StringBuilder("download splx finished:").append(storePath).append(" len:").append(fo.length()).toString());
		} catch (Exception e) {
			Logger.debug(e);
			throw new FileNotFoundException(new StringBuilder("Get file failure:").append(storePath).toString());
		}
		return new FileInputStream(fo);
	}

	/**
	 * 执行本地的spl文件。
	 * 
	 * @param absSplFile
	 *            本地spl文件。
	 * @return 返回Object，文件执行的结果对象。
	 * @throws Exception
	 *             当执行spl过程中发生的异常。
	 */
	public static Object executeSpl(String absSplFile, ArrayList<Object> paraml) throws Exception {
		// The path is used exactly as given, with no extension guessing.
		PgmCellSet cs = toCellSet_local(absSplFile, false);

		Context ctx = new Context();
		return executeSpl(cs, ctx, paraml);
	}

	/** The thread whose run holds the manager's working flag. */
	private static volatile Thread worker;

	/**
	 * Only one cell set runs at a time through the manager's working flag; one that the running
	 * script starts on its own thread (Qopen, Qupdate ...) runs inside that run. A waiting caller
	 * retries every 5 seconds, and an interrupt makes it return null.
	 */
	private static Object executeSpl(PgmCellSet cellSet, Context ctx, ArrayList<Object> paraml) {
		// Parameters are bound before the working flag is sought, so a waiting call already has
		// its context prepared.
		if (ctx != null) {
			cellSet.setContext(ctx);

			ParamList preparedParams = prepareParams(paraml, cellSet.getParamList());
			ctx.setParamList(preparedParams);
		}

		while (true) {
			boolean nested;
			boolean busy;
			synchronized (DmManager.getInstance().DM_CONCURRENT_LOKCER) {
				// The check and the set happen together under DM_CONCURRENT_LOKCER, so two threads
				// cannot both see the manager idle and both take the flag.
				nested = worker == Thread.currentThread();
				busy = !nested && DmManager.getInstance().isWorking();
				if (!busy) {
					DmManager.getInstance().setWorking();
					worker = Thread.currentThread();
				}
			}
			if (busy) {
				try {
					Thread.sleep(5000); // 暂停5秒，每5秒尝试执行一次
				} catch (InterruptedException e) {
					return null;
				}
				continue;
			}
			Logger.info(new StringBuilder("maintain run ").append(cellSet).toString());

			Object execute = null;
			try {

				try {
					// Evaluates tbl in the context only to log it; a failure here is ignored and
					// does not stop the run.
					Object calculate = new Expression("tbl").calculate(ctx);
					Logger.info(new StringBuilder("tbl:").append(calculate).toString());
				} catch (Exception ex) {

				}
				// Each run gets its own job space, named from the current time in milliseconds.
				JobSpace js = JobSpaceManager.getSpace(new StringBuilder("inner_").append(System.currentTimeMillis()).toString());
				ctx.setJobSpace(js);
				try {
					cellSet.execute();
				} catch (Exception e) {
					// A cause whose class name contains "threaddeath", such as
					// java.lang.ThreadDeath, is reported as a cancelled task; any other exception
					// is rethrown unchanged.
					if (e.getCause() != null && e.getCause().getClass().getName().toLowerCase().indexOf("threaddeath") >= 0) {
						throw new RuntimeException("Thread stoped.Task may be canceled.");
					}
					throw e;
				}
				// A single result is returned as itself. With two or more, the first is moved into
				// a Sequence and each later one is appended, so three results give a Sequence of
				// three. No results give null.
				int count = 0;
				Sequence seq_result = new Sequence();
				while (cellSet.hasNextResult()) {
					count = count + 1;
					Object nextResult = cellSet.nextResult();
					if (count == 1) {
						execute = nextResult;
						Logger.info(execute);
					} else {

						if (count == 2) {
							seq_result.add(execute);
						}
						seq_result.add(nextResult);

						// Logs the result just added, found at position count.
						Logger.info(seq_result.get(count));
						execute = seq_result;
					}
				}

				if (execute == null) {
					Logger.info("no result");
				}
				return execute;

			} finally {
				// The working flag is cleared even when execution throws, so waiting callers can
				// proceed; a nested run leaves it to the outer one.
				if (!nested) {
					worker = null;
					DmManager.getInstance().setReady();
				}
			}
		}
	}


	/**
	 * 以输入paramList作为输出paramList的值，合并生成一个paramList。
	 * 
	 * @param input
	 *            输入paramList。
	 * @param srcpl
	 *            输出paramList。
	 * @return 合并后输出paramList。
	 */
	public static ParamList prepareParams(ArrayList<Object> input, ParamList srcpl) {
		// When either list is missing, an empty list is returned, so the declared defaults are not
		// passed on either.
		if (input == null || srcpl == null)
			return new ParamList();

		if (srcpl != null) {
			// Arguments bind by position, and a missing or null argument keeps the parameter's
			// existing value; args [5, null] on parameters (a, b, c) set only a to 5.
			for (int i = 0; i < srcpl.count(); i++) {
				Param param = srcpl.get(i);
				Object value = null;
				if (input.size() > i) {
					if (input.get(i) != null) {
						value = input.get(i);
					}
				}
				if (value != null)
					param.setValue(value);
			}
		}
		// The values are written into srcpl's own parameters before the deep clone is returned, so
		// the cell set's list also keeps the merged values.
		return (ParamList) srcpl.deepClone();
	}

	private static String[] xpwdLogin(Qva qva, int wt_int, int lt_int) {
		try {
			String[] objs = new String[2];
			try {
				// Any login failure is logged and turned into null, so callers test for null
				// instead of catching.
				objs = actXlogin(QVS.getUrl(), qva, 120, 120);
			} catch (Exception e1) {
				Logger.info(e1);
				return null;
			}
			return objs;
		} catch (Exception e) {
			Logger.debug(e);
			return null;
		}
	}

	public static Object executeSpl_qvmexec(Qva qva, String splFile, Sequence p) {
		String[] objs = null;
		objs = xpwdLogin(qva, 30, 120);
		if (objs == null)
			return null;
		// actXlogin fills slot 0 with the session token and slot 1 with the VM URL.
		String token = objs[0];
		String qvm = objs[1];
		QvsSession session = new QvsSession(token, qvm, 120, null);
		QvsObject qobj = new QvsObject(session, "", new Context());

		Object r = null;
		try {
			// With a remote store option configured, the manager's spl path is put in front of the
			// name, e.g. "s/" and "job.splx" give "s/job.splx"; otherwise the name is passed
			// unchanged.
			boolean isRemote = DmManager.getInstance().getRemoteStore() != null && DmManager.getInstance().getRemoteStore().getStoreOption() != null;
			if (isRemote) {
				r = qobj.exec(new StringBuilder(String.valueOf(DmManager.getInstance().getSplPath())).append(splFile).toString(), "", p, 600);
			} else
				r = qobj.exec(splFile, "", p, 600);
		} catch (Exception e) {
			// Execution errors are only logged, so a failed run and a null result both return
			// null; the session object is closed in every case.
			Logger.debug(e);
		} finally {
			qobj.close();
		}

		return r;
	}

	private static String[] actXlogin(String qvsurl, Qva qva, Integer wt, Integer lt) throws Exception {
		String url = new StringBuilder(String.valueOf(qva.getUrl())).append("/qva").toString();
		String[] o = new String[2];
		String token;
		String vmurl;
		while (true) {
			// Loops until login succeeds or throws. A missing public key is fetched from
			// url?action=pubkey, and a reply carrying newkey replaces the stored key and retries
			// the login with it.
			PublicKey pubkey = qva.getPublicKey();
			if (pubkey == null) {
				String pkey = URLUtils.readUrl(new StringBuilder(url).append("?action=pubkey").toString());
				qva.setPublicKey(pkey);
				pubkey = qva.getPublicKey();
			}
			// User and password are encrypted with the public key, while wt and lt are sent as
			// plain numbers; wt, in seconds, also sets the post timeout (wt * 1000 ms).
			String params = new StringBuilder("action=xpwdLogin&user=").append(Util.encrypt(pubkey, qva.getUser())).append("&xpwd=")
					.append(Util.encrypt(pubkey, qva.getPassword())).append("&wt=").append(wt).append("&lt=").append(lt).toString();

			long t;
			Logger.info(new StringBuilder(url).append(" start").toString());
			t = System.currentTimeMillis();

			// connect QVS
			String res = URLUtils.postUrl(url, params, "UTF-8", wt * 1000);

			Logger.info(new StringBuilder(String.valueOf(System.currentTimeMillis() - t)).append(" ms").toString());
			JSONObject resjo = new JSONObject(res);
			if (resjo.has("error")) {
				throw new Exception(resjo.getString("error"));
			}
			// 服务端更换了公钥，用新公钥重新登录
			if (resjo.has("newkey")) {
				qva.setPublicKey(resjo.getString("newkey"));
				pubkey = qva.getPublicKey();
				Logger.info("QVA send new public key to QVS");
				continue;
			}
			token = resjo.getString("token");
			vmurl = resjo.getString("vmurl");

			o[0] = token;
			o[1] = vmurl;
			break;
		}
		// After login, the VM hands out a DES key for the token. verify, the store option and the
		// service URL are encrypted with that key and posted to setStoreOption together with the
		// local public key.
		String qvmurl = new StringBuilder(vmurl).append("/env/getSecretKey?token=").append(token).toString();
		String deskey = URLUtils.readUrl(qvmurl);
		qvmurl = new StringBuilder(vmurl).append("/env/setStoreOption").toString();
		String option = "{}";
		// Any failure while reading the store option, including a null option, falls back to the
		// empty JSON object "{}".
		try {
			option = qva.getStoreOption().getJson().toString();
		} catch (Throwable t) {
		}
		String args = new StringBuilder("token=").append(token).append("&verify=").append(DesUtil.encrypt(qva.getVerify(), deskey)).append("&type=").append(qva.getStoreType())
				.append("&option=").append(DesUtil.encrypt(option, deskey)).append("&qvsurl=").append(DesUtil.encrypt(qvsurl, deskey)).append("&pubkey=")
				.append(QVS.getKeyManager().getCurrent().encodePublicKey()).toString();

		String res = URLUtils.postUrl(qvmurl, args, "UTF-8", wt * 1000);
		JSONObject resjo = new JSONObject(res);
		// An error in this second reply fails the whole call, even though a token was already
		// obtained.
		if (resjo.has("error")) {
			throw new Exception(resjo.getString("error"));
		}

		return o;
	}
}
