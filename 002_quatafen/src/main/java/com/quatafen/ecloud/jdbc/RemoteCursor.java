/*
 * Forwards cursor operations by id to a cursor held elsewhere: get and skip become fetch and skip
 * calls through CloudClient, and close is sent at most once. Failures from the client arrive as
 * RQException, and any call made before setCloudClient fails with an RQException.
 */
package com.quatafen.ecloud.jdbc;

import com.quatafen.common.RQException;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;

import java.io.Serializable;

/**
 * 服务端游标在客户端的代理
 * The cursor stays on the VM; the client only holds its id. Every fetch, skip and close is sent
 * to the VM through CloudClient.executeMethod, so the client must be set after the cursor
 * arrives.
 */
public class RemoteCursor extends ICursor implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 服务端游标号
	 */
	private int cursorId;

	/**
	 * The client is not sent with the cursor; CloudClient sets itself on every cursor it receives.
	 */
	private transient CloudClient client;

	/**
	 * Set once close has been sent, so later calls do not reach the VM again.
	 */
	private boolean closed = false;

	public RemoteCursor(int cursorId) {
		this.cursorId = cursorId;
	}

	public int getCursorId() {
		return cursorId;
	}

	public void setCloudClient(CloudClient client) {
		this.client = client;
	}

	/**
	 * The next batch for fetch, asked from the VM's cursor. Returns null when the cursor is
	 * closed or the VM has no more data.
	 */
	protected Sequence get(int n) {
		if (closed) {
			return null;
		}
		// n is boxed into the argument array, and the reply is cast to Sequence, so a null reply
		// comes back as null.
		Object o = executeMethod("fetch", new Object[] { n });
		return (Sequence) o;
	}

	/**
	 * Returns the number of records actually skipped, 0 once closed.
	 */
	public long skip(long n) {
		if (closed) {
			return 0;
		}
		Object o = executeMethod("skip", new Object[] { n });
		// A null reply counts as nothing skipped; any other Number is widened to long, so an
		// Integer 5 gives 5L.
		return o == null ? 0 : ((Number) o).longValue();
	}

	public synchronized void close() {
		// super.close runs on every call, even a repeated one, but only the first call reaches the
		// VM.
		super.close();
		if (closed) {
			return;
		}
		closed = true;
		// With no client set, the cursor is only marked closed, because executeMethod would throw.
		if (client != null) {
			executeMethod("close", new Object[0]);
		}
	}

	private Object executeMethod(String methodName, Object[] argValues) {
		if (client == null) {
			throw new RQException("The remote cursor is not connected.");
		}
		try {
			return client.executeMethod(cursorId, methodName, argValues);
		} catch (RQException e) {
			throw e;
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
	}
}
