/*
 * Script task of a JDBC connection that keeps its result Sequence so close can release what it
 * holds. run executes through JDBCS3FileMetadata with the cursor timeout and the jdbcx flag, and
 * turns "error:" strings into exceptions. execute_jdbc is the typed entry point. close releases
 * each cursor or resource among the results once.
 */
package com.quatafen.ecloud.vm.task.item;

import com.quatafen.common.Logger;
import com.quatafen.dm.IResource;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.ecloud.jdbc.RemoteCursor;
import com.quatafen.ecloud.vm.jdbc.server.RemoteCursorProxyManager;
import com.quatafen.ecloud.vm.task.JDBCS3FileMetadata;

/**
 * A script task of a JDBC connection. It runs through JDBCS3FileMetadata and hands its results
 * back as one Sequence, one member per result. The task log is not written here: the thread is
 * only marked finished, and the release or close of the statement ends the task.
 */
public class SplTask4JDBC extends SplTask {
	private boolean jdbcx = false;
	/**
	 * Passed to the metadata execute call; null when setJDBCCursorTimeout was never called.
	 */
	private Integer jdbcCursorTimeout = null;
	private Integer taskTimeout = null;
	private Sequence result;

	public SplTask4JDBC() {
		autoTaskLog = false;
	}

	/**
	 * The results come as a Sequence of them (JDBCService, SPLService.jdbcExecuteSPL); null gives
	 * an empty one.
	 */
	@Override
	Object run() throws RuntimeException {
		JDBCS3FileMetadata metadata = JDBCS3FileMetadata.newInstance();
		if (metadata == null) {
			throw new RuntimeException("JDBC metadata is not available.");
		}
		Object o = metadata.execute(ctx, getSeq(), splFile, params, token, jdbcCursorTimeout, jdbcx);
		if (o instanceof String && o.toString().startsWith("error:")) {
			throw new RuntimeException(o.toString());
		}
		// A non-null result that is not a Sequence throws ClassCastException here.
		result = o == null ? new Sequence() : (Sequence) o;
		return result;
	}

	public Sequence execute_jdbc() {
		// Casts whatever the inherited execute returns to Sequence.
		return (Sequence) execute();
	}

	/**
	 * Closes the cursors (those left on this VM for the client included) and other resources
	 * among the results. A failure is logged and the remaining members are still closed.
	 */
	public void close() {
		Sequence seq = result;
		// The field is cleared before the loop, so a second close returns at once and nothing is
		// closed twice.
		result = null;
		if (seq == null) {
			return;
		}
		// Sequence members are indexed from 1 to length inclusive.
		for (int i = 1; i <= seq.length(); i++) {
			Object o = seq.get(i);
			try {
				// A RemoteCursor is closed through the manager by its id, which also removes it
				// from the registry.
				if (o instanceof RemoteCursor) {
					RemoteCursorProxyManager.instance().closeCursor(((RemoteCursor) o).getCursorId());
				} else if (o instanceof ICursor) {
					((ICursor) o).close();
				} else if (o instanceof IResource) {
					((IResource) o).close();
				}
			} catch (Exception e) {
				Logger.info(e);
			}
		}
	}

	public void setJdbcx(boolean jdbcx) {
		this.jdbcx = jdbcx;
	}

	public void setJDBCCursorTimeout(Integer timeout) {
		this.jdbcCursorTimeout = timeout;
	}

	public void setTaskTimeout(Integer taskTimeout) {
		this.taskTimeout = taskTimeout;
	}

}
