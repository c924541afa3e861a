/*
 * Holds a store's settings as keys in one JSON object that subclasses can reach directly. The
 * typed getters turn a missing key or a wrong type into null or false instead of an exception,
 * while get lets the JSON error escape. The type and dataKey entries live in the same object, so
 * fromJson replaces every setting but carries the type over. isEqual compares two options key by
 * key as case-insensitive strings. Connection methods here do nothing and isConnected reports
 * false.
 */
package com.quatafen.ecloud.env;

import com.quatafen.common.Logger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StoreOption {
	protected JSONObject jo;

	public StoreOption() {
		jo = new JSONObject();
	}

	public JSONObject getJson() {
		return jo;
	}

	public Object get(String name) throws Exception{
		return jo.get(name);
	}
	
	/**
	 * Any value type is returned through toString, so a boolean true comes back as the text
	 * "true".
	 */
	public String getString(String name) {
		try {
			if (!jo.has(name)) {
				return null;
			}
			return jo.get(name).toString();
		} catch (JSONException e) {
			Logger.error("StoreOption getString: " + e.toString());
			return null;
		}
	}

	/**
	 * Errors from put are dropped; with org.json a null value removes the key instead of storing
	 * it.
	 */
	public void set(String name, Object value) {
		try {
			jo.put(name, value);
		} catch (Exception e) {
		}
	}

	public void remove(String key) {
		if (jo.has(key)) {
			jo.remove(key);
		}
	}

	/**
	 * Only a real Boolean counts: a missing key throws inside and is caught, and the string "true"
	 * is not a Boolean, so both give false.
	 */
	public boolean getBoolean(String key) {
		boolean bRet = false;
		try {
			Object o = jo.get(key);
			if (o != null && o instanceof Boolean)
				bRet = ((Boolean) o).booleanValue();
		} catch (Exception e) {
		}
		return bRet;
	}
	
	public String getDataKey() throws Exception {
		String dataKey = getString("dataKey");
		if (dataKey == null) {
			dataKey = "";
		}
		return dataKey;
	}

	public void setDataKey(String key) {
		set("dataKey", key);
	}
	
	public void setType(String sType) {
		set("type", sType);		
	}
	
	public String getType() {
		return getString("type");
	}
	
	/*
	 * 用json串替换全部选项，保留原有的type
	 */
	public void fromJson(String json) throws Exception {
		// The type is read before the object is replaced because the new JSON may lack or change
		// it; if there was no type before, setting null leaves the key absent.
		String sTmpType = getType();
		jo = new JSONObject(json);
		setType(sTmpType);
	}	
	
	public void connect() throws Exception {
			
	}

	/**
	 * Two options are equal when they hold the same number of keys and each key of sopt exists
	 * here with a value whose text matches ignoring case, e.g. "ABC" equals "abc".
	 */
	public boolean isEqual(StoreOption sopt) throws Exception {
		boolean bRet = false;

		if (sopt == null) return bRet;
		Iterator<String> iter = sopt.jo.keys();
		Iterator<String> iter1 = this.jo.keys();
		String key = null;
		String []vs = new String[2];
		
		// Equal counts plus every key of sopt being found here mean the two key sets are the same.
		if (sopt.jo.length() != this.jo.length())
			return bRet;
		
		while (iter.hasNext()) {
			key = iter.next();
			System.out.println("key = " + key);
			if (this.jo.has(key) == false) {
				return bRet;
			}
			vs[0] = sopt.getString(key);
			vs[1] = this.jo.getString(key);

			if (vs[0] != null) {
				if (vs[0].equalsIgnoreCase(vs[1]) == false)
					return bRet;
			} else {
				if (vs[1] != null)
					return bRet;
			}
		}
		return true;
	}

	public boolean isConnected() {
		return false;
	}

	/**
	 * A connection whose check throws is not live.
	 */
	protected boolean isAlive() {
		try {
			return isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	public void close() {
		
	}

	/**
	 * Reads the bCacheEnable flag written by setCacheEnabled; an absent or non-Boolean value
	 * counts as disabled.
	 */
	public boolean getCachedEnabled() {
		try {
			if (!jo.has("bCacheEnable"))
				return false;
			Object o = this.get("bCacheEnable");
			if (o instanceof Boolean) {
				return ((Boolean) o).booleanValue();
			}
		} catch (Exception e) {
		}
		return false;
	}

	public void setCacheEnabled(boolean bEnabled) {
		this.set("bCacheEnable", bEnabled);		
	}
}
