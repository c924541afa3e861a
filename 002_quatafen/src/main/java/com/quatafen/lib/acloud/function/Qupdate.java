/*
 * Runs a table's update script with a table name, a value u and an optional d, written as
 * Qupdate(tbl, u) or Qupdate(tbl, u:d). It builds the argument list, looks up the DM type locally
 * or through QvsUtil, and executes the script named by DMUtil. Afterwards it marks the table old
 * while holding a lock on its name, so cached results depending on it are refreshed.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.LockManager;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.vm.util.QvsUtil;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;
import com.quatafen.maintain.DMUtil;
import com.quatafen.maintain.DmManager;
import com.quatafen.resources.EngineMessage;

import java.util.ArrayList;

public class Qupdate extends Function {
	public Object calculate(Context ctx) {
		IParam tblParam = null, d1d2 = null;
		
		// 参数写法:
		// Qupdate(tbl, u) 或 Qupdate(tbl, u:d)
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			// No argument at all is rejected with the localized missing-parameter message.
			throw new RQException("update" + mm.getMessage("function.missingParam"));
		}

		int subSize = param.getSubSize();
		assert (subSize == 2);

		tblParam = param.getSub(0);
		d1d2 = param.getSub(1);
		String tbl = tblParam.getLeafExpression().calculate(ctx).toString();

		Object uobject = null;
		Object dobject = null;
		// A leaf second argument is u only; a ':' pair gives u and d.
		if (d1d2.isLeaf()) {
			uobject = d1d2 == null ? null : d1d2.getLeafExpression().calculate(ctx);
		} else if (d1d2.getType() == ':') {
			IParam sub0 = d1d2.getSub(0);
			IParam sub1 = d1d2.getSub(1);
			uobject = sub0 == null ? null : sub0.getLeafExpression().calculate(ctx);
			dobject = sub1 == null ? null : sub1.getLeafExpression().calculate(ctx);
		}

		ArrayList<Object> pl = new ArrayList<Object>();
		pl.add(tbl);
		// u is always added, even when null; d only when non-null, so the list holds two or three
		// entries.
		pl.add(uobject);
		if (dobject != null) {
			pl.add(dobject);
		}
		Integer type = -1;
		boolean isOnQvs = ComputeEnv.instance().isOnQvs(); // 当前是否在网关中
		if (isOnQvs) {
			type = DMUtil.getType(tbl);

		} else {
			try {
				type = QvsUtil.getDMType(tbl);
			} catch (Exception e1) {
				// A failed remote lookup is printed and leaves type at -1.
				e1.printStackTrace();
			}
		}

		try {
			Object o = null;
			String updateSplxFileName = DMUtil.getUpdateSplxFileName(type);

			DmManager.getInstance().execute(updateSplxFileName, pl);

			// 更新动态缓存的依赖表信息，使缓存有效
			if (isOnQvs) {

				// The unlock sits in finally, so a failing setOld still releases the table lock.
				LockManager.lock(tbl, -1L, ctx);
				try {
					DmManager.getInstance().setOld(tbl);
				} finally {
					LockManager.unLock(tbl, ctx);
				}
			} else {
				// 网关之外的模式，加锁后重置缓存
				ComputeEnv.instance().lock(tbl, 999);
				// Outside the gateway the same lock-then-reset order uses ComputeEnv's lock, again
				// released in finally.
				try {
					QvsUtil.setOld(tbl);
				} finally {
					ComputeEnv.instance().unlock(tbl);
				}
			}
			return o;
		} catch (Exception e1) {
			// Failures in the script, the lock or the reset all surface as RuntimeException.
			throw new RuntimeException(e1);
		}

	}

}
