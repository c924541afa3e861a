/*
 * Runs the write script for one table, called as Qwrite(tbl). A missing or non-leaf argument
 * throws. The table's DM type comes from DMUtil on the gateway or QvsUtil elsewhere, and DMUtil
 * maps it to the script that DmManager runs with the table name as its only argument; null is
 * returned.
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

public class Qwrite extends Function {
    public Object calculate(Context ctx) {

        IParam tblParam = null;

        // 参数写法:
        // Qwrite(tbl)

        if (param != null) {
            if (param.isLeaf()) {
                tblParam = param;

            } else {
                throw new RuntimeException("Invalid parameter for Qwrite function!");
            }

        } else {
            throw new RuntimeException("Invalid parameter for Qwrite function!");

        }
        String tbl = tblParam.getLeafExpression().calculate(ctx).toString();

        Integer type = -1;
        boolean isOnQvs = ComputeEnv.instance().isOnQvs(); // 当前是否在网关中
        if (isOnQvs) {
            type = DMUtil.getType(tbl);
        } else {
            try {
                type = QvsUtil.getDMType(tbl);
            } catch (Exception e1) {
                // Unlike the query and update functions, a failed remote type lookup here is
                // rethrown rather than leaving -1.
                throw new RuntimeException(e1);
            }
        }

        ArrayList<Object> pl = new ArrayList<Object>();
        pl.add(tbl);
        String updateSplxFileName = DMUtil.getWriteSplxFileName(type);

        try {
            // Script failures are wrapped in RuntimeException.
            DmManager.getInstance().execute(updateSplxFileName, pl);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return null;

    }

}
