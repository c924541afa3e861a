/*
 * Holds the settings of one maintenance library in a single Record and stores them as JSON. Each
 * subclass installs a record with its own field list, and the typed getters and setters here read
 * and write its fields by name. Saving turns the record into a one-element JSON array and writes
 * it to a file under the main path's config directory, named after the data file. When a remote
 * store is configured, DmManager then uploads the file. start and stop pass this object to
 * DmManager, and the run status is kept in a plain field outside the record.
 */
package com.quatafen.maintain.dm;

import com.quatafen.common.Logger;
import com.quatafen.dm.Env;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.query.utils.JsonUtils;
import com.quatafen.maintain.DmManager;
import com.quatafen.util.JSONUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 维护库对象
 *
 */
public abstract class DM {
	// type = 0: PL  类型  
	public final static int TYPE_PL=0;
	// type = 1: Medium
	public final static int TYPE_PM=1;
	// type = 2: Huge  大维护库 
	public final static int TYPE_PH=2;
	// type = 3: RA
	public final static int TYPE_RA=3;
	// type = 4: RU
	public final static int TYPE_RU=4;
	// type = 5: 内存实时批量追加维护库
	public final static int TYPE_RAMEM=5;
	
	// status = 0 
	public final static int S_STOPED=0;
	// status = 1
	public final static int S_STARTING=1;
	// status = 2
	public final static int S_STARTED=2;
	
	//maintain record
	private Record record;
	
	/**
	 * Kept outside the record, so it is never in recordToJsonString output or the saved file.
	 * toJsonObjectWithStatus is the only method here that puts it into JSON, and the S_ constants
	 * are its expected values.
	 */
	protected int status;
	public String getTableName(){
		return getStringFieldValue("tableName");
	}
	public void setTableName(String tableName){
		setValue("tableName", tableName);
	}
	
	public Integer getType() {
		return getIntegerFieldValue("type");
	}
	
	public String getDataFile() {
		return getStringFieldValue("dataFilename");
	}
	
	public String getSortKey() {
		return getStringFieldValue("sortKey");
	}
	
	public String getOtherFields() {
		return getStringFieldValue("otherFields");
	}
	/**
	 * The record is wrapped in a one-element Sequence, so the JSON is an array holding one object.
	 * toJsonObject and toJsonArray parse this string back, and each call also logs it at debug
	 * level.
	 */
	public String recordToJsonString(){
		Sequence seq=new Sequence();
		seq.add(record);
		String j=JSONUtil.toJSON(seq);
		Logger.debug(j);
		return j;
	}
	
	/**
	 * 保存到本地json文件并上传到存储系统
	 */
	public void saveToJsonFile() throws Exception{
		saveToJsonFile(true);
	}
	/**
	 * 保存到本地json文件并上传到存储系统
	 */
	public void saveToJsonFile(boolean deleteLocalAfterSet) throws Exception{
		String j=autoToJsonString();
		Logger.info("save json :"+j);

		File file=getLocalConfigFile();
		OutputStream fos=new FileOutputStream(file);
		JsonUtils.writeJsonToStream(fos, j);
		fos.close();
		// The local file is always written first. Upload and optional deletion happen only when
		// DmManager has a remote store with a store option, so without one the file stays on disk
		// whatever deleteLocalAfterSet says.
		if(DmManager.getInstance().getRemoteStore()!=null&&DmManager.getInstance().getRemoteStore().getStoreOption()!=null){
			DmManager.getInstance().saveJsonToRemote(file, getConfigFileStorePath());
			if(deleteLocalAfterSet)
				file.delete();
		}
	}
	
	/**
	 * With no record, falls back to toJsonArray and turns a JSONException into the literal empty
	 * array string "[]".
	 */
	private String autoToJsonString(){
		if(record!=null)
			return this.recordToJsonString();
		else{
			try {
				return toJsonArray().toString();
			} catch (JSONException e) {
				return "[]";
			}
		}
			
	}
	/**
	 * 本地文件路径
	 */
	public String getConfigFileFullPath(){
		File file=getLocalConfigFile();
		return file.getAbsolutePath();
	}
	/**
	 * 获取json文件名
	 */
	public String getConfigFileName(){
		// Example: data file "data/orders.ctx" gives the name "orders.ctx", the last dot cuts it
		// to "orders", and the result is "orders.json"; a name with no dot is kept whole. getName
		// already drops the platform's own separator, so the replacements only change the other
		// slash style, such as a backslash left in a name on Unix.
		File file=new File(getDataFile());
		String name;
		name=file.getName();
		int dot=name.lastIndexOf('.');
		if(dot>=0)
			name=name.substring(0, dot);
		name=name.replaceAll("/", "-");
		name=name.replaceAll("\\\\", "-");
		return name+".json";
	}
	
