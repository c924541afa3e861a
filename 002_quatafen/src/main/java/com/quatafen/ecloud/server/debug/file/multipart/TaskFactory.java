/*
 * Maps a numeric upload type to a merge task carrying the hash, key path, part count and absolute
 * target path. COMMON and the three unzip types build MultiPartMergeTask directly, VMWAR loads a
 * subclass by name, and any other value yields null.
 */
package com.quatafen.ecloud.server.debug.file.multipart;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Creates merge tasks by upload type.
 *
 */
public class TaskFactory {

	public final static int COMMON = 0;
	public final static int EXTLIB = 1;
	public final static int VMWAR = 2;
	public final static int DRIVER = 3;
	public final static int RALBETIX = 4;

	/**
	 * Returns null for an unknown type. EXTLIB, DRIVER and RALBETIX merge the same way as COMMON but
	 * also unzip the result.
	 */
	public static MultiPartMergeTask createTask(int type, String hash,
			String path_file, int count, String absFilePath) throws NoSuchMethodException,
			SecurityException, InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException,
			ClassNotFoundException {
		MultiPartMergeTask t = null;
		if (type == COMMON) {
			t = new MultiPartMergeTask(hash, path_file, count);
			t.setAbsFilePath(absFilePath);
		} else if (type == EXTLIB || type == DRIVER || type == RALBETIX) {
			t = new MultiPartMergeTask(hash, path_file, count);
			t.setAbsFilePath(absFilePath);
			t.setNeedUnzip(true);
		} else if (type == VMWAR) {
			// The subclass is loaded by name, so it only has to be present at run time; its
			// constructor must take String, String, Integer, and count is boxed to match.
			Class<? extends MultiPartMergeTask> c = (Class<? extends MultiPartMergeTask>) Class
					.forName("com.quatafen.cloud.server.multipart.MultiPartWarMergeTask");
			Constructor<? extends MultiPartMergeTask> constructor = c
					.getConstructor(String.class, String.class, Integer.class);
			t = constructor.newInstance(hash, path_file, count);
			t.setAbsFilePath(absFilePath);
		}
		return t;
	}

}
