// Stand-in for the host engine (not rebuilt): a script, a grid of cells that run one after another, row by row.
package com.quatafen.cellset.datamodel;

import java.util.ArrayList;
import java.util.List;

import com.quatafen.cellset.ICellSet;
import com.quatafen.common.CellLocation;
import com.quatafen.dm.Context;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.expression.Expression;

/**
 * Cell kinds: "=exp" computes and keeps the value; ">exp" executes; "return exp" ends the run
 * with that value as the result; an empty cell is skipped; any other text is a constant.
 */
public class PgmCellSet implements ICellSet {
	private static final int DEFAULT_ROWS = 10;
	private static final int DEFAULT_COLS = 10;

	private final List<List<PgmNormalCell>> rows = new ArrayList<List<PgmNormalCell>>();
	private int colCount;
	private String name;
	private ParamList paramList;
	private Context ctx;

	// Run state: the next cell to look at, the results and the end flags.
	private int curRow = 1;
	private int curCol = 1;
	private boolean started = false;
	private boolean finished = false;
	private boolean returned = false;
	private volatile boolean interrupted = false;
	private final List<Object> results = new ArrayList<Object>();
	private int resultIndex = 0;

	public PgmCellSet() {
		this(DEFAULT_ROWS, DEFAULT_COLS);
	}

	public PgmCellSet(int rowCount, int colCount) {
		this.colCount = colCount;
		for (int r = 0; r < rowCount; r++) {
			rows.add(newRow());
		}
		renumber();
	}

	private List<PgmNormalCell> newRow() {
		List<PgmNormalCell> row = new ArrayList<PgmNormalCell>(colCount);
		for (int c = 0; c < colCount; c++) {
			row.add(new PgmNormalCell(0, 0));
		}
		return row;
	}

