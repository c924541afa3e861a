/*
 * Downloads an object from the default store, or some of its numbered partition files, to local
 * files and returns where they went. doQuery splits the path:part argument, resolves the store
 * path through ImFile's shared helpers, and picks the local target. It then downloads either once
 * or once for each partition. Every transfer goes through download, which turns both thrown
 * failures and a download flag set on the store option into one script error.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.common.RQException;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.ImUtils;

import java.io.File;

/**
 * Qload(path), Qload(path:part), Qload(path, local), Qload(path:part, local)
 * 把默认存储库的对象(或其分区文件)下载到本地文件，返回本地文件名；多个分区时返回文件名序列。
 * part为分区号或分区号序列，分区文件名为"分区号.文件名"。
 * local为相对main目录的本地文件名；省略时下载到缓存目录，文件名由对象路径得到。
 */
public class ImLoad extends ImFunction {

	/**
	 * Arguments arrive as [path] or [[path, part]], each optionally followed by a local name.
	 */
	protected Object doQuery(Object[] objs) {
		if (objs.length < 1 || objs.length > 2) {
			throw new RQException("Qload " + EcloudMessage.get().getMessage("cloud.paramSize.error"));
		}

		Object src = objs[0];
		Object part = null;
		// A colon group such as path:part comes from ImFunction as a nested array; a group with no
		// part leaves part null.
		if (src instanceof Object[]) {
			Object[] os = (Object[]) src;
			src = os[0];
			part = os.length > 1 ? os[1] : null;
		}
		if (!(src instanceof String)) {
			throw new RQException("Qload path " + EcloudMessage.get().getMessage("cloud.isnull"));
		}
		// A null local name counts as omitted, so the file goes to the cache directory.
		String local = objs.length > 1 && objs[1] != null ? objs[1].toString() : null;

		StoreProvider sp = ImFile.provider();
		String path = src.toString();
		String storePath = ImFile.storePath("Qload", sp, path);

		String localFile;
		if (local == null) {
			// The cache-directory file name is derived from the store path, not from the path the
			// user wrote.
			localFile = ImUtils.getOutputFile(storePath, 0, 0, false);
		} else {
			localFile = ImUtils.getDataOutFullFileInMainPath(null, local);
		}

		if (part == null) {
			download(sp, storePath, localFile);
			return localFile;
		}

		int[] parts;
		// A numeric part is truncated to int, so 2.7 downloads partition 2.
		if (part instanceof Number) {
			parts = new int[] { ((Number) part).intValue() };
		} else if (part instanceof Sequence) {
			parts = ((Sequence) part).toIntArray();
		} else {
			throw new RQException("Qload partition " + EcloudMessage.get().getMessage("cloud.isnull"));
		}
		Sequence files = new Sequence();
		for (int p : parts) {
			// The same partition number is applied to both the local and the store name, so local
			// and remote partition files stay paired.
			String f = ImUtils.getPartitionFile(localFile, p);
			download(sp, ImUtils.getPartitionFile(storePath, p), f);
			files.add(f);
		}
		// Sequence positions start at 1. A single numeric part returns one file name, while a
		// sequence, even of one part, returns a sequence of names.
		return part instanceof Number ? files.get(1) : files;
	}

	/**
	 * 覆盖已有的本地文件；存储库返回下载失败时抛出异常
	 */
	private void download(StoreProvider sp, String storePath, String localFile) {
		// The same option object is read after the download for the "_download" result flag.
		StoreOption so = sp.getStoreOption();
		try {
			sp.download(so, storePath, new File(localFile), false);
			// A download can fail without throwing; the provider then leaves "_download" set to
			// FALSE on the option, and that is raised here.
			if (Boolean.FALSE.equals(so.get("_download"))) {
				throw new Exception(EcloudMessage.get().getMessage("cloud.download.false"));
			}
		} catch (Exception e) {
			// Every failure, thrown or flagged, is rethrown with the store path and the original
			// cause.
			throw new RQException("Qload " + storePath + ": " + e.getMessage(), e);
		}
	}
}
