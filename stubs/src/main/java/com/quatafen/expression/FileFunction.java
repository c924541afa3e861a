// Stand-in for the host engine (not rebuilt): a member function called on a file object (f.name(...)).
package com.quatafen.expression;

import com.quatafen.dm.FileObject;

public abstract class FileFunction extends MemberFunction {
	protected FileObject file;

	public boolean isLeftTypeMatch(Object obj) {
		return obj instanceof FileObject;
	}

	public void setDotLeftObject(Object obj) {
		file = (FileObject) obj;
	}
}
