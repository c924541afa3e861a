// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.common.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.resources.IdeCommonMessage;

/**
 * A modal dialog with a center panel and OK / Cancel buttons. OK closes the dialog only when
 * okAction returns true; getOption tells which button closed it.
 */
public class RQDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * The panel that subclasses fill.
	 */
	protected JPanel panelCenter = new JPanel(new BorderLayout());

	protected JButton jBOK = new JButton();
	protected JButton jBCancel = new JButton();

	private int option = JOptionPane.CANCEL_OPTION;

	public RQDialog(String title, int width, int height) {
		super((Frame) null, title, true);
		init(width, height);
	}

	public RQDialog(JDialog parent, String title, int width, int height) {
		super(parent, title, true);
		init(width, height);
	}

	private void init(int width, int height) {
		jBOK.setText(IdeCommonMessage.get().getMessage("button.ok"));
		jBCancel.setText(IdeCommonMessage.get().getMessage("button.cancel"));
		jBOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (okAction(e)) {
					option = JOptionPane.OK_OPTION;
					dispose();
				}
			}
		});
		jBCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelAction(e);
			}
		});
		JPanel panelSouth = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panelSouth.add(jBOK);
		panelSouth.add(jBCancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelSouth, BorderLayout.SOUTH);
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancelAction(null);
			}
		});
		GM.setDialogDefaultButton(this, jBOK, jBCancel);
		setSize(width, height);
		setResizable(true);
		setLocationRelativeTo(getOwner());
	}

	/**
	 * Called by OK; returning false keeps the dialog open.
	 */
	protected boolean okAction(ActionEvent e) {
		return true;
	}

	/**
	 * Called by Cancel and the window's close box.
	 */
	protected void cancelAction(ActionEvent e) {
		option = JOptionPane.CANCEL_OPTION;
		dispose();
	}

	/**
	 * JOptionPane.OK_OPTION when closed by OK, else JOptionPane.CANCEL_OPTION.
	 */
	public int getOption() {
		return option;
	}
}
