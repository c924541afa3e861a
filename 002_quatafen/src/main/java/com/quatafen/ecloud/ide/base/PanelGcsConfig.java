/*
 * Configuration form for a Google Cloud Storage store with a single wrapped text area for
 * credential JSON. initStoreConfig fills the area from a GcsOption. getStoreConfig writes the text
 * back and creates a "gcs" store when none is set. isValidConfig rejects blank text.
 */
package com.quatafen.ecloud.ide.base;

import com.quatafen.common.StringUtils;
import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.google.gcs.GcsOption;
import com.quatafen.ecloud.resources.IdeCloudMessage;
import com.quatafen.ide.common.GM;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class PanelGcsConfig extends PanelStoreConfig {
	/**
	 * id
	 */
	private static final long serialVersionUID = 1L;

	public PanelGcsConfig() {
		initUI();
	}

	@Override
	public void initStoreConfig() throws Exception{
		// Nothing is loaded without a store or when its option is not a GcsOption.
		if(storeConfig == null){
			return;
		}
		StoreOption storeOption = storeConfig.getStoreOption();
		if(storeOption == null || !(storeOption instanceof GcsOption)){
			return;
		}
		GcsOption option = (GcsOption) storeOption;

		
		String json = option.getCredentials();
		jTAJson.setText(json);
		
	}

	@Override
	public RemoteStore getStoreConfig() {
		if (storeConfig == null) {
			// The cast below relies on a "gcs" store carrying a GcsOption.
			storeConfig = RemoteStoreManager.newRemoteStore("gcs");
		}
		GcsOption option = (GcsOption) storeConfig.getStoreOption();
		option.setCredentials(jTAJson.getText());

		return storeConfig;
	}

	@Override
	public boolean isValidConfig() {
		String jsonStr = jTAJson.getText();
		// Only emptiness is checked; the text is not parsed as JSON here.
		if (!StringUtils.isValidString(jsonStr)) {
			JOptionPane.showMessageDialog(this, IdeCloudMessage.get().getMessage("dialoggcsconfig.emptyjson"));
			return false;
		}
		return true;
	}
	
	private void initUI() {

		add(jLJson, GM.getGBC(0, 0));
		// The text area sits in a scroll pane so long credential text stays reachable.
		add(new JScrollPane(jTAJson), GM.getGBC(0, 1, true,true));
		jTAJson.setLineWrap(true);
	}

	private JLabel jLJson = new JLabel(IdeCloudMessage.get().getMessage("dialoggcsconfig.json"));

	private JTextArea jTAJson = new JTextArea();

}
