// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.spl;

import java.awt.Component;
import java.io.File;
import java.util.List;

/**
 * A cloud client with IDE dialogs.
 */
public interface ICloudClientIDE extends ICloudClient {
	void dialogUploadExtLibs(Component parent, String extLibsPath, List<String> extLibs, File tmpDir)
			throws Exception;
}
