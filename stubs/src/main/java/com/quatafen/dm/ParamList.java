// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dm;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An ordered list of parameters (0-based).
 */
public class ParamList implements Serializable {
	private static final long serialVersionUID = 1L;
	private ArrayList<Param> params = new ArrayList<Param>();

	public int count() {
		return params.size();
	}

	/** 0-based */
	public Param get(int index) {
		return params.get(index);
	}

	/** the parameter of that name, or null */
	public Param get(String name) {
		if (name == null) return null;
		for (Param p : params) {
			if (name.equals(p.getName())) return p;
		}
		return null;
	}

	public void add(Param p) {
		params.add(p);
	}

	public void clear() {
		params.clear();
	}

	/** a copy holding copies of the parameters */
	public Object deepClone() {
		ParamList pl;
		try {
			pl = getClass().getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			pl = new ParamList();
		}
		for (Param p : params) {
			pl.params.add((Param) p.deepClone());
		}
		return pl;
	}
}
