package com.quatafen.ecloud.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the close button's action events to DialogStore.jBClose_actionPerformed.
 */
class DialogStore_jBClose_actionAdapter implements ActionListener {
	DialogStore adaptee;

	DialogStore_jBClose_actionAdapter(DialogStore adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBClose_actionPerformed(e);
	}
}
