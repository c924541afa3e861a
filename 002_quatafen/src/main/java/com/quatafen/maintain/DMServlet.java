/*
 * Serves HTTP maintenance requests for DM table definitions, all held by the shared DmManager
 * singleton. init runs once before any request. It builds a RemoteStore from the first Qva verify
 * record when there is one, reads path settings from /WEB-INF/dmSystem.properties, prefixes them
 * with the home bucket, creates those directories under Env.getMainPath() and then synchronizes
 * all DM configs. service dispatches on the "action" parameter to read or write a DM config,
 * report system paths, add, modify, delete, start or stop a table, or run splx scripts, either
 * through the Qva url or locally through the manager. preAddCheck turns request parameters into
 * the right DM subclass, and add saves it, rebuilds it from its config file and starts it.
 */
package com.quatafen.maintain;

import com.ibm.icu.util.Calendar;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Env;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.server.QVS;
import com.quatafen.ecloud.server.QVSConfig;
import com.quatafen.ecloud.server.Qva;
import com.quatafen.ecloud.server.QvaManager;
import com.quatafen.ecloud.util.InitialUtil;
import com.quatafen.ecloud.vm.common.ShutDownListener;
import com.quatafen.ecloud.vm.config.Consts;
import com.quatafen.ide.custom.server.ServerReply;
import com.quatafen.maintain.dm.DM;
import com.quatafen.maintain.dm.PeriodHugeDM;
import com.quatafen.maintain.dm.PeriodLittleDM;
import com.quatafen.maintain.dm.PeriodMediumDM;
import com.quatafen.maintain.dm.RealtimeAppendDM;
import com.quatafen.maintain.dm.RealtimeAppendMemDM;
import com.quatafen.maintain.dm.RealtimeUpdateDM;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Every request shares one DmManager instance, so the paths and remote store that init sets are
 * what service and the helper methods read later.
 */
public class DMServlet extends HttpServlet {

	/**
	 * Values of the "action" request parameter; service compares the parameter with each of them
	 * using equals.
	 */
	private static final String ACTION_GETMETAINFO = "getDMConfig";
	private static final String ACTION_SETMETAINFO = "setDMConfig";
	private static final String ACTION_GETSYSTEMCONFIG = "getSystemConfig";

	private static final String ACTION_GETTYPE = "getDMType";
	private static final String ACTION_ADD = "add";
	private static final String ACTION_DELETE = "delete";
	private static final String ACTION_MODIFY = "modify";
	private static final String ACTION_START = "start";
	private static final String ACTION_STOP = "stop";
	private static final String ACTION_MANUALLY_2MERGE = "manuallymerge2";
	private static final String ACTION_MANUALLY_4MERGE = "manuallymerge4";
	private static final String ACTION_SETOLD = "setOld";
	private static final String ACTION_SYNCDMCONFIGS = "syncAllDm";

	/**
	 * Actions that run the start, init and hotStart splx scripts.
	 */
	private static final String ACTION2_DOSTART = "dostart";
	private static final String ACTION2_DOINIT = "doinit";
	private static final String ACTION2_HOTSTART = "hotstart";
	private static final Object ACTION2_EXEC = "exec";

	/**
	 * Singleton manager; init must set its paths before service, checkTableName or add resolve
	 * anything against them.
	 */
	private DmManager manager = DmManager.getInstance();

