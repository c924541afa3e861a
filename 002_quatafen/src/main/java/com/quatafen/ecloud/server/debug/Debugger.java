/*
 * Wraps one program cell set as an interactive debug session: the constructor loads the cell set
 * from storage or from a file under an area root, binds the caller's Context and attaches a
 * freshly created job space. Callers then drive execution with run, runNext, runTo or runCell,
 * inspect cell, context, env and space values, and edit the grid in place. The running and
 * interruptFlag fields let interrupt stop a runTo loop between steps. Whenever the job space is
 * closed, by close, by reset or by runNext reaching the end, reset is what attaches a new one.
 * lastAccess and token let the manager and the idle monitor track and expire sessions.
 */
package com.quatafen.ecloud.server.debug;

import com.quatafen.cellset.INormalCell;
import com.quatafen.cellset.datamodel.NormalCell;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.Area;
import com.quatafen.common.CellLocation;
import com.quatafen.common.Logger;
import com.quatafen.dm.Context;
import com.quatafen.dm.Env;
import com.quatafen.dm.JobSpace;
import com.quatafen.dm.JobSpaceManager;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.server.debug.file.Consts;
import com.quatafen.expression.fn.Eval;
import com.quatafen.ide.spl.CloudValue;
import com.quatafen.ide.spl.GMSpl;
import com.quatafen.ide.spl.control.CellSetParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class Debugger {

	/**
	 * Ids are handed out in construction order by initId, starting at 0.
	 */
	public static volatile int idcount = 0;
	/**
	 * Sequence appended to job space ids so two ids made in the same millisecond still differ.
	 */
	private static final AtomicLong jsIdSeq = new AtomicLong();
	private int id;
	private String spl;
	private Context context;
	private PgmCellSet cellSet;
	private JobSpace jobSpace;
	private long lastAccess;
	private String token;
	
	private boolean interruptFlag = false;
	private boolean running = false;

	public void setCellSet(PgmCellSet cellSet) {
		this.cellSet = cellSet;
	}

	public Debugger(String token,Context context, String spl, byte area) throws Exception {
		initId();
		this.spl = spl;
		this.context = context;
		this.token=token;
		/* 打开剧本 */
		StoreOption createOption = ComputeEnv.instance().getStoreOption();
		// Area 1 parses the spl text through the store option; area 2 treats spl as a path
		// relative to the area root, joined by plain string concatenation, so root must end with a
		// separator if one is needed.
		if (area == 1) {
			cellSet = ServerSPLFileUtil.toCellSet(createOption, spl);
		} else if (area == 2) {
			String abs = "";
			String root = Consts.getAreaRoot(area);
			abs = root;
			abs += spl;
			// Must run before the file is opened so paths such as "../x" that resolve outside the
			// root are rejected.
			checkInsideRoot(root, abs, spl);
			cellSet = ServerSPLFileUtil.toCellSet2(abs);
		}

		// The job space is set on the cell set's context after this call, so this must come first.
		cellSet.setContext(context);

		/* 设置JobSpace */
		jobSpace = getJobSpace(null);
		Logger.info("new jobspace " + jobSpace.getID());
		cellSet.getContext().setJobSpace(jobSpace);
		refreshAccessTime();
	}

	private static void checkInsideRoot(String root, String path, String spl) throws IOException {
		// Canonical paths resolve "..", ".", and links; an empty or null root means the working
		// directory.
		String basePath = new File(root == null || root.length() == 0 ? "." : root).getCanonicalPath();
		String targetPath = new File(path).getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/root2/a" from passing a check
		// against "/data/root".
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		if (!targetPath.startsWith(basePath)) {
			throw new IOException("Invalid file path: " + spl);
		}
	}

	// 输出paramlist，用于调试
	static void showParams(ParamList paramList, String title) {
		Logger.info("show params " + title + ":");
		for (int i = 0; i < paramList.count(); i++) {
			Param param = paramList.get(i);
			String name = param.getName();
			Object value = param.getValue();
			Logger.info(name);
			Logger.info(value);
		}
	}

	/* 构造JobSpace ID并获取JobSpace */
	protected static JobSpace getJobSpace(String name) {
		// A null name becomes "unique", giving ids like "jsId_unique_<millis>_<n>".
		if (name == null)
			name = "unique";
		String jsId = generateJSId(name);
		// The id is new on every call, so each call yields a distinct space from the manager.
		JobSpace js = JobSpaceManager.getSpace(jsId);
		return js;
	}

	public static String generateJSId(String name) {
		return "jsId_" + name + "_" + System.currentTimeMillis() + "_" + jsIdSeq.incrementAndGet();
	}

	private void initId() {
		id = idcount;
		idcount++;
	}

	public int getId() {
		return id;
	}

	/**
	 * Runs the cell set and reports where it stopped, or null when there is no current cell.
	 */
	public CellLocation run() {
		long s=System.currentTimeMillis();
		Logger.info("cellSet run start "+s);
		cellSet.run();
		long e=System.currentTimeMillis();
		Logger.info("run end "+e);
		Logger.info("time used "+(e-s));
		INormalCell current = cellSet.getCurrent();
		if (current == null) {
			Logger.info("got current cell: null");
			return null;
		} else {
			Logger.info("got current cell: " + current.getRow() + "--" + current.getCol());
			CellLocation cl;
			cl = new CellLocation(current.getRow(), current.getCol());
			return cl;
		}
	}

	public CellLocation runNext() {
		long s=System.currentTimeMillis();
		Logger.info("runNext start "+s);
		CellLocation cellResult = cellSet.runNext();
		long e=System.currentTimeMillis();
		Logger.info("runNext end "+e);
		Logger.info("time used "+(e-s));
		// A null location means execution has ended, so the job space is released at once.
		if (cellResult == null) {
			close();
		}
		return cellResult;
	}

	public CellLocation runTo(int targetRow, int targetCol,List<CellLocation> breakPoints) {
		running=true;
		// -999 is a start value that cannot equal a real cell, so the loop runs at least once.
		int row = -999;
		int col = -999;
		try{
			CellLocation next = null;
			// Stops as soon as a step lands on the target; e.g. target (3,2) after steps (2,1)
			// then (3,2) returns (3,2) without a breakpoint check on it.
			while ( !(row==targetRow && col==targetCol) ) {
				// The flag is set by interrupt from another thread and cleared here so the next
				// runTo starts fresh.
				if (interruptFlag) {
					interruptFlag=false;
					return next;
				}
				
				// Checked before stepping, so the location reached by the previous step halts the
				// loop; on the first pass next is null and matches no breakpoint.
				if (isBreakPoint(breakPoints,next)) {
					return next;
				}
				
				next = runNext();
				// Execution ended before reaching the target; runNext has already closed the job
				// space.
				if (next == null) {
					return next;
				}
				row = next.getRow();
				col = next.getCol();
			}
			return next;
		}finally{
			// Cleared on every exit so a later interrupt goes to the cell set instead of setting a
			// flag.
			running=false;
		}
		
	}

	private boolean isBreakPoint(List<CellLocation> breakPoints, CellLocation location) {
		if (breakPoints==null) return false;
		for (CellLocation bp : breakPoints) {
			if (bp.equals(location)) {
				return true;
			}
		}
		return false;
	}

	public void runCell(int targetRow, int targetCol) {
		cellSet.runCell(targetRow, targetCol);
	}

	public void interrupt() {
		// During runTo only the flag is set, so the current step finishes and the loop stops
		// before the next one.
		if (running) {
			interruptFlag=true;
		}else{
			cellSet.interrupt();
		}
		
	}

	public Object getValue(int row, int col) {
		return cellSet.getCell(row, col).getValue();
	}

	@SuppressWarnings("deprecation")
	public void reset() {
		// Order matters: stop execution, close the job space, reset the cell set, then attach a
		// new space, since the old one is closed.
		cellSet.interrupt();
		close();
		cellSet.reset();
		// 原jobspace已关闭，重新获取一个
		Logger.info("reset getJobSpace");
		Logger.info("reset " + jobSpace.getID());
		jobSpace = getJobSpace(null);
		cellSet.getContext().setJobSpace(jobSpace);

	}

	/**
	 * The manager entry and both contexts' job spaces are closed if present; the two contexts may
	 * share one space.
	 */
	public void close() {
		// 关闭jobSpace
		if (jobSpace != null) {
			JobSpaceManager.closeSpace(jobSpace.getID());
		}
		if (context != null && context.getJobSpace() != null) {
			context.getJobSpace().close();
		}
		if (cellSet.getContext() != null && cellSet.getContext().getJobSpace() != null) {
			cellSet.getContext().getJobSpace().close();
		}
	}

	/**
	 * Each parameter is deep cloned and its value converted with CloudValue.transValue, so the
	 * returned list can be changed without touching the context.
	 */
	public ParamList getContextParamList() {
		ParamList npl = new ParamList();
		ParamList pl = context.getParamList();
		for (int i = 0; i < pl.count(); i++) {
			Param p = pl.get(i);
			Object value = p.getValue();
			Param deepCloneP = (Param) p.deepClone();
			CloudValue transValue = CloudValue.transValue(value);
			deepCloneP.setValue(transValue);
			npl.add(deepCloneP);
		}
		return npl;
	}

	/**
	 * 列出所有空间的参数
	 */
	public HashMap<String, Param[]> listSpaceParams() {
		HashMap<String, Param[]> pmap=JobSpaceManager.listSpaceParams();
		for(Map.Entry<String, Param[]> pentry:pmap.entrySet()){
			Param[] ps = pentry.getValue();
			for (int i = 0; i < ps.length; i++) {
				CloudValue cv = CloudValue.transValue(ps[i].getValue());
				// The value is converted from the original before the slot is replaced by a clone,
				// and only the clone receives the converted value.
				ps[i] = (Param) ps[i].deepClone(); // 空间里的参数值不变
				ps[i].setValue(cv);
			}
		}
		return pmap;
	}
	
	/**
	 * 获取ENV中的变量
	 */
	public ParamList getEnvParamList() {
		ParamList npl = new ParamList();
		ParamList pl = Env.getParamList();
		for (int i = 0; i < pl.count(); i++) {
			Param p = pl.get(i);
			Object value = p.getValue();
			Param deepCloneP = (Param) p.deepClone();
			CloudValue transValue = CloudValue.transValue(value);
			deepCloneP.setValue(transValue);
			npl.add(deepCloneP);
		}
		return npl;
	}

	public Object calcExp(String expStr) {
		Object val = Eval.calc(expStr, new Sequence(), cellSet, cellSet.getContext());
		return val;
	}

	public Debugger stepIn(int row, int col) {
		return null;
	}

	/**
	 * 获取序列或者表的一段数据
	 * 
	 * @throws Exception
	 */
	public Object getValue(int row, int col, int from, int num) throws Exception {
		// Null cell values return null; anything other than a Sequence or Table throws an
		// Exception with no message.
		Object value = cellSet.getCell(row, col).getValue();
		if (value == null) {
			return null;
		}
		if (!(value instanceof Sequence) && !(value instanceof Table)) {
			throw new Exception();
		}
		Object se = null;
		if (value instanceof Sequence) {
			Sequence seq = (Sequence) value;
			// The end bound is passed as from + num, e.g. from 5 and num 10 gives get(5, 15).
			se = seq.get(from, from + num);
		} else {
			Table table=((Table)value);
			se = table.get(from, from + num);
		}

		return se;
	}

	public void set(int row, int col, String exp) {
		cellSet.getCell(row, col).setExpString(exp);
	}

	public byte[][] getCellDispTypes() {
		return CellSetParser.getCellDispTypes(cellSet);
	}

	public List<NormalCell> insertCol(int c, int count) {
		return cellSet.insertCol(c, count);
	}

	public void addCol(int count) {
		cellSet.addCol(count);
	}

	public List<NormalCell> insertRow(int r, int count) {
		return cellSet.insertRow(r, count);
	}

	public void addRow(int count) {
		cellSet.addRow(count);
	}

	public List<NormalCell> removeRow(int r, int count) {
		return cellSet.removeRow(r, count);
	}

	public List<NormalCell> removeCol(int c, int count) {
		return cellSet.removeCol(c, count);
	}

	public List<NormalCell> moveArea(Area from, Area to) {
		return GMSpl.moveArea(cellSet, from, to);
	}
	
	/**
	 * 获取cursor单元格的数据
	 */
	public Sequence peek(int row, int col, int n) {
		Object value = cellSet.getCell(row, col).getValue();
		// The assert only runs with assertions enabled; otherwise a non-cursor value fails at the
		// cast with ClassCastException.
		assert value instanceof ICursor;
		ICursor c=(ICursor)value;
		Sequence peek = c.peek(n);
		return peek;
	}

	/**
	 * 判断是否已经return
	 */
	public boolean hasReturn() {
		boolean hasReturn = cellSet.hasReturn();
		// Checking also marks the run as finished when a return has happened, so this is not a
		// pure query.
		if (hasReturn) {
			cellSet.runFinished();
		}
		return hasReturn;
	}

	public String getSpl() {
		return spl;
	}
	
	public void setSpl(String spl) {
		this.spl = spl;
	}

	public long getLastAccess() {
		return lastAccess;
	}

	private void setLastAccess(long lastAccess) {
		this.lastAccess = lastAccess;
	}

	public void refreshAccessTime() {
		setLastAccess(System.currentTimeMillis());
	}

	public boolean checkTokenEq(String comp) {
		return token.equals(comp);
	}

	public PgmCellSet getCellSet() {
		return cellSet;
	}

}
