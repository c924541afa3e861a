// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.dm.query.utils;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import com.quatafen.dm.query.metadata.Dictionary;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Visibility;

/** Reads and writes the query metadata files; the stand-in's format is Java serialization. */
public class IOUtil {
	public static LogicMetaData readLogicMetaData(InputStream in) throws Exception {
		return (LogicMetaData) read(in);
	}

	public static void writeLogicMetaData(OutputStream out, LogicMetaData md) throws Exception {
		write(out, md);
	}

	public static Visibility readVisibility(InputStream in) throws Exception {
		return (Visibility) read(in);
	}

	public static void writeVisibility(OutputStream out, Visibility v) throws Exception {
		write(out, v);
	}

	public static Dictionary readDictionary(InputStream in) throws Exception {
		return (Dictionary) read(in);
	}

	public static void writeDictionary(OutputStream out, Dictionary d) throws Exception {
		write(out, d);
	}

	private static Object read(InputStream in) throws Exception {
		return new ObjectInputStream(in).readObject();
	}

	private static void write(OutputStream out, Object o) throws Exception {
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(o);
		oos.flush();
	}
}
