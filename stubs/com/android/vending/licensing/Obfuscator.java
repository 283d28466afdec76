/*
 * Stand-in for the Google Play licensing client library (com.android.vending.licensing), written
 * from its callers: turns the policy's stored values into text that can't be read or changed
 * outside the app. key is the preference name, so a value only reads back under its own name.
 */
package com.android.vending.licensing;

import java.security.GeneralSecurityException;

public interface Obfuscator {

	String obfuscate(String original, String key);

	/** Throws when the value was not written by this obfuscator under this key. */
	String unobfuscate(String obfuscated, String key) throws GeneralSecurityException;
}
