package com.quatafen.ecloud.ide.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Forwards only window-closing events to DialogStore.this_windowClosing.
 */
class DialogStore_this_windowAdapter extends WindowAdapter {
	DialogStore adaptee;

	DialogStore_this_windowAdapter(DialogStore adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
