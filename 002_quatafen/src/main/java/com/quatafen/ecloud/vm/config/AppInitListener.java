/*
 * Boots the QVM instance once Spring has started. It attaches a file log, requires the start.home
 * system property, loads the runtime config and license, then fills AutoConfig with derived paths
 * and copies its settings into Consts, QVM and Env. Spring calls setApplicationContext before run,
 * so the bean factory stored in Consts is already available when run builds CacheConfig. After
 * creating the working directories and loading the function libraries, run starts a background
 * thread that reports a task record left by a previous run to QVS and then deletes it.
 */
package com.quatafen.ecloud.vm.config;

import com.quatafen.app.config.ConfigUtil;
import com.quatafen.app.config.RaqsoftConfig;
import com.quatafen.dm.Env;
import com.quatafen.ecloud.util.InitialUtil;
import com.quatafen.ecloud.util.LicenseCheck;
import com.quatafen.ecloud.vm.QVM;
import com.quatafen.ecloud.vm.task.SyncExecMonitor;
import com.quatafen.ecloud.vm.task.TaskService;
import com.quatafen.ecloud.vm.util.DMTest;
import com.quatafen.ecloud.vm.util.QvsUtil;
import com.quatafen.expression.FunctionLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONObject;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class AppInitListener implements ApplicationRunner,ApplicationContextAware {
	
	/**
	 * Supplies the property values; run also writes derived paths back into it for later readers.
	 */
	@Autowired AutoConfig ac;
	@Autowired TaskService ts;

	public void run(ApplicationArguments args) throws Exception {
		try {
			String logpath = ac.getStartHome() + "/qvm/log/qvm";
			com.quatafen.common.QuatafenLogger.FileHandler fh = null;
			fh = com.quatafen.common.QuatafenLogger.newFileHandler(logpath);
			com.quatafen.common.QuatafenLogger.addFileHandler(fh);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		com.quatafen.common.Logger.info("version:1.0.17");
		String start_home = System.getProperty("start.home");
		com.quatafen.common.Logger.info("start_home:" + start_home);
		// Without start.home no config file or path can be resolved, so the process exits with
		// status 0 instead of continuing.
		if(start_home==null){
			com.quatafen.common.Logger.info("missing start.home");
			System.exit(0);
		}
		FunctionLib.loadCustomFunctions("splfunctions.properties");
		
		//RaqsoftConfig
		InputStream in = null;
		try {
			// "none" is the property default and means no explicit file was given;
			// raqsoftConfig.xml under start.home is read instead.
			if (!ac.getConfigFile().equals("none")) {
				in = new FileInputStream(ac.getConfigFile());
			} else {
				in = new FileInputStream(start_home + "/raqsoftConfig.xml");
			}
			// raqsoftConfig.xml Config
			com.quatafen.common.Logger.info(start_home + "/raqsoftConfig.xml");
			RaqsoftConfig raqsoftConfig = ConfigUtil.load(in, true);
			Consts.setRaqsoftConfig(raqsoftConfig);
			File installPath = new File(start_home);
			String ralbetixInstallPath = installPath.getParentFile().getAbsolutePath();
			// The license check receives the parent directory of start.home; for example,
			// start.home /opt/app/server gives /opt/app.
			LicenseCheck.check(raqsoftConfig,ralbetixInstallPath);

			in.close();
		} catch (Throwable e) {
			com.quatafen.common.Logger.info(e);
			throw e;
		} finally {
			if (in != null) {
				in.close();
			}
		}
		// An empty result means cloud.start.home was unset or "none", so the system property takes
		// its place, and every path below is built from it.
		if ("".equals(ac.getStartHome())) {
			ac.setStartHome(start_home);
		}
		com.quatafen.common.Logger.info("start_home:" + start_home);
		ac.setRoot(ac.getStartHome() + "/qvm/root/");
		ac.setBigfiletemp(ac.getStartHome() + "/qvm/root/bft/");
		// A main path already present in Env wins over the default of start home +
		// "/qvm/esprocmain", and AutoConfig adopts it.
		if (Env.getMainPath() == null) {
			ac.setRalbetixMainPath(ac.getStartHome() + "/qvm/esprocmain");
			Env.setMainPath(ac.getRalbetixMainPath());
		} else {
			ac.setRalbetixMainPath(Env.getMainPath());
		}
		com.quatafen.common.Logger.info("recheck ralbetix mainpath:" + Env.getMainPath());
		Consts.instance().setQvaUrl(ac.getQvaurl());
		Consts.instance().setQvmPort(ac.getQvmport());
		Consts.instance().setInstanceId(ac.getQvmInstanceName());
		//初始化缓存设置
		Integer blockSize = null;
		// Parse failures, including the "default" property value, leave these null so CacheConfig
		// keeps its own defaults.
		try {
			blockSize = Integer.parseInt(ac.getStoreBlockSize());
		} catch (Exception e) {}
		Long mfs = null;
		try {
			mfs = Long.parseLong(ac.getStoreMinFreeSpace());
			// The configured number is multiplied by 1024³; for example, 5 becomes 5368709120.
			mfs = mfs * 1024 * 1024 * 1024; 
		} catch (Exception e) {}
		CacheConfig cc = new CacheConfig(ac.getStoreCachePath(), blockSize, mfs);
		Consts.instance().setCurrentCacheConfig(cc);
		QVM.instance().setLocale(ac.getLocale());
		// mkdir creates only the last level, so the parent must already exist; this is also why
		// bft is created before its sec child.
		File rootdir = new File(ac.getSYS_ROOT());
		if (!rootdir.exists()) {
			rootdir.mkdir();
		}
		String b = ac.getBigfiletemp();
		File bft = new File(b);
		if(!bft.exists()){
			bft.mkdir();
		}
		String bs = ac.getBigfiletemp()+"sec/";
		File bsf = new File(bs);
		if(!bsf.exists()){
			bsf.mkdir();
		}
		Consts.instance().setDevmode(Boolean.parseBoolean(ac.getDevmode()));
		String ralbetixMainPath = ac.getRalbetixMainPath();
		File file = new File(ralbetixMainPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		Env.setMainPath(ralbetixMainPath);
		// Temp sits beside the main path's grandparent's children: for main path /h/qvm/esprocmain
		// it resolves to /h/temp.
		file = new File(file.getParentFile().getParent(), "temp");
		if (!file.exists()) {
			file.mkdirs();
		}
		Env.setTempPath(file.getAbsolutePath());
		SyncExecMonitor syncExecMonitor = new SyncExecMonitor();
		syncExecMonitor.init();
		InitialUtil.loadAcloudFunctions();
		// A failure loading client functions is logged without stopping startup, and failures
		// loading maintain functions below are ignored silently.
		try{
			InitialUtil.loadClientAcloudFunctions();
		}catch(Exception e){
			com.quatafen.common.Logger.info(e);
		}
		// Installs an empty RemoteStore as the default only when none is registered yet.
		if (com.quatafen.ecloud.env.RemoteStoreManager.instance().getDefault() == null){
			com.quatafen.ecloud.env.RemoteStoreManager.instance().setDefault(new com.quatafen.ecloud.env.RemoteStore());
		}
		try{
			InitialUtil.loadQvmMaintainFunctions();
		}catch(Exception e){
		}
		DMTest.getInstance();//初始化内存版相关资源
		
		com.quatafen.common.Logger.info("start ok");
		
		// Runs off the startup thread so notifying QVS cannot delay startup; removal of the record
		// is attempted whether reading or notifying succeeds or throws.
		Runnable r = new Runnable() {
			public void run() {
				String taskid;
				String taskInfo;
				String time;
				String status;
				String token;
				try {
					if(ts.isRemainRecord()){
						JSONObject jo = ts.readObject();
						taskid = jo.getString("taskid");
						taskInfo = jo.getString("taskInfo");
						time = jo.getString("datetime");
						status = jo.getString("status");
						token = jo.getString("token");
						// Appends a marker so QVS can tell that the report came from a restart.
						taskInfo += "|qvm reboot, found this taskinfo remain";
						QvsUtil.notifyQVS(token, taskid, taskInfo, Long.valueOf(time), Integer.parseInt(status));
					}
				} catch (Throwable e) {
					try {
						ts.removeRecord();
						return;
					} catch (IOException e1) {
						return;
					}
				}
				try {
					ts.removeRecord();
				} catch (IOException e) {
				}
			}
		};
		new Thread(r).start();
	}
	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		// Sets the bean factory under the Consts lock, and notify wakes one thread waiting on that
		// lock for it. The local host address becomes the QVM IP, and a failed lookup is only
		// logged.
		synchronized(Consts.instance().lock){
			Consts.instance().beanFactory = applicationContext.getAutowireCapableBeanFactory();
			Consts.instance().lock.notify();
			try {
				Consts.instance().setQvmIp(InetAddress.getLocalHost().getHostAddress());
			} catch (UnknownHostException e) {
				com.quatafen.common.Logger.info(e);
			}
		}
	}
}
