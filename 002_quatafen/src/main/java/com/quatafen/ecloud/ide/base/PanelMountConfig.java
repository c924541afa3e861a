/*
 * Configuration form for a mount store with one path field. initStoreConfig fills the field from a
 * MountOption. getStoreConfig writes it back, creating a "mount" store if none exists.
 * isValidConfig rejects a blank path.
 */
package com.quatafen.ecloud.ide.base;

import com.quatafen.common.StringUtils;
import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.mount.MountOption;
import com.quatafen.ecloud.resources.IdeCloudMessage;
import com.quatafen.ide.common.GM;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PanelMountConfig extends PanelStoreConfig {
	/**
	 * id
	 */
	private static final long serialVersionUID = 1L;

	public PanelMountConfig() {
		initUI();
	}

	@Override
	public void initStoreConfig() throws Exception{
		// Without a store, or with an option that is not a MountOption, the field keeps its text.
		if(storeConfig == null){
			return;
		}
		
		StoreOption storeOption = storeConfig.getStoreOption();
		if(storeOption == null || !(storeOption instanceof MountOption)){
			return;
		}
		MountOption option = (MountOption) storeOption;

		String pathStr = option.getPath();
		jTFPath.setText(pathStr);
		
	}

	@Override
	public RemoteStore getStoreConfig() {
		if (storeConfig == null) {
			// The cast below relies on a "mount" store carrying a MountOption.
			storeConfig = RemoteStoreManager.newRemoteStore("mount");
		}
		MountOption option = (MountOption) storeConfig.getStoreOption();
		option.setPath(jTFPath.getText());
		return storeConfig;
	}

	@Override
	public boolean isValidConfig() {
		// Only emptiness is checked; the path is not tested for existence.
		if (!StringUtils.isValidString(jTFPath.getText())) {
			JOptionPane.showMessageDialog(this, IdeCloudMessage.get().getMessage("dialogstoreconfig.emptypath"));
			return false;
		}
		return true;
	}
	
	private void initUI() {
		
		add(jLPath, GM.getGBC(0, 0));
		add(jTFPath, GM.getGBC(0, 1, true));
		add(new JPanel(), GM.getGBC(5, 0, false, true));

	}

	private JLabel jLPath = new JLabel(IdeCloudMessage.get().getMessage("dialogstoreconfig.path"));

	private JTextField jTFPath = new JTextField();

}