	/**
	 * A failure while setting up the remote store is only logged, so the servlet still starts
	 * without one, while an error parsing the properties stream stops init by throwing.
	 */
	public void init() throws ServletException {
		Logger.info("*******************init dm servlet");
		Logger.info("Get first verify...");

		try {

			// The first verify record decides remote-store mode; any exception in this block goes
			// to the catch below and leaves the manager without a remote store.
			QvaManager qvaManager = QVS.getQvaManager();
			Qva qva = qvaManager.getFirstVerify();

			Logger.info("Get qva setting");
			if (qva != null) {
				Logger.info("process");
				// rs is handed to the manager even when storeType is blank, and in that case it
				// carries no provider and no cache system.
				RemoteStore rs = new RemoteStore();

				String storeType = qva.getStoreType();
				if (storeType != null && storeType.trim().length() > 0) {

					Logger.info(storeType);
					// Without a provider on the Qva, one is created from storeType and no store
					// option is set; with a provider, both it and its option are reused. Later
					// code counts a remote store as active only when the store option is non-null.
					if (qva.getStoreProvider() == null) {
						Logger.info("new provider");
						rs.setStoreProvider(ComputeEnv.createStoreProvider(storeType));
					} else {
						Logger.info("get provider");
						rs.setStoreProvider(qva.getStoreProvider());
						rs.setStoreOption(qva.getStoreOption());
					}

					Logger.info("set cachesystem");

					CacheSystem cacheSystem = rs.getStoreProvider().createCacheSystem();
					// The configured block size is in KB, so 64 becomes 65536 bytes.
					cacheSystem.setBlockBufferSize(QVSConfig.getBlockSize() * 1024);

					// Min free space is configured in GB and converted to bytes; the final 1024L
					// makes the last product long, so 5 gives 5368709120.
					cacheSystem.setMinFreeSpace(QVSConfig.getMinFreeSpace() * 1024 * 1024 * 1024L);

					String cachePath = QVSConfig.getCachePath();
					// An existing cache path is used as given; otherwise the path is resolved
					// under QVS.getHome() and created there, so a relative name such as "cache"
					// ends up inside the server home.
					if (cachePath != null && cachePath.trim().length() > 0) {
						File cf = new File(cachePath);
						if (!cf.exists()) {
							cf = new File(QVS.getHome(), cachePath);
							if (!cf.exists()) {
								cf.mkdirs();
							}
						}
						cacheSystem.setCachePath(cf.getAbsolutePath());
					}
					rs.setCacheSystem(cacheSystem);

					Logger.info("set cachesystem");
				}

				Logger.info("set remote store");
				manager.setRemoteStore(rs);

			} else {
				Logger.info("No remote store setting, skip");
			}

		} catch (Exception e) {
			Logger.debug(e);

			Logger.debug("No remote store setting, skip");

		}

		{

			Logger.info("Get first verify end...");

			// The keys home, dataPath, dmConfigPath, splxPath and bufferPath are all read below,
			// and ResourceBundle.getString throws MissingResourceException for a missing key,
			// which ends init.
			final String qvsSystemConf = "/WEB-INF/dmSystem.properties";

			InputStream is = getServletContext().getResourceAsStream(qvsSystemConf);
			Logger.info("Parsing paths...");
			ResourceBundle resource = null;

			try {
				if (is != null) {
					resource = new PropertyResourceBundle(is);
				}
			} catch (Exception e) {
				Logger.debug(e);
				// A properties stream that cannot be parsed aborts init as a RuntimeException; the
				// finally block still closes the stream.
				throw new RuntimeException(e);
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				;
			}

			Logger.info("Parsed paths");

			String home = resource.getString("home");

			String dataPath = resource.getString("dataPath");
			String dmConfigPath = resource.getString("dmConfigPath");
			String splxPath = resource.getString("splxPath");
			String bufferPath = resource.getString("bufferPath");
			
			// maintainBucket starts as null, so it takes the home value and gets a trailing slash.
			// For example, home "/data" and dmConfigPath "conf" give the config path "/data/conf".
			String maintainBucket = null;
			
			if (maintainBucket == null)
				maintainBucket = home;

			if (maintainBucket == null)
				maintainBucket = "";
			else
				maintainBucket += "/";

			// All four paths and the bucket are stored on the manager; the directories below and
			// checkTableName resolve them under Env.getMainPath().
			manager.setConfigPath(maintainBucket+dmConfigPath);
			manager.setDataPath(maintainBucket+dataPath);
			
			manager.setBufferPath(maintainBucket+bufferPath);
			manager.setSplPath(maintainBucket+splxPath);
			manager.setBucket(maintainBucket);
			
			
		}

		ShutDownListener sdl = new ShutDownListener();
		Consts.setShutDownListener(sdl);
		// If the function libraries are loaded a second time, the exception is taken to mean they
		// are already loaded, and init continues.
		try {
			Logger.info("2024.3.14 Client functions add on.");
			InitialUtil.loadClientAcloudFunctions();
			InitialUtil.loadQvmMaintainFunctions();
		} catch (Exception ex) {
			Logger.info("Functions duplicate. Skip.");
		}

		// Each directory is created only when it is missing. The result of mkdirs is ignored,
		// except for the buffer path, whose outcome is logged.
		File dir = new File(Env.getMainPath() + "/" + manager.getConfigPath());
		if (!dir.exists())
			dir.mkdirs();

		dir = new File(Env.getMainPath() + "/" + manager.getDataPath());
		if (!dir.exists())
			dir.mkdirs();

		
		dir = new File(Env.getMainPath() + "/" + manager.getBufferPath());
		if (!dir.exists()) {
			Logger.info("mkdir? "+dir.getAbsolutePath());
			boolean mkdirs = dir.mkdirs();
			Logger.info(mkdirs);
		}
		
		dir = new File(Env.getMainPath() + "/" + manager.getSplPath());
		if (!dir.exists())
			dir.mkdirs();

		// Runs last, so the directories above already exist when all DM configs are synchronized.
		manager.synchronizeAllDm();
	}

	/**
	 * Overrides service itself, so every HTTP method reaches the same dispatch on "action".
	 * Responses are marked non-cacheable first. Errors are mostly answered as {"error": message}
	 * text with the default status. The start, stop, merge and sync actions write no body.
	 */
	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;

		response.setDateHeader("Expires", 0);
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");

		String action = req.getParameter("action");

		PrintWriter w = null;

