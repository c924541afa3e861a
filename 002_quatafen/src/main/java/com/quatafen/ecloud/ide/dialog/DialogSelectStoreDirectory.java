/*
 * Dialog of 400 by 300 that places a PanelSelectStoreFile in its centre and hands the chosen
 * directory straight through to it in both directions. isDir is passed to the panel when the UI is
 * built, and any failure while building is shown with the given icon.
 */
package com.quatafen.ecloud.ide.dialog;

import com.quatafen.ecloud.ide.base.PanelSelectStoreFile;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.dialog.RQDialog;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;

public class DialogSelectStoreDirectory extends RQDialog {
	private static final long serialVersionUID = 1L;

	private PanelSelectStoreFile panelSelect = null;
	private boolean isDir;

	public DialogSelectStoreDirectory(String str, boolean isDir, ImageIcon img) {
		super(str, 400, 300);
		this.isDir = isDir;
		try {
			initUI();
		} catch (Exception ex) {
			GM.showException(this, ex, true, img);
		}
	}

	public void setSelectedDir(String filePath) {
		panelSelect.setSelectedDir(filePath);
	}

	public String getSelectedDir() {// 目录
		return panelSelect.getSelectedDir();
	}

	private void initUI() {
		panelSelect = new PanelSelectStoreFile(this, isDir);
		panelCenter.add(panelSelect, BorderLayout.CENTER);
	}

}
