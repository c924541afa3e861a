/*
 * JDBC metadata task that lists columns matching a table name pattern and a column name pattern.
 * The setters must run before run(); an unset pattern is passed on as null. The lookup goes
 * through JDBCS3FileMetadata with the task's ctx.
 */
package com.quatafen.ecloud.vm.task.item;

import com.quatafen.common.Logger;
import com.quatafen.dm.Table;
import com.quatafen.ecloud.vm.task.JDBCS3FileMetadata;

public class GetColumnsTask extends JDBCTask {
	private String tableNamePattern;
	private String columnNamePattern;

	/**
	 * The column table is stored as the task result and also returned. Any failure is logged and
	 * rethrown as RuntimeException.
	 */
	@Override
	Object run() throws RuntimeException {
		Table t = null;
		try {
			t = JDBCS3FileMetadata.newInstance().getColumns(tableNamePattern, columnNamePattern, ctx);
		} catch (Exception e) {
			Logger.info(e);
			throw new RuntimeException(e);
		}
		setResult(t);
		return t;
	}

	public void setTableNamePattern(String tableNamePattern) {
		this.tableNamePattern = tableNamePattern;
	}

	public void setColumnNamePattern(String columnNamePattern) {
		this.columnNamePattern = columnNamePattern;
	}

}
