// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.spl.base;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

import com.quatafen.ide.custom.FileInfo;

/**
 * A node of a file tree: a directory or a file, with a title, a load and expand state, and an
 * optional check box (state 0 unchecked, 1 checked, 2 partly checked).
 */
public class FileTreeNodeEE extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 1L;

	protected boolean isDir = false;
	private String title;
	private boolean checkNode = false;
	/**
	 * Kept for the IDE's tree; the stand-in tree does not read it back.
	 */
	private boolean expanded = false;
	private boolean loaded = false;
	private byte selectedState = 0;

	public FileTreeNodeEE(Object data, byte leafType) {
		super(data);
	}

	/**
	 * The icon that the renderer shows; subclasses choose it.
	 */
	public ImageIcon getDispIcon() {
		return null;
	}

	/**
	 * The file name of a FileInfo node, else the title.
	 */
	public String getName() {
		Object data = getUserObject();
		if (data instanceof FileInfo) {
			return ((FileInfo) data).getFilename();
		}
		return getTitle();
	}

	public String getTitle() {
		if (title != null) {
			return title;
		}
		Object data = getUserObject();
		return data == null ? null : data.toString();
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isDir() {
		return isDir;
	}

	public void setDir(boolean isDir) {
		this.isDir = isDir;
	}

	/**
	 * A directory can always be expanded, even before its children are loaded.
	 */
	public boolean isLeaf() {
		return !isDir && getChildCount() == 0;
	}

	public boolean isCheckNode() {
		return checkNode;
	}

	public void setCheckNode(boolean checkNode) {
		this.checkNode = checkNode;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public byte getSelectedState() {
		return selectedState;
	}

	public void setSelectedState(byte selectedState) {
		this.selectedState = selectedState;
	}

	public String toString() {
		String t = getTitle();
		return t == null ? "" : t;
	}
}
