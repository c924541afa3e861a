package com.quatafen.ecloud.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the new button's action events to DialogStore.jBNew_actionPerformed.
 */
class DialogStore_jBNew_actionAdapter implements ActionListener {
	DialogStore adaptee;

	DialogStore_jBNew_actionAdapter(DialogStore adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBNew_actionPerformed(e);
	}
}
