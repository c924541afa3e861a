/*
 * Static hub holding the home directory, lazily created managers and a shared count of waiting
 * requests. Most getters delegate to each manager's own singleton; the VM manager is built once,
 * by reflection, from the configured VM type.
 */
package com.quatafen.ecloud.alloc;

import com.quatafen.ecloud.util.QvsKeyManager;

import java.io.File;

/**
 * 环境统一配置类
 *
 */
public class QVA {
	public static final int Q_PUBLIC = 0; // 公有
	public static final int Q_PRIVATE = 1; // 私有

	/**
	 * Parent of the userLogs and sys_splx directories used by the log classes.
	 */
	private static File home; // 系统的主目录
	private static QvsKeyManager keyManager;
	private static VMManager vmManager;

	public static void setHome(File h) {
		home = h;
	}

	public static File getHome() {
		return home;
	}

	public static QvsKeyManager getKeyManager() {
		if (keyManager == null) {
			keyManager = new QvsKeyManager();
		}
		return keyManager;
	}

	public static VMManager getVMManager() throws Exception {
		if (vmManager == null) {
			// The VM type is matched ignoring case. An unknown type leaves the field null, so null
			// is returned and the choice is retried on each call.
			if ("EC2".equalsIgnoreCase(QVAConfig.getVMType())) {
				vmManager = (VMManager) Class.forName("com.quatafen.ecloud.aws.ec2.EC2VMManager").newInstance();
			} else if ("GCE".equalsIgnoreCase(QVAConfig.getVMType())) {
				vmManager = (VMManager) Class.forName("com.quatafen.ecloud.google.gce.GceVMManager").newInstance();
			} else if ("winhong".equalsIgnoreCase(QVAConfig.getVMType())) {
				vmManager = (VMManager) Class.forName("com.quatafen.ecloud.winhong.vm.WinhongVMManager").newInstance();
			} else if ("local".equalsIgnoreCase(QVAConfig.getVMType())) {
				vmManager = (VMManager) Class.forName("com.quatafen.ecloud.local.LocalVMManager").newInstance();
			}
		}
		return vmManager;
	}

	public static void sartVMMonitor() {
		VMMonitor.instance().start();
	}

	public static void stopVMMonitor() {
		VMMonitor.instance().stopMe();
	}

	public static UserManager getUserManager() {
		return UserManager.getInstance();
	}

	public static OnlineManager getOnlineManager() {
		return OnlineManager.getInstance();
	}

	public static LogManager getLogManager() {
		return LogManager.getInstance();
	}

	public static VMLogManager getVMLogManager() {
		return VMLogManager.getInstance();
	}

	public static void startOnlineMonitor() {
		OnlineMonitor.getInstance().start();
	}

	public static void stopOnlineMonitor() {
		OnlineMonitor.getInstance().stopIt();
	}

	public static int getRunMode() {
		return QVAConfig.getRunMode();
	}

	/**
	 * Waiting count read by ConnectPackThread to decide whether to start stopped VMs. addWait and
	 * removeWait have to be paired, since nothing here keeps the count from going negative.
	 */
	private static int waits = 0;

	public static synchronized void addWait() {
		waits++;
	}

	public static synchronized void removeWait() {
		waits--;
	}

	public static synchronized int getWaits() {
		return waits;
	}
}
