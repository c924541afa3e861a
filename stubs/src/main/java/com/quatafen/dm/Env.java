// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dm;

import java.util.HashMap;
import java.util.Map;

import com.quatafen.common.ISessionFactory;

/**
 * Process-wide settings: main and temporary paths, global parameters, database session factories.
 */
public class Env {
	private static String mainPath;
	private static String tempPath;
	private static ParamList paramList = new ParamList();
	private static Map<String, ISessionFactory> dbSessionFactories = new HashMap<String, ISessionFactory>();

	public static String getMainPath() {
		return mainPath;
	}

	public static void setMainPath(String path) {
		mainPath = path;
	}

	public static String getTempPath() {
		return tempPath;
	}

	public static void setTempPath(String path) {
		tempPath = path;
	}

	public static ParamList getParamList() {
		return paramList;
	}

	public static Map<String, ISessionFactory> getDBSessionFactories() {
		return dbSessionFactories;
	}
}
