/*
 * Defines a DM whose record adds backup, updateTimes and resetTimes to the common fields,
 * installed in the constructor so the inherited accessors and JSON saving can use it.
 */
package com.quatafen.maintain.dm;

import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Record;

/**
 *list,stringfield
 * 一些默认成员
 */
public class PeriodLittleDM extends DM{
	public PeriodLittleDM(){
		// Accessors only work on names listed here; the constructor leaves type to setType.
		DataStruct ds=new DataStruct(new String[]{
				"type",
				"dataFilename",
				"sortKey",
				"otherFields",
				"tableName",
				"backup",
				"updateTimes",
				"resetTimes",
				"isNew"
		});
		Record re=new Record(ds);
		super.setRecord(re);
	}
	public String getBackup() {
		return getStringFieldValue("backup");
	}
	public Integer getUpdateTimes() {
		return getIntegerFieldValue("updateTimes");
	}
	public Integer getResetTimes() {
		return getIntegerFieldValue("resetTimes");
	}

	public void setBackup(String backup) {
		this.setValue("backup", backup);
	}

	public void setUpdateTimes(Integer updateTimes) {
		this.setValue("updateTimes", updateTimes);
	}

	public void setResetTimes(Integer resetTimes) {
		this.setValue("resetTimes", resetTimes);
	}
	

}
