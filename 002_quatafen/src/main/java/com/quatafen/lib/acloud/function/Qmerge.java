/*
 * Runs the merge script for one table. A single parameter is evaluated to the table name, and its
 * DM type is looked up through DMUtil when running on QVS or through QvsUtil otherwise. The merge
 * script file for that type is then executed via DmManager with the table name as its only
 * argument, and any failure is rethrown unchecked.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.dm.Context;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.vm.util.QvsUtil;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;
import com.quatafen.maintain.DMUtil;
import com.quatafen.maintain.DmManager;

import java.util.ArrayList;

/**
 * Qmerge函数，按表的类型执行DM的合并脚本处理指定的表。
 */
public class Qmerge extends Function {

	public Object calculate(Context ctx) {
		IParam T = null;
		if (param == null) {
			throw new RuntimeException("Invalid parameter for Qwrite function!");
		}
		if (param.isLeaf()) {
			T = param;
			Integer type = -1;
			// The parameter must evaluate to a non-null value; its string form is used as the
			// table name.
			String tbl = T.getLeafExpression().calculate(ctx).toString();

			boolean isOnQvs = ComputeEnv.instance().isOnQvs();
			if (isOnQvs) {
				type = DMUtil.getType(tbl);
			} else {
				try {
					type = QvsUtil.getDMType(tbl);
				} catch (Exception e1) {
					throw new RuntimeException(e1);
				}
			}

			ArrayList<Object> pl = new ArrayList<Object>();
			pl.add(tbl);
			String updateSplxFileName = DMUtil.getMergeSplxFileName(type);
			try {
				DmManager.getInstance().execute(updateSplxFileName, pl);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			throw new RuntimeException("Invalid parameter for Qwrite function!");
		}

		return null;
	}

}
