/*
 * A Swing dialog that edits one remote store definition: a name, a store type, a cache-enabled
 * flag and shared cache settings (path, minimum free space, block buffer size). initUI builds one
 * type-specific config panel per entry of GCCloud.STORE_TYPES and registers it under the same type
 * code in both the card layout and panelMap, so the selected combo code picks both the visible
 * card and the active panel. setStoreConfig loads an existing RemoteStore into the controls.
 * okAction validates the input, asks the active panel for a new RemoteStore and copies the shared
 * fields onto it; getStoreConfig then returns that object. The isInit flag mutes combo events
 * until the constructor finishes.
 */
package com.quatafen.ecloud.ide.dialog;

import com.quatafen.app.config.RemoteStoreConfig;
import com.quatafen.common.StringUtils;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.ide.GCCloud;
import com.quatafen.ecloud.ide.GMCloud;
import com.quatafen.ecloud.ide.base.PanelStoreConfig;
import com.quatafen.ecloud.resources.IdeCloudMessage;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.dialog.RQDialog;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.common.swing.JComboBoxEx;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 存储配置对话框
 *
 */
public class DialogStoreOption extends RQDialog {
	/**
	 * 版本号
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 图标
	 */
	private ImageIcon imageIcon;
	/**
	 * 窗口宽度
	 */
	private static final int WIN_WIDTH = 550;
	/**
	 * 窗口高度
	 */
	private static final int WIN_HEIGHT = 400;
	/**
	 * 已存在的存储名称
	 */
	private Vector<String> existNames;

	/**
	 * 构造函数
	 * 
	 * @param parent
	 *            父窗口
	 * @param imageIcon
	 *            图标
	 * @param existNames
	 *            已存在的存储名称
	 */
	public DialogStoreOption(JDialog parent, ImageIcon imageIcon,
			Vector<String> existNames) {
		// Instance field initializers run after this call returns, so every control below exists,
		// and isInit is still true, by the time initUI runs.
		super(parent, IdeCloudMessage.get().getMessage(
				"dialogstoreconfig.title"), WIN_WIDTH, WIN_HEIGHT);
		this.imageIcon = imageIcon;
		this.existNames = existNames;
		try {
			initUI();
		} catch (Exception ex) {
			GM.showException(this, ex, true, imageIcon);
		} finally {
			// Cleared in finally so that combo changes switch cards from now on, even if initUI
			// threw.
			isInit = false;
		}
	}

	/**
	 * 设置存储配置信息
	 * 
	 * @param storeConfig存储配置信息
	 */
	public void setStoreConfig(RemoteStore storeConfig) {
		try {
			if (storeConfig == null)
				return;
			// The combo must be set before getActivePanel, which resolves the panel from the
			// current selection; otherwise the config would be loaded into the wrong type's panel.
			jCBStoreType.setSelectedIndex(GMCloud.getStoreIndex(storeConfig
					.getRemoteStoreConfig().getType()));
			PanelStoreConfig panelStoreConfig = getActivePanel();
			panelStoreConfig.setStoreConfig(storeConfig);
			jTFName.setText(storeConfig.getName());
			RemoteStoreConfig rsc = storeConfig.getRemoteStoreConfig();
			jTFCachePath.setText(rsc.getCachePath());
			// Numbers are shown as plain decimal text, which okAction parses back.
			jTFMinFreeSpace.setText(rsc.getMinFreeSpace() + "");
			jTFBlockBufferSize.setText(rsc.getBlockBufferSize() + "");
			StoreOption so = storeConfig.getStoreOption();
			// A missing StoreOption shows caching as enabled, the same default initUI sets.
			jCBCacheEnabled.setSelected(so == null ? true : so
					.getCachedEnabled());
			// Brings the matching card to the front explicitly, regardless of whether the combo's
			// listener fired.
			showStorePanel();
		} catch (Exception ex) {
			GM.showException(this, ex, true, imageIcon);
		}
	}

	/**
	 * 获取存储配置信息
	 * 
	 * @return RemoteStore
	 */
	public RemoteStore getStoreConfig() {
		return storeConfig;
	}

	/**
	 * 存储配置信息
	 */
	private RemoteStore storeConfig = null;
	/**
	 * 名称前缀
	 */
	private static final String PRE_NAME = "Store";

	/**
	 * 获取当前面板
	 * 
	 * @return PanelStoreConfig
	 */
	public PanelStoreConfig getActivePanel() {
		// The combo holds type codes as its data (see x_setData in initUI), and panelMap is keyed
		// by those same codes.
		String storeType = (String) jCBStoreType.x_getSelectedItem();
		PanelStoreConfig panelStoreOption = panelMap.get(storeType);
		return panelStoreOption;
	}

	/**
	 * 显示Store面板
	 */
	private void showStorePanel() {
		String storeType = (String) jCBStoreType.x_getSelectedItem();
		cardManager.show(panelCard, storeType);
	}

