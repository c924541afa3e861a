/*
 * Process-wide registry that maps integer ids to cursors kept on the server. addCursor hands out
 * increasing ids. execute dispatches a named call to the cursor by reflection. closeCursor removes
 * the cursor, then closes it. Map access is synchronized on the singleton, while the cursor calls
 * themselves run outside the lock.
 */
package com.quatafen.ecloud.vm.jdbc.server;

import com.quatafen.dm.cursor.ICursor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the server side cursors of a jdbc task, for the remote cursors that clients hold. A cursor
 * handed over gets an id; the client sends that id back with every call on the cursor.
 */
public class RemoteCursorProxyManager {
	private static RemoteCursorProxyManager instance = new RemoteCursorProxyManager();
	private Map<Integer, ICursor> cursors = new HashMap<Integer, ICursor>();
	/**
	 * The first id is 1. Ids are not reused after a close, because lastId only grows.
	 */
	private int lastId = 0;

	public static RemoteCursorProxyManager instance() {
		return instance;
	}

	/**
	 * Returns the id under which the cursor is kept.
	 */
	public synchronized int addCursor(ICursor cursor) {
		lastId++;
		cursors.put(lastId, cursor);
		return lastId;
	}

	public synchronized ICursor getCursor(int id) {
		return cursors.get(id);
	}

	/**
	 * Closes the cursor and forgets it. An unknown id does nothing.
	 */
	public void closeCursor(int id) {
		ICursor cursor;
		synchronized (this) {
			// Removal happens inside the lock and close outside it. A slow close therefore does
			// not block other lookups, and only one caller gets a non-null cursor for a given id.
			cursor = cursors.remove(id);
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Calls the cursor's public method of that name and number of arguments, e.g. fetch(n) or
	 * skip(n), and returns what it returns. "close" also forgets the cursor.
	 */
	public Object execute(int id, String methodName, Object[] args) throws Throwable {
		ICursor cursor = getCursor(id);
		if (cursor == null) {
			throw new Exception("Cursor " + id + " does not exist or is closed.");
		}
		if ("close".equals(methodName)) {
			closeCursor(id);
			return null;
		}
		int count = args == null ? 0 : args.length;
		// Takes the first public method whose name and parameter count match. Overloads with the
		// same count resolve to whichever getMethods lists first. Argument types are not checked
		// beforehand, so a type mismatch throws from invoke.
		for (Method m : cursor.getClass().getMethods()) {
			if (m.getName().equals(methodName) && m.getParameterCount() == count) {
				try {
					return m.invoke(cursor, args);
				} catch (InvocationTargetException e) {
					// Unwrapping lets the caller see the cursor's own exception rather than the
					// reflection wrapper.
					throw e.getCause();
				}
			}
		}
		throw new Exception("Cursor has no method " + methodName + " with " + count + " arguments.");
	}
}
