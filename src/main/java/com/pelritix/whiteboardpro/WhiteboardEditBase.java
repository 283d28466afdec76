package com.pelritix.whiteboardpro;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.WhiteboardPolicy;
import com.pelritix.whiteboardpro.classic.WhiteboardTextClassicTrans;
import com.pelritix.whiteboardpro.settings.Configure;
import com.pelritix.whiteboardpro.settings.SettingsOtherFrag;

/**
 * The tabbed editor that WhiteboardEdit and WhiteboardEditTrans share: tabs Text, Marker, Audio
 * and Photo in realtabcontent, the nav bar, the toolbar, the extras menu and the fullscreen toggle.
 * Each subclass brings its own text and marker fragments and dialogs.
 */
public abstract class WhiteboardEditBase extends FragmentActivity implements View.OnClickListener,
		TabHost.OnTabChangeListener, TabHost.TabContentFactory {

	static final String[] TABS = { "text", "marker", "audio", "photo" };
	static final String[] TAB_LETTERS = { "T", "M", "A", "P" }; // of the hidden tabs and orientation locks
	static final int CONFIG_REQUEST_CODE = 500;
	static final int ARCHIVE_REQUEST_CODE = 1236;
	static final int LINK_REQUEST_CODE = 1237;

	TabHost mTabHost;
	boolean TAB_CHANGE = false; // true while the tabs are being switched
	private volatile byte[] markerBlob; // unsaved drawing handed over by the marker tab
	private volatile int markerOrientation;
	Thread markerHandoff; // the marker tab's thread that hands the drawing over

	private final Class<?>[] tabClasses;
	private final boolean opaque;
	private SharedPreferences settings;
	private WhiteboardDb db;
	private int wid, wsize, wid_use, link_wid, link_wsize, boardColor, transparentEdit, globalBackground, globalHide;
	private int statusBar, fullscreenToggle;
	private String hiddenTabs, orientationLock;
	private boolean globalEditActive, ERROR = false;
	private LicenseChecker mChecker;
	private View extraMenu;
	private View[] nav;
	private TextView name;

	WhiteboardEditBase(Class<?> text, Class<?> marker, boolean opaque) {
		tabClasses = new Class<?>[] { text, marker, WhiteboardRecordFragment.class, WhiteboardPhotoFragment.class };
		this.opaque = opaque;
	}

	abstract DialogFragment newDialog(int code, Bundle bundle);

	abstract void onMenuSelected(int id);

	abstract void updateConfig();

	abstract void updateArchive();

	abstract void setupTextToolbar();

	abstract void setupMarkerToolbar();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		wsize = extras.getInt("com.pelritix.whiteboardpro.wsize");
		boolean launching = extras.getBoolean("com.pelritix.whiteboardpro.launching", false);
		globalEditActive = extras.getBoolean("com.pelritix.whiteboardpro.globalEdit", false);
		settings = getSharedPreferences("WhiteboardPro", 0);

		db = new WhiteboardDb(this);
		db.open();
		Cursor c = db.fetchNote(wid);
		c.moveToFirst();
		if (c.getCount() == 0) {
			c.close();
			db.close();
			Toast.makeText(this, "Error E1 - Email developer if continues", Toast.LENGTH_LONG).show();
			ERROR = true;
			finish();
			return;
		}
		boardColor = c.getInt(c.getColumnIndexOrThrow("bColor"));
		transparentEdit = c.getInt(c.getColumnIndexOrThrow("homeScreenEdit"));
		globalBackground = c.getInt(c.getColumnIndexOrThrow("globalEditBackground"));
		globalHide = c.getInt(c.getColumnIndexOrThrow("globalHideIcon"));
		readEditSettings(c);
		c.close();
		db.close();

		// Editing on the home screen hides the widget until the board is closed.
		if (launching && transparentEdit == 1)
			WhiteboardUtils.hideWidget(this, wid, wsize);

		// Same link handling as the classic boards: a link whose partner is gone is erased, the
		// first open of the partner confirms it, and a confirmed non-primary board uses the
		// partner's notes.
		wid_use = wid;
		link_wid = settings.getInt("LINK_WID_" + wid, -1);
		link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
		boolean link_primary = settings.getBoolean("LINK_PRIMARY_" + wid, false);
		if (link_wid > -1) {
			boolean confirm = true;
			SharedPreferences.Editor editor = settings.edit();
			if (!WhiteboardUtils.widgetExists(this, link_wid)) {
				link_wid = -1;
				link_wsize = 0;
				editor.putInt("LINK_WID_" + wid, link_wid);
				editor.putInt("LINK_WSIZE_" + wid, link_wsize);
				editor.putBoolean("LINK_PRIMARY_" + wid, false);
				confirm = false;
			} else if (settings.getInt("LINK_WSIZE_" + link_wid, 0) == 0) {
				editor.putInt("LINK_WSIZE_" + link_wid, wsize);
				displayDialog(NewDialog.LINK_CONFIRMED_DIALOG_ID);
			} else if (link_wsize == 0) {
				displayDialog(NewDialog.LINK_PENDING_DIALOG_ID);
				confirm = false;
			}
			editor.commit();
			if (confirm && !link_primary)
				wid_use = link_wid;
		}

		setContentView(R.layout.fragment_tabs);
		extraMenu = findViewById(R.id.menu_extra_layout);
		name = (TextView) findViewById(R.id.toolbar_name);
		nav = new View[] { findViewById(R.id.nav_text), findViewById(R.id.nav_marker), findViewById(R.id.nav_audio),
				findViewById(R.id.nav_photo) };
		int[] buttons = { R.id.nav_save, R.id.nav_settings, R.id.nav_text, R.id.nav_marker, R.id.nav_audio,
				R.id.nav_photo, R.id.toggle_fullscreen, R.id.nav_extras, R.id.toolbar_add, R.id.toolbar_bullets,
				R.id.toolbar_color, R.id.toolbar_erase, R.id.toolbar_clear, R.id.toolbar_clear_checked, R.id.toolbar_undo,
				R.id.toolbar_delete, R.id.toolbar_width, R.id.toolbar_name, R.id.empty, R.id.menu_alarm, R.id.menu_archive,
				R.id.menu_link, R.id.menu_global, R.id.menu_share };
		for (int i = 0; i < buttons.length; i++)
			findViewById(buttons[i]).setOnClickListener(this);
		setNameBackground(boardColor);
		highlight(findViewById(R.id.menu_global), settings.getBoolean("GLOBAL_EDIT_" + wid, false));

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		for (int i = 0; i < TABS.length; i++)
			mTabHost.addTab(mTabHost.newTabSpec(TABS[i]).setIndicator(TABS[i]).setContent(this));
		// pref is 1 text, 2 marker, 3 audio or 4 photo; its sign does not matter here.
		mTabHost.setCurrentTab(Math.abs(extras.getInt("com.pelritix.whiteboardpro.pref", 1)) - 1);
		applyEditSettings();
		mTabHost.setOnTabChangedListener(this);
		onTabChanged(mTabHost.getCurrentTabTag());

		// The intro on a first run, what is new after an update, then the licence check, as on the
		// classic text board
		int version = WhiteboardTextClassicTrans.VERSION;
		if (settings.getBoolean("pro", true)) {
			displayDialog(NewDialog.PRO_DIALOG_ID);
			settings.edit().putBoolean("pro", false).putInt("update", version).putString("LAST_RESPONSE", "W").commit();
		} else if (settings.getInt("update", version) < version) {
			displayDialog(NewDialog.UPDATE_DIALOG_ID);
			settings.edit().putInt("update", version).commit();
		}
		String deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		mChecker = new LicenseChecker(this, new WhiteboardPolicy(this, new AESObfuscator(WhiteboardTextClassicTrans.SALT,
				getPackageName(), deviceId)), WhiteboardTextClassicTrans.BASE64_PUBLIC_KEY);
		mChecker.checkAccess(new LicenseCheckerCallback() {
			public void allow() {
			}

			public void dontAllow() {
				refuse();
			}

			public void applicationError(ApplicationErrorCode errorCode) {
				refuse();
			}
		});
	}

	/**
	 * A refused licence or a checker error shows the unauthorized dialog, whose dismissal finishes
	 * the editor. Answers after finish are ignored.
	 */
	private void refuse() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (!isFinishing())
					displayDialog(NewDialog.LVL_DIALOG_ID);
			}
		});
	}

	public View createTabContent(String tag) {
		return new View(this);
	}

	/**
	 * Shows the tab's fragment in realtabcontent and detaches the others, which keep their state.
	 */
	public void onTabChanged(String tag) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < TABS.length; i++) {
			Fragment f = fm.findFragmentByTag(TABS[i]);
			if (!TABS[i].equals(tag)) {
				if (f != null)
					ft.detach(f);
			} else if (f == null) {
				ft.add(R.id.realtabcontent, Fragment.instantiate(this, tabClasses[i].getName()), TABS[i]);
			} else {
				ft.attach(f);
			}
		}
		int tab = mTabHost.getCurrentTab();
		for (int i = 0; i < nav.length; i++)
			highlight(nav[i], i == tab);
		findViewById(R.id.toolbar_layout).setVisibility(tab < 2 ? View.VISIBLE : View.GONE);
		lockOrientation();
		closeExtras();
		setLoadingView(View.GONE);
		setEmptyView(View.GONE);
		TAB_CHANGE = true;
		ft.commit();
		fm.executePendingTransactions();
		TAB_CHANGE = false;
	}

	public void onClick(View v) {
		int tab = mTabHost.getCurrentTab();
		if (v.getId() != R.id.nav_extras)
			closeExtras();
		switch (v.getId()) {
		case R.id.nav_save:
			finish();
			break;
		case R.id.nav_settings:
			Intent config = newIntent(Configure.class);
			config.putExtra("com.pelritix.whiteboardpro.source", tab == 1 ? 1 : 0);
			startActivityForResult(config, CONFIG_REQUEST_CODE);
			break;
		case R.id.nav_text:
			mTabHost.setCurrentTab(0);
			break;
		case R.id.nav_marker:
			mTabHost.setCurrentTab(1);
			break;
		case R.id.nav_audio:
			mTabHost.setCurrentTab(2);
			break;
		case R.id.nav_photo:
			mTabHost.setCurrentTab(3);
			break;
		case R.id.toggle_fullscreen:
			// The nav bar and the toolbar leave the whole screen to the board, or come back.
			boolean bars = findViewById(R.id.static_nav_layout).getVisibility() == View.GONE;
			show(R.id.static_nav_layout, bars);
			show(R.id.toolbar_layout, bars && tab < 2);
			v.setBackgroundResource(bars ? R.drawable.fullscreen_open : R.drawable.fullscreen_close);
			break;
		case R.id.nav_extras:
			extraMenu.setVisibility(extraMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		case R.id.toolbar_add:
		case R.id.empty:
			onMenuSelected(1);
			break;
		case R.id.toolbar_bullets:
		case R.id.toolbar_color:
			onMenuSelected(2);
			break;
		case R.id.toolbar_clear:
			onMenuSelected(3);
			break;
		case R.id.toolbar_clear_checked:
		case R.id.toolbar_erase:
			onMenuSelected(4);
			break;
		case R.id.toolbar_undo:
			onMenuSelected(5);
			break;
		case R.id.toolbar_width: // cut/copy/paste of a checklist, shown by WhiteboardEdit only
			onMenuSelected(WhiteboardTextFragment.CUT_MENU_ID);
			break;
		case R.id.toolbar_delete:
			displayDialog(tab == 0 ? NewAlertDialog.TEXT_DELETE_DIALOG_ID : NewAlertDialog.MARKER_DELETE_DIALOG_ID);
			break;
		case R.id.toolbar_name:
			displayDialog(tab == 0 ? NewDialog.TEXT_NAME_DIALOG_ID : NewDialog.MARKER_NAME_DIALOG_ID);
			break;
		case R.id.menu_alarm:
			startActivity(newIntent(WhiteboardAlarm.class));
			break;
		case R.id.menu_archive:
			startActivityForResult(newIntent(WhiteboardArchive.class), ARCHIVE_REQUEST_CODE);
			break;
		case R.id.menu_link:
			Intent link = newIntent(WhiteboardLink.class);
			link.putExtra("com.pelritix.whiteboardpro.isLinked", link_wid);
			startActivityForResult(link, LINK_REQUEST_CODE);
			break;
		case R.id.menu_global:
			boolean global = !settings.getBoolean("GLOBAL_EDIT_" + wid, false);
			settings.edit().putBoolean("GLOBAL_EDIT_" + wid, global).commit();
			Toast.makeText(this, getString(R.string.global_edit) + (global ? ": ON" : ": OFF"), Toast.LENGTH_SHORT).show();
			WhiteboardUtils.setGlobalEditNotification(this, wid, wsize, globalBackground, globalHide);
			highlight(v, global);
			break;
		case R.id.menu_share:
			startActivity(newIntent(WhiteboardShare.class));
			break;
		}
	}

	private Intent newIntent(Class<?> cls) {
		Intent i = new Intent(this, cls);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		i.putExtra("com.pelritix.whiteboardpro.wsize", wsize);
		i.putExtra("com.pelritix.whiteboardpro.wid_use", wid_use);
		i.putExtra("com.pelritix.whiteboardpro.boardColor", boardColor);
		return i;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The fragments' own requests are routed to them here.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CONFIG_REQUEST_CODE) {
			db.open();
			Cursor c = db.fetchNote(wid);
			c.moveToFirst();
			boardColor = c.getInt(c.getColumnIndexOrThrow("bColor"));
			int newTransparentEdit = c.getInt(c.getColumnIndexOrThrow("homeScreenEdit"));
			int newGlobalBackground = c.getInt(c.getColumnIndexOrThrow("globalEditBackground"));
			int newGlobalHide = c.getInt(c.getColumnIndexOrThrow("globalHideIcon"));
			readEditSettings(c);
			c.close();
			db.close();
			// Another window (opaque, transparent or classic) is needed, so the board reopens.
			if (newTransparentEdit != transparentEdit || (globalEditActive && newGlobalBackground != globalBackground)
					|| settings.getBoolean("EDIT_MODE_LAYOUT", false)) {
				Toast.makeText(this, R.string.reopen_board, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			globalBackground = newGlobalBackground;
			if (settings.getBoolean("GLOBAL_EDIT_" + wid, false) && newGlobalHide != globalHide)
				WhiteboardUtils.setGlobalEditNotification(this, wid, wsize, globalBackground, newGlobalHide);
			globalHide = newGlobalHide;
			setNameBackground(boardColor);
			applyEditSettings();
			updateConfig();
		} else if (requestCode == ARCHIVE_REQUEST_CODE && resultCode == WhiteboardArchive.RESULT_LOAD) {
			updateArchive();
		} else if (requestCode == LINK_REQUEST_CODE) {
			link_wid = settings.getInt("LINK_WID_" + wid, -1);
			link_wsize = settings.getInt("LINK_WSIZE_" + wid, 0);
		}
	}

	/**
	 * The fragments save in their onDestroy, which runs in super.onDestroy, so the widgets are
	 * refreshed after that.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!ERROR)
			mChecker.onDestroy();
		if (isFinishing() && !ERROR) {
			WhiteboardUtils.updateWidgets(this, wid, wsize);
			if (link_wid > -1 && link_wsize != 0)
				WhiteboardUtils.updateWidgets(this, link_wid, link_wsize);
		}
	}

	/**
	 * The board's settings for this editor: its hidden tabs (letters of TAB_LETTERS), the
	 * orientation lock of each tab, a hidden status bar (1) and the fullscreen toggle (1).
	 */
	private void readEditSettings(Cursor c) {
		hiddenTabs = c.getString(c.getColumnIndexOrThrow("mpath"));
		orientationLock = c.getString(c.getColumnIndexOrThrow("orientationLock"));
		statusBar = c.getInt(c.getColumnIndexOrThrow("status_bar"));
		fullscreenToggle = c.getInt(c.getColumnIndexOrThrow("percentX"));
	}

	private void applyEditSettings() {
		for (int i = 0; i < nav.length; i++)
			nav[i].setVisibility(hiddenTabs.contains(TAB_LETTERS[i]) ? View.GONE : View.VISIBLE);
		// The editor leaves a hidden tab for the first one shown (Configure never hides all four).
		if (hiddenTabs.contains(TAB_LETTERS[mTabHost.getCurrentTab()])) {
			int tab = 0;
			while (hiddenTabs.contains(TAB_LETTERS[tab]))
				tab++;
			mTabHost.setCurrentTab(tab);
		}
		if (statusBar == 1)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		show(R.id.toggle_fullscreen, fullscreenToggle == 1);
		lockOrientation();
	}

	/**
	 * The current tab's lock: portrait, landscape or none.
	 */
	private void lockOrientation() {
		setRequestedOrientation(SettingsOtherFrag.getOrientationLock(TAB_LETTERS[mTabHost.getCurrentTab()], orientationLock));
	}

	/**
	 * Codes below 0 are NewAlertDialog[Trans] codes, the others NewDialog[Trans] codes.
	 */
	void displayDialog(int code) {
		newDialog(code, new Bundle()).show(getSupportFragmentManager().beginTransaction(), "dialog");
	}

	/**
	 * Shows the toolbar buttons that apply to the text or marker tab: none but add without a note,
	 * bullets and undo for a text note, clear checked for a checklist.
	 */
	void setupToolbar(boolean text, int count, boolean checklist) {
		show(R.id.toolbar_bullets, text && count > 0 && !checklist);
		show(R.id.toolbar_color, !text && count > 0);
		show(R.id.toolbar_erase, !text && count > 0);
		show(R.id.toolbar_clear, count > 0);
		show(R.id.toolbar_clear_checked, text && count > 0 && checklist);
		show(R.id.toolbar_undo, count > 0 && !checklist);
		show(R.id.toolbar_delete, count > 0);
		show(R.id.toolbar_width, false);
		show(R.id.toolbar_name, count > 0);
	}

	void show(int id, boolean visible) {
		findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	void highlight(View v, boolean on) {
		v.setBackgroundColor(on ? 0x6633b5e5 : Color.TRANSPARENT);
	}

	void closeExtras() {
		extraMenu.setVisibility(View.GONE);
	}

	void setLoadingView(int visibility) {
		findViewById(R.id.loading_backdrop).setVisibility(visibility);
	}

	void setEmptyView(int visibility) {
		findViewById(R.id.empty).setVisibility(visibility);
	}

	void setBullets(int bullets) {
		highlight(findViewById(R.id.toolbar_bullets), bullets != 0);
	}

	void setErase(boolean erase) {
		highlight(findViewById(R.id.toolbar_erase), erase);
	}

	void setNameBackground(int boardColor) {
		name.setBackgroundColor(boardColor);
		name.setTextColor(WhiteboardUtils.getBlackOrWhite(boardColor));
		if (opaque)
			findViewById(R.id.realtabcontent).setBackgroundColor(boardColor);
	}

	void updateName(String n) {
		name.setText(n);
	}

	int getWIDUSE() {
		return wid_use;
	}

	byte[] getMarkerBlob() {
		return markerBlob;
	}

	void setMarkerBlob(byte[] blob) {
		markerBlob = blob;
	}

	int getMarkerOrientation() {
		return markerOrientation;
	}

	void setMarkerOrientation(int orientation) {
		markerOrientation = orientation;
	}

	WhiteboardRecordFragment getWAF() {
		return (WhiteboardRecordFragment) getSupportFragmentManager().findFragmentByTag(TABS[2]);
	}

	WhiteboardPhotoFragment getWPF() {
		return (WhiteboardPhotoFragment) getSupportFragmentManager().findFragmentByTag(TABS[3]);
	}
}