		// Both look up the DM by "tbl" and call its own start or stop method.
		if (action.equals(ACTION_START) || action.equals(ACTION_STOP)) {
			if (action.equals(ACTION_START))
				this.start(request.getParameter("tbl"));
			else
				this.stop(request.getParameter("tbl"));
		} else if (action.equals(ACTION_GETMETAINFO)) {

			// Returns the stored config record of table tbl as JSON text.
			String tbl = request.getParameter("tbl");
			DM dmConfg = manager.getDMConfig(tbl);

			String json = dmConfg.recordToJsonString();
			w = response.getWriter();
			w.write(json);
			w.flush();

		} else if (action.equals(ACTION_SETMETAINFO)) {

			try {
				String tbl = request.getParameter("tbl");
				String configRecord = request.getParameter("record");

				// The "record" parameter is JSON parsed into a Sequence, and the element at index
				// 1 replaces the DM's record before it is saved.
				Sequence json2Seq = manager.json2Seq(configRecord);

				DM dmConfg = manager.getDMConfig(tbl);
				dmConfg.setRecord((Record) json2Seq.get(1));

				manager.setDMConfg(dmConfg, true);
				w = response.getWriter();
				w.write("{\"msg\":\"ok\"}");
				w.flush();

			} catch (Exception e) {
				Logger.debug(e);
				w = response.getWriter();
				w.write("{\"error\":\"" + e.getMessage() + "\"}");
				w.flush();
			}

		} else if (action.equals(ACTION_GETSYSTEMCONFIG)) {
			// Replies with plain comma-separated text rather than JSON, in this order: dataPath,
			// bufferPath, splPath, configPath, verify code, mode, remote-store flag. Mode is "3"
			// when a Qva exists; without one the verify code is empty and mode is "1", for example
			// "/h/data,/h/buf,/h/spl,/h/conf,,1,false".
			DmManager dmm = manager;
			String dp = dmm.getDataPath();
			String bp = dmm.getBufferPath();
			String sp = dmm.getSplPath();

			String cp = dmm.getConfigPath();

			String verifyCode = "";
			String mode = "3";

			QvaManager qvaManager = QVS.getQvaManager();
			Qva qva = qvaManager.getFirstVerify();
			if (qva != null) {
				verifyCode = qva.getVerify();
			} else {

				mode = "1";
			}
			w = response.getWriter();
			boolean isRemoteStore = false;
			// The flag is true only when the remote store has a store option, which init sets only
			// when the Qva already carries its own provider.
			isRemoteStore = manager.getRemoteStore()!=null && manager.getRemoteStore().getStoreOption()!=null;
			
			
			w.write(dp + "," + bp + "," + sp+","+ cp+","+verifyCode+","+mode+","+isRemoteStore);
			w.flush();
		} else if (action.equals(ACTION_GETTYPE)) {
			String tbl = request.getParameter("tbl");
			try {
				// The DM type number for tbl is written as bare text, such as "3".
				Integer type = DMUtil.getType(tbl);
				w = response.getWriter();
				w.write("" + type);
				w.flush();
			} catch (Exception e) {
				Logger.debug(e);
				w = response.getWriter();
				w.write("{\"error\":\"" + e.getMessage() + "\"}");
				w.flush();
			}

		} else if (action.equals(ACTION_ADD)) {

			DM newDM = null;
			try {
				// Validation and construction happen before anything is saved, and any exception
				// from them ends the request with an error reply.
				newDM = this.preAddCheck(request, null);
			} catch (Exception e1) {
				Logger.debug(e1);
				w = response.getWriter();
				w.write("{\"error\":\"" + e1.getMessage() + "\"}");
				w.flush();
				return;
			}

			try {
				this.add(request, newDM);
			} catch (Exception e) {
				w = response.getWriter();
				w.write("{\"error\":\"" + e.getMessage() + "\"}");
				w.flush();
				return;
			}

			try {
				// Waits half a second after the DM is started before answering "ok"; an interrupt
				// is only printed.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			w = response.getWriter();
			w.write("ok");
			w.flush();
			w.close();
			return;

		} else if (action.equals(ACTION_DELETE)) {
			String tbl = request.getParameter("tbl");
			Logger.info("servlet delete:" + tbl);
			DM d = manager.getDMConfig(tbl);
			// A DM with status 2 is stopped before it is removed.
			if (d.getStatus() == 2) {
				this.stop(tbl);
				Logger.info("stoped?:" + d.getStatus());
			}

			String clearFiles = request.getParameter("clearFiles");
			// Boolean.parseBoolean gives true only for "true" in any letter case; a missing
			// parameter gives false. The result is passed to manager.remove.
			boolean cf = Boolean.parseBoolean(clearFiles);
			manager.remove(tbl, cf);
			w = response.getWriter();
			w.write("ok");
			w.flush();

		} else if (action.equals(ACTION_MODIFY)) {
			// stop
			String tableName = request.getParameter("tableName");
			// Modify is a remove followed by an add. The new DM is built first from the old one,
			// which supplies its data file, zones and discard lists. Then the old DM is stopped if
			// its status is 2 and removed with the flag false. Last, the new DM is saved and
			// started.
			DM d = manager.getDMConfig(tableName);
			DM newDM = null;
			try {
				newDM = this.preAddCheck(request, d);
			} catch (Exception e1) {
				Logger.debug(e1);
				w = response.getWriter();
				w.write("{\"error\":\"" + e1.getMessage() + "\"}");
				w.flush();
				return;
			}

			if (d.getStatus() == 2) {
				this.stop(tableName);
			}
			manager.remove(tableName, false);

			try {
				this.add(request, newDM);
			} catch (Exception e) {
				w = response.getWriter();
				w.write("{\"error\":\"" + e.getMessage() + "\"}");
				w.flush();
				return;
			}
			w = response.getWriter();
			w.write("ok");
			w.flush();

		} else if (action.equals(ACTION_MANUALLY_2MERGE)) {

			// Both merge actions pass the table name and today's date as yyyy-MM-dd. When the Qva
			// has a url, the script runs through DMSplFileUtil on that Qva; otherwise it runs
			// locally through the manager, where failures are only logged.
			ArrayList<Object> params = new ArrayList<Object>();

			String tableName = request.getParameter("tableName");
			params.add(tableName);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String date = sdf.format(Calendar.getInstance().getTime());
			params.add(date);

			QvaManager qvaManager = QVS.getQvaManager();
			Qva qva = qvaManager.getFirstVerify();
			if (qva != null && qva.getUrl() != null && qva.getUrl().length() != 0) {
				Sequence p = new Sequence();
				p.add(tableName);
				p.add(date);
				DMSplFileUtil.executeSpl_qvmexec(qva, "2manualMerge.splx", p);
			} else {
				try {
					manager.execute("2manualMerge.splx", params);
				} catch (Exception e) {
					Logger.debug(e);
				}
			}

		} else if (action.equals(ACTION_MANUALLY_4MERGE)) {

			// Same flow as the two-way merge, with 4manualMerge.splx.
			ArrayList<Object> params = new ArrayList<Object>();

			String tableName = request.getParameter("tableName");
			params.add(tableName);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String date = sdf.format(Calendar.getInstance().getTime());
			params.add(date);

			QvaManager qvaManager = QVS.getQvaManager();
			Qva qva = qvaManager.getFirstVerify();
			if (qva != null && qva.getUrl() != null && qva.getUrl().length() != 0) {
				Sequence p = new Sequence();
				p.add(tableName);
				p.add(date);
				DMSplFileUtil.executeSpl_qvmexec(qva, "4manualMerge.splx", p);
			} else {
				try {
					manager.execute("4manualMerge.splx", params);
				} catch (Exception e) {
					Logger.debug(e);
				}
			}

		} else if (action.equals(ACTION_SETOLD)) {
			// Replies {"msg":"ok"} after manager.setOld has handled tbl.
			String tbl = request.getParameter("tbl");
			manager.setOld(tbl);
			response.getWriter().write("{\"msg\":\"ok\"}");
		} else if (action.equals(ACTION_SYNCDMCONFIGS)) {
			manager.synchronizeAllDm();
		} else if (action.equals(ACTION2_DOSTART)) {
			// The formatted date is used only in the debug log. start.splx runs locally with the
			// table name as its only argument. On failure the message and stack trace are written,
			// separated by "<br>", instead of "ok".
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String date = sdf.format(Calendar.getInstance().getTime());

			Logger.debug("do start " + date);

			String tableName = request.getParameter("tableName");

			w = response.getWriter();
			try {
				ArrayList<Object> params = new ArrayList<Object>();
				params.add(tableName);
				manager.executeSpl_local("start.splx", params);
				w.write("ok");
			} catch (Exception e) {
				Logger.debug(e);
				printThrowable(w, e, true, "<br>");
				w.flush();
			}
		} else if (action.equals(ACTION2_DOINIT)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String date = sdf.format(Calendar.getInstance().getTime());

			Logger.debug("do init " + date);

			String tableName = request.getParameter("tableName");

			w = response.getWriter();
			try {
				QvaManager qvaManager = QVS.getQvaManager();
				Qva qva = qvaManager.getFirstVerify();
				// Unlike the merge actions, the url is trimmed here, so a blank url also selects
				// local execution. Local failures are only logged, and "ok" is still written.
				if (qva != null && qva.getUrl() != null && qva.getUrl().trim().length() != 0) {
					Sequence params = new Sequence();
					params.add(tableName);
					DMSplFileUtil.executeSpl_qvmexec(qva, "init.splx", params);
				} else {
					ArrayList<Object> params = new ArrayList<Object>();
					params.add(tableName);
					try {
						DmManager.getInstance().execute("init.splx", params);

					} catch (Exception e) {

						Logger.debug(e);

					}
				}

				w.write("ok");
			} catch (Exception e) {
				Logger.debug(e);
				printThrowable(w, e, true, "<br>");
				w.flush();
			}
		} else if (action.equals(ACTION2_HOTSTART)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String date = sdf.format(Calendar.getInstance().getTime());

			Logger.debug("do hotStart " + date);
			w = response.getWriter();
			try {
				// hotStart.splx runs locally with null parameters, so no table name is passed.
				manager.executeSpl_local("hotStart.splx", null);
				w.write("ok");
			} catch (Exception e) {
				Logger.debug(e);
				printThrowable(w, e, true, "<br>");
				w.flush();
			}

		} else if (action.equals(ACTION2_EXEC)) {

		
		}

	}

