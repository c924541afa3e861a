// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dm;

import java.util.HashMap;
import java.util.Map;

import com.quatafen.common.RQException;

/**
 * Named locks owned by a context.
 */
public class LockManager {
	private static final Map<String, Context> owners = new HashMap<String, Context>();

	/**
	 * Waits until the lock of that name is free or already owned by ctx, then takes it.
	 * timeout in milliseconds, negative waits without limit. Returns false on timeout.
	 */
	public static boolean lock(String name, long timeout, Context ctx) {
		long end = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
		synchronized (owners) {
			while (true) {
				Context owner = owners.get(name);
				if (owner == null || owner == ctx) {
					owners.put(name, ctx);
					return true;
				}
				long wait = end - System.currentTimeMillis();
				if (wait <= 0) {
					return false;
				}
				try {
					owners.wait(timeout < 0 ? 0 : wait);
				} catch (InterruptedException e) {
					throw new RQException(e.getMessage(), e);
				}
			}
		}
	}

	/** frees the lock of that name when ctx owns it */
	public static boolean unLock(String name, Context ctx) {
		synchronized (owners) {
			if (owners.get(name) == ctx) {
				owners.remove(name);
				owners.notifyAll();
				return true;
			}
			return false;
		}
	}
}
