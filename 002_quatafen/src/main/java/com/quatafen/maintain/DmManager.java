/*
 * Keeps a process-wide registry of DM table definitions and runs their lifecycle: loading configs,
 * registering tables, running the init.splx script, starting and stopping worker threads, and
 * deleting configs and data partitions. synchronizeAllDm reads every config from the remote store
 * or the local config directory, copies over the status of tables already loaded, swaps in the new
 * list and calls start, which rebuilds dmMap from that list. The list dms and the name-to-record
 * map dmMap must stay in step; dmMap is only created in start, so start has to run before add,
 * remove or hasTable. Each operation picks remote or local storage afresh from whether
 * getRemoteStore returns a store that has a store option.
 */
package com.quatafen.maintain;

import com.quatafen.common.Logger;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Env;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.vm.util.QvsUtil;
import com.quatafen.maintain.dm.DM;
import com.quatafen.maintain.dm.PeriodHugeDM;
import com.quatafen.maintain.dm.PeriodMediumDM;
import com.quatafen.maintain.dm.RealtimeAppendDM;
import com.quatafen.maintain.dm.RealtimeAppendMemDM;
import com.quatafen.maintain.dm.RealtimeUpdateDM;
import com.quatafen.maintain.monitor.ThreadFactory;
import com.quatafen.maintain.monitor.thread.RealtimeAppendMemWriteThread;
import com.quatafen.maintain.monitor.thread.RealtimeAppendMergeThread;
import com.quatafen.maintain.monitor.thread.RealtimeAppendWriteThread;
import com.quatafen.maintain.monitor.thread.RealtimeUpdateMergeThread;
import com.quatafen.maintain.monitor.thread.ThreadManager;
import com.quatafen.util.JSONUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DmManager {

	/**
	 * Created on first call to getInstance and reused afterwards.
	 */
	private static DmManager ins;

	public final byte[] DM_CONCURRENT_LOKCER = new byte[0];
	/**
	 * Values for status; START is 0, so a fresh instance already reads as START because byte
	 * fields begin at zero.
	 */
	public static final byte DM_CONCURRENT_STAT_START = 0;
	public static final byte DM_CONCURRENT_STAT_READY = 1;
	public static final byte DM_CONCURRENT_STAT_WORK = 2;

	/**
	 * Table name to that DM's config record; replaced wholesale by start and edited by add, remove
	 * and setDMConfg.
	 */
	Map<Object, Record> dmMap;
	/**
	 * Per-table runtime variables; a table's inner map is created on its first setRuntimeVar.
	 */
	Map<String, Map<String, Object>> vars = new HashMap<>();
	/**
	 * Lookups by table name scan this list in order and return the first match.
	 */
	List<DM> dms = new ArrayList<DM>();

	private String configPath;
	private String dataPath;
	private String bufferPath;
	private String splPath;

	private boolean started = true;

	private String bucket;

	/**
	 * Returned by getRemoteStore only in QVS mode; otherwise the manager's default store is used.
	 */
	private RemoteStore rs;

	private byte status;

	/**
	 * Uniqueness is checked against dmMap, not the list. Registration does not run init.splx or
	 * start threads; addAndStart does both.
	 */
	public void add(DM dm) {
		boolean hasTable = this.hasTable(dm.getTableName());
		if (hasTable) {
			throw new RuntimeException("tbl is not unique");
		}
		dmMap.put(dm.getTableName(), dm.getRecord());
		this.dms.add(dm);
	}

	/**
	 * Status 2 is what initDm sets and 0 what stopDm sets, so only running tables of types 3, 4
	 * and 5, the ones initDm gives threads, are stopped first. Throws when the table is not in
	 * dmMap, and returns null when the map has it but the list does not.
	 */
	public DM remove(String tbl, boolean clearFiles) {
		if (!hasTable(tbl)) {
			throw new RuntimeException("tbl is not exist");
		}
		boolean started = false;
		DM dm = null;
		for (int i = 0; i < dms.size(); i++) {
			DM dm1 = dms.get(i);
			if (dm1.getTableName().equals(tbl)) {
				started = dm1.getStatus() == 2;
				if (started) {
					int type = dm1.getType();
					if (type == 3 || type == 4 || type == 5) {
						Logger.info("Try shuting down this dm " + tbl);
						stopDm(dm1);
					}
				}
				// Removing by index inside the loop is sound because the loop breaks right after.
				this.dms.remove(i);
				dm = dm1;
				break;
			}

		}
		if (dm == null) {
			Logger.info("DM not found : " + tbl);
			return null;
		}
		dmMap.remove(tbl);
		String configFileFullPath = dm.getConfigFileFullPath();
		Logger.info("delete");
		Logger.info(dm.getConfigFileStorePath());
		File file = new File(configFileFullPath);
		if (file.exists()) {
			file.delete();
		}
		if (getRemoteStore() != null && getRemoteStore().getStoreOption() != null) {
			RemoteStore rs = getRemoteStore();
			boolean deleted = rs.getStoreProvider().delete(dm.getConfigFileStorePath());
			Logger.info("remote delete json config file:" + dm.getConfigFileStorePath() + " " + deleted);
		}
		// Type 0 has no case here, so for it no data files are deleted even when clearFiles is
		// true.
		if (clearFiles) {
			switch (dm.getType()) {
			case 1:
				PeriodMediumDM pmed = (PeriodMediumDM) dm;
				Integer[] parts = null;
				ArrayList<Integer> list = new ArrayList<Integer>();
				if (pmed.getBackupZone() != null) {
					list.add(pmed.getBackupZone());
				}
				if (pmed.getCurrentZone() != null) {
					list.add(pmed.getCurrentZone());
				}
				if (pmed.getTmpZone() != null) {
					list.add(pmed.getTmpZone());
				}
				// An empty list gives a zero-length array, not null, so delete then removes no
				// partitions and also skips the whole-file branch, which runs only for a null
				// array.
				parts = new Integer[list.size()];
				list.toArray(parts);
				delete(dm, parts, getRemoteStore());
				break;
			case 2:
				PeriodHugeDM hmed = (PeriodHugeDM) dm;
				parts = null;
				list = new ArrayList<Integer>();
				if (hmed.getBackupZone() != null) {
					list.add(hmed.getBackupZone());
				}
				if (hmed.getCurrentZone() != null) {
					list.add(hmed.getCurrentZone());
				}
				addParts(list, hmed.getDiscardZone());
				addParts(list, hmed.getZones());
				parts = new Integer[list.size()];
				list.toArray(parts);
				delete(dm, parts, getRemoteStore());
				break;

			case 3:
			case 5:
				parts = null;
				list = new ArrayList<Integer>();
				addParts(list, dm.getSequenceFieldValue("discardZone"));
				addParts(list, dm.getSequenceFieldValue("zones"));
				parts = new Integer[list.size()];
				list.toArray(parts);
				delete(dm, parts, getRemoteStore());
				break;
			case 4:
				RealtimeUpdateDM updateDm = (RealtimeUpdateDM) dm;
				parts = null;
				list = new ArrayList<Integer>();
				addParts(list, updateDm.getDiscardZone());
				addParts(list, updateDm.getZones());
				parts = new Integer[list.size()];
				list.toArray(parts);
				delete(dm, parts, getRemoteStore());
				break;

			}
		}
		return dm;
	}

	// Collects integer partition numbers, descending into nested sequences
	private void addParts(ArrayList<Integer> list, Sequence coll) {
		// Sequences are 1-based. Example: [3, [5, 7], "x"] adds 3, 5 and 7; "x" is neither a
		// Sequence nor an Integer, so it is skipped. A null sequence adds nothing.
		for (int i = 1; coll != null && i <= coll.length(); i++) {
			Object o = coll.get(i);
			if (o instanceof Sequence) {
				addParts(list, (Sequence) o);
			} else if (o instanceof Integer) {
				list.add((Integer) o);
			}
		}
	}

	private void delete(DM dm, Integer[] parts, RemoteStore rs) {
		Logger.info("delete for" + dm);
		// Plain concatenation, so dataPath needs its own trailing separator for the result to be a
		// path under it.
		String localRelaPath = getDataPath() + dm.getDataFile();
		if (parts != null) {
			for (Integer part : parts) {
				// Each partition is deleted on its own; a failure is logged at debug level and the
				// loop goes on with the next one.
				try {
					FileObject fo = new FileObject(localRelaPath);
					fo.setPartition(part);
					fo.delete();
					// The "deleted?" message is logged only when the file is still there after
					// delete.
					if (fo.isExists()) {
						Logger.info("deleted?" + localRelaPath + "--" + part);
					}
				} catch (Exception e) {
					Logger.debug("deleted fail " + localRelaPath + "--" + part);
				}
			}
		} else {
			try {
				FileObject fo = new FileObject(localRelaPath);
				fo.delete();
				if (fo.isExists()) {
					Logger.info("deleted?" + localRelaPath);
				}
			} catch (Exception e) {
				Logger.debug("deleted fail " + localRelaPath);
			}
		}
		if (rs != null && rs.getStoreOption() != null) {
			StoreProvider provider = rs.getStoreProvider();
			if (parts != null) {
				for (Integer part : parts) {
					String key = null;
					try {
						File file = new File(localRelaPath);
						String fileName = file.getName();
						String relaParent = null;
						// Example: localRelaPath "data/orders.ctx" and part 4 give fileName
						// "orders.ctx", relaParent "data/" and key "data/4.orders.ctx". With no
						// directory part, relaParent is "" and the key is "4.orders.ctx".
						if (localRelaPath.length() == fileName.length()) {
							relaParent = "";
						} else {
							relaParent = localRelaPath.substring(0, localRelaPath.length() - fileName.length());
						}
						// Remote partition files are named "<part>.<fileName>"
						key = relaParent + part + "." + fileName;
						Logger.info("remote delete key:" + key);
						boolean deleted = provider.delete(key);
						if (deleted) {
							Logger.info("deleted?" + deleted);
						}
					} catch (Exception e) {
						Logger.debug("deleted fail " + key);
					}
				}
			} else {
				String key = localRelaPath;
				try {
					Logger.info("remote delete key:" + key);
					boolean deleted = provider.delete(key);
					if (deleted) {
						Logger.info("deleted?" + deleted);
					}
				} catch (Exception e) {
					Logger.debug("deleted fail " + key);
				}
			}
		}
	}

	/**
	 * add runs first, so a duplicate name throws before any script or thread is started.
	 */
	public void addAndStart(DM dm) {
		add(dm);
		initDm(dm);
	}

	public boolean hasTable(String tbl) {
		if (dmMap.get(tbl) != null) {
			return true;
		}
		return false;
	}

	public String getConfigPath() {
		return this.configPath;
	}

	public String getDataPath() {
		return this.dataPath;
	}

	public String getBufferPath() {
		return this.bufferPath;
	}

	public String getSplPath() {
		return this.splPath;
	}

	public void setConfigPath(String configPath) {
		this.configPath = configPath;
	}

	public void setDataPath(String dataPath) {
		this.dataPath = dataPath;
	}

	public void setBufferPath(String bufferPath) {
		this.bufferPath = bufferPath;
	}

	public void setSplPath(String splPath) {
		this.splPath = splPath;
	}

	/**
	 * Returns null both for an unknown table or variable and for a stored null; callers cannot
	 * tell these apart.
	 */
	public Object getRuntimeVar(String tbl, String var) {
		Map<String, Object> map = vars.get(tbl);
		return map == null ? null : map.get(var);
	}

	public void setRuntimeVar(String tbl, String var, Object value) {
		Map<String, Object> map = vars.get(tbl);
		if (map == null) {
			map = new HashMap<String, Object>();
			vars.put(tbl, map);
		}
		map.put(var, value);
	}

	/**
	 * Every type runs init.splx with the table name as its only parameter. A script failure is
	 * printed and ignored, and the threads still start. Types 3, 4 and 5 are cast to their
	 * subclass, so a type number that does not match the DM's class throws ClassCastException. An
	 * unknown type runs nothing but still ends with status 2.
	 */
	public void initDm(DM dm) {
		boolean isRemoteStore = (getRemoteStore() != null && getRemoteStore().getStoreOption() != null);
		dm.setStatus(2);
		ArrayList<Object> params = new ArrayList<Object>();
		switch (dm.getType()) {
		case 0:
			params.add(dm.getTableName());
			try {
				if (isRemoteStore) {
					executeSpl_remote("init.splx", params);
				} else {
					executeSpl_local("init.splx", params);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 1:
			params.add(dm.getTableName());
			try {

				if (isRemoteStore) {
					executeSpl_remote("init.splx", params);
				} else {
					executeSpl_local("init.splx", params);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:
			params.add(dm.getTableName());
			try {
				if (isRemoteStore) {
					executeSpl_remote("init.splx", params);
				} else {
					executeSpl_local("init.splx", params);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 3:
			params.add(dm.getTableName());
			try {
				if (isRemoteStore) {
					executeSpl_remote("init.splx", params);
				} else {
					executeSpl_local("init.splx", params);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			RealtimeAppendDM appendDm = (RealtimeAppendDM) dm;
			// Threads are named after the table plus "_write" or "_merge"; stopDm later removes
			// them by table name and type.
			RealtimeAppendWriteThread writeThread = (RealtimeAppendWriteThread) ThreadFactory.getInstance()
					.create(dm.getTableName() + "_write", "RealtimeAppendWriteThread");
			writeThread.setDm(appendDm);
			writeThread.start();
			RealtimeAppendMergeThread mergeThread = (RealtimeAppendMergeThread) ThreadFactory.getInstance()
					.create(dm.getTableName() + "_merge", "RealtimeAppendMergeThread");
			mergeThread.setDm(appendDm);
			mergeThread.start();

			break;
		case 4:
			params.add(dm.getTableName());
			try {
				if (isRemoteStore) {
					executeSpl_remote("init.splx", params);
				} else {
					executeSpl_local("init.splx", params);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			RealtimeUpdateDM updateDm = (RealtimeUpdateDM) dm;
			RealtimeUpdateMergeThread updateThread = (RealtimeUpdateMergeThread) ThreadFactory.getInstance()
					.create(dm.getTableName() + "_merge", "RealtimeUpdateMergeThread");
			updateThread.setDm(updateDm);
			updateThread.start();
			break;
		case 5:
			params.add(dm.getTableName());
			try {
				if (isRemoteStore) {
					executeSpl_remote("init.splx", params);
				} else {
					executeSpl_local("init.splx", params);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			RealtimeAppendMemDM appendMemDm = (RealtimeAppendMemDM) dm;
			RealtimeAppendMemWriteThread memWriteThread = (RealtimeAppendMemWriteThread) ThreadFactory.getInstance()
					.create(dm.getTableName() + "_write", "RealtimeAppendMemWriteThread");
			memWriteThread.setDm(appendMemDm);
			memWriteThread.start();
			break;

		}
		dm.setStatus(2);

	}

	/**
	 * Only rebuilds dmMap from the current list, dropping entries for tables no longer listed; no
	 * init script runs and no threads start.
	 */
	public void start() {
		dmMap = new HashMap<Object, Record>();
		for (DM dm : dms) {
			dmMap.put(dm.getTableName(), dm.getRecord());
			Logger.info("Haven't call init.");
		}
		started = true;
		Logger.info("dmm start");
	}

	/**
	 * Stops every thread through ThreadManager but leaves each DM's status unchanged.
	 */
	public void stop() {
		ThreadManager.getInstance().stopAllThread();
	}

	public static DmManager getInstance() {
		if (ins == null) {
			ins = new DmManager();
		}
		return ins;
	}

	public List<DM> getDms() {
		return dms;
	}

	/**
	 * Replaces the list reference without touching dmMap; call start afterwards to bring the map
	 * back in step, as synchronizeAllDm does.
	 */
	public void setDms(List<DM> dms) {
		this.dms = dms;
	}

	public Record getDMConfgRecord(String tbl) {
		DM dm = getDMConfig(tbl);
		if (dm != null) {
			return dm.getRecord();
		}
		return null;
	}

	public DM getDMConfig(String tbl) {
		for (int i = 0; i < dms.size(); i++) {
			DM dm = dms.get(i);
			if (dm.getTableName().equals(tbl)) {
				return dm;
			}
		}
		return null;
	}

	/**
	 * tbl must already be registered, since a null DM fails on setRecord. The DM, dmMap and the
	 * saved JSON all get the new record, and the save passes true for deleting the local copy
	 * after it is stored.
	 */
	public void setDMConfg(String tbl, Record re) {
		DM dm = getDMConfig(tbl);
		dm.setRecord(re);
		dmMap.put(tbl, re);
		setDMConfg(dm, true);
	}

	/**
	 * Save errors are printed and swallowed; the caller gets no signal of failure.
	 */
	public void setDMConfg(DM dm, boolean deleteLocalAfterSet) {
		try {
			dm.saveToJsonFile(deleteLocalAfterSet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Object executeSpl_local(String splFile, ArrayList<Object> p) throws Exception {
		Logger.info("run local splx**********");
		Logger.info(splFile);
		// Example: main path "/opt/app", splPath "spl/" and "init.splx" give
		// "/opt/app/spl/init.splx", so splPath needs a trailing separator.
		return DMSplFileUtil.executeSpl(Env.getMainPath() + "/" + this.getSplPath() + splFile, p);
	}

	public Object executeSpl_remote(String splFile, ArrayList<Object> p) throws Exception {
		Logger.info("remote local splx**********");
		Logger.info(splFile);
		// Needs a configured remote store, since getStoreProvider and getStoreOption dereference
		// getRemoteStore without a null check.
		return DMSplFileUtil.executeSpl_remote(QvsUtil.getDmSystem("splPath") + splFile, p, getStoreProvider(),
				getStoreOption());
	}

	public void saveJsonToRemote(File file, String storePath) throws Exception {
		getStoreProvider().upload(getStoreOption(), file, storePath);
	}

	/**
	 * The temp file is left in place; the caller owns it and decides when to delete it.
	 */
	public File downloadRemoteDmConfig(String storePath) throws Exception {
		File file = File.createTempFile("dmconfig", null);
		getStoreProvider().download(getStoreOption(), storePath, file);
		return file;
	}

	private StoreProvider getStoreProvider() {
		return getRemoteStore().getStoreProvider();
	}

	private StoreOption getStoreOption() {
		return getRemoteStore().getStoreOption();
	}

	/**
	 * Expects a JSON array whose first element is an object. When that object has no "isNew" key,
	 * isNew=false is added before the text is re-serialized and parsed into a Sequence. Malformed
	 * JSON, or an empty array, makes the JSONArray calls throw JSONException, and the method
	 * returns null.
	 */
	public Sequence json2Seq(String json) {
		JSONArray ja = null;
		JSONObject jo = null;
		try {
			ja = new JSONArray(json);
			jo = ja.getJSONObject(0);
			boolean hasIsNew = true;
			Object o = null;
			try {
				o = jo.get("isNew");
			} catch (Exception e) {
				hasIsNew = false;
			}
			if (o == null) {
				hasIsNew = false;
			}
			if (!hasIsNew) {
				try {
					jo.put("isNew", false);
				} catch (JSONException e) {
					Logger.debug(e);
				}
			}
			json = ja.toString();
		} catch (JSONException e) {
			Logger.debug(e);
			return null;
		}
		// The end index passed is inclusive, so the parse covers every character of the
		// re-serialized text.
		Sequence recordSeq = (Sequence) JSONUtil.parseJSON(json.toCharArray(), 0, json.length() - 1);
		return recordSeq;
	}

	/**
	 * One JSON object per DM, in list order; listForWeb is the same but also includes each DM's
	 * status.
	 */
	public JSONArray list() {
		JSONArray ja = new JSONArray();
		for (DM dm : dms) {
			JSONObject dmjo = new JSONObject();
			dmjo = dm.toJsonObject();
			ja.put(dmjo);
		}
		return ja;
	}

	public JSONArray listForWeb() {
		JSONArray ja = new JSONArray();
		for (DM dm : dms) {
			JSONObject dmjo = new JSONObject();
			dmjo = dm.toJsonObjectWithStatus();
			ja.put(dmjo);
		}
		return ja;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Threads are found by table name and type; status 0 then marks the DM as not running for
	 * remove and synchronizeAllDm.
	 */
	public void stopDm(DM dm) {
		ThreadManager.getInstance().remove(dm.getTableName(), dm.getType());
		dm.setStatus(0);
	}

	public Object execute(String splFile, ArrayList<Object> params) throws Exception {
		Object o = null;
		boolean isRemoteStore = (getRemoteStore() != null && getRemoteStore().getStoreOption() != null);
		if (isRemoteStore) {
			o = executeSpl_remote(splFile, params);
		} else {
			o = executeSpl_local(splFile, params);
		}
		return o;
	}

	public void setBucket(String maintainBucket) {
		this.bucket = maintainBucket;
	}

	public String getBucket() {
		return bucket;
	}

	/**
	 * Either branch may return null, so callers check for null and for a store option before
	 * taking the remote path.
	 */
	public RemoteStore getRemoteStore() {
		Boolean qvsmode = ComputeEnv.instance().isOnQvs();
		if (qvsmode) {
			return this.rs;
		} else {
			return RemoteStoreManager.instance().getDefault();
		}
	}

	public void setRemoteStore(RemoteStore rs) {
		this.rs = rs;
	}

	public void setReady() {
		Logger.info("dm ready");
		this.status = DM_CONCURRENT_STAT_READY;
	}

	public void setWorking() {
		Logger.info("dm working");
		this.status = DM_CONCURRENT_STAT_WORK;

	}

	/**
	 * True only after setWorking; START and READY both give false.
	 */
	public boolean isWorking() {
		if (this.status == DM_CONCURRENT_STAT_WORK) {
			return true;
		}
		return false;
	}

	/**
	 * Signals a duplicate by throwing, not by returning a value. It checks the list, so it also
	 * works before start has created dmMap.
	 */
	public void exists(String tableName) {
		for (DM dm : dms) {
			if (dm.getTableName().equals(tableName)) {
				throw new RuntimeException("Table name exists!");
			}
		}
	}

	/**
	 * Prints the current stack trace to stderr first, then marks the DM as not new and saves it
	 * through setDMConfg. tbl must be registered.
	 */
	public void setOld(String tbl) {
		Thread.dumpStack();
		Logger.debug(tbl);
		DM dm = getDMConfig(tbl);
		dm.setNewDM(false);
		setDMConfg(tbl, dm.getRecord());
	}

	/**
	 * Synchronized on the instance, so two full reloads cannot interleave; other methods are not
	 * synchronized.
	 */
	public synchronized void synchronizeAllDm() {
		List<DM> dms = new ArrayList<DM>();
		if (getRemoteStore() != null && getRemoteStore().getStoreOption() != null) {
			StoreProvider provider = getRemoteStore().getStoreProvider();
			StoreOption option = getRemoteStore().getStoreOption();
			String key = null;
			try {
				// An exception on any object ends the whole loop; configs read before it are kept,
				// and the rest are dropped from the new list.
				Table listObjects = provider.listObjects(this.getConfigPath());
				for (int i = 1; i <= listObjects.length(); i++) {
					BaseRecord r = listObjects.getRecord(i);
					key = r.getFieldValue("Key").toString();
					// Keys ending in "/" are directory entries, not config files.
					if (key.endsWith("/")) {
						continue;
					}
					byte[] read;
					// For nfs, nnfs, hdfs and mount stores the config path prefixes the key; other
					// stores use the bucket prefix.
					if ("nfs".equals(option.getType()) || "nnfs".equals(option.getType()) || "hdfs".equals(option.getType())
							|| "mount".equals(option.getType())) {
						Logger.info(this.getConfigPath() + key);
						// Offset 0 and length -1 read the whole object.
						read = provider.read(option, this.getConfigPath() + key, 0L, -1L);
					} else {
						read = provider.read(option, this.getBucket() + key, 0L, -1L);
					}
					Logger.info("read config from remote");
					String content = new String(read);
					DM dm = DMFactory.getInstance().create(content);
					dms.add(dm);
				}
			} catch (Exception e) {
				Logger.debug(key);
				Logger.debug(e);
			}
		} else {
			String configStorePath = this.getConfigPath();
			File configParent = new File(Env.getMainPath(), configStorePath);
			Logger.debug(configParent);
			// listFiles returns null when the directory is missing or unreadable; the list then
			// stays empty and the later setDms clears every registered table.
			File[] listFiles = configParent.listFiles();
			if (listFiles != null) {
				Logger.debug(listFiles.length);
				for (File config : listFiles) {
					DM dm = DMFactory.getInstance().create(config);
					dms.add(dm);
				}
				Logger.debug(dms);
			}
		}
		for (DM dm : dms) { // a running table stays running: delete and modify stop its threads
			DM old = getDMConfig(dm.getTableName());
			if (old != null)
				dm.setStatus(old.getStatus());
		}
		// Must come after the status copy, because getDMConfig searches the current list; start
		// then rebuilds dmMap from the new list, and any error it throws is only logged.
		this.setDms(dms);
		try {
			this.start();
		} catch (Throwable e) {
			Logger.debug(e);
		}
	}

}
