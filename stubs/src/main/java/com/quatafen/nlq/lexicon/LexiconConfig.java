// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.nlq.lexicon;

import java.util.LinkedHashMap;

/** Lexicon settings held as named entries; QueryUtils stores them with Java serialization. */
public class LexiconConfig extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
