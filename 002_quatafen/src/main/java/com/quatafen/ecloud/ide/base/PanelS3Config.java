/*
 * Swing panel that edits the access key, secret key, endpoint and region of an S3 remote store.
 * initStoreConfig copies the S3Option of the inherited storeConfig into the four text fields.
 * getStoreConfig writes the field texts back into that store, creating a store of kind "S3" when
 * none is set. isValidConfig requires only the two keys. Until storeConfig holds a store with an
 * S3Option, the fields keep whatever text they have.
 */
package com.quatafen.ecloud.ide.base;

import com.quatafen.common.StringUtils;
import com.quatafen.ecloud.aws.s3.S3Option;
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
 * S3配置
 *
 */
public class PanelS3Config extends PanelStoreConfig {
    private static final long serialVersionUID = 1L;

    /**
     * 构造函数
     */
    public PanelS3Config() {
        super();
        // Field initializers have already run when this line is reached, so all four labels and
        // fields exist for initUI.
        initUI();
    }

    /*
     * 初始化存储配置，把存储配置的值显示在界面上
     * @see com.quatafen.ecloud.ide.base.PanelStoreConfig#initStoreConfig()
     */
    public void initStoreConfig() throws Exception {
        // With no store, the fields are left unchanged.
        if (storeConfig == null)
            return;
        // 界面初始化
        StoreOption option = storeConfig.getStoreOption();
        // A store whose option is not an S3Option is ignored.
        if (option == null || !(option instanceof S3Option)) {
            return;
        }
        S3Option obtion2 = (S3Option) option;
        jTFAccessKey.setText(obtion2.getAccessKey());
        jTFSecretKey.setText(obtion2.getSecretKey());
        jTFEndpoint.setText(obtion2.getEndpoint());
        jTFRegion.setText(obtion2.getRegion());
    }

    /*
     * 获取存储配置
     * @see com.quatafen.ecloud.ide.base.PanelStoreConfig#getStoreConfig()
     */
    public RemoteStore getStoreConfig() {
        if (storeConfig == null) {
            // The kind name passed here is the uppercase "S3". The store is created once, and
            // later calls reuse it.
            storeConfig = RemoteStoreManager.newRemoteStore("S3");
        }

        // The cast relies on the store's option being an S3Option, as for a store created just
        // above. All four texts are copied as typed, including empty ones.
        S3Option s3Option = (S3Option) storeConfig.getStoreOption();
        s3Option.setAccessKey(jTFAccessKey.getText());
        s3Option.setSecretKey(jTFSecretKey.getText());
        s3Option.setEndpoint(jTFEndpoint.getText());
        s3Option.setRegion(jTFRegion.getText());
        return storeConfig;
    }

    /*
     * 判断存储配置是否正确，包括Access Key和Secret Key
     * @see com.quatafen.ecloud.ide.base.PanelStoreConfig#isValidConfig()
     */
    public boolean isValidConfig() {
        // The access key is checked before the secret key, and each failure shows one dialog and
        // returns false. The endpoint and region are not checked, so they may be empty.
        if (!StringUtils.isValidString(jTFAccessKey.getText())) {
            JOptionPane.showMessageDialog(this, IdeCloudMessage.get()
                    .getMessage("dialogstoreconfig.emptyaccesskey"));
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
        // Four label and field rows fill rows 0 to 3, and a blank JPanel is added after them at
        // row 5.
        add(jLAccessKey, GM.getGBC(0, 0));
        add(jTFAccessKey, GM.getGBC(0, 1, true));
        add(jLSecretKey, GM.getGBC(1, 0));
        add(jTFSecretKey, GM.getGBC(1, 1, true));
        add(jLEndpoint, GM.getGBC(2, 0));
        add(jTFEndpoint, GM.getGBC(2, 1, true));
        add(jLRegion, GM.getGBC(3, 0));
        add(jTFRegion, GM.getGBC(3, 1, true));
        add(new JPanel(), GM.getGBC(5, 0, false, true));
    }

    /**
     * S3 Access Key提醒
     */
    private JLabel jLAccessKey = new JLabel(IdeCloudMessage.get().getMessage(
            "dialogstoreconfig.accesskey"));;
    /**
     * Secret Key提醒
     */
    private JLabel jLSecretKey = new JLabel(IdeCloudMessage.get().getMessage(
            "dialogstoreconfig.secretKey"));;
    /**
     * S3 Endpoint提醒
     */
    private JLabel jLEndpoint = new JLabel(IdeCloudMessage.get().getMessage(
            "dialogstoreconfig.endpoint"));;
    /**
     * Region提醒
     */
    private JLabel jLRegion = new JLabel(IdeCloudMessage.get().getMessage(
            "dialogstoreconfig.region"));;

    /**
     * S3 Access Key
     */
    private JTextField jTFAccessKey = new JTextField();
    /**
     * Secret Key
     */
    private JTextField jTFSecretKey = new JTextField();
    /**
     * S3 Endpoint
     */
    private JTextField jTFEndpoint = new JTextField();
    /**
     * Region
     */
    private JTextField jTFRegion = new JTextField();

}
