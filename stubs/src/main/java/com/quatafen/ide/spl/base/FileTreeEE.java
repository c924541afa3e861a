// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.spl.base;

import javax.swing.JTree;

/**
 * The IDE's file tree. Only the names of the two area folders are used by the built files.
 */
public class FileTreeEE extends JTree {
	private static final long serialVersionUID = 1L;

	/**
	 * Local folder that receives the store area.
	 */
	public static final String STORE_DIR = "store";

	/**
	 * Local folder that receives the main area.
	 */
	public static final String MAIN_DIR = "main";
}