	/**
	 * Builds a DM subclass from request parameters according to "type": 0 PeriodLittleDM, 1
	 * PeriodMediumDM, 2 PeriodHugeDM, 3 RealtimeAppendDM, 4 RealtimeUpdateDM, 5
	 * RealtimeAppendMemDM. When originModel is given, the call is a modify: the data file, the
	 * newDM flag and the zone and discard state come from the old DM, which must be of the same
	 * subclass for the casts to succeed. A missing or non-numeric type throws
	 * NumberFormatException.
	 */
	private DM preAddCheck(HttpServletRequest request, DM originModel) throws Exception {
		// 冲突检测

		String tableName = request.getParameter("tableName");
		// Rejects names that resolve outside the data or config directory before tableName is used
		// for anything else.
		checkTableName(tableName);
		if (originModel == null) {
			// Only a new table is checked against the existing ones; the return value is discarded
			// here.
			manager.exists(tableName);
		}
		String type = request.getParameter("type");

		int tp = Integer.parseInt(type);
		// A new table's data file is its name plus ".ctx", so "orders" gives "orders.ctx"; a
		// modified table keeps its old data file.
		String dataFile = "";
		if (originModel != null)
			dataFile = originModel.getDataFile();
		else {
			dataFile = tableName;
			dataFile += ".ctx";
		}

		String otherFields = request.getParameter("otherFields"); // 可空
		String sortKey = request.getParameter("sortKey"); // 可空

		DM d = null;
		switch (tp) {
		case 0:// 定量导入小表
			PeriodLittleDM d0 = new PeriodLittleDM();

			String backup = request.getParameter("backup");
			d0.setBackup(backup);
			d0.setUpdateTimes(0);
			d0.setResetTimes(0);

			d = d0;
			break;

		case 1:// 定期导入数据中表

			PeriodMediumDM dm1 = new PeriodMediumDM();
			Object dm1_addOnly_s = request.getParameter("addOnly");
			Object dm1_deleteField = request.getParameter("deleteField");
			// For type 1 the zones are fixed at current 1 and backup 0 rather than taken from the
			// request, and an addOnly table has its delete field cleared after the zones are set.
			Object dm1_currentZone_s = "1";
			Object dm1_backupZone_s = "0";

			dm1.setAddOnly(Boolean.parseBoolean(dm1_addOnly_s.toString()));
			if (StringUtils.isValidString(dm1_deleteField))
				dm1.setDeleteField(dm1_deleteField.toString());

			if (originModel != null) {
				PeriodMediumDM dm1_ = (PeriodMediumDM) originModel;
				dm1.setTmpZone(dm1_.getTmpZone());
			}

			if (StringUtils.isValidString(dm1_currentZone_s))
				dm1.setCurrentZone(Integer.parseInt(dm1_currentZone_s.toString()));

			if (StringUtils.isValidString(dm1_backupZone_s))
				dm1.setBackupZone(Integer.parseInt(dm1_backupZone_s.toString()));

			if (dm1.getAddOnly())
				dm1.setDeleteField(null);

			d = dm1;

			break;
		case 2:

			PeriodHugeDM dm2 = new PeriodHugeDM();

			Object dm2_timeField = request.getParameter("timeField");
			Object dm2_addOnly_s = request.getParameter("addOnly");
			Object dm2_deleteField = request.getParameter("deleteField");
			Object dm2_interval = request.getParameter("interval");

			Object dm2_currentZone_s = "1";
			Object dm2_backupZone_s = "0";

			// When addOnly is true, both zone strings are set to null so neither zone is set.
			// Further down, the zone fields and the delete field are nulled again for addOnly,
			// while a table with addOnly false drops its time field instead.
			if (StringUtils.isValidString(dm2_addOnly_s))
				dm2.setAddOnly(Boolean.parseBoolean(dm2_addOnly_s.toString()));
			if (dm2.getAddOnly()) {
				dm2_currentZone_s = null;
				dm2_backupZone_s = null;
			}

			if (StringUtils.isValidString(dm2_backupZone_s))
				dm2.setBackupZone(Integer.parseInt(dm2_backupZone_s.toString()));

			if (StringUtils.isValidString(dm2_currentZone_s))
				dm2.setCurrentZone(Integer.parseInt(dm2_currentZone_s.toString()));

			if (StringUtils.isValidString(dm2_deleteField))
				dm2.setDeleteField(dm2_deleteField.toString());

			// The discard list starts empty and is replaced by the old DM's on modify. interval
			// and timeField are read with toString, so both parameters must be present.
			dm2.setDiscardZone(new Sequence());
			dm2.setInterval(dm2_interval.toString());
			dm2.setTimeField(dm2_timeField.toString());
			
			if (originModel != null) {
				PeriodHugeDM dm2_ = (PeriodHugeDM) originModel;
				dm2.setZones(dm2_.getZones());
				dm2.setDiscardZone(dm2_.getDiscardZone());
			}

			if (dm2.getAddOnly()) {
				dm2.setBackupZone(null);
				dm2.setCurrentZone(null);
				dm2.setDeleteField(null);
			} else {
				// 增改则无时间字段
				dm2.setTimeField(null);
			}

			d = dm2;
			break;
		case 3:
			RealtimeAppendDM dm3 = new RealtimeAppendDM();
			Object dm3_timeField = request.getParameter("timeField");

			Object dm3_choasPeriod_s = request.getParameter("choasPeriod");
			Object dm3_queryPeriod_s = request.getParameter("queryPeriod");
			Object dm3_level = request.getParameter("level");
			Object dm3_interval = request.getParameter("interval");
			Object dm3_monthCumulate_s = request.getParameter("monthCumulate");
			Object dm3_blockSize_s = request.getParameter("blockSize");

			// Comma-separated lists such as "[1,2,3]" or "1,2,3" go through createIntegerSequence,
			// while blockSize values become longs. A missing or empty list becomes an empty
			// Sequence.
			if (StringUtils.isValidString(dm3_timeField))
				dm3.setTimeField(dm3_timeField.toString());

			if (StringUtils.isValidString(dm3_choasPeriod_s))
				dm3.setChoasPeriod(Integer.parseInt(dm3_choasPeriod_s.toString()));

			dm3.setDiscardTime(new Sequence());
			dm3.setDiscardZone(new Sequence());
			dm3.setLastZone(new Sequence());

			if (StringUtils.isValidString(dm3_interval)) {
				String[] split3 = dm3_interval.toString().split(",");

				Sequence interval = createIntegerSequence(split3);
				dm3.setInterval(interval);
			} else {
				dm3.setInterval(new Sequence());
			}

			dm3.setLastZone(new Sequence());
			if (StringUtils.isValidString(dm3_level)) {
				String[] split5 = dm3_level.toString().split(",");
				Sequence level = createIntegerSequence(split5);
				dm3.setLevel(level);
			} else {
				dm3.setLevel(new Sequence());
			}

			if (StringUtils.isValidString(dm3_blockSize_s)) {
				String[] split6 = dm3_blockSize_s.toString().split(",");
				Sequence level = createLongSequence(split6);
				dm3.setBlockSize(level);
			} else {
				dm3.setBlockSize(new Sequence());
			}

			if (StringUtils.isValidString(dm3_monthCumulate_s))
				dm3.setMonthCumulate(Boolean.parseBoolean(dm3_monthCumulate_s.toString()));

			if (StringUtils.isValidString(dm3_queryPeriod_s))
				dm3.setQueryPeriod(Integer.parseInt(dm3_queryPeriod_s.toString()));

			// On modify, the old DM's zones, buffer and discard lists replace the fresh empty
			// ones; lastZone always starts empty.
			dm3.setBuffer(new Sequence());
			if (originModel != null) {
				RealtimeAppendDM dm3_ = (RealtimeAppendDM) originModel;
				dm3.setZones(dm3_.getZones());
				dm3.setBuffer(dm3_.getBuffer());
				dm3.setDiscardTime(dm3_.getDiscardTime());
				dm3.setDiscardZone(dm3_.getDiscardZone());
			}
			d = dm3;
			break;
		case 4:
			RealtimeUpdateDM dm4 = new RealtimeUpdateDM();
			Object dm4_deleteField = request.getParameter("deleteField");
			Object dm4_queryPeriod_s = request.getParameter("queryPeriod");
			Object dm4_level = request.getParameter("level");
			Object dm4_interval = request.getParameter("interval");
			Object dm4_blockSize_s = request.getParameter("blockSize");

			if (StringUtils.isValidString(dm4_deleteField))
				dm4.setDeleteField(dm4_deleteField.toString());

			dm4.setDiscardZone(new Sequence());
			if (StringUtils.isValidString(dm4_interval)) {
				String[] split7 = dm4_interval.toString().split(",");

				Sequence interval4 = createIntegerSequence(split7);
				dm4.setInterval(interval4);
			} else {
				dm4.setInterval(new Sequence());
			}

			if (StringUtils.isValidString(dm4_level)) {
				String[] split8 = dm4_level.toString().split(",");
				Sequence level = createIntegerSequence(split8);
				dm4.setLevel(level);
			} else {
				dm4.setLevel(new Sequence());
			}

			if (StringUtils.isValidString(dm4_blockSize_s)) {
				String[] split9 = dm4_blockSize_s.toString().split(",");
				Sequence level = createLongSequence(split9);
				dm4.setBlockSize(level);
			} else {
				dm4.setBlockSize(new Sequence());
			}

			// queryPeriod is parsed as a long for type 4 but as an int for types 3 and 5.
			if (StringUtils.isValidString(dm4_queryPeriod_s))
				dm4.setQueryPeriod(Long.parseLong(dm4_queryPeriod_s.toString()));

			if (originModel != null) {
				RealtimeUpdateDM dm4_ = (RealtimeUpdateDM) originModel;
				dm4.setZones(dm4_.getZones());
				dm4.setDiscardTime(dm4_.getDiscardTime());
				dm4.setDiscardZone(dm4_.getDiscardZone());
			} else {
				// A new update DM gets an empty discard-time list; on modify it inherits the old
				// one.
				dm4.setDiscardTime(new Sequence());
			}

			d = dm4;
			break;
		case 5:
			// Like type 3, but with no choasPeriod and no buffer; on modify it inherits only the
			// zones and the discard lists.
			RealtimeAppendMemDM dm5 = new RealtimeAppendMemDM();

			Object dm5_timeField = request.getParameter("timeField");
			Object dm5_queryPeriod_s = request.getParameter("queryPeriod");
			Object dm5_level = request.getParameter("level");
			Object dm5_interval = request.getParameter("interval");
			Object dm5_monthCumulate_s = request.getParameter("monthCumulate");
			Object dm5_blockSize_s = request.getParameter("blockSize");

			if (StringUtils.isValidString(dm5_timeField))
				dm5.setTimeField(dm5_timeField.toString());

			dm5.setDiscardTime(new Sequence());
			dm5.setDiscardZone(new Sequence());
			dm5.setLastZone(new Sequence());

			if (StringUtils.isValidString(dm5_interval)) {
				String[] split3 = dm5_interval.toString().split(",");

				Sequence interval = createIntegerSequence(split3);
				dm5.setInterval(interval);
			} else {
				dm5.setInterval(new Sequence());
			}

			dm5.setLastZone(new Sequence());
			if (StringUtils.isValidString(dm5_level)) {
				String[] split5 = dm5_level.toString().split(",");
				Sequence level = createIntegerSequence(split5);
				dm5.setLevel(level);
			} else {
				dm5.setLevel(new Sequence());
			}

			if (StringUtils.isValidString(dm5_blockSize_s)) {
				String[] split6 = dm5_blockSize_s.toString().split(",");
				Sequence level = createLongSequence(split6);
				dm5.setBlockSize(level);
			} else {
				dm5.setBlockSize(new Sequence());
			}

			if (StringUtils.isValidString(dm5_monthCumulate_s))
				dm5.setMonthCumulate(Boolean.parseBoolean(dm5_monthCumulate_s.toString()));

			if (StringUtils.isValidString(dm5_queryPeriod_s))
				dm5.setQueryPeriod(Integer.parseInt(dm5_queryPeriod_s.toString()));

			if (originModel != null) {
				RealtimeAppendMemDM dm5_ = (RealtimeAppendMemDM) originModel;
				dm5.setZones(dm5_.getZones());
				dm5.setDiscardTime(dm5_.getDiscardTime());
				dm5.setDiscardZone(dm5_.getDiscardZone());
			}
			d = dm5;
			break;

		}

		// A modified DM keeps the old newDM flag, and a fresh one is marked new. The common fields
		// after it are set the same way for every type.
		if (originModel != null)
			d.setNewDM(originModel.isNewDM());
		else
			d.setNewDM(true);
		d.setDataFile(dataFile);
		d.setOtherFields(otherFields);
		d.setSortKey(sortKey);
		d.setTableName(tableName);
		d.setType(tp);

		return d;
	}

