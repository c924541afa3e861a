/*
 * Defines a DM whose record adds a time field, an add-only flag, a delete field, an interval and
 * zone settings to the common fields. The constructor installs that record so every inherited
 * getter, setter and JSON save works on it.
 */
package com.quatafen.maintain.dm;

import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;

/**
 *list,stringfield
 * 一些默认成员
 */
public class PeriodHugeDM extends DM{
	public PeriodHugeDM(){
		// This list is the record's schema: every field name read or written through the accessors
		// must appear in it.
		DataStruct ds=new DataStruct(new String[]{
				"type",
				"dataFilename",
				"sortKey",
				"otherFields",
				"tableName",
				"timeField",
				"addOnly",
				"deleteField",
				"interval",
				"currentZone",
				"backupZone",
				"discardZone",
				"zones",
				"isNew"
		});
		Record re=new Record(ds);
		super.setRecord(re);
	}
	public String getTimeField() {
		return getStringFieldValue("timeField");
	}
	
	public void setTimeField(String timeField) {
		this.setValue("timeField", timeField);
	}
	
	public Boolean getAddOnly() {
		return getBooleanFieldValue("addOnly");
	}
	
	public void setAddOnly(Boolean addOnly) {
		this.setValue("addOnly", addOnly);
	}
	
	public String getDeleteField() {
		return getStringFieldValue("deleteField");
	}
	
	public void setDeleteField(String deleteField) {
		this.setValue("deleteField", deleteField);
	}
	
	public String getInterval() {
		return getStringFieldValue("interval");
	}
	
	public void setInterval(String interval) {
		this.setValue("interval", interval);
	}
	
	public Integer getCurrentZone() {
		return getIntegerFieldValue("currentZone");
	}
	
	public void setCurrentZone(Integer currentZone) {
		this.setValue("currentZone", currentZone);
	}
	
	public Integer getBackupZone() {
		return getIntegerFieldValue("backupZone");
	}
	
	public void setBackupZone(Integer backupZone) {
		this.setValue("backupZone", backupZone);
	}
	
	/**
	 * discardZone and zones hold Sequence values, while currentZone and backupZone hold Integer
	 * values; each getter casts, so storing another type makes its read throw.
	 */
	public Sequence getDiscardZone() {
		return getSequenceFieldValue("discardZone");
	}
	
	public void setDiscardZone(Sequence discardZone) {
		this.setValue("discardZone", discardZone);
	}
	
	public Sequence getZones() {
		return getSequenceFieldValue("zones");
	}
	
	public void setZones(Sequence zones) {
		this.setValue("zones", zones);
	}

}
