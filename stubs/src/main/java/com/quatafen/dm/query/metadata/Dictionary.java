// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dm.query.metadata;

import java.util.LinkedHashMap;

/** Query metadata held as named entries; IOUtil stores it with Java serialization. */
public class Dictionary extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