	/**
	 * Checks run in a fixed order (panel validity, non-empty name, unused name, panel build,
	 * numeric fields); the first failure returns false and rejects the OK.
	 */
	@Override
	protected boolean okAction(ActionEvent e) {
		PanelStoreConfig panelStoreConfig = getActivePanel();
		if (!panelStoreConfig.isValidConfig()) {
			return false;
		}
		String name = jTFName.getText();
		if (!StringUtils.isValidString(name)) {
			GM.messageDialog(
					this,
					IdeCloudMessage.get().getMessage("dialogstore.emptyname"));
			return false;
		}
		// An exact match against the caller's list, using String equality.
		if (existNames.contains(name)) {
			GM.messageDialog(this, IdeCloudMessage.get().getMessage(
					"dialogstore.existname", name));
			return false;
		}
		try {
			// The type-specific panel creates the RemoteStore; everything after this only overlays
			// the shared fields onto it.
			storeConfig = panelStoreConfig.getStoreConfig();
		} catch (Exception ex) {
			GM.showException(this, ex, true, imageIcon);
			return false;
		}
		String minFreeSpaceStr = jTFMinFreeSpace.getText();
		Long minFreeSpace = null;
		// A blank field leaves the value null, which is stored as 0 below; text such as "12a"
		// fails to parse, shows a message naming the text, and rejects the OK.
		if (StringUtils.isValidString(minFreeSpaceStr)) {
			try {
				minFreeSpace = Long.parseLong(minFreeSpaceStr);
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(this, IdeCloudMessage.get().getMessage("dialogstoreconfig.invalidmfs",minFreeSpaceStr));
				return false;
			}
		}
		String blockBufferSizeStr = jTFBlockBufferSize.getText();
		Integer blockBufferSize = null;
		if (StringUtils.isValidString(blockBufferSizeStr)) {
			try {
				// Values outside int range, such as "3000000000", also fail here and are rejected.
				blockBufferSize = Integer.parseInt(blockBufferSizeStr);
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(this, IdeCloudMessage.get().getMessage("dialogstoreconfig.invalidbbs",blockBufferSizeStr));
				return false;
			}
		}
		storeConfig.setName(name);
		RemoteStoreConfig rsc = storeConfig.getRemoteStoreConfig();
		// The name is written to both the store and its RemoteStoreConfig so the two stay in step.
		rsc.setName(name);
		// The flag must be set before the next line, which serializes the StoreOption as JSON into
		// the config's option string.
		storeConfig.getStoreOption().setCacheEnabled(jCBCacheEnabled.isSelected());
		rsc.setOption( storeConfig.getStoreOption().getJson().toString() );
		
		
		
		String cachePath = jTFCachePath.getText();
		rsc.setCachePath(cachePath);
		rsc.setMinFreeSpace(minFreeSpace == null ? 0 : minFreeSpace
				.intValue());
		rsc.setBlockBufferSize(blockBufferSize == null ? 0 : blockBufferSize
				.intValue());
		String storeType = (String) jCBStoreType.x_getSelectedItem();
		rsc.setType(storeType);
		// A store may have no CacheSystem; when it has one, it receives the same three cache
		// values as the config.
		CacheSystem cs = storeConfig.getCacheSystem();
		if(cs!=null){
			cs.setCachePath(cachePath);
			cs.setMinFreeSpace(minFreeSpace == null ? 0 : minFreeSpace.intValue());
			cs.setBlockBufferSize(blockBufferSize == null ? 0 : blockBufferSize.intValue());
		}
		return true;
	}

