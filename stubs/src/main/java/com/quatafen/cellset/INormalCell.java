// Stand-in for the host engine (not rebuilt): one cell of a cellset, holding a text and a value.
package com.quatafen.cellset;

public interface INormalCell {
	int getRow();

	int getCol();

	void setExpString(String exp);

	Object getValue();
}
