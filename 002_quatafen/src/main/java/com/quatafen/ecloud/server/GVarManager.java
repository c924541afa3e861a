/*
 * Process-wide map from names to objects, reached through a lazily created singleton. Setting a
 * name again replaces its value, and getVar returns null for unknown names.
 */
package com.quatafen.ecloud.server;

import java.util.HashMap;

public class GVarManager {
	private HashMap<String, Object> vars = new HashMap<String, Object>();

	private GVarManager() {
	}

	private static GVarManager singleton = null;

	public static GVarManager instance() {
		if (singleton == null) {
			singleton = new GVarManager();
		}
		return singleton;
	}

	public Object getVar(String name) {
		return vars.get(name);
	}

	public void setVar(String name, Object obj) {
		vars.put(name, obj);
	}

	public void clear() {
		vars.clear();
	}
}
