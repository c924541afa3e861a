// Stand-in for the host engine (not rebuilt): the registry of script function names and the classes that implement them.
package com.quatafen.expression;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class FunctionLib {
	private static final Map<String, Class<?>> fnMap = new HashMap<String, Class<?>>();
	private static final Map<String, List<Class<?>>> mfnMap = new HashMap<String, List<Class<?>>>();

	/**
	 * Registers a global function; a class that cannot be loaded throws ClassNotFoundException.
	 */
	public static void addFunction(String name, String className) throws ClassNotFoundException {
		Class<?> cls = Class.forName(className);
		synchronized (fnMap) {
			fnMap.put(name, cls);
		}
	}

	/**
	 * Registers a member function; several classes may share a name, and a call picks the first
	 * whose isLeftTypeMatch accepts the object on the left of the dot.
	 */
	public static void addMemberFunction(String name, String className) throws ClassNotFoundException {
		Class<?> cls = Class.forName(className);
		synchronized (mfnMap) {
			List<Class<?>> list = mfnMap.get(name);
			if (list == null) {
				list = new ArrayList<Class<?>>();
				mfnMap.put(name, list);
			}
			if (!list.contains(cls)) {
				list.add(cls);
			}
		}
	}

	/**
	 * The class registered as the global function name, or null.
	 */
	static Class<?> getFunctionClass(String name) {
		synchronized (fnMap) {
			return fnMap.get(name);
		}
	}

	/**
	 * The classes registered as member functions under the name, in registration order.
	 */
	static List<Class<?>> getMemberFunctionClasses(String name) {
		synchronized (mfnMap) {
			List<Class<?>> list = mfnMap.get(name);
			return list == null ? new ArrayList<Class<?>>() : new ArrayList<Class<?>>(list);
		}
	}

	/**
	 * Reads name=className lines of a properties file on the classpath and registers each as a
	 * global function. A missing file registers nothing.
	 */
	public static void loadCustomFunctions(String fileName) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = FunctionLib.class.getClassLoader();
		}
		InputStream in = loader.getResourceAsStream(fileName);
		if (in == null) {
			return;
		}
		Properties props = new Properties();
		try {
			try {
				props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		for (String name : props.stringPropertyNames()) {
			String className = props.getProperty(name).trim();
			try {
				addFunction(name.trim(), className);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("Function class not found: " + className, e);
			}
		}
	}
}
