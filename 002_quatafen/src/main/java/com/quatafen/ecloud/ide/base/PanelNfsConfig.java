/*
 * Swing panel that edits the host and path of an NFS remote store. initStoreConfig copies the
 * NfsOption of the inherited storeConfig into the two text fields. getStoreConfig writes the field
 * texts back into that store, creating an "nfs" store first when none is set. isValidConfig checks
 * both fields and reports the first empty one in a dialog. initStoreConfig does nothing until
 * storeConfig holds a store, so a caller fills the fields only after assigning one.
 */
package com.quatafen.ecloud.ide.base;

import com.quatafen.common.StringUtils;
import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.nfs.NfsOption;
import com.quatafen.ecloud.resources.IdeCloudMessage;
import com.quatafen.ide.common.GM;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * NFS配置
 *
 */
public class PanelNfsConfig extends PanelStoreConfig {
    private static final long serialVersionUID = 1L;

    /**
     * 构造函数
     */
    public PanelNfsConfig() {
        super();
        // Field initializers run after super() returns and before this line, so the labels and
        // text fields that initUI adds already exist.
        initUI();
    }

    /*
     * 初始化存储配置，把存储配置的值显示在界面上
     * @see com.quatafen.ecloud.ide.base.PanelStoreConfig#initStoreConfig()
     */
    public void initStoreConfig() throws Exception {
        // Without a store, the fields keep whatever text they already hold.
        if (storeConfig == null)
            return;
        // 界面初始化
        StoreOption option = storeConfig.getStoreOption();
        // A store whose option is of another kind is ignored, and the fields stay unchanged.
        if (option == null || !(option instanceof NfsOption)) {
            return;
        }
        NfsOption obtion2 = (NfsOption) option;
        jTFHostName.setText(obtion2.getHost());
        jTFNfsPath.setText(obtion2.getPath());
    }

    /*
     * 获取存储配置
     * @see com.quatafen.ecloud.ide.base.PanelStoreConfig#getStoreConfig()
     */
    public RemoteStore getStoreConfig() {
        if (storeConfig == null) {
            // A new "nfs" store is created only on a call made with no store. Later calls
            // overwrite the host and path of that same instance.
            storeConfig = RemoteStoreManager.newRemoteStore("nfs");
        }

        // The cast relies on the store's option being an NfsOption, as it is for a store created
        // just above.
        NfsOption NfsOption = (NfsOption) storeConfig.getStoreOption();
        NfsOption.setHost(jTFHostName.getText());
        NfsOption.setPath(jTFNfsPath.getText());
        return storeConfig;
    }

    /*
     * 判断存储配置是否正确，包括主机名称和路径
     * @see com.quatafen.ecloud.ide.base.PanelStoreConfig#isValidConfig()
     */
    public boolean isValidConfig() {
        // The host is checked before the path. The first empty one shows its message and returns
        // false, so each call shows at most one dialog.
        if (!StringUtils.isValidString(jTFHostName.getText())) {
            JOptionPane.showMessageDialog(this, IdeCloudMessage.get()
                    .getMessage("dialogstoreconfig.emptyhostname"));
            return false;
        }
        if (!StringUtils.isValidString(jTFNfsPath.getText())) {
            JOptionPane.showMessageDialog(this, IdeCloudMessage.get()
                    .getMessage("dialogstoreconfig.emptynfspath"));
            return false;
        }
        return true;
    }

    /**
     * 界面布局
     */
    private void initUI() {
        add(jLHostName, GM.getGBC(0, 0));
        add(jTFHostName, GM.getGBC(0, 1, true));
        add(jLNfsPath, GM.getGBC(1, 0));
        add(jTFNfsPath, GM.getGBC(1, 1, true));
        add(new JPanel(), GM.getGBC(5, 0, false, true));
    }

    /**
     * NFS主机名称提醒
     */
    private JLabel jLHostName = new JLabel(IdeCloudMessage.get().getMessage("dialogstoreconfig.hostname"));;
    /**
     * NFS路径提醒
     */
    private JLabel jLNfsPath = new JLabel(IdeCloudMessage.get().getMessage("dialogstoreconfig.nfspath"));;

    /**
     * NFS主机名称
     */
    private JTextField jTFHostName = new JTextField();
    /**
     * NFS路径
     */
    private JTextField jTFNfsPath = new JTextField();

}
