/*
 * Keeps named locks as map keys, each with the time it was taken. Every method synchronizes on the
 * manager, so blocked lockers wait on its monitor and unlock's notifyAll wakes them all. A
 * positive timeout gives up at its deadline, while zero or a negative value waits without limit.
 * An interrupt makes lock return false. purge drops locks held for at least maxLife ms, whoever
 * holds them.
 */
package com.quatafen.ecloud.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GLockManager {
	private HashMap<Object, Long> locks = new HashMap<Object, Long>(16);

	private GLockManager() {
	}

	private static GLockManager singleton = null;

	public static GLockManager instance() {
		if (singleton == null) {
			singleton = new GLockManager();
		}
		return singleton;
	}

	public synchronized boolean lock(Object obj, long ms) {

		if (ms > 0) {
			long end = System.currentTimeMillis() + ms;
			// Waking does not mean this key is free, because notifyAll follows any unlock, so the
			// key is checked again.
			while (locks.containsKey(obj)) {
				try {
					// The remaining time is recomputed after each wake-up. With ms = 3000 and a
					// wake-up after 1000 ms, the next wait is about 2000 ms.
					ms = end - System.currentTimeMillis();
					if (ms > 0) {
						wait(ms);
					} else {
						return false;
					}
				} catch (InterruptedException e) {
					return false;
				}
			}
		} else {
			while (locks.containsKey(obj)) {
				try {
					wait();
				} catch (InterruptedException e) {
					return false;
				}
			}
		}

		// Keys are compared with equals and hashCode, so two equal strings name the same lock.
		locks.put(obj, System.currentTimeMillis());
		return true;
	}

	/**
	 * There is no owner check: any caller can release any held key.
	 */
	public synchronized boolean unlock(Object obj) {
		if (locks.containsKey(obj)) {
			locks.remove(obj);
			notifyAll();
			return true;
		} else {
			return false;
		}
	}

	public synchronized void purge(long maxLife) {
		long now = System.currentTimeMillis();
		Map.Entry<Object, Long> e;
		for (Iterator<Map.Entry<Object, Long>> it = locks.entrySet()
				.iterator(); it.hasNext();) {
			e = (Map.Entry<Object, Long>) it.next();
			// With maxLife = 60000, a lock taken 60000 ms ago or earlier is removed, and waiters
			// are not notified.
			if (now - ((Long) e.getValue()).longValue() >= maxLife) {
				it.remove();
			}
		}
	}

	public static void main(String url[]) throws Exception {
		final GLockManager glm = new GLockManager();
		Thread t;
		for (int i = 0; i < 10; i++) {
			t = new Thread() {
				public void run() {
					long n = (long) (Math.random() * 4000);
					Thread t1 = Thread.currentThread();
					try {
						Thread.sleep(n);
					} catch (InterruptedException e) {
					}
					n = (long) (Math.random() * 3000);

					// About half the threads wait without limit; the rest use a timeout between
					// 1500 and 3000 ms.
					if (n <= 1500) {
						n = 0;
					}
					boolean b = glm.lock("abc", n);
					System.out.println(t1.getName() + " lock " + n + "(ms): "
							+ b);
					if (!b) {
						return;
					}
					n = (long) (Math.random() * 2000);
					try {
						Thread.sleep(n);
					} catch (InterruptedException e) {
					}
					b = glm.unlock("abc");
					System.out.println(t1.getName() + " unlock: " + b);
				}
			};
			t.start();
		}
	}

}