	/**
	 * Looks up the DM by table name and starts it; used by the start action.
	 */
	void start(String tableName) {

		DM d = manager.getDMConfig(tableName);

		d.start();

	}

	/**
	 * Canonicalizes dataPath/tableName and configPath/tableName and throws IOException when either
	 * one resolves outside its base directory. For example, "../x" fails and "sales" passes. A
	 * null name returns without any check.
	 */
	private void checkTableName(String tableName) throws IOException {
		if (tableName == null)
			return;
		String[] bases = { manager.getDataPath(), manager.getConfigPath() };
		for (String base : bases) {
			File dir = new File(Env.getMainPath() + "/" + base).getCanonicalFile();
			File f = new File(dir, tableName).getCanonicalFile();
			if (!f.toPath().startsWith(dir.toPath())) {
				throw new IOException("Invalid table name: " + tableName);
			}
		}
	}

	/**
	 * Saves the DM config, rebuilds the DM from its config file through DMFactory, and passes that
	 * rebuilt instance to manager.addAndStart. A save failure is only logged, so the factory then
	 * reads whatever file exists at that path. When the remote store has a store option, the local
	 * config file is deleted after it has been read.
	 */
	private void add(HttpServletRequest request, DM newDm) {
		request.getParameter("type");

		try {

			manager.setDMConfg(newDm, false);

			Logger.info("add");

		} catch (Exception e) {
			Logger.debug(e);
		} catch (Throwable e) {
			Logger.debug(e);
		}
		File dmfile = new File(newDm.getConfigFileFullPath());
		Logger.info(dmfile.getAbsoluteFile());

		newDm = DMFactory.getInstance().create(dmfile);
		if (manager.getRemoteStore() != null &&manager.getRemoteStore().getStoreOption() != null)
			dmfile.delete();
		manager.addAndStart(newDm);

	}

