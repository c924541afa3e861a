// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dm;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The job spaces, by id.
 */
public class JobSpaceManager {
	private static final Map<String, JobSpace> spaces = new LinkedHashMap<String, JobSpace>();

	/** the space of that id, created when missing */
	public static synchronized JobSpace getSpace(String id) {
		JobSpace js = spaces.get(id);
		if (js == null) {
			js = new JobSpace(id);
			spaces.put(id, js);
		}
		return js;
	}

	/** closes and removes the space of that id */
	public static void closeSpace(String id) {
		JobSpace js;
		synchronized (JobSpaceManager.class) {
			js = spaces.remove(id);
		}
		if (js != null) {
			js.close();
		}
	}

	/** the parameters of every space, by space id */
	public static synchronized HashMap<String, Param[]> listSpaceParams() {
		HashMap<String, Param[]> map = new HashMap<String, Param[]>();
		for (Map.Entry<String, JobSpace> e : spaces.entrySet()) {
			ParamList pl = e.getValue().getParamList();
			Param[] ps = new Param[pl.count()];
			for (int i = 0; i < ps.length; i++) {
				ps[i] = pl.get(i);
			}
			map.put(e.getKey(), ps);
		}
		return map;
	}
}
