/*
 * Configuration form for an Azure blob store, with text fields for account name, key, endpoint and
 * protocol. initStoreConfig copies a BlobOption from the inherited storeConfig into the fields.
 * getStoreConfig writes the fields back and creates an "azure" store if none is set. isValidConfig
 * requires only the account name and key.
 */
package com.quatafen.ecloud.ide.base;

import com.quatafen.common.StringUtils;
import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.microsoft.blob.BlobOption;
import com.quatafen.ecloud.resources.IdeCloudMessage;
import com.quatafen.ide.common.GM;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PanelAzureConfig extends PanelStoreConfig {
	/**
	 * id
	 */
	private static final long serialVersionUID = 1L;

	public PanelAzureConfig() {
		initUI();
	}

	@Override
	public void initStoreConfig() throws Exception{
		// With no store assigned, or one whose option is not a BlobOption, the fields keep their
		// current text.
		if(storeConfig == null){
			return;
		}
		StoreOption storeOption = storeConfig.getStoreOption();
		if(storeOption == null || !(storeOption instanceof BlobOption)){
			return;
		}
		BlobOption option = (BlobOption) storeOption;

		
		String accountName = option.getAccountName();
		jTFAccountName.setText(accountName);
		String accountkey = option.getAccountKey();
		jTFAccountKey.setText(accountkey);
		String endpoint = option.getEndPoint();
		jTFEndpoint.setText(endpoint);
		String protocol = option.getProtocol();
		jTFProtocol.setText(protocol);
		
	}

	@Override
	public RemoteStore getStoreConfig() {
		// The cast below relies on an "azure" store carrying a BlobOption.
		if (storeConfig == null) {
			storeConfig = RemoteStoreManager.newRemoteStore("azure");
		}
		BlobOption option = (BlobOption) storeConfig.getStoreOption();
		// Every call overwrites all four option values with the current text, blank ones included.
		option.setAccountName(jTFAccountName.getText());
		option.setAccountKey(jTFAccountKey.getText());
		option.setEndPoint(jTFEndpoint.getText());
		option.setProtocol(jTFProtocol.getText());

		return storeConfig;
	}

	@Override
	public boolean isValidConfig() {
		// Only the first missing value is reported; endpoint and protocol may be left blank.
		if (!StringUtils.isValidString(jTFAccountName.getText())) {
			JOptionPane.showMessageDialog(this, IdeCloudMessage.get().getMessage("panelazureconfig.emptyaccountName"));
			return false;
		}
		if(!StringUtils.isValidString(jTFAccountKey.getText())) {
			JOptionPane.showMessageDialog(this, IdeCloudMessage.get().getMessage("panelazureconfig.emptyaccountkey"));
			return false;
		}
		return true;
	}
	
	private void initUI() {

		// Each row pairs a label in column 0 with its text field in column 1; a blank JPanel
		// placed at row 5 follows the four rows.
		add(jLAccountName, GM.getGBC(0, 0));
		add(jTFAccountName, GM.getGBC(0, 1, true));

		add(jLAccountKey, GM.getGBC(1, 0));
		add(jTFAccountKey, GM.getGBC(1, 1, true));

		add(jLEndpoint, GM.getGBC(2, 0));
		add(jTFEndpoint, GM.getGBC(2, 1, true));
		
		add(jLProtocol, GM.getGBC(3, 0));
		add(jTFProtocol, GM.getGBC(3, 1, true));
		add(new JPanel(), GM.getGBC(5, 0, false, true));

	}

	/**
	 * Field initialisers run before the constructor body, so these components already exist when
	 * initUI adds them.
	 */
	private JLabel jLAccountName = new JLabel(IdeCloudMessage.get().getMessage("panelazureconfig.accountname"));
	private JLabel jLAccountKey = new JLabel(IdeCloudMessage.get().getMessage("panelazureconfig.accountkey"));
	private JLabel jLEndpoint = new JLabel(IdeCloudMessage.get().getMessage("dialogstoreconfig.endpoint"));
	private JLabel jLProtocol = new JLabel(IdeCloudMessage.get().getMessage("panelazureconfig.protocol"));

	private JTextField jTFAccountName = new JTextField();
	private JTextField jTFAccountKey = new JTextField();
	private JTextField jTFEndpoint = new JTextField();
	private JTextField jTFProtocol = new JTextField();

}
