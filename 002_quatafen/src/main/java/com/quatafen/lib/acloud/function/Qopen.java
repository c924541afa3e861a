/*
 * Opens a data table through a query script, or, called with no argument, synchronizes every DM
 * and returns true. For a table it evaluates the name and up to two optional date bounds, adds an
 * "optionR" marker when the option contains r, then finds the DM type and its addOnly flag. These
 * come from the in-process DmManager on the gateway, or from QvsUtil otherwise. DMUtil turns type
 * and flag into a script name, and DmManager runs that script with the built argument list and
 * returns its result.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.common.Logger;
import com.quatafen.dm.Context;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.vm.util.QvsUtil;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;
import com.quatafen.maintain.DMUtil;
import com.quatafen.maintain.DmManager;
import com.quatafen.maintain.dm.DM;
import com.quatafen.maintain.dm.PeriodHugeDM;
import com.quatafen.maintain.dm.PeriodMediumDM;
import com.quatafen.util.Variant;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Qopen extends Function {
    public Object calculate(Context ctx) {

        IParam tblParam = null, p1Param = null, p2Param = null;
        // 参数写法:
        // Qopen() 同步所有DM
        // Qopen(tbl) 或 Qopen(tbl,...) 查询表，可带两个日期参数

        if (param != null) {
            // A leaf parameter is the table alone; otherwise sub 0 is the table and the two
            // children of sub 1 are the date bounds.
            if (param.isLeaf()) {
                tblParam = param;
            } else {
                int subSize = param.getSubSize();
                assert (subSize == 2);

                tblParam = param.getSub(0);
                IParam se = param.getSub(1);
                p1Param = se.getSub(0);
                p2Param = se.getSub(1);
            }
        }

        Object p1Value = p1Param == null ? null : p1Param.getLeafExpression().calculate(ctx);
        Object p2Value = p2Param == null ? null : p2Param.getLeafExpression().calculate(ctx);
        ArrayList<Object> pl = new ArrayList<Object>();

        boolean isOnQvs = ComputeEnv.instance().isOnQvs(); // 当前是否在网关中
        // 如果是qopen()的直接调用方式，系统命令方式
        if (tblParam == null) {
            // On the gateway the sync runs in-process; elsewhere it goes through QvsUtil, and its
            // checked exceptions are wrapped unchecked.
            if (isOnQvs) {

                DmManager.getInstance().synchronizeAllDm();
            } else {

                try {
                    QvsUtil.synchronizeAllDm();
                } catch (Exception e1) {
                    throw new RuntimeException(e1);
                }
            }

            return true;
        }
        String tbl = tblParam.getLeafExpression().calculate(ctx).toString();

        // Argument order is table, then each non-null bound; a null first bound shifts the second
        // to index 1, so Qopen(tbl, null, d2) yields [tbl, d2].
        pl.add(tbl);
        if (p1Value != null) {
            if (p1Value instanceof String) {
                // String bounds are parsed into dates by Variant.parseDate; any other type is
                // passed unchanged.
                p1Value = Variant.parseDate((String) p1Value);
            }
            pl.add(p1Value);
        }
        if (p2Value != null) {
            if (p2Value instanceof String) {
                p2Value = Variant.parseDate((String) p2Value);
            }
            pl.add(p2Value);
        }
        // Logs each argument with its index and runtime class.
        for (int i = 0; i < pl.size(); i++) {
            Object object = pl.get(i);
            if (object == null) {
                Logger.info(i + " null");
            } else {
                Logger.info(i + " " + object + " \n" + object.getClass());

            }
        }

        // 重置缓存的需求
        if (option != null) {
            // The marker goes last, after any dates.
            if (option.indexOf("r") >= 0) {
                pl.add("optionR");
            }
        }

        Object o = null;

        Integer type = -1;
        if (isOnQvs) {
            type = DMUtil.getType(tbl);

        } else {
            try {
                // If the remote lookup throws, the trace is printed and type stays -1.
                type = QvsUtil.getDMType(tbl);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        boolean addOnly2 = false;
        // Only PeriodMediumDM and PeriodHugeDM configs carry addOnly; any other config leaves it
        // false.
        if (isOnQvs) {
            DM dmConfig = DmManager.getInstance().getDMConfig(tbl);
            if (dmConfig instanceof PeriodMediumDM) {
                PeriodMediumDM m = (PeriodMediumDM) dmConfig;
                addOnly2 = m.getAddOnly();
            } else if (dmConfig instanceof PeriodHugeDM) {
                PeriodHugeDM h = (PeriodHugeDM) dmConfig;

                addOnly2 = h.getAddOnly();
            }
        } else {
            try {
                // Remote config arrives as a JSON array, and only its first object's addOnly is
                // read; any fetch or parse failure is printed and keeps false.
                String dmstring = QvsUtil.getDMConfig(tbl);
                JSONArray ja = new JSONArray(dmstring);
                JSONObject object = ja.getJSONObject(0);
                try {
                    addOnly2 = object.getBoolean("addOnly");
                } catch (Throwable e) {
                    // 没有addOnly时保持false
                }

            } catch (Exception e1) {
                e1.printStackTrace();

            }
        }
        // Type and addOnly together pick which query script runs.
        String fn = DMUtil.getQuerySplxFileName(type, addOnly2);
        // Execution errors are rethrown as RuntimeException.
        try {
            o = DmManager.getInstance().execute(fn, pl);
        } catch (Exception e1) {
            throw new RuntimeException(e1);
        }
        Logger.info("*********qopen return**********");
        Logger.info("null?" + (o == null));
        return o;

    }

}
