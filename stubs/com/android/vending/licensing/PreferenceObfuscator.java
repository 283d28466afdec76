/*
 * Stand-in for the Google Play licensing client library (com.android.vending.licensing), written
 * from its callers: keeps the policy's values in SharedPreferences, each one passed through the
 * Obfuscator. A value that does not read back (changed, or from another device) counts as absent.
 */
package com.android.vending.licensing;

import android.content.SharedPreferences;
import android.util.Log;

import java.security.GeneralSecurityException;

public class PreferenceObfuscator {

	private static final String TAG = "PreferenceObfuscator";

	private final SharedPreferences mPreferences;
	private final Obfuscator mObfuscator;
	private SharedPreferences.Editor mEditor;

	public PreferenceObfuscator(SharedPreferences sp, Obfuscator o) {
		mPreferences = sp;
		mObfuscator = o;
	}

	public void putString(String key, String value) {
		if (mEditor == null)
			mEditor = mPreferences.edit();
		mEditor.putString(key, mObfuscator.obfuscate(value, key));
	}

	public String getString(String key, String defValue) {
		String value = mPreferences.getString(key, null);
		if (value == null)
			return defValue;
		try {
			return mObfuscator.unobfuscate(value, key);
		} catch (GeneralSecurityException e) {
			Log.w(TAG, "Validation error while reading preference: " + key);
			return defValue;
		}
	}

	public void commit() {
		if (mEditor != null) {
			mEditor.commit();
			mEditor = null;
		}
	}
}
