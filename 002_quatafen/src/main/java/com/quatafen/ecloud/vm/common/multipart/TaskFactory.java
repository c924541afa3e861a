/*
 * Maps an upload type number to a MultiPartMergeTask carrying the hash, key, part count and target
 * path; VarifyService then sets further flags such as setIsContinue.
 */
package com.quatafen.ecloud.vm.common.multipart;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Builds the merge task for an upload type. EXTLIB, DRIVER and RALBETIX tasks are also marked as
 * needing unzip, and any other type number returns null.
 */
public class TaskFactory {
	/**
	 * Type codes passed in by VarifyService; VMWAR is the only type built by reflection.
	 */
	public static final int COMMON = 0;
	public static final int EXTLIB = 1;
	public static final int VMWAR = 2;
	public static final int DRIVER = 3;
	public static final int RALBETIX = 4;
	
	public static MultiPartMergeTask createTask(int type,String hash, String path_file, int count,String absFilePath)
			throws NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException, ClassNotFoundException {
		MultiPartMergeTask t = null;
		if (type == COMMON) {
			t = new MultiPartMergeTask(hash, path_file, count);
			t.setAbsFilePath(absFilePath);
		} else if (type == EXTLIB||type==DRIVER || type == RALBETIX) {
			t = new MultiPartMergeTask(hash, path_file, count);
			t.setAbsFilePath(absFilePath);
			t.setNeedUnzip(true);
		} else if(type==VMWAR){
			// The class is loaded by name and needs a public (String, String, Integer)
			// constructor, so count is boxed to Integer to match it. A missing class or
			// constructor surfaces as one of the declared exceptions.
			@SuppressWarnings("unchecked")
			Class<? extends MultiPartMergeTask> c = (Class<? extends MultiPartMergeTask>) Class
					.forName("com.quatafen.cloud.server.multipart.MultiPartWarMergeTask");
			Constructor<? extends MultiPartMergeTask> constructor = c.getConstructor(String.class, String.class, Integer.class);
			t = constructor.newInstance(hash, path_file, count);
			t.setAbsFilePath(absFilePath);
		}
		
		return t;
	}
}
