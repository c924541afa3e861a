/*
 * Swing panel that edits the access key, secret key and endpoint of an OSS remote store.
 * initStoreConfig copies the OssOption of the inherited storeConfig into the three text fields.
 * getStoreConfig writes the field texts back into that store, creating an "oss" store first when
 * none is set. isValidConfig requires only the two keys and reports the first empty one in a
 * dialog. Nothing is shown until storeConfig holds a store whose option is an OssOption.
 */
package com.quatafen.ecloud.ide.base;

import com.quatafen.common.StringUtils;
import com.quatafen.ecloud.ali.oss.OssOption;
import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.resources.IdeCloudMessage;
import com.quatafen.ide.common.GM;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * OSS配置
 *
 */
public class PanelOssConfig extends PanelStoreConfig {
    private static final long serialVersionUID = 1L;

    /**
     * 构造函数
     */
    public PanelOssConfig() {
        super();
        // Field initializers run after super() returns and before this line, so every label and
        // text field that initUI adds is already built.
        initUI();
    }

    /*
     * 初始化存储配置，把存储配置的值显示在界面上
     * @see com.quatafen.ecloud.ide.base.PanelStoreConfig#initStoreConfig()
     */
    public void initStoreConfig() throws Exception {
        // With no store, the three fields keep their current text.
        if (storeConfig == null)
            return;
        // 界面初始化
        StoreOption option = storeConfig.getStoreOption();
        // An option of another kind is ignored, and the fields stay as they are.
        if (option == null || !(option instanceof OssOption)) {
            return;
        }
        OssOption obtion2 = (OssOption) option;
        jTFAccessKey.setText(obtion2.getAccessKey());
        jTFSecretKey.setText(obtion2.getSecretKey());
        jTFEndpoint.setText(obtion2.getEndpoint());
    }

    /*
     * 获取存储配置
     * @see com.quatafen.ecloud.ide.base.PanelStoreConfig#getStoreConfig()
     */
    public RemoteStore getStoreConfig() {
        if (storeConfig == null) {
            // The "oss" store is created only when none exists. Repeated calls update the same
            // instance with the current field texts.
            storeConfig = RemoteStoreManager.newRemoteStore("oss");
        }

        // The cast relies on the store's option being an OssOption, as it is for a store created
        // just above.
        OssOption ossOption = (OssOption) storeConfig.getStoreOption();
        ossOption.setAccessKey(jTFAccessKey.getText());
        ossOption.setSecretKey(jTFSecretKey.getText());
        ossOption.setEndpoint(jTFEndpoint.getText());
        return storeConfig;
    }

    /*
     * 判断存储配置是否正确，包括Access Key和Secret Key
     * @see com.quatafen.ecloud.ide.base.PanelStoreConfig#isValidConfig()
     */
    public boolean isValidConfig() {
        // Only the access key and the secret key are required, checked in that order, with at most
        // one dialog per call. An empty endpoint still passes and is stored as typed.
        if (!StringUtils.isValidString(jTFAccessKey.getText())) {
            JOptionPane.showMessageDialog(this, IdeCloudMessage.get()
                    .getMessage("dialogstoreconfig.emptyossaccesskey"));
            return false;
        }
        if (!StringUtils.isValidString(jTFSecretKey.getText())) {
            JOptionPane.showMessageDialog(this, IdeCloudMessage.get()
                    .getMessage("dialogstoreconfig.emptysecretkey"));
            return false;
        }
        return true;
    }

    /**
     * 界面布局
     */
    private void initUI() {
        // The labels and fields fill rows 0 to 2, one row per setting, and a blank JPanel is added
        // last at row 5.
        add(jLAccessKey, GM.getGBC(0, 0));
        add(jTFAccessKey, GM.getGBC(0, 1, true));
        add(jLSecretKey, GM.getGBC(1, 0));
        add(jTFSecretKey, GM.getGBC(1, 1, true));
        add(jLEndpoint, GM.getGBC(2, 0));
        add(jTFEndpoint, GM.getGBC(2, 1, true));
        add(new JPanel(), GM.getGBC(5, 0, false, true));
    }

    /**
     * OSS Access Key提醒
     */
    private JLabel jLAccessKey = new JLabel(IdeCloudMessage.get().getMessage("dialogstoreconfig.ossaccesskey"));;
    /**
     * Secret Key提醒
     */
    private JLabel jLSecretKey = new JLabel(IdeCloudMessage.get().getMessage("dialogstoreconfig.secretKey"));;
    /**
     * OSS Endpoint提醒
     */
    private JLabel jLEndpoint = new JLabel(IdeCloudMessage.get().getMessage("dialogstoreconfig.ossendpoint"));;

    /**
     * OSS Access Key
     */
    private JTextField jTFAccessKey = new JTextField();
    /**
     * Secret Key
     */
    private JTextField jTFSecretKey = new JTextField();
    /**
     * OSS Endpoint
     */
    private JTextField jTFEndpoint = new JTextField();

}
