/*
 * Holds process-wide settings and state for the VM in one lazily created object. The state covers
 * the Spring bean factory, the Raqsoft config, run mode, instance id, a start/ready/work status,
 * the VM's own address parts, the qva host that callers are checked against, store type and cache
 * config. Static helpers build jsId strings. Four methods build small in-memory cell-set scripts
 * that read or rewrite the task-history and key-change tables under a root path. setQvaUrl fixes
 * the host that checkQvaHost compares against, and the VM's ip, port and protocol must be set
 * before qvmurl builds a full address.
 */
package com.quatafen.ecloud.vm.config;

import com.quatafen.app.config.RaqsoftConfig;
import com.quatafen.cellset.INormalCell;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.Logger;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.vm.common.ShutDownListener;

import java.net.MalformedURLException;
import java.net.URL;

import org.springframework.beans.factory.BeanFactory;

public class Consts {
	
	public static final String TASK_HISTORY_GETALL = "task_history_getAll.splx";
	public static final String TASK_HISTORY_SAVEALL = "task_history_saveAll.splx";
	
	public static final byte AREA_STORE = 1;
	public static final byte AREA_LOCAL = 2;

	/**
	 * Single shared instance, created on the first call to instance() and returned by every later
	 * call.
	 */
	private static Consts consts;
	public BeanFactory beanFactory;
	
	public RaqsoftConfig raqsoftConfig = new RaqsoftConfig();
	
	public String vmProperties = "";

	/**
	 * Distinct bit values, so they combine by OR: read plus delete is 1 | 4 = 5.
	 */
	public final int FILE_CHMOD_READ = 1;
	public final int FILE_CHMOD_WRITE = 2;
	public final int FILE_CHMOD_DELETE = 4;

	protected Object lock = new Object();

	public boolean devmode = false;
	
	public final byte UPGRADE_EXTLIB = 1;
	public final byte UPGRADE_VM = 2;
	public final byte UPGRADE_DRIVER = 3;
	public final byte UPGRADE_RALBETIX = 4;
	
	public String instanceId;
	
	public final byte QVM_STAT_START = 0;
	public final byte QVM_STAT_READY = 1;
	public final byte QVM_STAT_WORK = 2;
	
	/**
	 * Zero-length arrays; nothing in this class reads their contents, so they serve only as
	 * distinct shared objects.
	 */
	public final byte[] QVM_LOKCER_WORK = new byte[0];
	
	public final byte[] QVM_LOCKER_TASKLOG = new byte[0];
	
	/**
	 * 0 qvm just started, 1 qvm ready, 2 qvm working
	 */
	public byte status = QVM_STAT_START;
	
	/**
	 * Parts that qvmurl joins into the VM's own base address.
	 */
	private String qvmIp;
	/**
	 * Host part of the last qva address given to setQvaUrl; checkQvaHost compares callers against
	 * it.
	 */
	private String qvaHost = "";
	private String qvmPort = "";
	private String qvmProtocal;
	
	private String storeType = "";

	/**
	 * Fallback listener used when no bean factory is set; see getShutDownListener.
	 */
	private static ShutDownListener sdl;
	
	private CacheConfig currentCacheConfig;
	
	/**
	 * Creates the shared instance on the first call; every later caller gets the same object, so
	 * state set through one reference is seen by all.
	 */
	public static Consts instance() {
		if (consts == null) {
			consts = new Consts();
		}
		return consts;
	}

	static final String defaultCachePath = "cache";

	/**
	 * Produces "jsId_<id>_<millis>"; only the millisecond timestamp tells ids for the same input
	 * apart, so two calls in the same millisecond with the same id give equal strings.
	 */
	public static String generateJSId(String id) {
		return new StringBuilder("jsId_").append(id).append("_").append(System.currentTimeMillis()).toString();
	}

	/**
	 * Builds a jsId from the user id, the token and the debugger id.
	 * @param userId
	 * @param token
	 * @param debbuggerId
	 * @return the generated jsId
	 */
	public static String generateJSId(String userId, String token, int debbuggerId) {
		// For example, userId "u", token "t" and debbuggerId 3 give "jsId_u_t_3_" followed by the
		// current time in milliseconds.
		return new StringBuilder("jsId_").append(userId).append("_").append(token).append("_").append(debbuggerId)
				.append("_").append(System.currentTimeMillis()).toString();
	}
	
	public static String generateJSId(String userId, String token) {
		// The literal "_new_" takes the place of a debugger id, giving
		// "jsId_<userId>_<token>_new_<millis>".
		return new StringBuilder("jsId_").append(userId).append("_").append(token).append("_new_")
				.append(System.currentTimeMillis()).toString();
	}

