// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.spl.dialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import com.quatafen.common.Logger;
import com.quatafen.ide.spl.IMessageHandler;
import com.quatafen.ide.spl.resources.IdeSplMessage;

/**
 * A modal progress dialog for a download (type 0) or an upload (type 1). Once the dialog is
 * shown, execute() runs on its own thread while a timer shows getPercent() and output() adds
 * lines to the dialog; the dialog closes itself when execute() returns.
 */
public abstract class DialogDownload extends JDialog implements IMessageHandler {
	private static final long serialVersionUID = 1L;

	private final JProgressBar progressBar = new JProgressBar(0, 100);
	private final JTextArea textArea = new JTextArea(6, 40);
	private Timer progressTimer;
	private boolean started = false;

	public DialogDownload(Dialog owner, byte type) {
		super(owner, true);
		initDialog(type);
	}

	public DialogDownload(JFrame owner, byte type) {
		super(owner, true);
		initDialog(type);
	}

	/**
	 * Does the transfer; runs on a worker thread.
	 */
	public abstract void execute() throws Exception;

	/**
	 * The finished share of the transfer, 0 to 100.
	 */
	public abstract int getPercent();

	public void output(final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				textArea.append(message);
				textArea.append("\n");
			}
		});
	}

	private void initDialog(byte type) {
		setTitle(IdeSplMessage.get().getMessage(type == 1 ? "dialogdownload.uploadtitle"
				: "dialogdownload.downloadtitle"));
		progressBar.setStringPainted(true);
		textArea.setEditable(false);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(progressBar, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
		// the transfer cannot be interrupted: the dialog closes when it ends
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				startWork();
			}
		});
		pack();
		setLocationRelativeTo(getOwner());
	}

	private synchronized void startWork() {
		if (started) {
			return;
		}
		started = true;
		progressTimer = new Timer(200, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showPercent();
			}
		});
		progressTimer.start();
		Thread worker = new Thread(new Runnable() {
			public void run() {
				try {
					execute();
				} catch (Throwable t) {
					Logger.error(t);
				} finally {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							progressTimer.stop();
							showPercent();
							dispose();
						}
					});
				}
			}
		}, "DialogDownload");
		worker.setDaemon(true);
		worker.start();
	}

	private void showPercent() {
		int p;
		try {
			p = getPercent();
		} catch (Throwable t) {
			return;
		}
		progressBar.setValue(Math.max(0, Math.min(100, p)));
	}
}
