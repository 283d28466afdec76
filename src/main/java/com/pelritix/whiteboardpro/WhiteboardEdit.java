/*
 * Binds the shared tabbed editor to the opaque text and marker fragments and dialogs, sending
 * menu, settings and archive calls to the fragment on the current tab.
 */
package com.pelritix.whiteboardpro;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The tabbed editor on an opaque board, with WhiteboardTextFragment and WhiteboardPaintFragment.
 */
public class WhiteboardEdit extends WhiteboardEditBase {

	public WhiteboardEdit() {
		// True makes the base paint the tab content area in the board colour.
		super(WhiteboardTextFragment.class, WhiteboardPaintFragment.class, true);
	}

	DialogFragment newDialog(int code, Bundle bundle) {
		if (code < 0)
			return NewAlertDialog.newDialog(code, bundle);
		return NewDialog.newDialog(code, bundle);
	}

	void onMenuSelected(int id) {
		// Tab 0 goes to the text fragment, and any other tab goes to the marker fragment.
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
		// Tab 3, the photo tab, falls through to the default case.
		default: getWPF().updateConfig();
		}
	}

	/**
	 * Only the text and marker tabs reload after an archive load.
	 */
	void updateArchive() {
		if (mTabHost.getCurrentTab() == 0)
			getWTF().updateArchive();
		else if (mTabHost.getCurrentTab() == 1)
			getWMF().updateArchive();
	}

	/**
	 * toolbar_width switches the cut/copy/paste mode of a checklist.
	 */
	void setupTextToolbar() {
		WhiteboardTextFragment wtf = getWTF();
		setupToolbar(true, wtf.getTextCount(), wtf.getNote() == null);
		// Shown after setupToolbar has hidden it, and only for a checklist that has items.
		show(R.id.toolbar_width, wtf.getTextCount() > 0 && wtf.getNote() == null);
	}

	void setupMarkerToolbar() {
		setupToolbar(false, getWMF().getMarkerCount(), false);
	}

	void setCCP(boolean active) {
		highlight(findViewById(R.id.toolbar_width), active);
	}

	WhiteboardTextFragment getWTF() {
		return (WhiteboardTextFragment) getSupportFragmentManager().findFragmentByTag(TABS[0]);
	}

	WhiteboardPaintFragment getWMF() {
		return (WhiteboardPaintFragment) getSupportFragmentManager().findFragmentByTag(TABS[1]);
	}
}
