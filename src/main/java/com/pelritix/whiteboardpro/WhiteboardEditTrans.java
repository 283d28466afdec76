/*
 * Binds the shared tabbed editor to the transparent-window text and marker fragments and dialogs,
 * routing menu, settings and archive calls to the fragment on the current tab.
 */
package com.pelritix.whiteboardpro;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The tabbed editor over a transparent window (editing on the home screen), with
 * WhiteboardTextFragmentTrans and WhiteboardPaintFragmentTrans.
 */
public class WhiteboardEditTrans extends WhiteboardEditBase {

	public WhiteboardEditTrans() {
		// False leaves the tab content unpainted, so the window behind it shows through.
		super(WhiteboardTextFragmentTrans.class, WhiteboardPaintFragmentTrans.class, false);
	}

	DialogFragment newDialog(int code, Bundle bundle) {
		// Negative codes pick the alert dialogs, and the rest pick the plain ones.
		if (code < 0)
			return NewAlertDialogTrans.newDialog(code, bundle);
		return NewDialogTrans.newDialog(code, bundle);
	}

	void onMenuSelected(int id) {
		// Any tab other than 0 is sent to the marker fragment.
		if (mTabHost.getCurrentTab() == 0)
			getWTF().onMenuSelected(id);
		else
			getWMF().onMenuSelected(id);
	}

	void updateConfig() {
		switch (mTabHost.getCurrentTab()) {
		case 0: getWTF().updateConfig(); break;
		case 1: getWMF().updateConfig(); break;
		case 2: getWAF().updateConfig(); break;
		default: getWPF().updateConfig();
		}
	}

	void updateArchive() {
		if (mTabHost.getCurrentTab() == 0)
			getWTF().updateArchive();
		else if (mTabHost.getCurrentTab() == 1)
			getWMF().updateArchive();
	}

	void setupTextToolbar() {
		// Unlike in the opaque editor, the cut/copy/paste button stays hidden, as setupToolbar
		// leaves it.
		setupToolbar(true, getWTF().getTextCount(), getWTF().getNote() == null);
	}

	void setupMarkerToolbar() {
		setupToolbar(false, getWMF().getMarkerCount(), false);
	}

	WhiteboardTextFragmentTrans getWTF() {
		return (WhiteboardTextFragmentTrans) getSupportFragmentManager().findFragmentByTag(TABS[0]);
	}

	WhiteboardPaintFragmentTrans getWMF() {
		return (WhiteboardPaintFragmentTrans) getSupportFragmentManager().findFragmentByTag(TABS[1]);
	}
}
