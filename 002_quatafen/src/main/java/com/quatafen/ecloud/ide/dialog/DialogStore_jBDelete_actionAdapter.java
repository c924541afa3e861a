package com.quatafen.ecloud.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the delete button's action events to DialogStore.jBDelete_actionPerformed.
 */
class DialogStore_jBDelete_actionAdapter implements ActionListener {
	DialogStore adaptee;

	DialogStore_jBDelete_actionAdapter(DialogStore adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBDelete_actionPerformed(e);
	}
}
