/*
 * Stand-in for the Google Play licensing client library (com.android.vending.licensing), written
 * from its callers: how LicenseChecker reports its result. It calls back on the main thread.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

	public enum ApplicationErrorCode {
		/**
		 * The library has more codes.
		 */
		MISSING_PERMISSION
	}

	void allow();

	void dontAllow();

	void applicationError(ApplicationErrorCode errorCode);
}
