// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.common;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import com.quatafen.common.Logger;
import com.quatafen.dm.Env;
import com.quatafen.dm.ParamList;

/**
 * IDE utilities: layout constraints, message boxes, small file helpers.
 */
public class GM {

	/**
	 * Constraints for a cell of a GridBagLayout: row, column, no fill.
	 */
	public static GridBagConstraints getGBC(int row, int col) {
		return getGBC(row, col, false, false);
	}

	/**
	 * Constraints for a cell of a GridBagLayout; hFill makes the cell take the spare width.
	 */
	public static GridBagConstraints getGBC(int row, int col, boolean hFill) {
		return getGBC(row, col, hFill, false);
	}

	/**
	 * Constraints for a cell of a GridBagLayout; hFill and vFill make the cell take the spare
	 * width and height.
	 */
	public static GridBagConstraints getGBC(int row, int col, boolean hFill, boolean vFill) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = row;
		gbc.gridx = col;
		gbc.insets = new Insets(3, 3, 3, 3);
		gbc.anchor = GridBagConstraints.WEST;
		if (hFill && vFill) {
			gbc.fill = GridBagConstraints.BOTH;
		} else if (hFill) {
			gbc.fill = GridBagConstraints.HORIZONTAL;
		} else if (vFill) {
			gbc.fill = GridBagConstraints.VERTICAL;
		} else {
			gbc.fill = GridBagConstraints.NONE;
		}
		gbc.weightx = hFill ? 1.0 : 0.0;
		gbc.weighty = vFill ? 1.0 : 0.0;
		return gbc;
	}

	public static void showException(Component parent, Object msg) {
		showException(parent, msg, true, null, null);
	}

	public static void showException(Component parent, Object msg, boolean isSimple, ImageIcon logo) {
		showException(parent, msg, isSimple, logo, null);
	}

	/**
	 * Prints the exception (or message) and, with a display, shows it in a message box.
	 */
	public static void showException(Component parent, Object msg, boolean isSimple, ImageIcon logo,
			String title) {
		String text;
		if (msg instanceof Throwable) {
			Throwable t = (Throwable) msg;
			Logger.error(t);
			text = getMessageText(t);
		} else {
			text = msg == null ? "" : msg.toString();
			Logger.error(text);
		}
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		JOptionPane.showMessageDialog(parent, text, title == null ? "Error" : title,
				JOptionPane.ERROR_MESSAGE, logo);
	}

	/**
	 * The first non-empty message on the cause chain, else the exception's text.
	 */
	private static String getMessageText(Throwable t) {
		Throwable c = t;
		while (c != null) {
			String m = c.getMessage();
			if (m != null && m.trim().length() > 0) {
				return m;
			}
			if (c.getCause() == c) {
				break;
			}
			c = c.getCause();
		}
		return t.toString();
	}

	public static void messageDialog(Component parent, String message) {
		if (GraphicsEnvironment.isHeadless()) {
			Logger.info(message);
			return;
		}
		JOptionPane.showMessageDialog(parent, message);
	}

	/**
	 * Shows an option box; returns the index of the chosen option, or CLOSED_OPTION.
	 */
	public static int optionDialog(Component parent, String message, String title, int optionType,
			int messageType, Object[] options) {
		return JOptionPane.showOptionDialog(parent, message, title, optionType, messageType, null,
				options, options == null || options.length == 0 ? null : options[0]);
	}

	/**
	 * Lets the user choose a directory, starting from startDir. Returns its path, or null when
	 * cancelled.
	 */
	public static String dialogSelectDirectory(Component parent, String startDir) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (startDir != null && startDir.trim().length() > 0) {
			chooser.setCurrentDirectory(new File(startDir));
		}
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File dir = chooser.getSelectedFile();
		if (dir == null) {
			return null;
		}
		GV.lastDirectory = dir.getAbsolutePath();
		return dir.getAbsolutePath();
	}

	/**
	 * Enter clicks okButton and Escape clicks cancelButton.
	 */
	public static void setDialogDefaultButton(JDialog dialog, JButton okButton, final JButton cancelButton) {
		if (okButton != null) {
			dialog.getRootPane().setDefaultButton(okButton);
		}
		if (cancelButton != null) {
			String key = "dialog.cancel";
			dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
					.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key);
			dialog.getRootPane().getActionMap().put(key, new AbstractAction() {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					cancelButton.doClick();
				}
			});
		}
	}

	/**
	 * The IDE keeps window sizes between sessions; the stand-in keeps none.
	 */
	public static void setWindowDimension(JDialog dialog) {
	}

	/**
	 * Opens the address in the system browser.
	 */
	public static void browse(String url) throws Exception {
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			throw new UnsupportedOperationException("No browser to open " + url);
		}
		Desktop.getDesktop().browse(new URI(url));
	}

	/**
	 * Deletes a file, or a directory with all its content. Null is ignored.
	 */
	public static boolean deleteFile(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		if (file.isDirectory()) {
			File[] subs = file.listFiles();
			if (subs != null) {
				for (File sub : subs) {
					deleteFile(sub);
				}
			}
		}
		return file.delete();
	}

	public static byte[] inputStream2Bytes(InputStream is) throws IOException {
		return is.readAllBytes();
	}

	/**
	 * Clears the global variables of the environment (the parameters of Env).
	 */
	public static void doResetGlobalEnv() {
		ParamList pl = Env.getParamList();
		if (pl != null) {
			pl.clear();
		}
	}
}
