/*
 * Static helpers that set up and shut down the IDE's cloud storage environment. initCloud runs
 * three steps in order: it rebuilds the store-type display names and may narrow
 * GCCloud.STORE_TYPES from a bundled list, passes the global configuration to the
 * RemoteStoreManager singleton, then starts QVS if its config file exists. initQJDBC does the same
 * loading for a given configuration and connects a default store, while exitCloud closes all
 * connections through the same singleton. Store-type lookups match names case-insensitively
 * against the arrays in GCCloud.
 */
package com.quatafen.ecloud.ide;

import com.quatafen.app.config.RaqsoftConfig;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.FileObject;
import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.ide.dialog.DialogStore;
import com.quatafen.ecloud.resources.IdeCloudMessage;
import com.quatafen.ecloud.server.QVS;
import com.quatafen.ecloud.util.InitialUtil;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.vdb.commonvdb.GM;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * cloud package utilities
 */
public class GMCloud {

	/**
	 * init the cloud environment: store types, stores and qvs
	 * 
	 * @throws Exception
	 */
	public static void initCloud() throws Exception {
		initStoreTypes(); // 检查并更新STORE_TYPES
		loadStoreOption(); // 初始化RemoteStore
		// Any QVS startup problem, including an Error, is logged here and not thrown, so initCloud
		// still finishes once the stores are loaded.
		try {
			initQVS(); // 自动启动qvs
		} catch (Throwable t) {
			Logger.error(t);
		}
	}

	/**
	 * 加载config中的RemoteStore，连接默认的RemoteStore并返回
	 * 
	 * @throws Exception
	 */
	public static RemoteStore initQJDBC(RaqsoftConfig config) throws Exception {
		loadStoreOption(config); // 初始化RemoteStore
		RemoteStoreManager rsm = RemoteStoreManager.instance();
		RemoteStore rs = rsm.getDefault();
		// With no default set, a single configured store becomes the default and is connected;
		// with two or more, only a message is logged and null is returned.
		if (rs == null) {
			List<RemoteStore> rsList = rsm.getAll();
			if (rsList != null) {
				if (rsList.size() == 1) {
					rs = rsList.get(0);
					rsm.setDefault(rs);
				}else if(rsList.size()>1){
					Logger.info(IdeCloudMessage.get().getMessage("gmcloud.nodefault"));
				}
			}
		}
		//连接RemoteStore
		if (rs != null) {
			rs.connect();
		}
		return rs;
	}

	/**
	 * 关闭云连接
	 */
	public static void closeRemoteStore(Object remoteStore) {
		// instanceof is already false for null, so a null or non-RemoteStore argument does
		// nothing.
		if (remoteStore != null && (remoteStore instanceof RemoteStore)) {
			((RemoteStore) remoteStore).close();
		}
	}

	/**
	 * IDE退出前，关闭所有RemoteStore连接
	 */
	public static void exitCloud() {
		RemoteStoreManager.instance().closeAll(); // 关闭所有连接
	}

	/**
	 * 加载云函数
	 * 
	 * @throws Exception
	 */
	public static void loadQFunctions() throws Exception {
		// 加载acloud.properties中的云函数
		InitialUtil.loadAcloudFunctions();
		// 加载客户端云函数
		InitialUtil.loadClientAcloudFunctions();
	}

	/**
	 * 初始化QVS，配置文件为ConfigOptions.sQvsConfigFile，文件不存在时不做处理
	 * 
	 * @throws Exception
	 */
	public static void initQVS() throws Exception {
		// An unset or blank path means QVS is not configured, so nothing is started.
		if (StringUtils.isValidString(ConfigOptions.sQvsConfigFile) == false) {
			return;
		}
		String qvsConfigFilePath = GM.getAbsolutePath(ConfigOptions.sQvsConfigFile);
		File qvsConfigFile = new File(qvsConfigFilePath);

		// A path that does not exist or names a directory is skipped without error.
		if (qvsConfigFile.exists() && qvsConfigFile.isFile()) {
			QVS.init(qvsConfigFile.getAbsolutePath());
		}
	}

	/**
	 * 加载GV.config中的存储信息
	 */
	public static void loadStoreOption() {
		loadStoreOption(GV.config);
	}

