/*
 * Registers debug sessions by id in a static concurrent map and creates, looks up, closes and
 * removes them. start copies the cell set's parameter definitions into a new Context and fills
 * their values from the request by position. getDebugger refreshes the idle time while
 * findDebugger does not, which lets the monitor inspect sessions without keeping them alive.
 * Closing a session and removing its entry are separate steps.
 */
package com.quatafen.ecloud.server.debug;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.Logger;
import com.quatafen.dm.Context;
import com.quatafen.dm.JobSpace;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.common.GM;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;

public class DebuggerManager {
	private static DebuggerManager instance;
	private static Map<Integer, Debugger> debuggers = new ConcurrentHashMap<Integer, Debugger>();

	public Debugger start(String token, String spl, Object[] params, byte area) throws Exception {
		// 剧本路径
		Logger.info("create debugger");
		Logger.info(spl);

		// 处理parameters
		Logger.info("params" + params);
		Context context = new Context();
		ParamList paramList = context.getParamList();
		Debugger debugger = new Debugger(token,context, spl, area);
		// 参数值按位置对应网格的参数
		ParamList cellSetParams = debugger.getCellSet().getParamList();
		for (int i = 0; cellSetParams != null && i < cellSetParams.count(); i++) {
			paramList.add((Param) cellSetParams.get(i).deepClone());
		}
		ServerSPLFileUtil.paramSetJsonToParamList(paramList, params);
		// Registered under the id assigned in the Debugger constructor.
		debuggers.put(debugger.getId(), debugger);
		debugger.setSpl(spl);
		return debugger;
	}

	public Debugger getDebugger(int id) {
		Debugger debugger = debuggers.get(id);
		// Refreshing the access time here keeps an actively used session from being expired by the
		// monitor.
		debugger.refreshAccessTime();
		return debugger;
	}

	// 查找debugger，不刷新访问时间
	Debugger findDebugger(int id) {
		return debuggers.get(id);
	}

	public void closeDebugger(int id) {
		Debugger debugger = debuggers.get(id);
		if (debugger != null) {
			debugger.close();
		}
	}
	
	public void closeDebugger(Debugger debugger) {
		if (debugger != null) {
			debugger.close();
		}
	}

	public void remove(Integer id) {
		debuggers.remove(id);
	}

	public Set<Integer> debuggersSet() {
		return debuggers.keySet();
	}

	public void closeDebuggersByToken(String token) {
		Set<Integer> debuggersSet = debuggersSet();
		// Matching sessions are closed but stay in the map until remove is called, for example
		// when the monitor expires them.
		for (Integer id : debuggersSet) {
			Debugger debugger = debuggers.get(id);
			if (debugger.checkTokenEq(token)) {
				closeDebugger(debugger);
			}
		}
	}

	public static DebuggerManager getInstance() {
		if (instance == null) {
			instance = new DebuggerManager();
		}
		return instance;
	}

	@SuppressWarnings("deprecation")
	public void resetGlobalEnv(HttpServletResponse res) {
		try {
			// Two passes: every session is stopped and its job space closed before the global env
			// is reset, and only then does each receive a new job space.
			Collection<Debugger> values = debuggers.values();
			for (Debugger d : values) {
				PgmCellSet cellSet=d.getCellSet();
				cellSet.interrupt();
				d.close();
				cellSet.reset();
			}
			GM.doResetGlobalEnv();
			for (Debugger d : values) {
				PgmCellSet cellSet=d.getCellSet();
				JobSpace js = Debugger.getJobSpace(null);
				cellSet.getContext().setJobSpace(js);
			}
			ReplyUtil.replyOkJson(res);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is reported to the client with code 300 instead of being rethrown.
			ReplyUtil.replyErrorJson(res, 300, "error", e);
		}
	}

}
