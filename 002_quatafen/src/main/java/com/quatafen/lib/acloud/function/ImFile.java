/*
 * Maps a script path onto the default store and opens it through a cache file, so scripts can
 * treat a stored object like a local FileObject. doQuery checks the single argument and hands it
 * to fileObject. fileObject first calls provider, which builds a fresh cache system from the
 * default provider and installs it on the shared remote store on every call. It then calls
 * storePath to turn the path into the store's own form. provider and storePath are also called by
 * ImLoad and ImSortx, so changing their rules changes those functions too.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.common.RQException;
import com.quatafen.dm.FileObject;
import com.quatafen.ecloud.env.CacheFile;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.ImUtils;

/**
 * Qfile(path)
 * 默认存储库上的文件对象，path为bucket/object；目录式存储(mount、nfs、hdfs)可不带bucket。
 * 返回的FileObject以CacheFile为存储，可用于create、append、import等。
 */
public class ImFile extends ImFunction {

	/**
	 * Exactly one argument is accepted; a null or non-string path fails as "is null".
	 */
	protected Object doQuery(Object[] objs) {
		if (objs.length != 1) {
			throw new RQException("Qfile " + EcloudMessage.get().getMessage("cloud.paramSize.error"));
		}
		if (!(objs[0] instanceof String)) {
			throw new RQException("Qfile path " + EcloudMessage.get().getMessage("cloud.isnull"));
		}

		return fileObject(objs[0].toString(), option);
	}

	/**
	 * The file object over the default store's cache file for path.
	 */
	static FileObject fileObject(String path, String option) {
		// provider runs on every call, so the remote store's cache system is replaced before each
		// cache file is fetched.
		StoreProvider sp = provider();
		String storePath = storePath("Qfile", sp, path);
		// With a local cache file name the object need not exist yet (f.create makes it).
		CacheFile cf = sp.getCacheFile(storePath, ImUtils.getDataOutFullFile(sp.getType(), storePath));
		// getCacheFile can return null; this is turned into a script error that names the path the
		// user gave, not the store path.
		if (cf == null) {
			throw new RQException("Qfile " + path + " " + EcloudMessage.get().getMessage("cloud.get.false"));
		}
		// The call's option string goes to the FileObject unchanged.
		return cf.getFileObject(option);
	}

	/**
	 * The default store's provider, with a cache system made from the option that Qconfig set
	 * (as ImMove does).
	 */
	static StoreProvider provider() {
		// Each call creates a new cache system and sets it on the remote store shared by all
		// callers, so the most recent call's settings win.
		StoreProvider sp = ImUtils.getStoreProvider();
		CacheSystem sys = sp.createCacheSystem();
		ImUtils.getRemoteStore().setCacheSystem(sys);
		return sp;
	}

	/**
	 * bucket/object of path. A path of one part is taken as the object name only on stores with
	 * plain paths (mount, nfs, hdfs).
	 */
	static String storePath(String fn, StoreProvider sp, String path) {
		// For example, on an s3-style store "b/o" gives two parts and becomes getStorePath("b",
		// "o"), while a lone "o" is rejected. On a mount store a lone "o" is used as it is.
		String[] ss = ImUtils.splitS3String(path);
		if (ss.length == 2) {
			return ImUtils.getStorePath(ss[0], ss[1]);
		} else if (isPathStore(sp.getType())) {
			return ss[0];
		}
		// fn is only the function name used in the message, so each caller reports under its own
		// name.
		throw new RQException(fn + " " + path + ": " + EcloudMessage.get().getMessage("cloud.bucket.key.error"));
	}

	/**
	 * URL文件 不需要bucket
	 */
	public static boolean isPathStore(String type) {
		// type must not be null; the comparison calls equals on it.
		return type.equals("nnfs") || type.equals("nfs") || type.equals("mount") || type.equals("hdfs");
	}
}
