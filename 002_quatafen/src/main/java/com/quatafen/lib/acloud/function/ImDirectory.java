/*
 * Implements Qdirectory, which accepts at most one argument. A missing, null, blank or "/" path
 * lists buckets through listPaths with the store option; any other path lists objects under it
 * with the function's option string. The names are copied in order into a Sequence, and a null
 * list gives an empty one. Failures are rethrown as RQException prefixed with "Qdirectory".
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.common.RQException;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.resources.EcloudMessage;

import java.util.List;

/**
 * Qdirectory(path)
 * 列出默认存储库中path下的对象；无path或path为"/"时列出bucket。
 * 选项同ImHelpDir：p全路径，s含子目录，d只列目录，c不区分大小写；path中可用*、?。
 */
public class ImDirectory extends ImFunction {

	protected Object doQuery(Object[] objs) {
		if (objs.length > 1) {
			throw new RQException("Qdirectory " + EcloudMessage.get().getMessage("cloud.paramSize.error"));
		}
		String path = null;
		if (objs.length == 1 && objs[0] != null) {
			path = objs[0].toString();
		}

		StoreProvider sp = ImFile.provider();
		List<String> names;
		try {
			if (path == null || path.trim().isEmpty() || path.equals("/")) {
				names = sp.listPaths(sp.getStoreOption(), null);
			} else {
				names = sp.listObjects(path, option);
			}
		} catch (Exception e) {
			throw new RQException("Qdirectory " + e.getMessage(), e);
		}

		Sequence seq = new Sequence();
		if (names != null) {
			for (String name : names) {
				seq.add(name);
			}
		}
		return seq;
	}
}
