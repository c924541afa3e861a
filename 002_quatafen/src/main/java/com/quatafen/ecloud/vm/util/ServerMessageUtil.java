/*
 * Returns the MessageManager for the resource bundle at path, using QVM's current locale, or "zh"
 * when that locale is null. The static block registers this class's class loader with
 * MessageManager when the class is first loaded, before any lookup.
 */
package com.quatafen.ecloud.vm.util;

import com.quatafen.common.MessageManager;
import com.quatafen.ecloud.vm.QVM;

import java.util.Locale;

/**
 * 提供各类消息国际化实现的类
 * 
 * 
 */
public class ServerMessageUtil {
	/**
	 * 加载相应路径下的资源文件
	 */
	static String path = "com.quatafen.ecloud.vm.resources.app";

	static {
		MessageManager.addClassLoader(ServerMessageUtil.class.getClassLoader());
	}

	/**
	 * 屏蔽构造函数
	 */
	private ServerMessageUtil() {
	}

	/**
	 * 获取默认语言环境下的消息类对象
	 */
	public static MessageManager get() {
		Locale locale = null;
		locale = QVM.instance().getLocale();
		if(locale==null) {
			locale = new Locale("zh");
		}
		return MessageManager.getManager(path,locale);
	}

	/**
	 * 获取指定语言环境下的消息类对象
	 */
	public static MessageManager get(Locale locale) {
		return MessageManager.getManager(path, locale);
	}
}
