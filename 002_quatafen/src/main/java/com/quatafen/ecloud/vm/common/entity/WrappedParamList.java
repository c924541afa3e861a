/*
 * Parameter list that renders itself as a JSON array of name, desc and value objects, and that can
 * return the raw values in order.
 */
package com.quatafen.ecloud.vm.common.entity;

import com.quatafen.common.Logger;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WrappedParamList extends ParamList{
	
	@Override
	public String toString() {
		JSONArray ja =  new JSONArray();
		try {
			for( int i=0; i<this.count(); i++ ){
				JSONObject jo = new JSONObject();
				jo.put("name", this.get(i).getName());
				jo.put("desc", this.get(i).getRemark());
				Object value = this.get(i).getValue();
				if(value!=null)
					value = value.toString().replace("\r\n", " _wrap_ ").replace("\n", " _wrap_ ").trim();
				jo.put("value", value);
				ja.put(jo);
			}
		}catch (Exception e) {
			Logger.info(e);
		}
		return ja.toString();
	}
	
	public ArrayList<Object> valueList() {
		ArrayList<Object> al = new ArrayList<Object>();
		for(int i=0;i<this.count();i++){
			Param param = this.get(i);
			al.add(param.getValue());
		}
		return al;
	}
	
}