	private void renumber() {
		for (int r = 0; r < rows.size(); r++) {
			List<PgmNormalCell> row = rows.get(r);
			for (int c = 0; c < row.size(); c++) {
				row.get(c).setLocation(r + 1, c + 1);
			}
		}
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColCount() {
		return colCount;
	}

	public PgmNormalCell getCell(int row, int col) {
		if (row < 1 || row > rows.size() || col < 1 || col > colCount) {
			throw new IndexOutOfBoundsException("cell " + CellLocation.getCellId(row, col) + " is outside "
					+ rows.size() + " rows x " + colCount + " columns");
		}
		return rows.get(row - 1).get(col - 1);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ParamList getParamList() {
		return paramList;
	}

	public void setParamList(ParamList paramList) {
		this.paramList = paramList;
	}

	public Context getContext() {
		if (ctx == null) {
			ctx = new Context();
		}
		return ctx;
	}

	public void setContext(Context ctx) {
		this.ctx = ctx;
	}

	// ---------------------------------------------------------------- running

	/**
	 * Puts the cellset's parameters into the context's parameter list, unless the context already
	 * has a parameter of that name.
	 */
	private void prepareRun() {
		if (started) {
			return;
		}
		started = true;
		Context c = getContext();
		ParamList cpl = c.getParamList();
		if (cpl == null) {
			cpl = new ParamList();
			c.setParamList(cpl);
		}
		if (paramList != null) {
			for (int i = 0; i < paramList.count(); i++) {
				Param p = paramList.get(i);
				if (cpl.get(p.getName()) == null) {
					Param np = new Param();
					np.setName(p.getName());
					np.setValue(p.getValue());
					cpl.add(np);
				}
			}
		}
	}

	/**
	 * The next non-empty cell at or after the run position, or null at the end.
	 */
	private PgmNormalCell findNext() {
		int r = curRow;
		int c = curCol;
		while (r <= rows.size()) {
			for (; c <= colCount; c++) {
				PgmNormalCell cell = getCell(r, c);
				String exp = cell.getExpString();
				if (exp != null && exp.trim().length() > 0) {
					curRow = r;
					curCol = c;
					return cell;
				}
			}
			r++;
			c = 1;
		}
		curRow = r;
		curCol = 1;
		return null;
	}

	private static boolean isReturn(String exp) {
		return exp.equals("return") || exp.startsWith("return ") || exp.startsWith("return\t");
	}

	private void executeCell(PgmNormalCell cell) {
		String text = cell.getExpString();
		if (text == null || text.trim().length() == 0) {
			return;
		}
		String exp = text.trim();
		Context c = getContext();
		if (exp.startsWith("=")) {
			cell.setValue(new Expression(this, c, exp.substring(1)).calculate(c));
		} else if (exp.startsWith(">")) {
			new Expression(this, c, exp.substring(1)).calculate(c);
		} else if (isReturn(exp)) {
			String rexp = exp.substring("return".length()).trim();
			Object val = rexp.length() == 0 ? null : new Expression(this, c, rexp).calculate(c);
			cell.setValue(val);
			results.add(val);
			returned = true;
			finished = true;
		} else {
			cell.setValue(PgmNormalCell.parseConstValue(text));
		}
	}

	/**
	 * Runs one cell and gives its location; null when the run has ended.
	 */
	public CellLocation runNext() {
		if (finished) {
			return null;
		}
		if (interrupted) {
			interrupted = false;
			return null;
		}
		prepareRun();
		PgmNormalCell cell = findNext();
		if (cell == null) {
			finished = true;
			return null;
		}
		CellLocation loc = new CellLocation(cell.getRow(), cell.getCol());
		curCol++;
		executeCell(cell);
		return loc;
	}

	/**
	 * Runs until a return, the end of the grid, or an interrupt.
	 */
	public void run() {
		while (!finished) {
			if (interrupted) {
				interrupted = false;
				return;
			}
			if (runNext() == null) {
				return;
			}
		}
	}

	/**
	 * Runs the script from the first cell to its end; gives the first result (null without one),
	 * which stays readable through hasNextResult/nextResult.
	 */
	public Object execute() {
		reset();
		run();
		return results.isEmpty() ? null : results.get(0);
	}

	/**
	 * Runs the script from the first cell; its results are read with hasNextResult/nextResult.
	 */
	public void calculateResult() {
		execute();
	}

	/**
	 * Runs one cell without moving the run position.
	 */
	public void runCell(int row, int col) {
		prepareRun();
		executeCell(getCell(row, col));
	}

	/**
	 * The cell that runs next, or null when the run has ended.
	 */
	public PgmNormalCell getCurrent() {
		if (finished) {
			return null;
		}
		return findNext();
	}

	public boolean hasNextResult() {
		return resultIndex < results.size();
	}

	public Object nextResult() {
		if (resultIndex < results.size()) {
			return results.get(resultIndex++);
		}
		return null;
	}

	public boolean hasReturn() {
		return returned;
	}

	/**
	 * Ends the run: no further cell runs until reset.
	 */
	public void runFinished() {
		finished = true;
	}

	public void interrupt() {
		interrupted = true;
	}

	/**
	 * Clears every cell value, the results and the run position.
	 */
	public void reset() {
		for (List<PgmNormalCell> row : rows) {
			for (PgmNormalCell cell : row) {
				cell.setValue(null);
			}
		}
		results.clear();
		resultIndex = 0;
		curRow = 1;
		curCol = 1;
		started = false;
		finished = false;
		returned = false;
		interrupted = false;
	}

	// ---------------------------------------------------------------- rows and columns

	/**
	 * Inserts count empty rows before row r; gives the new cells.
	 */
	public List<NormalCell> insertRow(int r, int count) {
		if (r < 1 || r > rows.size() + 1) {
			throw new IndexOutOfBoundsException("row " + r);
		}
		List<NormalCell> added = new ArrayList<NormalCell>();
		for (int i = 0; i < count; i++) {
			List<PgmNormalCell> row = newRow();
			rows.add(r - 1 + i, row);
			added.addAll(row);
		}
		renumber();
		return added;
	}

	public List<NormalCell> addRow(int count) {
		return insertRow(rows.size() + 1, count);
	}

	/**
	 * Removes count rows from row r on; gives the removed cells.
	 */
	public List<NormalCell> removeRow(int r, int count) {
		if (r < 1 || r + count - 1 > rows.size()) {
			throw new IndexOutOfBoundsException("rows " + r + " to " + (r + count - 1));
		}
		List<NormalCell> removed = new ArrayList<NormalCell>();
		for (int i = 0; i < count; i++) {
			removed.addAll(rows.remove(r - 1));
		}
		renumber();
		return removed;
	}

	/**
	 * Inserts count empty columns before column c; gives the new cells.
	 */
	public List<NormalCell> insertCol(int c, int count) {
		if (c < 1 || c > colCount + 1) {
			throw new IndexOutOfBoundsException("column " + c);
		}
		List<NormalCell> added = new ArrayList<NormalCell>();
		for (List<PgmNormalCell> row : rows) {
			for (int i = 0; i < count; i++) {
				PgmNormalCell cell = new PgmNormalCell(0, 0);
				row.add(c - 1 + i, cell);
				added.add(cell);
			}
		}
		colCount += count;
		renumber();
		return added;
	}

	public List<NormalCell> addCol(int count) {
		return insertCol(colCount + 1, count);
	}

	/**
	 * Removes count columns from column c on; gives the removed cells.
	 */
	public List<NormalCell> removeCol(int c, int count) {
		if (c < 1 || c + count - 1 > colCount) {
			throw new IndexOutOfBoundsException("columns " + c + " to " + (c + count - 1));
		}
		List<NormalCell> removed = new ArrayList<NormalCell>();
		for (List<PgmNormalCell> row : rows) {
			for (int i = 0; i < count; i++) {
				removed.add(row.remove(c - 1));
			}
		}
		colCount -= count;
		renumber();
		return removed;
	}
}
