/*
 * Records which named threads are running so that one debugger method does not start twice. Names
 * come from DebuggerThreadNameUtil. Both maps are static, so every ThreadManager instance shares
 * one registry. checkAndAdd registers a name only when it is absent, and remove deletes it,
 * usually once the work is done.
 */
package com.quatafen.ecloud.server.debug;

import com.quatafen.common.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程管理器
 *
 */
public class ThreadManager {
    // 线程名到线程、线程名到方法名的映射
    private static Map<String, Thread> threads = new HashMap<String, Thread>();
    private static Map<String, String> methodNames = new HashMap<String, String>();

    /**
     * 判断是否在运行，如果是，抛出异常，如果不是，则加入。
     * 
     * @param name
     * @param th
     * @param methodName
     * @throws Exception
     */
    public void checkAndAdd(String name, Thread th, String methodName) throws Exception {
        // A name counts as running while its entry exists, whether or not the thread is still
        // alive, until remove is called.
        if (threads.get(name) != null) {
            throw new Exception("running thread : [" + name + "][" + methodName + "]");
        }
        putThread(name, th, methodName);
    }

    private void putThread(String name, Thread th, String methodName) {
        threads.put(name, th);
        methodNames.put(name, methodName);
    }

    public Thread getThread(Debugger d, String methodName) {
        synchronized (this) {
            String name = DebuggerThreadNameUtil.getName(d, methodName);
            return getThread(name);
        }

    }

    public Thread getThread(String name) {
        return threads.get(name);
    }

    public String getThreadMethodName(String name) {
        return methodNames.get(name);
    }

    public void remove(String name) {
        synchronized (this) {
            // Removing a name that is not registered does nothing.
            if (threads.containsKey(name)) {
                Logger.info("found exist thread " + name + ", remove");
                threads.remove(name);
                methodNames.remove(name);
            }
        }

    }

}
