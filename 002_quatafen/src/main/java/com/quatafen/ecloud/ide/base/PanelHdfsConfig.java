/*
 * Configuration form for an HDFS store with URL, user name and path fields. initStoreConfig copies
 * these from an HdfsOption. getStoreConfig writes them back and creates an "hdfs" store when none
 * exists. isValidConfig requires only the URL.
 */
package com.quatafen.ecloud.ide.base;

import com.quatafen.common.StringUtils;
import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.hdfs.HdfsOption;
import com.quatafen.ecloud.resources.IdeCloudMessage;
import com.quatafen.ide.common.GM;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PanelHdfsConfig extends PanelStoreConfig {
	/**
	 * id
	 */
	private static final long serialVersionUID = 1L;
	
	public PanelHdfsConfig() {
		initUI();
	}

	@Override
	public void initStoreConfig() throws Exception{
		// Without a store, or with an option that is not an HdfsOption, the fields are left
		// unchanged.
		if(storeConfig == null){
			return;
		}
		StoreOption storeOption = storeConfig.getStoreOption();
		if(storeOption == null || !(storeOption instanceof HdfsOption)){
			return;
		}
		HdfsOption option = (HdfsOption) storeOption;
		jTFUrl.setText(option.getUrlName());
		String userName = option.getUserName();
		jTFUserName.setText(userName);
		
		String hdfsPath = option.getPath();
		jTFHdfsPath.setText(hdfsPath);
		
	}

	@Override
	public RemoteStore getStoreConfig() {
		if (storeConfig == null) {
			// The cast below relies on an "hdfs" store carrying an HdfsOption.
			storeConfig = RemoteStoreManager.newRemoteStore("hdfs");
		}
		HdfsOption option = (HdfsOption) storeConfig.getStoreOption();
		// All three values are overwritten on every call, even when blank.
		option.setUrlName(jTFUrl.getText());
		option.setUserName(jTFUserName.getText());
		option.setPath(jTFHdfsPath.getText());
		return storeConfig;
	}

	@Override
	public boolean isValidConfig() {
		// User name and path may be blank; only a missing URL is reported.
		if (!StringUtils.isValidString(jTFUrl.getText())) {
			JOptionPane.showMessageDialog(this, IdeCloudMessage.get().getMessage("dialogstoreconfig.emptyurl"));
			return false;
		}
		return true;
	}
	
	private void initUI() {
		
		// Rows 0 to 2 pair labels with fields; a blank JPanel is placed at row 5 after them.
		add(jLUrl, GM.getGBC(0, 0));
		add(jTFUrl, GM.getGBC(0, 1, true));
		
		add(jLUserName, GM.getGBC(1, 0));
		add(jTFUserName, GM.getGBC(1, 1, true));
		
		add(jLHdfsPath, GM.getGBC(2, 0));
		add(jTFHdfsPath, GM.getGBC(2, 1, true));
		
		add(new JPanel(), GM.getGBC(5, 0, false, true));

	}

	private JLabel jLUrl = new JLabel(IdeCloudMessage.get().getMessage("dialogstoreconfig.url"));
	private JLabel jLUserName = new JLabel(IdeCloudMessage.get().getMessage("dialogstoreconfig.username"));
	private JLabel jLHdfsPath = new JLabel(IdeCloudMessage.get().getMessage("dialogstoreconfig.hdfspath"));

	private JTextField jTFUrl = new JTextField();
	private JTextField jTFUserName = new JTextField();
	private JTextField jTFHdfsPath = new JTextField();

}
