/*
 * Joins a root directory and a relative path. Backslashes in the root become "/" and one trailing
 * "/" is ensured, so "C:\data" plus "a.txt" gives "C:/data/a.txt". The relative part is not
 * changed.
 */
package com.quatafen.ecloud.vm.util;

import org.springframework.stereotype.Component;

@Component
public class FilePathUtil {
	public String getFile(String root,String relativaFilePath) {
		root = root.replaceAll("\\\\", "/");
		if (!root.endsWith("/")) {
			root += "/";
		}
		String serverPath = root + relativaFilePath;
		return serverPath;
	}
}
