package com.quatafen.ecloud.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the disconnect button's action events to DialogStore.jBDisconnect_actionPerformed.
 */
class DialogStore_jBDisconnect_actionAdapter implements ActionListener {
	DialogStore adaptee;

	DialogStore_jBDisconnect_actionAdapter(DialogStore adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBDisconnect_actionPerformed(e);
	}
}
