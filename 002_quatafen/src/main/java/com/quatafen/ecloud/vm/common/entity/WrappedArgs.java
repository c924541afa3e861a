/*
 * Positional argument list: add fills it, get reads an entry back by index as a caller-chosen
 * type, and it renders as text or as a JSON array of strings.
 */
package com.quatafen.ecloud.vm.common.entity;

import com.quatafen.common.Logger;

import java.util.ArrayList;

import org.json.JSONArray;

public class WrappedArgs {

	private ArrayList<Object> args;

	public WrappedArgs(int len) {
		args = new ArrayList<Object>(len);
	}

	public void add(Object v) {
		args.add(v);
	}

	/*
	 * 与调用方目标的匹配由调用方约定
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(int i, Class<T> clazz) {
		// Example: with 3 args, i=3 gives 2<3 and returns null; a negative i reaches args.get and
		// throws.
		if (args.size() - 1 < i) {
			Logger.info("argument out of boundary");
			return null;
		}
		Object object = args.get(i);
		T t = null;
		try {
			// Erasure leaves this cast unchecked, so a wrong type shows up as ClassCastException
			// where the caller uses the result.
			t = (T) object;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return t;
	}

	public int size() {
		return args.size();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append('(');
		// Example: args 1, null, x render as (1,null,x).
		for (int i = 0; i < args.size(); i++) {
			Object value = args.get(i);
			if (value != null)
				value = value.toString();
			if (i != 0)
				sb.append(',');
			sb.append(value);
		}
		sb.append(')');
		return sb.toString();
	}

	public JSONArray toJSON() {
		JSONArray ja = new JSONArray();
		for (int i = 0; i < args.size(); i++) {
			Object value = args.get(i);
			if (value != null)
				value = value.toString();
			ja.put(value);
		}
		return ja;
	}

}
