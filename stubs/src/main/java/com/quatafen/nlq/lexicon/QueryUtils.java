// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.nlq.lexicon;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** Reads and writes a lexicon config file; the stand-in's format is Java serialization. */
public class QueryUtils {
	public static LexiconConfig readLexiconConfig(InputStream in) throws Exception {
		return (LexiconConfig) new ObjectInputStream(in).readObject();
	}

	public static void writeLexiconConfig(OutputStream out, LexiconConfig config) throws Exception {
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(config);
		oos.flush();
	}
}
