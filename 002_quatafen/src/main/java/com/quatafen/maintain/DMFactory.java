/*
 * Builds the DM subtype that a table's configuration asks for. A configuration can arrive as a
 * file, a JSON string or an already parsed Record. The first two are parsed by DmManager.json2Seq
 * into a Sequence, and one record is taken from it. All three paths end in create(Record), which
 * picks the subtype from the record's "type" field and hands it the record. Read or parse failures
 * are logged at debug level and yield a null record.
 */
package com.quatafen.maintain;

import com.ralbetix.dql.server.JSONUtils;
import com.quatafen.common.Logger;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.maintain.dm.DM;
import com.quatafen.maintain.dm.PeriodHugeDM;
import com.quatafen.maintain.dm.PeriodLittleDM;
import com.quatafen.maintain.dm.PeriodMediumDM;
import com.quatafen.maintain.dm.RealtimeAppendDM;
import com.quatafen.maintain.dm.RealtimeAppendMemDM;
import com.quatafen.maintain.dm.RealtimeUpdateDM;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 表类型对象的工厂类。
 * 
 */
public class DMFactory {
	private static DMFactory tf = null;

	/**
	 * 获取当前类的唯一实例（单件模式）。
	 * 
	 * @return DMFactory 当前类的实例对象。
	 */
	public static DMFactory getInstance() {
		// Created on the first call; later calls return the same instance.
		if (tf == null)
			tf = new DMFactory();
		return tf;
	}

	private Record jsonToSeqRecord(String readJson) {
		Sequence recordSeq = null;
		try {

			// Any parse exception is swallowed here, so failure is reported only by returning
			// null.
			recordSeq = DmManager.getInstance().json2Seq(readJson);
		} catch (Exception e) {
			Logger.debug(e);
		}

		if (recordSeq == null)
			return null;
		// Only the record at position 1 is used; any further records in the JSON are ignored.
		return (Record) recordSeq.get(1);
	}

	private Record jsonToSeqRecord(File configFile) {
		InputStream fis = null;
		String readJson = null;
		try {
			fis = new FileInputStream(configFile);
			readJson = JSONUtils.readJson(fis);
			return jsonToSeqRecord(readJson);

		} catch (Exception e) {
			Logger.debug(e);
			return null;
		} finally {
			// The stream is closed whether parsing succeeded or not, and a close failure is
			// ignored so it cannot replace the result.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}

		}
	}

	/**
	 * 通过json格式的配置文件对象，创建相应表类型的实例对象。
	 * 
	 * @param configFile json格式的配置文件。
	 * @return 返回表类型的实例。
	 */
	public DM create(File configFile) {
		Record r = jsonToSeqRecord(configFile);
		return create(r);
	}

	/**
	 * 通过json格式的配置文件字符串，创建相应表类型的实例对象。
	 * 
	 * @param json json格式的配置文件字符串。
	 * @return 返回表类型的实例。
	 */
	public DM create(String json) {
		Record r = jsonToSeqRecord(json);
		return create(r);
	}

	/**
	 * 通过表的配置文件记录对象，创建相应表类型的实例对象。
	 * 
	 * @param r 表的配置文件记录。
	 * @return 返回表类型的实例。
	 */
	public DM create(Record r) {

		Object type_s = r.getFieldValue("type");
		// The field is turned to text and parsed, so a stored 3 and a stored "3" both select
		// RealtimeAppendDM; non-numeric text throws NumberFormatException.
		Integer type = Integer.parseInt(type_s.toString());
		DM dm = null;
		switch (type) {
		case 0:
			PeriodLittleDM dm0 = new PeriodLittleDM();
			dm = dm0;
			break;
		case 1:
			PeriodMediumDM dm1 = new PeriodMediumDM();
			dm = dm1;
			break;
		case 2:
			PeriodHugeDM dm2 = new PeriodHugeDM();
			dm = dm2;
			break;
		case 3:
			RealtimeAppendDM dm3 = new RealtimeAppendDM();
			dm = dm3;
			break;
		case 4:
			RealtimeUpdateDM dm4 = new RealtimeUpdateDM();
			dm = dm4;
			break;
		case 5:
			RealtimeAppendMemDM dm5 = new RealtimeAppendMemDM();
			dm = dm5;
			break;
		}
		// The same record that chose the subtype is attached to the new instance.
		dm.setRecord(r);

		return dm;
	}

}
