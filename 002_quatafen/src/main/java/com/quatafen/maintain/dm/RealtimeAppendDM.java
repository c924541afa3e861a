/*
 * Defines a DM whose record adds a time field, buffer, choasPeriod, queryPeriod, level, interval,
 * zone lists, discard settings, blockSize and monthCumulate to the common fields. The constructor
 * installs the record, each getter reads one field through the typed DM readers, and each setter
 * writes one field by name.
 */
package com.quatafen.maintain.dm;

import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;

public class RealtimeAppendDM extends DM{
	
	public RealtimeAppendDM(){
		// The same field list as RealtimeAppendMemDM plus buffer and choasPeriod.
		DataStruct ds=new DataStruct(new String[]{
				"type",
				"dataFilename",
				"sortKey",
				"otherFields",
				"tableName",
				"timeField",
				"buffer",
				"choasPeriod",
				"queryPeriod",
				"level",
				"interval",
				"lastZone",
				"monthCumulate",
				"discardZone",
				"discardTime",
				"zones",
				"blockSize",
				"isNew"
		});
		Record re=new Record(ds);
		super.setRecord(re);
	}
	public String getTimeField() {
		return super.getStringFieldValue("timeField");
	}
	/**
	 * buffer has no fixed type: it is read through getObjectFieldValue without a cast, so whatever
	 * setBuffer stored comes back as is.
	 */
	public Object getBuffer() {
		return super.getObjectFieldValue("buffer");
	}
	/**
	 * choasPeriod and queryPeriod must be stored as Integer, because getIntegerFieldValue casts
	 * without converting.
	 */
	public Integer getChoasPeriod() {
		return super.getIntegerFieldValue("choasPeriod");
	}
	public Integer getQueryPeriod() {
		return super.getIntegerFieldValue("queryPeriod");
	}
	
	public Sequence getLevel() {
		return super.getSequenceFieldValue("level");
	}
	
	/**
	 * Here interval is a Sequence, while PeriodHugeDM stores it as a String; level, lastZone,
	 * discardZone, discardTime, zones and blockSize are Sequences too.
	 */
	public Sequence getInterval() {
		return super.getSequenceFieldValue("interval");
	}
	
	public Sequence getLastZone() {
		return super.getSequenceFieldValue("lastZone");
	}
	
	public Boolean getMonthCumulate() {
		return super.getBooleanFieldValue("monthCumulate");
	}
	
	public Sequence getDiscardZone() {
		return super.getSequenceFieldValue("discardZone");
	}	
	
	public Sequence getDiscardTime() {
		return super.getSequenceFieldValue("discardTime");
	}	
	
	public Sequence getZones() {
		return super.getSequenceFieldValue("zones");
	}	
	
	public Sequence getBlockSize() {
		return super.getSequenceFieldValue("blockSize");
	}
	
	public void setTimeField(String timeField) {
		super.setValue("timeField", timeField);
	}	
		
	public void setBuffer(Object buffer) {
		super.setValue("buffer", buffer);
	}
	
	public void setChoasPeriod(Integer choasPeriod) {
		super.setValue("choasPeriod", choasPeriod);
	}
	
	public void setQueryPeriod(Integer queryPeriod) {
		super.setValue("queryPeriod", queryPeriod);
	}
	
	public void setLevel(Sequence level) {
		super.setValue("level", level);
	}
	
	public void setInterval(Sequence interval) {
		super.setValue("interval", interval);
	}	
	
	public void setLastZone(Sequence lastZone) {
		super.setValue("lastZone", lastZone);
	}	
	
	public void setMonthCumulate(Boolean monthCumulate) {
		super.setValue("monthCumulate", monthCumulate);
	}
	
	public void setDiscardZone(Sequence discardZone) {
		super.setValue("discardZone", discardZone);
	}	
	
	public void setDiscardTime(Sequence discardTime) {
		super.setValue("discardTime", discardTime);
	}	
	
	public void setZones(Sequence zones) {
		super.setValue("zones", zones);
	}	
	
	public void setBlockSize(Sequence blockSize) {
		super.setValue("blockSize", blockSize);
	}
}