	private void initUI() {
		panelCenter.setLayout(new BorderLayout());

		// Each type gets its own panel instance, added to the card panel and the map under the
		// same key.
		for (String type : GCCloud.STORE_TYPES) {
			PanelStoreConfig panel = PanelStoreConfig.newPanelStoreConfig(
					type, imageIcon);
			panelCard.add(type, panel);
			panelMap.put(type, panel);
		}

		panelCenter.add(panelCard, BorderLayout.CENTER);

		JPanel panelStoreType = new JPanel(new GridBagLayout());
		panelStoreType.add(jLName, GM.getGBC(0, 0));
		// The name field spans two columns, so its right edge lines up with the checkbox in the
		// row below.
		GridBagConstraints gbc = GM.getGBC(0, 1, true);
		gbc.gridwidth = 2;
		panelStoreType.add(jTFName, gbc);
		panelStoreType.add(jLStoreType, GM.getGBC(1, 0));
		panelStoreType.add(jCBStoreType, GM.getGBC(1, 1, true));
		panelStoreType.add(jCBCacheEnabled, GM.getGBC(1, 2));
		panelCenter.add(panelStoreType, BorderLayout.NORTH);
		JPanel jPSouth = new JPanel(new GridBagLayout());
		jPSouth.add(jLCachePath, GM.getGBC(0, 0));
		jPSouth.add(jTFCachePath, GM.getGBC(0, 1, true));
		jPSouth.add(jBCachePath, GM.getGBC(0, 2));
		jPSouth.add(jLMinFreeSpace, GM.getGBC(1, 0));
		gbc = GM.getGBC(1, 1, true);
		// Same two-column span, aligning this field with the path field plus its select button.
		gbc.gridwidth = 2;
		jPSouth.add(jTFMinFreeSpace, gbc);
		jPSouth.add(jLBlockBufferSize, GM.getGBC(2, 0));
		gbc = GM.getGBC(2, 1, true);
		gbc.gridwidth = 2;
		jPSouth.add(jTFBlockBufferSize, gbc);
		panelCenter.add(jPSouth, BorderLayout.SOUTH);

		// Picks the lowest free default name, counting from 1; with existNames {"Store1",
		// "Store2"} the loop stops at index 3 and proposes "Store3".
		int index = 1;
		while (existNames.contains(PRE_NAME + index)) {
			index++;
		}
		jTFName.setText(PRE_NAME + index);

		// Parallel vectors in STORE_TYPES order: codes are what the combo returns, display texts
		// are what it shows.
		Vector codeData = new Vector();
		Vector dispData = new Vector();
		for (int i = 0; i < GCCloud.STORE_TYPES.length; i++) {
			codeData.add(GCCloud.STORE_TYPES[i]);
			dispData.add(GCCloud.typeDispMap.get(GCCloud.STORE_TYPES[i]));
		}
		jCBStoreType.x_setData(codeData, dispData);

		jCBStoreType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ignores events fired while the combo is being filled during construction.
				if (isInit) {
					return;
				}
				showStorePanel();
			}

		});
		jBCachePath.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Starts browsing from the typed path if there is one, else from GV.lastDirectory;
				// a null result, such as a cancelled chooser, leaves the field unchanged.
				String path = GM.dialogSelectDirectory(DialogStoreOption.this,
						StringUtils.isValidString(jTFCachePath.getText()) ? jTFCachePath
								.getText() : GV.lastDirectory);
				if (path != null) {
					jTFCachePath.setText(path);
				}
			}
		});
		
		// New stores default to caching enabled; setStoreConfig may override this afterwards.
		jCBCacheEnabled.setSelected(true);
	}

	/**
	 * 是否初始化 用于控件初始化过程中是否响应
	 */
	private boolean isInit = true;
	/**
	 * "名称"标签
	 */
	private JLabel jLName = new JLabel(IdeCloudMessage.get().getMessage(
			"public.name"));
	/**
	 * "名称"文本框
	 */
	private JTextField jTFName = new JTextField();
	/**
	 * 卡片布局管理器
	 */
	private CardLayout cardManager = new CardLayout();
	/**
	 * 卡片面板
	 */
	private JPanel panelCard = new JPanel(cardManager);
	/**
	 * 不同类型面板的映射
	 */
	private Map<String, PanelStoreConfig> panelMap = new HashMap<String, PanelStoreConfig>();
	/**
	 * "存储类型"标签
	 */
	private JLabel jLStoreType = new JLabel(
			IdeCloudMessage.get().getMessage("dialogstoreconfig.storetype"));
	/**
	 * "存储类型"下拉列表
	 */
	private JComboBoxEx jCBStoreType = new JComboBoxEx();
	/**
	 * "缓存路径"标签
	 */
	private JLabel jLCachePath = new JLabel(
			IdeCloudMessage.get().getMessage("dialogstoreconfig.cachepath"));
	/**
	 * "缓存路径"文本框
	 */
	private JTextField jTFCachePath = new JTextField();
	/**
	 * "选择缓存路径"按钮
	 */
	private JButton jBCachePath = new JButton(
			IdeCommonMessage.get().getMessage("dialogoptions.select"));
	/**
	 * "最小可用空间"标签
	 */
	private JLabel jLMinFreeSpace = new JLabel(
			IdeCloudMessage.get().getMessage("dialogstoreconfig.minfreespace"));
	/**
	 * "最小可用空间"文本框
	 */
	private JTextField jTFMinFreeSpace = new JTextField();
	/**
	 * "BlockBuffer大小"标签
	 */
	private JLabel jLBlockBufferSize = new JLabel(
			IdeCloudMessage.get().getMessage("dialogstoreconfig.blockbuffersize"));
	/**
	 * "BlockBuffer大小"文本框
	 */
	private JTextField jTFBlockBufferSize = new JTextField();
	/**
	 * "开启缓存"复选框
	 */
	private JCheckBox jCBCacheEnabled = new JCheckBox(
			IdeCloudMessage.get().getMessage("dialogstoreoption.cacheenabled"));

}
