/*
 * Exposes debugging sessions of a cell-grid script over HTTP: every public method takes a debugger
 * id, fetches the Debugger from the DebuggerManager singleton, performs one operation and writes a
 * JSON reply through ReplyUtil. Any failure becomes an error reply with code 300 that carries the
 * exception. Execution requests (run, runNext, runTo, runCell, stepIn) go through inThread, which
 * registers the current request thread under a per-debugger name in the ThreadManager, so stop and
 * close can find that thread and stop it. The ThreadManager must be injected with setDtm before
 * any execution, stop or close request arrives. Grid edits reply with the ids of the cells they
 * touched.
 */
package com.quatafen.ecloud.server.debug;

import com.quatafen.cellset.datamodel.NormalCell;
import com.quatafen.common.Area;
import com.quatafen.common.CellLocation;
import com.quatafen.common.Logger;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Sequence;
import com.quatafen.ide.custom.server.ServerAsk;
import com.quatafen.ide.spl.CloudValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DebuggerService {

	/**
	 * Singleton fetched once in the constructor; every lookup by id in this class goes through it.
	 */
	DebuggerManager debuggerManager;
	/**
	 * Not set by the constructor, so it stays null until setDtm is called; inThread, stop and
	 * close all dereference it.
	 */
	ThreadManager threadManager;

	public DebuggerService() {
		debuggerManager = DebuggerManager.getInstance();
	}

	/**
	 * The "area" attribute is read through toString and Byte.parseByte, so it must be present and
	 * its text must fit -128..127, e.g. "2" gives 2. A missing attribute raises
	 * NullPointerException and "x" raises NumberFormatException; both become an error reply. The
	 * debuggerId in a successful reply is the id that every other method here expects.
	 */
	public void start(ServerAsk ask, String userId, String spl, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			String askUserId = ask.getUser();
			String token = ask.getToken();
			if (userId == null) {
				userId = askUserId;
			}

			// The "params" attribute must be an Object[] or absent; any other type throws
			// ClassCastException, which is caught below.
			Object[] params = (Object[]) ask.getAttr("params");
			String areaStr = ask.getAttr("area").toString();
			Byte area = Byte.parseByte(areaStr);
			Debugger debugger = debuggerManager.start(token, spl, params, area);
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("debuggerId", debugger.getId());
			ReplyUtil.commonReply(response, values);
		} catch (Exception x) {
			Logger.info(x);
			ReplyUtil.replyErrorJson(response, 300, "error", x);
		}
	}

	/**
	 * Merges the incoming list by name into the context ParamList of the debugger's cell set. A
	 * name already present keeps its Param object and only takes the new value; an unknown name
	 * adds the incoming Param itself. For example, memory {a=1} and input {a=5, b=2} give a=5 plus
	 * a new b=2. A null or empty list changes nothing but still gets an ok reply.
	 */
	public void setParams(ServerAsk ask, Integer id, HttpServletRequest request, HttpServletResponse response) {
		try {
			ParamList params = (ParamList) ask.getAttr("params");
			Debugger debugger = debuggerManager.getDebugger(id);
			ParamList memory = debugger.getCellSet().getContext().getParamList();
			if (params != null && params.count() > 0) {
				for (int i = 0; i < params.count(); i++) {
					Param inputParam = params.get(i);
					String name = inputParam.getName();
					Param metaParam = memory.get(name);
					if (metaParam == null) {
						memory.add(inputParam);
					} else {
						metaParam.setValue(inputParam.getValue());
					}
				}
			}
			ReplyUtil.replyOkJson(response);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	public void onemotion_error(HttpServletResponse response) throws Exception
	{
		
	}
	// 执行
	public void onemotion_run(HttpServletRequest request, Integer id, HttpServletResponse response) {
		try {

			// The request thread itself performs the run and blocks until debugger.run returns, so
			// the reply is only written after execution ends or is stopped.
			Debugger debugger = debuggerManager.getDebugger(id);
			// The CellLocation returned by the run is what the client receives as cellLocation.
			CellLocation cellLocation = inThread(debugger, "run", () -> debugger.run());
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("cellLocation", cellLocation);
			Logger.info("onemotion_run now reply");
			ReplyUtil.commonReply(response, values);
			Logger.info("replied");

		} catch (Throwable e) { // 被stop时为ThreadDeath
			Logger.info("onemotion_run error");
			Logger.debug(e);
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}

	}

	// 执行下一步
	public void onemotion_runNext(HttpServletRequest request, Integer id, HttpServletResponse response) {
		try {
			CellLocation cellLocation = null;
			Debugger debugger = debuggerManager.getDebugger(id);
			cellLocation = inThread(debugger, "runNext", () -> debugger.runNext());
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("cellLocation", cellLocation);
			ReplyUtil.commonReply(response, values);
		} catch (Throwable e) { // 被stop时为ThreadDeath
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	// 执行至
	public void runTo(ServerAsk request, Integer id, Integer row, Integer col, HttpServletResponse response) {
		try {
			// The "break" attribute is optional; when it is absent, null is passed to
			// debugger.runTo as the break list.
			Object breaks = request.getAttr("break");
			List<CellLocation> breakList = null;
			if (breaks != null) {
				breakList = (List<CellLocation>) breaks;
			}
			Debugger debugger = debuggerManager.getDebugger(id);
			// breakList is assigned twice, so the lambda cannot capture it; this final copy is
			// what makes the capture compile.
			final List<CellLocation> runBreaks = breakList;
			CellLocation cellLocation = inThread(debugger, "runTo", () -> debugger.runTo(row, col, runBreaks));
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("cellLocation", cellLocation);
			ReplyUtil.commonReply(response, values);
		} catch (Throwable e) { // 被stop时为ThreadDeath
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}

	}

	// 执行某个格子
	public void onemotion_runCell(HttpServletRequest request, Integer id, Integer row, Integer col,
			HttpServletResponse response) {
		try {
			Debugger debugger = debuggerManager.getDebugger(id);
			// runCell returns nothing, so the lambda returns null to fit Callable, and the reply
			// is a plain ok with no location.
			inThread(debugger, "runCell", () -> {
				debugger.runCell(row, col);
				return null;
			});
			ReplyUtil.replyOkJson(response);
		} catch (Throwable e) { // 被stop时为ThreadDeath
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	// 中断
	public void interrupt(HttpServletRequest request, Integer id, HttpServletResponse response) {
		try {
			Debugger debugger = debuggerManager.getDebugger(id);
			debugger.interrupt();
			ReplyUtil.replyOkJson(response);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	// 获取某个单元格的值
	public void getValue(HttpServletRequest request, Integer id, Integer row, Integer col, HttpServletResponse response) {
		try {
			Debugger debugger = debuggerManager.getDebugger(id);
			// Unlike getSegmentValue, calcExp and peek, this value is converted with
			// CloudValue.transValue before it is sent.
			Object value = debugger.getValue(row, col);
			CloudValue transValue = CloudValue.transValue(value);
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("value", transValue);
			ReplyUtil.commonReply(response, values);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}

	}

	// reset
	public void reset(HttpServletRequest request, Integer id, HttpServletResponse response) {
		try {
			Debugger debugger = debuggerManager.getDebugger(id);
			debugger.reset();
			ReplyUtil.replyOkJson(response);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	/**
	 * Looks up the thread that inThread registered under the same "onemotion" name and stops it.
	 * That thread unwinds into its own catch and sends the error reply for its own request, while
	 * this request replies ok. The name is removed even when no thread was found. The debugger
	 * stays open and registered.
	 */
	public void stop(HttpServletRequest request, Integer id, HttpServletResponse response) {
		try {
			Logger.info("stop debugger");
			Debugger debugger = debuggerManager.getDebugger(id);
			String name = DebuggerThreadNameUtil.getName(debugger, "onemotion");
			Thread thread = threadManager.getThread(name);
			if (thread != null) {
				thread.stop();
			}
			threadManager.remove(name);
			ReplyUtil.replyOkJson(response);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	// 关闭debugger
	public void close(HttpServletRequest request, Integer id, HttpServletResponse response) {
		try {
			Debugger debugger = debuggerManager.getDebugger(id);
			String name = DebuggerThreadNameUtil.getName(debugger, "onemotion");
			Thread thread = threadManager.getThread(name);
			if (thread != null) {
				thread.stop();
			}
			Logger.info("close debuger");
			debugger.close();
			threadManager.remove(name);
			Logger.info(debuggerManager);
			Logger.info(DebuggerManager.getInstance());
			debuggerManager.remove(id);
			DebuggerManager.getInstance().remove(id);
			ReplyUtil.replyOkJson(response);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	// 关闭空间
	public void closeSpace(HttpServletRequest request, Integer id, HttpServletResponse response) {
		try {
			Debugger debugger = debuggerManager.getDebugger(id);
			debugger.close();
			ReplyUtil.replyOkJson(response);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	// 获取全局参数列表
	public void contextParamList(HttpServletRequest request, Integer id, HttpServletResponse response) {
		try {

			// The returned ParamList is sent unchanged under "params".
			Debugger debugger = debuggerManager.getDebugger(id);
			// Debugger已将参数值转为CloudValue
			ParamList transParamList = debugger.getContextParamList();

			Map<String, Object> values = new HashMap<String, Object>();
			values.put("params", transParamList);
			ReplyUtil.commonReply(response, values);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	// 获取环境变量列表
	public void envParamList(HttpServletRequest request, Integer id, HttpServletResponse response) {
		try {

			Debugger debugger = debuggerManager.getDebugger(id);
			// Debugger已将参数值转为CloudValue
			ParamList transParamList = debugger.getEnvParamList();
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("params", transParamList);
			ReplyUtil.commonReply(response, values);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	// 获取空间变量列表
	public void spaceParamList(HttpServletRequest request, Integer id, HttpServletResponse response) {
		try {

			Debugger debugger = debuggerManager.getDebugger(id);
			// The map of String keys to Param arrays is sent as is, with no conversion here.
			HashMap<String, Param[]> pmap = debugger.listSpaceParams();
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("params", pmap);
			ReplyUtil.commonReply(response, values);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	// 表达式计算
	public void calcExp(ServerAsk ask, Integer id, HttpServletResponse response) {
		// The "exp" attribute must be a String. It is evaluated directly rather than through
		// inThread, so stop and close cannot reach this evaluation.
		try {
			String exp = (String) ask.getAttr("exp");

			Debugger debugger = debuggerManager.getDebugger(id);
			Object calcResult = debugger.calcExp(exp);
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("value", calcResult);
			ReplyUtil.commonReply(response, values);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}

	}

	// 进入步骤：格子不调用别的网格，单步进入停在本网格内，执行下一格
	public void stepIn(HttpServletRequest request, Integer id, Integer row, Integer col, HttpServletResponse response) {
		try {
			Debugger debugger = debuggerManager.getDebugger(id);
			CellLocation exeCellLocation = inThread(debugger, "stepIn", () -> debugger.runNext());
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("type", (byte) 0);
			values.put("funcLocation", new CellLocation(row, col));
			values.put("exeCellLocation", exeCellLocation);
			values.put("endRow", debugger.getCellSet().getRowCount());
			values.put("filePath", debugger.getSpl());
			ReplyUtil.commonReply(response, values);
		} catch (Throwable e) { // 被stop时为ThreadDeath
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	// 设置格子运算式
	public void onemotion_setExp(ServerAsk ask, Integer id, Integer row, Integer col, HttpServletResponse response) {
		try {
			String expStr = (String) ask.getAttr("exp");
			Debugger debugger = debuggerManager.getDebugger(id);
			debugger.set(row, col, expStr);
			ReplyUtil.replyOkJson(response);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	// 设置格子运算式
	public void onemotion_setExps(ServerAsk ask, Integer id, HttpServletResponse response) {
		try {
			Object map = ask.getAttr("expMap");
			// This check turns a wrong container type into a readable error instead of a
			// ClassCastException. The key and value types are not checked here: keys are parsed by
			// the CellLocation(String) constructor, and values are cast to String when read.
			if (!(map instanceof Map)) {
				throw new Exception("expMap's type need to be java.util.Map<String, String>");
			}
			@SuppressWarnings("unchecked")
			Map<String, String> expMap = (Map<String, String>) ask.getAttr("expMap");
			Debugger debugger = debuggerManager.getDebugger(id);
			// Cells are set in the map's iteration order. If one key or expression fails, the
			// cells set before it stay changed and the whole request replies with an error.
			for (String key : expMap.keySet()) {
				// These zero values are always overwritten from the parsed CellLocation.
				int row = 0;
				int col = 0;
				CellLocation cellLocation =  new CellLocation(key);
				row = cellLocation.getRow();
				col = cellLocation.getCol();
				String expStr = expMap.get(key);
				debugger.set(row, col, expStr);
			}

			ReplyUtil.replyOkJson(response);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	// 获取格子片段的值
	public void getSegmentValue(HttpServletRequest request, Integer id, Integer row, Integer col, Integer from,
			Integer num, HttpServletResponse response) {

		try {
			Debugger debugger = debuggerManager.getDebugger(id);
			// The from and num arguments go to the four-argument getValue overload, and the result
			// is sent raw without CloudValue conversion.
			Object value = debugger.getValue(row, col, from, num);
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("value", value);
			ReplyUtil.commonReply(response, values);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}

	}

	// 获取单元格的类型
	public void getCellDispTypes(HttpServletRequest request, Integer id, HttpServletResponse response) {
		try {
			Debugger debugger = debuggerManager.getDebugger(id);
			Logger.info("getCellDispTypes start");
			// The byte[][] grid is sent as "types"; the log lines around the call only mark its
			// progress.
			byte[][] cellDispTypes = debugger.getCellDispTypes();
			Logger.info("getCellDispTypes end");
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("types", cellDispTypes);
			Logger.info("getCellDispTypes now reply");
			ReplyUtil.commonReply(response, values);
		} catch (Exception e) {
			Logger.info(e);
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	// 获取debugger对应的参数信息
	public void bindParamsGet(HttpServletRequest request, Integer id, HttpServletResponse response) {
		// Combines in one reply what contextParamList, envParamList and spaceParamList return
		// separately.
		try {
			Debugger debugger = debuggerManager.getDebugger(id);
			Map<String, Object> values = new HashMap<String, Object>();
			ParamList cpl = debugger.getContextParamList();
			values.put("contextParamList", cpl);
			ParamList epl = debugger.getEnvParamList();
			values.put("envParamList", epl);
			HashMap<String, Param[]> pmap = debugger.listSpaceParams();
			values.put("spaceParams", pmap);
			ReplyUtil.commonReply(response, values);
		} catch (Exception e) {
			Logger.info(e);
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}

	}

	public void insertCol(HttpServletRequest request, Integer id, Integer col, Integer count,
			HttpServletResponse response) {
		try {
			Debugger debugger = debuggerManager.getDebugger(id);
			// Only the cell ids of the returned NormalCells reach the client, in the order the
			// debugger returned them.
			List<NormalCell> insertCol = debugger.insertCol(col, count);
			ArrayList<String> result = new ArrayList<String>();
			for (int i = 0; i < insertCol.size(); i++) {
				result.add(insertCol.get(i).getCellId());
			}
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("cellList", result);
			ReplyUtil.commonReply(response, values);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}

	}

	/**
	 * Appends count columns; the reply carries no cell ids, unlike insertCol.
	 */
	public void addCol(HttpServletRequest request, Integer id, Integer count, HttpServletResponse response) {
		try {
			Debugger debugger = debuggerManager.getDebugger(id);
			debugger.addCol(count);
			ReplyUtil.replyOkJson(response);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}

	}

	/**
	 * Same conversion as insertCol: each returned NormalCell is reduced to its cell id under
	 * "cellList".
	 */
	public void insertRow(HttpServletRequest request, Integer id, Integer row, Integer count,
			HttpServletResponse response) {
		try {
			Debugger debugger = debuggerManager.getDebugger(id);
			List<NormalCell> insertRow = debugger.insertRow(row, count);
			ArrayList<String> result = new ArrayList<String>();
			for (int i = 0; i < insertRow.size(); i++) {
				result.add(insertRow.get(i).getCellId());
			}
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("cellList", result);
			ReplyUtil.commonReply(response, values);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}

	}

	/**
	 * Appends count rows and replies with a plain ok.
	 */
	public void addRow(HttpServletRequest request, Integer id, Integer count, HttpServletResponse response) {
		try {
			Debugger debugger = debuggerManager.getDebugger(id);
			debugger.addRow(count);
			ReplyUtil.replyOkJson(response);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	/**
	 * The cells returned by removeRow are reported by id, in the same shape as the insert methods.
	 */
	public void removeRow(HttpServletRequest request, Integer id, Integer row, Integer count,
			HttpServletResponse response) {
		try {
			Debugger debugger = debuggerManager.getDebugger(id);
			List<NormalCell> removeRow = debugger.removeRow(row, count);
			ArrayList<String> result = new ArrayList<String>();
			for (int i = 0; i < removeRow.size(); i++) {
				result.add(removeRow.get(i).getCellId());
			}
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("cellList", result);
			ReplyUtil.commonReply(response, values);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}

	}

	/**
	 * The column counterpart of removeRow, with the same cellList reply.
	 */
	public void removeCol(HttpServletRequest request, Integer id, Integer col, Integer count,
			HttpServletResponse response) {
		try {
			Debugger debugger = debuggerManager.getDebugger(id);
			List<NormalCell> removeCol = debugger.removeCol(col, count);
			ArrayList<String> result = new ArrayList<String>();
			for (int i = 0; i < removeCol.size(); i++) {
				result.add(removeCol.get(i).getCellId());
			}
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("cellList", result);
			ReplyUtil.commonReply(response, values);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	public void cut(ServerAsk ask, Integer id, HttpServletResponse response) {
		try {
			// Both "from" and "to" must be Area objects, otherwise ClassCastException ends in an
			// error reply.
			Area from = (Area) ask.getAttr("from");
			Area to = (Area) ask.getAttr("to");
			Debugger debugger = debuggerManager.getDebugger(id);
			List<NormalCell> result = debugger.moveArea(from, to);
			List<String> cellIds = new ArrayList<String>();
			// moveArea may return null; that case is reported as an empty cellList rather than an
			// error.
			if (result != null) {
				for (int i = 0; i < result.size(); i++) {
					String cellId = result.get(i).getCellId();
					cellIds.add(cellId);
				}
			}
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("cellList", cellIds);
			ReplyUtil.commonReply(response, values);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	public void hasReturn(HttpServletRequest request, Integer id, HttpServletResponse response) {
		try {
			Debugger debugger = debuggerManager.getDebugger(id);
			Map<String, Object> values = new HashMap<String, Object>();
			// The result of debugger.hasReturn is sent under "hasReturn".
			values.put("hasReturn", debugger.hasReturn());
			ReplyUtil.commonReply(response, values);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}
	}

	/**
	 * row, col and n are primitive ints, so they can never be null here. The Sequence from peek is
	 * sent raw under "value".
	 */
	public void peek(HttpServletRequest request, Integer id, int row, int col, int n, HttpServletResponse response) {
		try {
			Debugger debugger = debuggerManager.getDebugger(id);
			Sequence value = debugger.peek(row, col, n);
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("value", value);
			ReplyUtil.commonReply(response, values);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}

	}

	// 在登记的线程中执行，stop/close 据此停止它；同一debugger已有执行时抛出异常。应答前注销
	private <T> T inThread(Debugger debugger, String methodName, Callable<T> work) throws Exception {
		// The name depends only on the debugger and the fixed "onemotion" tag, so every execution
		// method and stop/close on one debugger share the same slot.
		String name = DebuggerThreadNameUtil.getName(debugger, "onemotion");
		// Registration happens before the try, so if checkAndAdd throws, the finally block does
		// not run and the existing registration is left intact.
		threadManager.checkAndAdd(name, Thread.currentThread(), methodName);
		try {
			return work.call();
		} finally {
			// The slot is cleared only if it still holds this thread. If stop or close already
			// removed it and a newer request registered the same name, an unconditional remove
			// would erase that newer registration.
			if (threadManager.getThread(name) == Thread.currentThread()) {
				threadManager.remove(name);
			}
		}
	}

	/**
	 * Getter and setter for the ThreadManager; setDtm is the only place it gets assigned.
	 */
	public ThreadManager getDtm() {
		return threadManager;
	}

	public void setDtm(ThreadManager dtm) {
		this.threadManager = dtm;
	}

	/**
	 * Uses the token of this request rather than a debugger id, so it affects every debugger that
	 * start created with the same token. Registered execution threads are not stopped here.
	 */
	public void closeByToken(ServerAsk ask, HttpServletResponse response) {
		try {
			String token = ask.getToken();
			debuggerManager.closeDebuggersByToken(token);
			ReplyUtil.replyOkJson(response);
		} catch (Exception e) {
			e.printStackTrace();
			ReplyUtil.replyErrorJson(response, 300, "error", e);
		}

	}
}
