// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.common;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages from a java.util.ResourceBundle of properties. A missing bundle or key gives the key
 * itself.
 */
public class MessageManager {
	private static final List<ClassLoader> loaders = new ArrayList<ClassLoader>();
	private static final Map<String, MessageManager> managers = new HashMap<String, MessageManager>();

	private final ResourceBundle bundle;

	private MessageManager(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	/** Also looks for bundles through this class loader. */
	public static void addClassLoader(ClassLoader loader) {
		synchronized (loaders) {
			if (loader != null && !loaders.contains(loader)) {
				loaders.add(loader);
			}
		}
	}

	public static MessageManager getManager(String base) {
		return getManager(base, Locale.getDefault());
	}

	public static MessageManager getManager(String base, Locale locale) {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		String key = base + "|" + locale;
		synchronized (managers) {
			MessageManager mm = managers.get(key);
			if (mm == null) {
				mm = new MessageManager(loadBundle(base, locale));
				managers.put(key, mm);
			}
			return mm;
		}
	}

	private static ResourceBundle loadBundle(String base, Locale locale) {
		List<ClassLoader> list = new ArrayList<ClassLoader>();
		synchronized (loaders) {
			list.addAll(loaders);
		}
		list.add(MessageManager.class.getClassLoader());
		if (Thread.currentThread().getContextClassLoader() != null) {
			list.add(Thread.currentThread().getContextClassLoader());
		}
		for (ClassLoader cl : list) {
			try {
				return ResourceBundle.getBundle(base, locale, cl);
			} catch (MissingResourceException e) {
			}
		}
		return null;
	}

	/** The message for key, formatted with MessageFormat when args are given; else the key. */
	public String getMessage(String key, Object... args) {
		String text = null;
		if (bundle != null && key != null) {
			try {
				text = bundle.getString(key);
			} catch (MissingResourceException e) {
			}
		}
		if (text == null) {
			return key;
		}
		if (args == null || args.length == 0) {
			return text;
		}
		return MessageFormat.format(text, args);
	}
}
