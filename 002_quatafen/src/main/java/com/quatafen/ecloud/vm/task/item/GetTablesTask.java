/*
 * JDBC metadata task that lists tables whose names match a pattern, set before run(). The lookup
 * is delegated to JDBCS3FileMetadata, and the result table becomes the task result.
 */
package com.quatafen.ecloud.vm.task.item;

import com.quatafen.common.Logger;
import com.quatafen.dm.Table;
import com.quatafen.ecloud.vm.task.JDBCS3FileMetadata;

public class GetTablesTask extends JDBCTask {
	private String tableNamePattern;
	private String types;

	/**
	 * The table list is stored as the task result and also returned. The types are kept for the
	 * record only: the store lists files, so every match counts as a table.
	 */
	@Override
	Object run() throws RuntimeException {
		Table t = null;
		try {
			t = JDBCS3FileMetadata.newInstance().getTables(tableNamePattern);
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

	public void setTypes(String types) {
		this.types = types;
	}

}
