// Stand-in for the host engine (not rebuilt): movefile(src, dst) moves a local file; with no target it deletes the file.
package com.quatafen.expression.fn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.quatafen.dm.Context;
import com.quatafen.dm.Env;
import com.quatafen.dm.FileObject;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;

public class MoveFile extends Function {
	public Object calculate(Context ctx) {
		if (param == null) {
			throw new IllegalArgumentException("movefile: missing parameter");
		}
		IParam srcParam = param.isLeaf() ? param : param.getSub(0);
		IParam dstParam = param.isLeaf() || param.getSubSize() < 2 ? null : param.getSub(1);
		if (srcParam == null) {
			throw new IllegalArgumentException("movefile: missing source");
		}
		File src = toFile(srcParam.getLeafExpression().calculate(ctx));
		Object dstObj = dstParam == null ? null : dstParam.getLeafExpression().calculate(ctx);
		if (!src.exists()) {
			return false;
		}
		if (dstObj == null) {
			return src.delete();
		}
		File dst = toFile(dstObj);
		if (dst.isDirectory()) {
			dst = new File(dst, src.getName());
		}
		try {
			if (dst.getParentFile() != null) {
				dst.getParentFile().mkdirs();
			}
			Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static File toFile(Object obj) {
		String path;
		if (obj instanceof FileObject) {
			path = ((FileObject) obj).getFileName();
		} else if (obj instanceof String) {
			path = (String) obj;
		} else {
			throw new IllegalArgumentException("movefile: a file name is expected, got " + obj);
		}
		File f = new File(path);
		if (!f.isAbsolute() && Env.getMainPath() != null) {
			f = new File(Env.getMainPath(), path);
		}
		return f;
	}
}
