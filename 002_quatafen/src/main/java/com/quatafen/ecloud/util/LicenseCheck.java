/*
 * Enforces licensing at startup. check registers the configured serial number and contacts the
 * online service for trials. For trial or invalid serials it also reads the local update file and
 * compares versions, ending the process with System.exit(0) on each failure. When SplEditorSE
 * reports a trial or getNo() is 0, the object then runs as a thread that wakes every minute and,
 * 48 hours after the thread began, deletes the qvm pid file and exits with code 10. readUpdateFile
 * fills downloadUrl and localVersion, and checkUpdate and the error messages read them.
 */
package com.quatafen.ecloud.util;

import com.quatafen.app.config.RaqsoftConfig;
import com.quatafen.common.Logger;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ide.common.ServiceUtil;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.spl.GMSplSE;
import com.quatafen.ide.spl.control.SplEditorSE;
import com.quatafen.resources.ManageMsg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class LicenseCheck  extends Thread{
	private Long startTime = 0L;
	private String ralbetixSerialNo = "";
	private static final int TYPE = 6;

	/**
	 * 1000 × 3600 × 24 × 2 = 172,800,000 ms, which is 48 hours.
	 */
	private final Long serialExpire48h = 1000*3600*24*2L;
	
	private String downloadUrl = "";
	private String localVersion = "";
	private String ralbetixInstallPath;
	
	public LicenseCheck(String ralbetixSerialNo, String ralbetixInstallPath){
		this.ralbetixSerialNo = ralbetixSerialNo;
		this.ralbetixInstallPath = ralbetixInstallPath;
	}
	
	public boolean isExpire() {
		// startTime is only set in run, so before the thread starts it is 0 and this returns true.
		if(Long.compare(System.currentTimeMillis() - startTime, serialExpire48h) >= 0) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void run() {
		startTime = System.currentTimeMillis();
		while (true) {
			try {
				// An interrupt is only logged and the loop goes on, so interrupting does not stop
				// the thread.
				Thread.sleep(60 * 1000);
			} catch (InterruptedException e) {
				Logger.info("exit");
			}
			if (isExpire()) {
				Logger.debug(EcloudMessage.get().getMessage("cloud.licence.expire48"));
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				File f = new File(System.getProperty("start.home") + "/qvm/start_qvm_in_pid.pid");
				f.delete();
				System.exit(10);
			}
		}
	}
	
	public static void check(RaqsoftConfig raqsoftConfig, String ralbetixInstallPath) throws Exception {
		String ralbetixSerialNo = raqsoftConfig.getRalbetixSerialNo();
		LicenseCheck ce = new LicenseCheck(ralbetixSerialNo, ralbetixInstallPath);
		ce.setRalbetixSerialNo(ralbetixSerialNo);
		Logger.info("check_");
		// check_ runs on the calling thread and can exit the JVM before the timer thread is ever
		// started.
		ce.check_();
		if (SplEditorSE.isTrial() || SplEditorSE.getNo() == 0) {
			ce.start();
		}
	}

	/**
	 * Parses key=value lines. Blank lines and lines without '=' are skipped, the split is at the
	 * first '=', both sides are trimmed, and a repeated key keeps its last value. For example, "v
	 * = 1=b" gives key "v" and value "1=b". Text is decoded with the platform default charset, and
	 * close errors are ignored.
	 */
	public HashMap<String, String> readProperties(InputStream is) throws IOException {
		HashMap<String, String> map = new HashMap<String, String>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			int pos;
			while ((line = br.readLine()) != null) {
				if (line.trim().length() == 0) {
					continue;
				}
				pos = line.indexOf("=");
				if (pos < 0) {
					continue;
				}
				String key = line.substring(0, pos).trim();
				String value = line.substring(pos + 1).trim();
				map.put(key, value);
			}
		} finally {
			try {
				is.close();
				if (br != null)
					br.close();
			} catch (Exception e) {
			}
		}
		return map;
	}
	
	 private void readUpdateFile() throws Exception {
		 File serverFile = UpdateManager.getUpdateFile(ralbetixInstallPath);
		 // The RuntimeException reaches check_, which logs it and exits.
		 if(serverFile == null){
			Logger.error("No update file");
		 	throw new RuntimeException("No update file");
		 }
		 HashMap<String, String> map = null;
		 try {
			 map = readProperties(new FileInputStream(serverFile));
			 // A key missing from the file leaves the matching field null.
			 downloadUrl = map.get("downloadUrl");
			 localVersion = map.get("version");
		 } catch (Exception e) {
			 Logger.error("Read update file error:");
			 throw e;
		 }
	}
	 
	public void check_() throws Exception {
		int[] productIds = { TYPE };
		checkSN(productIds);

		String serviceProductId = GMSplSE.getServiceProductId();
		connectWebsite(serviceProductId);

		// Only trial or invalid serials are version-checked. They exit unless checkUpdate returns
		// true or the edition is a sale.
		if (SplEditorSE.isTrial() || !SplEditorSE.isValidSerialNo()) {
			try {
				readUpdateFile();
			} catch (Exception e) {
				Logger.error(e);
				System.exit(0);
			}
			if (!checkUpdate() && !SplEditorSE.isSale()) {
				Logger.error(EcloudMessage.get().getMessage("cloud.licence.needupgrade"));
				Logger.error("go to:" + downloadUrl);
				System.exit(0);
			}
		}
	}

	public void checkSN(int[] productIds) {
		try {
			// Any exception from registering the serial ends the process.
			SplEditorSE.setSerialNo(productIds, getRalbetixSerialNo());
		} catch (Exception e) {
			Exception e1 = new RuntimeException(EcloudMessage.get().getMessage("cloud.licence.nosn"));
			Logger.error(e1);
			Logger.error("go to:" + downloadUrl);
			System.exit(0);
		}
	}

	public void connectWebsite(String productType) {
		// needConnectWebsite passes only for trials, and forceConnectWebsite is true for trials.
		// So past this point a failed connection always exits.
		if (!needConnectWebsite()) {
			return;
		}
		boolean forceCheck = forceConnectWebsite();
		Logger.info(ManageMsg.get().getMessage("update.connect"));
		if (!count(productType) && forceCheck) {
			// 联网不成功不允许启动
			Logger.error(IdeCommonMessage.get().getMessage("dialogsplash.nointernet", "RalbetixEE cloud"));
			System.exit(0);
		}
	}

	/**
	 * Any Throwable, Errors included, is logged and reported as false.
	 */
	private boolean count(String productType) {
		try {
			ServiceUtil.count(productType);
			return true;
		} catch (Throwable t) {
			Logger.info(t);
		}
		return false;
	}

	public boolean needConnectWebsite() {
		return SplEditorSE.isTrial();
	}

	public boolean checkUpdate() {
		boolean isNewVersion = false;
		try {
			String serviceProductId = GMSplSE.getServiceProductId();
			// Any exception counts as false, which check_ treats as needing an upgrade.
			isNewVersion = UpdateManager.checkUpdate(true, serviceProductId, "RalbetixEE cloud", downloadUrl, localVersion);
		} catch (Exception e) {
			Logger.debug(e);
		}
		return isNewVersion;
	}

	public boolean forceConnectWebsite() {
		if (SplEditorSE.isTrial() || SplEditorSE.isSubs()) {
			return true;
		} else {
			return false;
		}
	}

	public String getRalbetixSerialNo() {
		return ralbetixSerialNo;
	}

	public void setRalbetixSerialNo(String ralbetixSerialNo) {
		this.ralbetixSerialNo = ralbetixSerialNo;
	}

}
