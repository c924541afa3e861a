/*
 * Validates the configured serial number and enforces trial rules, exiting the process when a rule
 * fails. check() builds an instance and runs check_(), which sets the serial number for the fixed
 * product id TYPE. For non-commercial installs it then calls a usage service, reads the local
 * update properties file and asks UpdateManager whether the version is current. For non-commercial
 * installs, check() then starts the instance as a thread that polls every ten minutes. After 48
 * hours the thread deletes a pid file under the start.home property and exits with status 10.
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

public class LicenseCheck extends Thread {
	/**
	 * Stays 0 until run() sets it, so isExpire() called on an unstarted instance measures from the
	 * epoch and returns true.
	 */
	private Long startTime = 0L;
	private String ralbetixSerialNo = "";
	private static final int TYPE = 6;
	/**
	 * 86,400,000 ms is one day; doubling it as a long gives 172,800,000 ms, which is 48 hours.
	 */
	private final Long serialExpire48h = 86400000 * 2L;

	private String downloadUrl = "";
	private String localVersion = "";

	private String ralbetixInstallPath;

	public LicenseCheck(String ralbetixSerialNo, String ralbetixInstallPath) {
		this.ralbetixSerialNo = ralbetixSerialNo;
		this.ralbetixInstallPath = ralbetixInstallPath;
	}

	public boolean isExpire() {
		Logger.debug("check expire");
		Logger.debug(System.currentTimeMillis() - startTime);
		Logger.debug(serialExpire48h);
		// True once elapsed time reaches the limit: started at t, a call at t + 172,800,000
		// returns true.
		if (Long.compare(System.currentTimeMillis() - startTime, serialExpire48h) >= 0) {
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
				// Waits 600,000 ms, so expiry is noticed up to ten minutes late. An interrupt is
				// only logged, and the loop goes on to the check.
				Thread.sleep(10 * (60 * 1000));
			} catch (InterruptedException e) {
				Logger.info("exit");
			}
			if (isExpire()) {
				Logger.info("*****trial expired*****");
				File f = new File(System.getProperty("start.home") + "/qvm/start_qvm_in_pid.pid");
				f.delete();
				System.exit(10);
			}
		}
	}

	/**
	 * check_() runs first and may end the process, so the expiry thread starts only if every check
	 * passed.
	 */
	public static void check(RaqsoftConfig raqsoftConfig, String ralbetixInstallPath) throws Exception {
		String ralbetixSerialNo = raqsoftConfig.getRalbetixSerialNo();
		LicenseCheck ce = new LicenseCheck(ralbetixSerialNo, ralbetixInstallPath);
		ce.setRalbetixSerialNo(ralbetixSerialNo);
		Logger.info("check_");
		ce.check_();
		if (!SplEditorSE.isCommercial()) {
			Logger.info("is trial");
			ce.start();
		}
	}

	/**
	 * Splits each line at its first '=' and trims both sides, so "a = b=c" gives key "a" and value
	 * "b=c". Blank lines and lines without '=' are skipped, a repeated key keeps its last value,
	 * and the stream is closed even on error.
	 */
	public HashMap<String, String> readProperties(InputStream is) throws IOException {
		HashMap<String, String> map = new HashMap<String, String>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = br.readLine()) != null) {
				if (line.trim().length() == 0) {
					continue;
				}
				int pos = line.indexOf("=");
				if (pos < 0) {
					continue;
				}
				String key = line.substring(0, pos).trim();
				String value = line.substring(pos + 1).trim();
				map.put(key, value);
			}
			return map;
		} finally {
			try {
				is.close();
				if (br != null)
					br.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Fills downloadUrl and localVersion from the update file; a missing key leaves that field
	 * null.
	 */
	private void readUpdateFile() throws Exception {

		File serverFile = UpdateManager.getUpdateFile(ralbetixInstallPath);

		if (serverFile == null) {
			Logger.error("No update file");
			throw new RuntimeException("No update file");
		}

		HashMap<String, String> map = null;
		try {
			map = readProperties(new FileInputStream(serverFile));
			downloadUrl = map.get("downloadUrl");
			localVersion = map.get("version");
		} catch (Exception e) {
			Logger.error("Read update file error:");
			throw e;
		}
		return;
	}

	public void check_() throws Exception {
		// check sn
		int[] productIds = new int[] { TYPE };
		checkSN(productIds);
		String serviceProductId = GMSplSE.getServiceProductId();
		connectWebsite(serviceProductId);

		if (!SplEditorSE.isCommercial()) {
			try {
				readUpdateFile();
			} catch (Exception e) {
				Logger.error(e);
				System.exit(0);
			}
			// checkUpdate() also returns false when the update call throws, so an unreachable
			// service leads to exit unless the install is commercial or on sale.
			if (!checkUpdate()) {
				if (!SplEditorSE.isCommercial() && !SplEditorSE.getSale()) {
					Logger.error(EcloudMessage.get().getMessage("cloud.licence.needupgrade"));
					Logger.error("go to:" + downloadUrl);
					System.exit(0);
				}
			}

		}
	}

	public void checkSN(int[] productIds) {
		try {
			SplEditorSE.setSerialNo(productIds, getRalbetixSerialNo());
		} catch (Exception e) {
			Logger.error(e);
			// downloadUrl is still empty here, because checkSN runs before readUpdateFile.
			Logger.error("go to:" + downloadUrl);
			System.exit(0);
		}
	}

	/**
	 * Skipped for commercial installs. A failed call ends the process only when
	 * forceConnectWebsite() holds, that is, neither commercial nor on sale.
	 */
	public void connectWebsite(String productType) {
		if (!needConnectWebsite()) {
			return;
		}
		boolean forceCheck = forceConnectWebsite();
		Logger.info(ManageMsg.get().getMessage("update.connect"));
		if (!count(productType)) {
			if (forceCheck) {
				Logger.error(IdeCommonMessage.get().getMessage("dialogsplash.nointernet", "RalbetixEE cloud"));
				System.exit(0);
			}
		}
	}

	/**
	 * Catches Throwable, so any error from the service call, Errors included, reports false.
	 */
	private boolean count(String productType) {
		try {
			ServiceUtil.count(productType);
		} catch (Throwable t) {
			Logger.info(t);
			return false;
		}
		return true;
	}

	public boolean needConnectWebsite() {
		return !SplEditorSE.isCommercial();
	}

	public boolean checkUpdate() {
		boolean isNewVersion = false;
		try {
			String serviceProductId = GMSplSE.getServiceProductId();
			isNewVersion = UpdateManager.checkUpdate(true, serviceProductId, "RalbetixEE cloud", downloadUrl, localVersion);
		} catch (Exception e) {
			Logger.debug(e);
		}
		return isNewVersion;
	}

	public boolean forceConnectWebsite() {
		if (SplEditorSE.isCommercial() || SplEditorSE.getSale()) {
			return false;
		} else {
			return true;
		}
	}

	public String getRalbetixSerialNo() {
		return ralbetixSerialNo;
	}

	public void setRalbetixSerialNo(String ralbetixSerialNo) {
		this.ralbetixSerialNo = ralbetixSerialNo;
	}
}
