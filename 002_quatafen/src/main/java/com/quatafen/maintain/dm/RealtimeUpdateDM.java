/*
 * Defines a DM whose record adds deleteField, queryPeriod, level, interval, zones, discard
 * settings and blockSize to the common fields, with no time field. The constructor installs the
 * record.
 */
package com.quatafen.maintain.dm;

import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;

public class RealtimeUpdateDM extends DM{	
	
	public RealtimeUpdateDM(){
		DataStruct ds=new DataStruct(new String[]{
				"type",
				"dataFilename",
				"sortKey",
				"otherFields",
				"tableName",
				"deleteField",
				"queryPeriod",
				"level",
				"interval",
				"zones",
				"discardZone",
				"discardTime",
				"blockSize",
				"isNew"
		});
		Record re=new Record(ds);
		super.setRecord(re);
	}	
	public String getDeleteField() {
		return getStringFieldValue("deleteField");
	}
	
	/**
	 * Read as Long, so a value stored as an Integer, such as 60, still comes back as 60L.
	 */
	public Long getQueryPeriod() {
		return getLongFieldValue("queryPeriod");
	}
	
	public Sequence getLevel() {
		return getSequenceFieldValue("level");
	}
	
	public Sequence getInterval() {
		return getSequenceFieldValue("interval");
	}
	
	public Sequence getZones() {
		return getSequenceFieldValue("zones");
	}	
	
	public Sequence getDiscardZone() {
		return getSequenceFieldValue("discardZone");
	}	
	
	/**
	 * discardTime is untyped here: it is stored and returned as Object without a cast.
	 */
	public Object getDiscardTime() {
		return getObjectFieldValue("discardTime");
	}
	
	public Sequence getBlockSize() {
		return super.getSequenceFieldValue("blockSize");
	}
	
	public void setDeleteField(String deleteField) {
		setValue("deleteField", deleteField);
	}
	
	public void setQueryPeriod(Long queryPeriod) {
		setValue("queryPeriod", queryPeriod);
	}
	
	public void setLevel(Sequence level) {
		setValue("level", level);
	}
	
	public void setInterval(Sequence interval) {
		setValue("interval", interval);
	}
	
	public void setDiscardZone(Sequence discardZone) {
		setValue("discardZone", discardZone);
	}
	
	public void setDiscardTime(Object discardTime) {
		setValue("discardTime", discardTime);
	}
	
	/**
	 * zones is accepted as any Object, but getZones casts to Sequence, so only a stored Sequence
	 * can be read back.
	 */
	public void setZones(Object zones) {
		setValue("zones", zones);
	}

	public void setBlockSize(Sequence blockSize) {
		super.setValue("blockSize", blockSize);
	}
}
