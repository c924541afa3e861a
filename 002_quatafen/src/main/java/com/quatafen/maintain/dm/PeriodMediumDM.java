/*
 * Defines a DM whose record adds backupZone, addOnly, deleteField, tmpZone and currentZone to the
 * common fields. The constructor installs it, and each accessor reads or writes one field by name.
 */
package com.quatafen.maintain.dm;

import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Record;

/**
 *list,stringfield
 * 一些默认成员
 */
public class PeriodMediumDM extends DM{
	public PeriodMediumDM(){
		// Unlike the record in PeriodHugeDM, this one has a tmpZone field and no time, interval or
		// zone-list fields.
		DataStruct ds=new DataStruct(new String[]{
				"type",
				"dataFilename",
				"sortKey",
				"otherFields",
				"tableName",
				"backupZone",
				"addOnly",
				"deleteField",
				"tmpZone",
				"currentZone",
				"isNew"
		});
		Record re=new Record(ds);
		super.setRecord(re);
	}
	public Integer getBackupZone() {
		return getIntegerFieldValue("backupZone");
	}

	
	public void setBackupZone(Integer backupZone) {
		this.setValue("backupZone", backupZone);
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
	
	/**
	 * All three zone values are Integers; the getters cast, so any other stored type throws on
	 * read.
	 */
	public Integer getTmpZone() {
		return getIntegerFieldValue("tmpZone");
	}

	public void setTmpZone(Integer tmpZone) {
		this.setValue("tmpZone", tmpZone);
	}
	
	public Integer getCurrentZone() {
		return getIntegerFieldValue("currentZone");
	}
	
	public void setCurrentZone(Integer currentZone) {
		this.setValue("currentZone", currentZone);
	}
		

}
