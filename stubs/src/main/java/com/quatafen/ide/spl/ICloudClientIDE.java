// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.spl;

import java.awt.Component;
import java.io.File;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * A cloud client with IDE dialogs: the transfers shown in a progress dialog over the parent window.
 */
public interface ICloudClientIDE extends ICloudClient {
	void setImageIcon(ImageIcon imageIcon);

	Boolean selectVM();

	void dialogDownloadFile(Component parent, String cloudFilePath, File localFile, byte area);

	void dialogDownloadDir(Component parent, String cloudDirPath, File localDir, boolean containsSubDir, int option,
			byte area);

	int dialogResumableUpload(Component parent, String[] fileNames, File[] localFiles, boolean isCover, byte area);

	void dialogUploadExtLibs(Component parent, String extLibsPath, List<String> extLibs, File tmpDir)
			throws Exception;

	void dialogUpgradeSystem(Component parent, File[] libs, File tmpDir) throws Exception;

	void dialogUploadDriver(Component parent, File[] libs, File tmpDir) throws Exception;
}
