/*
 * Looks up localized cloud-side messages through MessageManager, for example
 * EcloudMessage.get().getMessage("cloud.isnull").
 */
package com.quatafen.ecloud.resources;

import com.quatafen.common.MessageManager;

/**
 * 云端(QVA、QVS、存储)的消息，资源文件为同目录下的ecloudMessage.properties
 */
public class EcloudMessage {
	private static final String BUNDLE = "com.quatafen.ecloud.resources.ecloudMessage";

	private EcloudMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager(BUNDLE);
	}
}