	/**
	 * Static, so it can run before anything else touches the instance; it creates the instance if
	 * needed and replaces the config built at field init.
	 */
	public static void setRaqsoftConfig(RaqsoftConfig raqsoftConfig) {
		instance().raqsoftConfig = raqsoftConfig;
	}
	
	public BeanFactory getBeanFactory() {
		return beanFactory;
	}
	
	public void setBeanFactory(BeanFactory beanFactory) {
		this.beanFactory = beanFactory;
	}
	
	public Object getLock() {
		return lock;
	}
	
	public void setLock(Object lock) {
		this.lock = lock;
	}
	
	public String getInstanceId() {
		return instanceId;
	}
	
	public void setReady() {
		Logger.info("qvm ready");
		// The setters here only move status forward from START to READY and then to WORK; nothing
		// in this class sets it back to START.
		this.status = QVM_STAT_READY;
	}
	
	public void setWorking() {
		Logger.info("qvm working");
		this.status = QVM_STAT_WORK;
	}
	
	public boolean isWorking() {
		// True only in WORK; START and READY both count as not working.
		if (status == QVM_STAT_WORK) {
			return true;
		}
		return false;
	}
	
	public boolean isDev() {
		return devmode;
	}

	public void setDevmode(boolean devmode) {
		this.devmode = devmode;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	/**
	 * Builds a four-row, one-column script that runs top to bottom: open taskHistory.ctx under
	 * root, fetch every row into table, sort@z it by taskid, then close the file. The caller must
	 * give the declared root parameter a value, because the path is root joined directly with the
	 * file name.
	 */
	public PgmCellSet script_taskHistoryGetAll_Splx() throws Exception {
		PgmCellSet cs = new PgmCellSet(4, 1);
		INormalCell A1 = cs.getCell(1, 1);
		A1.setExpString("=file(root+\"taskHistory.ctx\").open()");
		INormalCell B1 = cs.getCell(2, 1);
		B1.setExpString(">table=A1.cursor().fetch()");
		INormalCell C1 = cs.getCell(3, 1);
		C1.setExpString(">table=table.sort@z(taskid)");
		INormalCell D1 = cs.getCell(4, 1);
		D1.setExpString("=A1.close()");
		ParamList pl = new ParamList();
		cs.setParamList(pl);
		Param p = new Param();
		p.setName("root");
		pl.add(p);
		return cs;
	}

	public PgmCellSet script_taskHistorySaveAll_Splx() throws Exception {
		// Nine rows by two columns: column 1 holds the statements and the if/else, and column 2
		// holds each branch body one row below it. A missing file is created keyed on taskid with
		// spl, params and result; an existing one is opened. Either way cursor c takes
		// newTableData through update, then deletes removed when it is not null, then closes.
		PgmCellSet cs = new PgmCellSet(9, 2);
		INormalCell A1 = cs.getCell(1, 1);
		A1.setExpString("=file(root+\"taskHistory.ctx\")");
		INormalCell A2 = cs.getCell(2, 1);
		A2.setExpString("if !A1.exists()");
		INormalCell B3 = cs.getCell(3, 2);
		B3.setExpString(">c=A1.create(#taskid,spl,params,result)");
		INormalCell A4 = cs.getCell(4, 1);
		A4.setExpString("else");
		INormalCell B5 = cs.getCell(5, 2);
		B5.setExpString(">c=A1.open()");
		INormalCell A6 = cs.getCell(6, 1);
		A6.setExpString("=c.update(newTableData)");
		INormalCell A7 = cs.getCell(7, 1);
		A7.setExpString("if removed != null");
		INormalCell B8 = cs.getCell(8, 2);
		B8.setExpString("=c.delete@n(removed)");
		INormalCell A9 = cs.getCell(9, 1);
		A9.setExpString("=c.close()");
		ParamList pl = new ParamList();
		cs.setParamList(pl);
		Param p = new Param();
		p.setName("root");
		pl.add(p);
		Param p2 = new Param();
		p2.setName("newTableData");
		pl.add(p2);
		return cs;
	}

	/**
	 * Same read path as script_taskHistoryGetAll_Splx, but on kc.ctx and without sorting, so rows
	 * come back in file order.
	 */
	public PgmCellSet script_keychangedHistoryGetAll() throws Exception {
		PgmCellSet cs = new PgmCellSet(3, 1);
		INormalCell A1 = cs.getCell(1, 1);
		A1.setExpString("=file(root+\"kc.ctx\").open()");
		INormalCell B1 = cs.getCell(2, 1);
		B1.setExpString(">table=A1.cursor().fetch()");
		INormalCell C1 = cs.getCell(3, 1);
		C1.setExpString("=A1.close()");
		ParamList pl = new ParamList();
		cs.setParamList(pl);
		Param p = new Param();
		p.setName("root");
		pl.add(p);
		return cs;
	}

	public PgmCellSet script_keyChangedHistorySaveAll() throws Exception {
		// Mirrors the task-history save script on kc.ctx; a newly created file is keyed on
		// fullpath, with bucket, objectName, oldkey and newkey fields.
		PgmCellSet cs = new PgmCellSet(9, 2);
		INormalCell A1 = cs.getCell(1, 1);
		A1.setExpString("=file(root+\"kc.ctx\")");
		INormalCell A2 = cs.getCell(2, 1);
		A2.setExpString("if !A1.exists()");
		INormalCell B3 = cs.getCell(3, 2);
		B3.setExpString(">c=A1.create(#fullpath,bucket,objectName,oldkey,newkey)");
		INormalCell A4 = cs.getCell(4, 1);
		A4.setExpString("else");
		INormalCell B5 = cs.getCell(5, 2);
		B5.setExpString(">c=A1.open()");
		INormalCell A6 = cs.getCell(6, 1);
		A6.setExpString("=c.update(newTableData)");
		INormalCell A7 = cs.getCell(7, 1);
		A7.setExpString("if removed != null");
		INormalCell B8 = cs.getCell(8, 2);
		B8.setExpString("=c.delete@n(removed)");
		INormalCell A9 = cs.getCell(9, 1);
		A9.setExpString("=c.close()");
		ParamList pl = new ParamList();
		cs.setParamList(pl);
		Param p = new Param();
		p.setName("root");
		pl.add(p);
		Param p2 = new Param();
		p2.setName("newTableData");
		pl.add(p2);
		return cs;
	}

	public String getQvmIp() {
		return qvmIp;
	}

	public void setQvmIp(String qvmIp) {
		this.qvmIp = qvmIp;
	}
	
	private void setQvaIp(String ip) {
		if (ip.startsWith("http")) {
			URL url = null;
			try {
				url = new URL(ip);
			} catch (MalformedURLException e) {
				Logger.info(e);
				return;
			}
			String host = url.getHost();
			this.qvaHost = host;
		} else {
			this.qvaHost = ip;
		}
		System.out.println(new StringBuilder("qva host setting: ").append(qvaHost).toString());
	}
	
	public void setQvaUrl(String url) {
		setQvaIp(url);
		url = new StringBuilder(url).append("/qva").toString();
		ComputeEnv.instance().setQva(url);
	}
	
	public void checkQvaHost(String remoteAddrHost) {
		// Exact, case-sensitive string match against the stored host; a mismatch throws, and a
		// null argument fails with NullPointerException.
		if (!remoteAddrHost.equals(this.qvaHost)) {
			throw new RuntimeException("Invalid qva request!");
		}
	}

	public void setQvmPort(String qvmport) {
		this.qvmPort = qvmport;
	}

	public String getQvmPort() {
		return qvmPort;
	}

	public String qvmurl() {
		String qvmIp = getQvmIp();
		String httpsProtocal = getQvmProtocal();
		if ("none".equals(httpsProtocal)) {
			httpsProtocal = "http://";
		} else {
			httpsProtocal = "https://";
		}
		String port = getQvmPort();
		return new StringBuilder(httpsProtocal).append(qvmIp).append(":").append(port).toString();
	}

	private String getQvmProtocal() {
		return qvmProtocal;
	}

	public void setQvmProtocal(String qvmProtocal) {
		this.qvmProtocal = qvmProtocal;
	}
	
	public String getStoreType() {
		return storeType;
	}
	
	public void setStoreType(String storeType) {
		this.storeType = storeType;
	} 
	
	public static ShutDownListener getShutDownListener() {
		ShutDownListener sl = null;		
		// A set bean factory always wins, and its bean is returned without touching sdl; otherwise
		// the listener stored by setShutDownListener is used.
		if (instance().beanFactory!=null) {
			sl = instance().beanFactory.getBean(ShutDownListener.class);
		}else {
			if (sdl!=null) {
				sl = sdl;
			}
		}		
		// When neither source gives a listener, a new one is made and cached in sdl, so later
		// calls without a bean factory return that same object.
		if (sl==null) {
			sl = new ShutDownListener();
			sdl = sl;
		}
		return sl;
	}

	public static void setShutDownListener(ShutDownListener sdl) {
		Consts.sdl = sdl;
	}
	
	/**
	 * Plain holder; this class never reads the cache config itself.
	 */
	public void setCurrentCacheConfig(CacheConfig cacheConfig) {
		this.currentCacheConfig = cacheConfig;
	}
	
	public CacheConfig getCurrentCacheConfig() {
		return this.currentCacheConfig;
	}
}
