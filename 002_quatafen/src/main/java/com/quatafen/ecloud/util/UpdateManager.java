/*
 * Compares a product's version on the server with the local one and opens the download page when
 * the server's is newer. Also locates an update/server.txt file under an install directory and
 * parses simple key=value text streams into a map.
 */
package com.quatafen.ecloud.util;

import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.ServiceUtil;
import com.quatafen.ide.common.resources.IdeCommonMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class UpdateManager {
	
	/**
	 * Returns false when the server lookup fails or an update was hinted. Returns true otherwise,
	 * including when either version is null. Versions compare as plain strings, so a server "2.1"
	 * against a local "2.0" triggers the hint.
	 */
	public static boolean checkUpdate(boolean isStarting, String productId, String productName, String downloadUrl, String localVersion) throws Exception {
		String serverVersion = null;
		try {
			serverVersion = ServiceUtil.getVersion(productId);
		}catch(Exception e){
			Logger.error(e);
			return false;
		}

		if (serverVersion != null && localVersion!=null && serverVersion.compareTo(localVersion) > 0) {
			hintUpdate(isStarting, downloadUrl);
			return false;
		}else{
			if (!isStarting)
				Logger.info(IdeCommonMessage.get().getMessage("update.islatest"));
		}
		return true;
	}

	protected static File getUpdateFile(String installPath) {
		if (!StringUtils.isValidString(installPath))
			return null;
		File updateDir = new File(installPath, "update");
		if (!updateDir.exists())
			return null;
		File serverFile = new File(updateDir, "server.txt");
		if (!serverFile.exists())
			return null;
		return serverFile;
	}

	public static HashMap<String, String> readProperties(InputStream is)
			throws IOException {
		HashMap<String, String> map = new HashMap<String, String>();
		BufferedReader br = null;
		try {
			// With no charset given, the reader decodes with the platform default encoding.
			br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = br.readLine()) != null) {
				if (line.trim().length() == 0)
					continue;
				// Splits at the first '=', so "a=b=c" gives key "a" and value "b=c". Blank lines
				// and lines without '=' are skipped, and a repeated key keeps its last value.
				int pos = line.indexOf("=");
				if (pos < 0)
					continue;
				String key = line.substring(0, pos).trim();
				String value = line.substring(pos + 1).trim();
				map.put(key, value);
			}
			return map;
		} finally {
			// The caller's stream is closed here as well, so it cannot be reused afterwards.
			try {
				is.close();
				if (br != null)
					br.close();
			} catch (Exception e) {
			}
		}
	}

	private static void hintUpdate(boolean isStarting,String downloadUrl) {
		try {
			GM.browse(downloadUrl);
		} catch (Throwable t) {
			Logger.info(t);
		}
	}
}
