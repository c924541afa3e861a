/*
 * Dialog for managing remote store connections: a list backed by StoreListModel, buttons to
 * connect, disconnect, create, delete and edit entries, and a combo box naming the default store.
 * Each create, delete and edit updates both the list model and RemoteStoreManager, then rebuilds
 * the combo box from the manager. Closing the window, by button or title bar, applies the combo
 * box choice as the manager's default and saves the manager to GV.config. Constructors call init,
 * which must create the model and list before initUI lays them out.
 */
package com.quatafen.ecloud.ide.dialog;

import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.ide.base.ListStore;
import com.quatafen.ecloud.ide.base.StoreListModel;
import com.quatafen.ecloud.resources.IdeCloudMessage;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class DialogStore extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Both constructors make the dialog modal with an empty title; resetLangText sets the real
	 * title during init.
	 */
	public DialogStore(JFrame f, ImageIcon img) {
		super(f, "", true);
		this.imageIcon = img;
		init();
	}

	public DialogStore(JDialog d, ImageIcon img) {
		super(d, "", true);
		this.imageIcon = img;
		init();
	}

	/**
	 * Replaces the hard-coded button texts set in initUI with localized ones, so it has to run
	 * after initUI.
	 */
	private void resetLangText() {
		this.setTitle(IdeCloudMessage.get().getMessage("dialogstore.title"));
		jBNew.setText(mm.getMessage("button.new"));
		jBDelete.setText(mm.getMessage("button.delete"));
		jBConnect.setText(mm.getMessage("button.connect"));
		jBDisconnect.setText(mm.getMessage("button.disconnect"));
		jBClose.setText(mm.getMessage("button.close"));
		jBEdit.setText(mm.getMessage("button.edit"));
	}

	private void initUI() throws Exception {
		JPanel panel1 = new JPanel(new BorderLayout());

		jBNew.setMnemonic('N');
		jBNew.setText("\u65b0\u5efa(N)");
		jBNew.addActionListener(new DialogStore_jBNew_actionAdapter(this));
		jBDelete.setMnemonic('D');
		jBDelete.setText("\u5220\u9664(D)");
		jBDelete.addActionListener(new DialogStore_jBDelete_actionAdapter(this));
		JPanel jPanel1 = new JPanel(new VFlowLayout());
		jBConnect.setMnemonic('O');
		jBConnect.setText("\u8fde\u63a5(O)");
		jBConnect.addActionListener(new DialogStore_jBConnect_actionAdapter(
				this));
		jBDisconnect.setMnemonic('K');
		jBDisconnect.setText("\u65ad\u5f00(K)");
		jBDisconnect
				.addActionListener(new DialogStore_jBDisconnect_actionAdapter(
						this));
		JLabel jLabel1 = new JLabel();
		jLabel1.setText(" ");
		jBClose.setMnemonic('C');
		jBClose.setText("\u5173\u95ed(C)");
		jBClose.addActionListener(new DialogStore_jBClose_actionAdapter(this));
		jBEdit.setVerifyInputWhenFocusTarget(true);
		jBEdit.setMnemonic('E');
		jBEdit.setText("\u7f16\u8f91(E)");
		jBEdit.addActionListener(new DialogStore_jBEdit_actionAdapter(this));
		// The close box does nothing on its own; the window adapter routes it to closeWindow so
		// the default store is still saved.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new DialogStore_this_windowAdapter(this));
		getContentPane().add(panel1);
		JPanel panelCenter = new JPanel();
		panel1.add(panelCenter, BorderLayout.CENTER);
		panel1.add(jPanel1, BorderLayout.EAST);
		panelCenter.setLayout(new BorderLayout());
		panelCenter.add(new JScrollPane(jLStore), BorderLayout.CENTER);
		JPanel jPSouth = new JPanel(new GridBagLayout());
		jPSouth.add(jLDefault, GM.getGBC(0, 0));
		jPSouth.add(jCBDefault, GM.getGBC(0, 1, true));
		panelCenter.add(jPSouth, BorderLayout.SOUTH);
		jPanel1.add(jBConnect, null);
		jPanel1.add(jBDisconnect, null);
		jPanel1.add(jBNew, null);
		jPanel1.add(jBDelete, null);
		jPanel1.add(jBEdit, null);
		jPanel1.add(jLabel1, null);
		jPanel1.add(jBClose, null);

		// A double click on an entry acts like pressing Edit, including Edit's selection check.
		jLStore.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					jBEdit.doClick();
				}
			}
		});
		// JList ignores an index beyond the model size, so an empty store list starts with nothing
		// selected.
		jLStore.setSelectedIndex(0);
		jLStore.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);

		resetDefaultList();
		RemoteStore d = RemoteStoreManager.instance().getDefault();
		if (d != null) {
			// Selected once the list holds the store names; a name not among them selects nothing.
			jCBDefault.setSelectedItem(d.getName());
		}
	}

	/**
	 * Rebuilds the default-store choices from RemoteStoreManager rather than from the list model.
	 * It restores the previous choice only when that name is still present: with stores A and B
	 * and A chosen, deleting B leaves A selected.
	 */
	private void resetDefaultList() {
		Object oldName = jCBDefault.getSelectedItem();
		Vector<String> names = new Vector<String>();
		// A single-space entry heads the list as the choice for no default store.
		names.add(" ");
		List<RemoteStore> list = RemoteStoreManager.instance().getAll();
		for (RemoteStore rs : list) {
			names.add(rs.getName());
		}
		jCBDefault.setListData(names);
		if (oldName != null && names.contains(oldName)) {
			jCBDefault.setSelectedItem(oldName);
		}
	}

	/**
	 * The new name must differ from every name already listed. On OK the store is appended and
	 * selected, registered with the manager, and offered as a default.
	 */
	void jBNew_actionPerformed(ActionEvent e) {
		Vector<String> existNames = storeModel.listNames();
		DialogStoreOption dso = new DialogStoreOption(this, imageIcon,
				existNames);
		dso.setVisible(true);
		if (dso.getOption() == JOptionPane.OK_OPTION) {
			RemoteStore store = dso.getStoreConfig();
			storeModel.addElement(store);
			jLStore.setSelectedIndex(storeModel.getSize() - 1);
			RemoteStoreManager.instance().addRemoteStore(store);
			resetDefaultList();
		}
	}

	/**
	 * Nothing happens without a valid selection. The store leaves the model and the manager only
	 * when the user picks the delete option.
	 */
	void jBDelete_actionPerformed(ActionEvent e) {
		int index = jLStore.getSelectedIndex();
		int size = storeModel.getSize();
		if (!(index > -1 && index < size)) {
			return;
		}
		RemoteStore store = (RemoteStore) storeModel.getStoreConfig(index);
		Object[] options = { mm.getMessage("public.delete"),
				mm.getMessage("public.cancel") };
		int option = GM.optionDialog(this, IdeCloudMessage.get()
				.getMessage("dialogstore.querydelstore", store.getName()),
				mm.getMessage("public.note"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, options);

		if (option == JOptionPane.YES_OPTION) {
			storeModel.removeElementAt(index);
			if (index > -1 && index < size) {
				jLStore.setSelectedIndex(index);
			}
			RemoteStoreManager.instance().removeRemoteStore(store);
			resetDefaultList();
		}
	}

	/**
	 * Connecting shows the wait cursor; the finally block restores it and repaints even if connect
	 * throws.
	 */
	void jBConnect_actionPerformed(ActionEvent e) {
		int index = jLStore.getSelectedIndex();
		int size = storeModel.getSize();
		if (!(index > -1 && index < size)) {
			return;
		}
		RemoteStore store = (RemoteStore) storeModel.getStoreConfig(index);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			store.connect();

			// 该连接成为默认连接
			Object defaultName = jCBDefault.getSelectedItem();
			// Only an empty choice is filled: when the current item fails
			// StringUtils.isValidString the connected store is chosen, and an existing choice is
			// kept.
			if (!StringUtils.isValidString(defaultName)) {
				jCBDefault.setSelectedItem(store.getName());
			}
		} catch (Throwable x) {
			GM.showException(this, x);
		} finally {
			repaint();
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Closes the selected store's connection. An invalid selection returns quietly, and errors are
	 * shown rather than thrown.
	 */
	void jBDisconnect_actionPerformed(ActionEvent e) {
		try {
			int index = jLStore.getSelectedIndex();
			int size = storeModel.getSize();
			if (!(index > -1 && index < size)) {
				return;
			}
			RemoteStore store = (RemoteStore) storeModel.getStoreConfig(index);
			store.close();
			repaint();
		} catch (Exception x) {
			GM.showException(this, x);
		}
	}

	void jBClose_actionPerformed(ActionEvent e) {
		closeWindow();
	}

	void jBEdit_actionPerformed(ActionEvent e) {
		int index = jLStore.getSelectedIndex();
		int size = storeModel.getSize();
		if (!(index > -1 && index < size)) {
			return;
		}
		RemoteStore store = (RemoteStore) storeModel.getStoreConfig(index);
		// 编辑时不能和其他已存在的名称相同
		Vector<String> existNames = storeModel.listNames();
		// The edited store's own name is dropped from the list, so keeping that name unchanged
		// still passes the name check.
		existNames.remove(store.getName());
		DialogStoreOption dso = new DialogStoreOption(this, imageIcon,
				existNames);
		dso.setStoreConfig(store);
		dso.setVisible(true);
		if (dso.getOption() == JOptionPane.OK_OPTION) {
			store = dso.getStoreConfig();
			// The edited object replaces the entry at the same index in both the model and the
			// manager, which relies on both keeping stores in the same order.
			storeModel.setElementAt(store, index);
			RemoteStoreManager.instance().setRemoteStore(index, store);
			resetDefaultList();
		}
	}

	void this_windowClosing(WindowEvent e) {
		closeWindow();
	}

	/**
	 * The dialog is disposed first. The default is then matched by exact, case-sensitive name
	 * against the manager's stores, and a name matching none leaves the previous default
	 * unchanged. A blank choice clears the default, and the manager is saved either way. Failures
	 * are only logged, since the dialog is already gone.
	 */
	private void closeWindow() {
		GM.setWindowDimension(this);
		dispose();
		try {
			Object defaultName = jCBDefault.getSelectedItem();
			if (StringUtils.isValidString(defaultName)) {
				List<RemoteStore> list = RemoteStoreManager.instance().getAll();
				for (RemoteStore rs : list) {
					if (defaultName.equals(rs.getName())) {
						RemoteStoreManager.instance().setDefault(rs);
						break;
					}
				}
			} else {
				RemoteStoreManager.instance().setDefault(null);
			}

			RemoteStoreManager.instance().save(GV.config);
		} catch (Throwable t) {
			Logger.error(t);
		}
	}

	/**
	 * Creates the model and list before initUI adds them to the layout, then sets localized texts
	 * and hands Connect and Close to GM.setDialogDefaultButton.
	 */
	public void init() {
		try {
			storeModel = new StoreListModel();
			jLStore = new ListStore(this, storeModel);
			initUI();
			resetDefaultList();
			resetLangText();
			this.setSize(400, 300);
			GM.setDialogDefaultButton(this, jBConnect, jBClose);
			this.setResizable(true);
		} catch (Exception ex) {
			GM.showException(this, ex);
		}
	}

	/**
	 * Field initializers run before the constructor body, so these buttons, labels and the combo
	 * box already exist when init is called.
	 */
	private MessageManager mm = IdeCommonMessage.get();
	private JButton jBNew = new JButton();
	private JButton jBDelete = new JButton();
	private JButton jBConnect = new JButton();
	private JButton jBDisconnect = new JButton();
	private JButton jBClose = new JButton();
	private JButton jBEdit = new JButton();
	private StoreListModel storeModel;
	private ListStore jLStore;
	private ImageIcon imageIcon;
	private javax.swing.JLabel jLDefault = new JLabel(IdeCloudMessage.get()
			.getMessage("dialogstore.default"));
	private JComboBoxEx jCBDefault = new JComboBoxEx();
}

/**
 * Each adapter below forwards one event to the matching package-private handler on the dialog.
 */
class DialogStore_jBDelete_actionAdapter implements
		java.awt.event.ActionListener {
	DialogStore adaptee;

	DialogStore_jBDelete_actionAdapter(DialogStore adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBDelete_actionPerformed(e);
	}
}

class DialogStore_jBConnect_actionAdapter implements
		java.awt.event.ActionListener {
	DialogStore adaptee;

	DialogStore_jBConnect_actionAdapter(DialogStore adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBConnect_actionPerformed(e);
	}
}

class DialogStore_jBDisconnect_actionAdapter implements
		java.awt.event.ActionListener {
	DialogStore adaptee;

	DialogStore_jBDisconnect_actionAdapter(DialogStore adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBDisconnect_actionPerformed(e);
	}
}

class DialogStore_jBClose_actionAdapter implements
		java.awt.event.ActionListener {
	DialogStore adaptee;

	DialogStore_jBClose_actionAdapter(DialogStore adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBClose_actionPerformed(e);
	}
}

class DialogStore_jBEdit_actionAdapter implements
		java.awt.event.ActionListener {
	DialogStore adaptee;

	DialogStore_jBEdit_actionAdapter(DialogStore adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBEdit_actionPerformed(e);
	}
}

class DialogStore_this_windowAdapter extends java.awt.event.WindowAdapter {
	DialogStore adaptee;

	DialogStore_this_windowAdapter(DialogStore adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}

class DialogStore_jBNew_actionAdapter implements java.awt.event.ActionListener {
	DialogStore adaptee;

	DialogStore_jBNew_actionAdapter(DialogStore adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBNew_actionPerformed(e);
	}
}