	/**
	 * 加载config，所有属于remotestore部分都加载
	 */
	public static void loadStoreOption(RaqsoftConfig config) {
		// Failures are logged, not rethrown, so callers such as initQJDBC go on and may then find
		// no stores.
		try {
			RemoteStoreManager.instance().init(config);
		} catch (Exception e1) {
			Logger.error(e1);
		}
	}

	/**
	 * 读取存储类型，存入GCCloud.typeDispMap和GCCloud.STORE_TYPES
	 */
	public static void initStoreTypes() {
		// The display map is cleared first so repeated calls rebuild it from scratch.
		GCCloud.typeDispMap.clear();
		GCCloud.typeDispMap.put("S3", "Amazon S3");
		GCCloud.typeDispMap.put("azure", "Microsoft Azure");
		GCCloud.typeDispMap.put("gcs", "Google cloud storage");
		GCCloud.typeDispMap.put("winhong", IdeCloudMessage.get().getMessage("storemanager.winhong"));
		GCCloud.typeDispMap.put("nfs", IdeCloudMessage.get().getMessage("storemanager.nfs"));
		GCCloud.typeDispMap.put("mount", IdeCloudMessage.get().getMessage("gccloud.nnfs"));
		GCCloud.typeDispMap.put("hdfs", IdeCloudMessage.get().getMessage("gccloud.hdfs"));
		GCCloud.typeDispMap.put("oss", IdeCloudMessage.get().getMessage("gccloud.oss"));
		// Any throwable in this block is caught and ignored, leaving STORE_TYPES as it was; a
		// missing or blank list does the same.
		try {
			FileObject fo = new FileObject("com/quatafen/ecloud/ide/storeTypes.txt", "s");
			if (fo.isExists() == false) {
				return;
			}
			Object obj = fo.read(0, -1, null);
			if (StringUtils.isValidString(obj) == false) {
				return;
			}
			String str = (String) obj;
			str = str.trim();
			final String[] types = str.split(",");
			if (types == null) {
				return;
			}
			List<String> customTypes = new ArrayList<String>();
			// Each trimmed entry is mapped to its ALL_STORE_TYPES spelling, so unknown names are
			// dropped and case variants count as duplicates. If that array holds "S3", the text "
			// s3 ,S3" gives one entry "S3" plus a duplicate log line.
			for (String st : types) {
				if (StringUtils.isValidString(st)) {
					st = st.trim();
					String storeType = getStoreType(st);
					if (storeType == null) {
						Logger.error("Unknown storage type: " + st);
						continue;
					}
					if (customTypes.contains(storeType)) {
						Logger.info("Duplicate storage type: " + st);
						continue;
					}
					customTypes.add(storeType);
				}
			}
			if (customTypes == null || customTypes.isEmpty()) {
				return;
			}
			// STORE_TYPES is replaced only when at least one valid type remains, in file order.
			GCCloud.STORE_TYPES = customTypes.toArray(new String[customTypes.size()]);
		} catch (Throwable e) {
		}
	}

	/**
	 * 判断存储类型是否存在，并返回正确的形式，不区分大小写
	 * 
	 * @param storeType String
	 * @return String
	 */
	public static String getStoreType(String storeType) {
		// The first case-insensitive match wins and its canonical spelling is returned; a null
		// argument never matches, so the result is null.
		for (String type : GCCloud.ALL_STORE_TYPES) {
			if (type.equalsIgnoreCase(storeType)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * 存储类型在GCCloud.STORE_TYPES中的索引
	 * 
	 * @param sType
	 * @return int
	 */
	public static int getStoreIndex(String sType) {
		// The index refers to STORE_TYPES, which may be the custom list, not to ALL_STORE_TYPES;
		// -1 means not found.
		for (int i = 0; i < GCCloud.STORE_TYPES.length; i++) {
			if (GCCloud.STORE_TYPES[i].equalsIgnoreCase(sType)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The store dialog opens only for a JFrame or JDialog owner; any other parent, null included,
	 * returns without showing anything.
	 */
	public static void dialogStoreConfig(Object parent, ImageIcon imageIcon) {
		DialogStore dso;
		if (parent instanceof JFrame) {
			dso = new DialogStore((JFrame) parent, imageIcon);
		} else if (parent instanceof JDialog) {
			dso = new DialogStore((JDialog) parent, imageIcon);
		} else {
			return;
		}
		dso.setVisible(true);
	}
}
