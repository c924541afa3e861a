/*
 * Background thread that, after each sleep to the target time, merges the previous month's task
 * and VM logs unless that month's context file already exists. It loops until stopMe is called,
 * and a merge failure is logged without ending the loop.
 */
package com.quatafen.ecloud.alloc;

import com.quatafen.common.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class Daily extends Thread {
	private boolean stopRequested = false;

	public Daily() {
	}

	public void stopMe() {
		stopRequested = true;
	}

	public void run() {
		while (!stopRequested) {
			GregorianCalendar gc = new GregorianCalendar();
			long t1 = gc.getTimeInMillis();
			// The target is hour 0, minute 1 of the calendar's HOUR field. If that moment has
			// passed, the next day is used, so the sleep is never negative.
			gc.set(GregorianCalendar.HOUR, 0);
			gc.set(GregorianCalendar.MINUTE, 1);
			gc.set(GregorianCalendar.SECOND, 0);
			if (gc.getTimeInMillis() < t1) {
				gc.add(GregorianCalendar.DAY_OF_YEAR, 1);
			}
			try {
				Thread.currentThread().sleep(gc.getTimeInMillis() - t1);
			} catch (Throwable th) {
			}
			try {
				gc = new GregorianCalendar();
				gc.add(GregorianCalendar.MONTH, -1);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
				String ym = sdf.format(gc.getTime());
				File logdir = new File(QVA.getHome(), "userLogs");
				File ctx = new File(logdir, "userLog_" + ym + ".ctx");
				if (!ctx.exists()) {
					// Calendar.MONTH is zero-based, so one is added: stepping back from March
					// yields 1, which is passed as 2.
					boolean res = QVA.getLogManager().merge(gc.get(GregorianCalendar.YEAR),
							gc.get(GregorianCalendar.MONTH) + 1);
					if (res) {
						Logger.info("合并" + ym + "日志成功");
					}
					QVA.getVMLogManager().merge(gc.get(GregorianCalendar.YEAR), gc.get(GregorianCalendar.MONTH) + 1);
				}
			} catch (Throwable th) {
				Logger.error(th.getMessage(), th);
			}
		}
	}
}
