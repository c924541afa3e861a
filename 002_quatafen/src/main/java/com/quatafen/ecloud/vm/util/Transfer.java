/*
 * Parses JSON array text with fastjson into a String array holding each element's toString(). Null
 * elements stay null, and a parse failure returns null.
 */
package com.quatafen.ecloud.vm.util;

import com.alibaba.fastjson.JSONArray;
import com.quatafen.common.Logger;

public class Transfer {
	public static String[] transferJsonStringToStringGroup(String jos) {
		String[] ps = null;
		JSONArray jo = null;
		try {
			jo = JSONArray.parseArray(jos);
		} catch (Exception e) {
			Logger.debug(e);
			return null;
		}
		if (jo != null) {
			ps = new String[jo.size()];
			for (int i = 0; i < jo.size(); i++) {
				Object o = jo.get(i);
				if (o != null) {
					ps[i] = o.toString();
				}
			}
			return ps;
		}
		return ps;
	}
	public static void main(String[] args) {
		 // Demo: prints the second element, 5000, as text.
		 String[] ts = Transfer.transferJsonStringToStringGroup("[\"R&D\",5000]");
		 System.out.println(ts[1]);
	}
}
