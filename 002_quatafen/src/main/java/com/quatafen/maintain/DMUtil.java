package com.quatafen.maintain;

import com.quatafen.maintain.dm.DM;

/**
 * 数据维护工具类。
 * 
 *
 */
public class DMUtil {
	/**
	 * 返回查询的spl文件名。
	 * 
	 * @param type
	 *            查询的表类型。
	 * @param addOnly
	 *            是否只执行增量文件。
	 * @return 返回查询的spl文件名。
	 */
	public static String getQuerySplxFileName(Integer type, boolean addOnly) {
		// Type codes match DMFactory.create; an unknown type returns null. Only type 2 depends on
		// addOnly, choosing the time-based incremental query.
		String fn = null;
		switch (type) {
		case 0:
			fn = "QueryHot.splx";
			break;
		case 1:
			fn = "QueryAll.splx";
			break;
		case 2:
			if (addOnly)
				fn = "QueryTime.splx";
			else
				fn = "QueryAll.splx";
			break;
		case 3:
			fn = "QueryTime.splx";
			break;
		case 4:
			fn = "QueryAll.splx";
			break;
		case 5:
			fn = "QueryTime.splx";
			break;
		}
		return fn;
	}

	/**
	 * 获取表的类型。
	 * 
	 * @param tbl
	 *            表名。
	 * @return 返回表的类型。
	 */
	public static int getType(String tbl) {
		// Throws when no configuration exists for the table name.
		DM dmConfig = DmManager.getInstance().getDMConfig(tbl);
		if (dmConfig == null) {
			throw new RuntimeException(new StringBuilder("Table named ").append(tbl).append(" does not exists!").toString());
		}
		Integer type = dmConfig.getType();
		return type;
	}

	/**
	 * 返回更新的spl文件名。
	 * 
	 * @param type
	 *            表类型。
	 * @return 返回更新的spl文件名。
	 */
	public static String getUpdateSplxFileName(Integer type) {
		// An unknown type returns null.
		String fn = null;
		switch (type) {
		case 0:
			fn = "0update.splx";
			break;
		case 1:
			fn = "1update.splx";
			break;
		case 2:
			fn = "2write.splx";
			break;
		case 3:
			fn = "3append.splx";
			break;
		case 4:
			fn = "4append.splx";
			break;
		case 5:
			fn = "5append.splx";
			break;
		}
		return fn;
	}

	/**
	 * The write script that the realtime write thread of the type runs; other types return null.
	 */
	public static String getWriteSplxFileName(Integer type) {

		return type == 3 || type == 5 ? type + "write.splx" : null;
	}

	/**
	 * The merge script that the realtime threads of the type run; other types return null.
	 */
	public static String getMergeSplxFileName(Integer type) {

		return type >= 3 && type <= 5 ? type + "merge.splx" : null;
	}

}
