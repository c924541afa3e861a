/*
 * Base for queued tasks: it holds the caller's identity (user id, token, seq) and an optional
 * daily time window, and wraps the subclass's run() with status reporting. execute() calls run()
 * and then does one of two things. On success end() notifies QVS of success and drops the thread
 * record. On a RuntimeException onError() reports the failure before the exception is rethrown.
 * Both only report when autoTaskLog is true. With autoTaskLog false, execute() instead tells QVM
 * to finish the thread itself.
 */
package com.quatafen.ecloud.vm.task.item;

import com.quatafen.common.Logger;
import com.quatafen.dm.Context;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.vm.QVM;
import com.quatafen.ecloud.vm.util.QvsUtil;

import java.util.Calendar;

public abstract class AbstractTask {

	/**
	 * -1 means that part of the bound is unset; isTimeLimited() looks only at the hour fields.
	 */
	private int startHh = -1;
	private int startMm = -1;
	private int startSs = -1;
	private int endHh = -1;
	private int endMm = -1;
	private int endSs = -1;
	private String seq = "0";
	protected String userId;
	protected String token;
	protected String sopt;
	protected StoreOption storeOptionObject;
	protected  Context ctx = new Context();
	protected  boolean autoTaskLog = true;

	public String getSopt() {
		return sopt;
	}

	public void setSopt(String sopt) {
		this.sopt = sopt;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}

	public String getSeq() {
		return seq;
	}

	public void setBetween(int hh1, int mm1, int ss1, int hh2, int mm2, int ss2) {
		this.startHh = hh1;
		this.startMm = mm1;
		this.startSs = ss1;

		this.endHh = hh2;
		this.endMm = mm2;
		this.endSs = ss2;
	}

	public boolean isTimeLimited() {
		return startHh >= 0 || endHh >= 0;
	}

	/**
	 * Minutes are only compared when the hours are equal, and seconds only when hours and minutes
	 * are both equal. For a window 08:30:00–17:00:00 at 08:15, startHh equals hh and 30 > 15, so
	 * the result is false. Start and end are checked separately against today's clock, so a start
	 * later than the end matches no time.
	 */
	public boolean checkTime() {
		if (!isTimeLimited()) {
			return true;
		}
		Calendar c = Calendar.getInstance();
		int hh = c.get(Calendar.HOUR_OF_DAY);
		int mm = c.get(Calendar.MINUTE);
		int ss = c.get(Calendar.SECOND);
		
		boolean check = false;
		if (startHh >= 0) {
			if (startHh > hh)
				check = false;
			else if (startHh == hh && startMm >= 0 && startMm > mm)
				check = false;
			else if (startHh == hh && startMm == mm && startSs >= 0 && startSs > ss)
				check = false;
			else
				check = true;
		} else {
			check = true;
		}
		if (!check)
			return false;

		if (endHh >= 0) {
			if (endHh < hh)
				check = false;
			else if (endHh == hh && endMm >= 0 && endMm < mm)
				check = false;
			else if (endHh == hh && endMm == mm && endSs >= 0 && endSs < ss)
				check = false;
			else
				check = true;
		}

		return check;
	}
	

	public String getId() {
		return getSeq();
	}

	@Override
	public String toString() {

		// A single digit is padded, so 8 becomes "08". An unset -1 already has two characters and
		// prints as "-1".
		String hhstr = startHh + "";
		if (hhstr.length() == 1) {
			hhstr = "0" + startHh;
		}
		String mmstr = startMm + "";
		if (mmstr.length() == 1) {
			mmstr = "0" + startMm;
		}
		String ssstr = startSs + "";
		if (ssstr.length() == 1) {
			ssstr = "0" + startSs;
		}

		String hhstr2 = endHh + "";
		if (hhstr2.length() == 1) {
			hhstr2 = "0" + endHh;
		}
		String mmstr2 = endMm + "";
		if (mmstr2.length() == 1) {
			mmstr2 = "0" + endMm;
		}
		String ssstr2 = endSs + "";
		if (ssstr2.length() == 1) {
			ssstr2 = "0" + endSs;
		}
		return "{\"id\":\"" + getId() + "\",\"seq\":\"" + seq + "\",\"start\":\"" + hhstr + ':' + mmstr + ':' + ssstr + "\",\"end\":\"" + hhstr2 + ':' + mmstr2 + ':' + ssstr2 + "\"}";
	}

	/**
	 * The error flag stops end() from reporting success after onError() has already reported the
	 * failure. The finally block runs on both paths.
	 */
	public Object execute(Object... o) {
		boolean error= false;
		try {
			return run();
		}catch (RuntimeException e) {
			error = true;
			onError(e.getMessage());
			throw new RuntimeException(e);
		} finally {
			if(!error) {
				end();
			}
			if(!autoTaskLog) {
				QVM.instance().finishCurrentThread(seq);
			}
		}
	}
	
	abstract Object run() throws RuntimeException;

	/**
	 * Reports the failure and removes the thread record only when autoTaskLog is on; otherwise it
	 * does nothing, and execute() finishes the thread instead.
	 */
	public void onError(String msg) {
		if(autoTaskLog) {
			QvsUtil.notifyQVS(token, seq, msg, QvsUtil.STATUS_EXCEPTION);
			QVM.instance().deleteCurrentThread(seq);
		}
	}

	public void end() {
		if(autoTaskLog) {
			QvsUtil.notifyQVS(token, seq, "finished", QvsUtil.STATUS_SUCCESS);
			QVM.instance().deleteCurrentThread(seq);
		}
		Logger.info("queue task end "+seq);
	}

}
