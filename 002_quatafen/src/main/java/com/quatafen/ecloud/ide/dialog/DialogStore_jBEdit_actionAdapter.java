package com.quatafen.ecloud.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the edit button's action events to DialogStore.jBEdit_actionPerformed.
 */
class DialogStore_jBEdit_actionAdapter implements ActionListener {
	DialogStore adaptee;

	DialogStore_jBEdit_actionAdapter(DialogStore adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBEdit_actionPerformed(e);
	}
}
