/*
 * Looks up localized designer-plugin cloud messages through MessageManager, in the same way as the
 * cloud message class.
 */
package com.quatafen.ecloud.resources;

import com.quatafen.common.MessageManager;

/**
 * 设计器云端插件的消息，资源文件为同目录下的ideCloudMessage.properties
 */
public class IdeCloudMessage {
	private static final String BUNDLE = "com.quatafen.ecloud.resources.ideCloudMessage";

	private IdeCloudMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager(BUNDLE);
	}
}