	public Record getRecord() {
		return record;
	}
	/**
	 * 下次计划开始的时间点，返回0表示默认方式
	 */
	public long nextExecuteTime() {
		return 0;
	}
	
	public void setType(Integer type) {
		this.setValue("type", type);
	}
	
	public void setDataFile(String dataFile) {
		this.setValue("dataFilename", dataFile);
	}
	
	public void setSortKey(String sortKey) {
		this.setValue("sortKey", sortKey);
	}
	
	public void setOtherFields(String otherFields) {
		this.setValue("otherFields", otherFields);
	}
	
	public void setRecord(Record record) {
		this.record = record;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	/*start work*/
	public void start() {
		DmManager.getInstance().initDm(this);
	}
	
	/*stop work*/
	public void stop() {
		DmManager.getInstance().stopDm(this);
	}
	
	public JSONObject toJsonObject(){
		String str=this.recordToJsonString();
		try {
			JSONArray ja=new JSONArray(str);
			return (JSONObject) ja.getJSONObject(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	public JSONArray toJsonArray() throws JSONException {
		return new JSONArray(this.recordToJsonString());
	}
	/**
	 * 返回根据配置路径和数据文件名组成的本地配置文件
	 */
	public File getLocalConfigFile(){
		String configStorePath=DmManager.getInstance().getConfigPath();
		File configParent=new File(Env.getMainPath(), configStorePath);
		String configFile=getConfigFileName();
		File file=new File(configParent, configFile);
		return file;
	}

	/**
	 * /RQGroup/config/xxxx.json,不带协议和服务器
	 */
	public String getConfigFileStorePath() {
		// Example: config path "/cfg" and "/cfg/" both give "/cfg/orders.json"; the check avoids a
		// doubled slash.
		if(DmManager.getInstance().getConfigPath().endsWith("/")){
			return DmManager.getInstance().getConfigPath()+getConfigFileName();
		}else
			return DmManager.getInstance().getConfigPath()+"/"+getConfigFileName();
	}
	public String getStringFieldValue(String fname){
		 Object o=record.getFieldValue(fname);
		 if(o==null)
			return null;
		return (String)o;
	}
	public Sequence getSequenceFieldValue(String fname){
		 Object o=record.getFieldValue(fname);
		 if(o==null)
			return null;
		return (Sequence)o;
	}
	public Integer getIntegerFieldValue(String fname){
		 Object o=record.getFieldValue(fname);
		 if(o==null)
			return null;
		return (Integer)o;
	}
	public Boolean getBooleanFieldValue(String fname){
		 Object o=record.getFieldValue(fname);
		 if(o==null)
			return null;
		return (Boolean)o;
	}
	public Object getObjectFieldValue(String fname){
		 return record.getFieldValue(fname);
	}
	public Long getLongFieldValue(String fname){
		 Object o=record.getFieldValue(fname);
		 if(o==null)
			return null;
		 // An Integer is widened by parsing its text, so 30 becomes 30L; any other non-Long type
		 // fails the cast below with a ClassCastException.
		 if(o instanceof Integer){
			return Long.valueOf(""+o.toString());
		 }
		return (Long)o;
	}
	public void setValue(String string, Object v){
		record.set(string, v);
	}
	/**
	 * 放入status=1|2|0
	 */
	public JSONObject toJsonObjectWithStatus(){
		JSONObject jsonObject = toJsonObject();
		try {
			jsonObject.put("status", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	public Boolean isNewDM(){
		Boolean isNew=false;
		// A null field gives false. If the read throws, for example because the value is not a
		// Boolean, the exception is logged at debug level and isNew is still false.
		try{isNew=this.getBooleanFieldValue("isNew");
			return isNew==null?false:isNew;
		}catch(Exception e){
			Logger.debug(e);
		}
		return isNew;
	}
	public void setNewDM(boolean newDM){
		setValue("isNew", newDM);
	}
	@Override
	public String toString() {
		return "dmobject:"+this.getTableName()+"="+super.toString();
	}
}
