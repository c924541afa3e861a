/*
 * Keeps a process-wide map of task infos keyed by token and task sequence. Callers use it to
 * register, look up and remove running tasks, and to check whether a task is still registered for
 * a token.
 */
package com.quatafen.ecloud.vm.task;

import com.quatafen.common.Logger;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.vm.common.entity.ExecTaskInfo;
import com.quatafen.ecloud.vm.common.entity.SplxExecTaskInfo;

import java.util.HashMap;
import java.util.Set;

public class SyncExecMemory {
	public static HashMap<String, ExecTaskInfo>  map = new HashMap<String, ExecTaskInfo>();
	public static void add(ExecTaskInfo execTaskInfo){
        // Token "abc" and taskSeq "7" give key "abc_taskinfo_7"; adding the same pair again
        // replaces the earlier entry.
        String key = execTaskInfo.token+"_taskinfo_"+execTaskInfo.taskSeq;
        map.put(key, execTaskInfo);
    }
	public static void addSplxExecTask(String token, String taskSeq, String splFile, Sequence params, String opt,String userId,String storeOption, Integer to, Integer tasktime,boolean jdbcx) {
        ExecTaskInfo execTaskInfo=new SplxExecTaskInfo(token, taskSeq, splFile, params, opt, userId, storeOption, to, tasktime,jdbcx);
        add(execTaskInfo);
    }
	public static synchronized void remove(String token,String taskSeq) {
        String key = token+"_taskinfo_"+taskSeq;
        //if task was not added, no need to remove
        if(map.get(key)==null) {
        	Logger.info("dup call remove sync exec memory");
        	return;
        }
        map.remove(key);
    }
    public static ExecTaskInfo getTaskInfoForExec(String token,String taskSeq) {
        String key = token+"_taskinfo_"+taskSeq;
        return map.get(key);
    }
    /**
     * Throws as soon as any key starts with the token, so one registered task blocks every new one
     * for that token.
     */
    public static synchronized void checkTaskInfoForExecByToken(String token) {
        Set<String> keySet = map.keySet();
        for(String key:keySet) {
            if(key.startsWith(token)) {
                throw new RuntimeException("Last task haven't end yet. Concurrent task is not allowed.");
            }
        }
    }
}
