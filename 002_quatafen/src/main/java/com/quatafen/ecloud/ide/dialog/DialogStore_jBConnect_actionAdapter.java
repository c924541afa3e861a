package com.quatafen.ecloud.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the connect button's action events to DialogStore.jBConnect_actionPerformed.
 */
class DialogStore_jBConnect_actionAdapter implements ActionListener {
	DialogStore adaptee;

	DialogStore_jBConnect_actionAdapter(DialogStore adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBConnect_actionPerformed(e);
	}
}
