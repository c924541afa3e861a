/*
 * Builds a thread name from the debugger id, an underscore and the method name, for example
 * "7_run".
 */
package com.quatafen.ecloud.server.debug;

/**
 * 统一获得线程的name
 */
public class DebuggerThreadNameUtil {

    /**
     * 获得name
     * 
     * @param debugger
     * @param methodName
     * @return
     */
    public static String getName(Debugger debugger, String methodName) {
        return debugger.getId() + "_" + methodName;
    }
}
