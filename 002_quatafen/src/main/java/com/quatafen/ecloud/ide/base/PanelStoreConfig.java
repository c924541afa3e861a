/*
 * Base for the per-type store settings panels, laid out with GridBagLayout under a localized
 * titled border. setStoreConfig records a RemoteStore and then has the subclass fill its controls
 * from it. getStoreConfig builds the confirmed object back from those controls, and isValidConfig
 * checks it. newPanelStoreConfig picks the subclass for a type string.
 */
package com.quatafen.ecloud.ide.base;

import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.resources.IdeCloudMessage;

import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public abstract class PanelStoreConfig extends JPanel {
	private static final long serialVersionUID = 1L;

	protected RemoteStore storeConfig = null;// 待设置的配置

	public PanelStoreConfig() {
		// 可由子类增加控件
		super(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder(IdeCloudMessage.get().getMessage("panelstoreconfig.bordertitle")));
	}

	// 由RemoteStore的设置对象初始化界面
	abstract public void initStoreConfig() throws Exception;

	// 由设置界面生成确认属性后的RemoteStore设置对象
	abstract public RemoteStore getStoreConfig() throws Exception;

	// 判断RemoteStore设置是否合法
	abstract public boolean isValidConfig();

	/**
	 * The field is set before initStoreConfig runs, because subclasses read storeConfig while
	 * filling their controls.
	 */
	public void setStoreConfig(RemoteStore config) throws Exception {
		storeConfig = config;
		initStoreConfig();
	}

	// 以工厂模式根据类型新建子类
	public static PanelStoreConfig newPanelStoreConfig(String type, ImageIcon img) {
		// Matching is case-sensitive and "S3" and "winhong" get the same panel class; an unlisted
		// type returns null, and a null type throws NullPointerException.
		switch (type) {
		case "S3":
			return new PanelS3Config();
		case "winhong":
			return new PanelS3Config();
		case "nfs":
			return new PanelNfsConfig();
		case "oss":
			return new PanelOssConfig();
		case "mount":
			return new PanelMountConfig();
		case "gcs":
			return new PanelGcsConfig();
		case "hdfs":
			return new PanelHdfsConfig();
		case "azure":
			return new PanelAzureConfig();
		default:
			return null;
		}
	}
}