	/**
	 * Copies every entry of replyValues into a ServerReply and, when a response is given, writes
	 * the reply Java-serialized to the response output stream. With a null response it only builds
	 * and returns the reply. An IOException while opening the stream is recorded as the reply's
	 * error.
	 */
	public ServerReply commonReply(HttpServletResponse response, Map<String, Object> replyValues) {

		ObjectOutputStream oos = null;
		ServerReply reply = new ServerReply();
		try {
			if (null != response) {
				oos = new ObjectOutputStream(response.getOutputStream());
			}

			Set<Map.Entry<String, Object>> entrySet = replyValues.entrySet();
			for (Map.Entry<String, Object> entry : entrySet) {
				reply.setAttr(entry.getKey(), entry.getValue());
			}

		} catch (IOException e) {
			e.printStackTrace();
			reply.setError(e.getMessage());
		}

		try {
			if (null != response) {
				oos.writeObject(reply);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (oos != null)
				try {
					oos.flush();
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return reply;
	}

	/**
	 * Parses the pieces into Integers, dropping a leading "[" from the first piece and a trailing
	 * "]" from the last. "[3,6,9]" split on commas gives 3, 6, 9, and "[5]" loses both brackets to
	 * give 5. The array is changed in place, and a piece with spaces or an empty piece makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	Sequence createIntegerSequence(String[] split) {
		Integer[] levels = new Integer[split.length];

		for (int i = 0; i < split.length; i++) {

			if (i == 0 && split[0].startsWith("[")) {

				split[0] = split[0].substring(1);

			}
			if (i == split.length - 1 && split[i].endsWith("]")) {

				split[i] = split[i].substring(0, split[i].length() - 1);

			}

			levels[i] = Integer.parseInt(split[i]);

		}

		Sequence level = new Sequence(levels);
		return level;
	}

	/**
	 * Same bracket handling as createIntegerSequence, but with Long values; "[1024,4096]" gives
	 * 1024 and 4096.
	 */
	Sequence createLongSequence(String[] split) {
		Long[] levels = new Long[split.length];

		for (int i = 0; i < split.length; i++) {

			if (i == 0 && split[0].startsWith("[")) {

				split[0] = split[0].substring(1);

			}
			if (i == split.length - 1 && split[i].endsWith("]")) {

				split[i] = split[i].substring(0, split[i].length() - 1);

			}

			levels[i] = Long.parseLong(split[i]);

		}

		Sequence level = new Sequence(levels);
		return level;
	}

	/**
	 * Looks up the DM by table name and stops it; used by the stop and delete actions and by
	 * modify.
	 */
	void stop(String tableName) {

		DM d = manager.getDMConfig(tableName);

		d.stop();

	}
	/**
	 * Writes the message, or toString when the message is blank, then each stack frame prefixed
	 * with enter. Any failure while writing is swallowed.
	 */
	private static void printThrowable(Writer w, Throwable t, boolean printStack,
			String enter) {
		try {
			String msg = t.getMessage();
			if (msg == null || msg.trim().length() == 0) {
				msg = t.toString();
			}
			
			// strip script blocks and escape markup in the message before writing it out
			int pos, end;
			// Each pass removes from "<script" through the following "</script>" (9 characters),
			// or to the end of the text when no closing tag follows. "a<script>x</script>b"
			// becomes "ab".
			while ((pos = msg.indexOf("<script")) >= 0) {
				end = msg.indexOf("</script>", pos);
				msg = msg.substring(0, pos) + (end < 0 ? "" : msg.substring(end + 9));
			}
			// Ampersands are escaped first, so the &lt; and &gt; produced next are not escaped a
			// second time.
			msg = msg.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			w.write(msg);

			StackTraceElement[] ste = t.getStackTrace();
			for (int i = 0; i < ste.length; i++) {
				w.write(enter + ste[i]);
			}
		} catch (Throwable ex) {
		}
	}

}
