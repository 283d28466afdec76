/*
 * Stand-in for the Google Play licensing client library (com.android.vending.licensing), written
 * from its callers: the policy that decides from the licence server's answers whether the app may
 * run. LicenseResponse carries this app's TRIAL and the policy its useCache().
 */
package com.android.vending.licensing;

public interface Policy {

	public enum LicenseResponse {
		LICENSED, NOT_LICENSED, RETRY, TRIAL
	}

	void processServerResponse(LicenseResponse response, ResponseData rawData);

	boolean allowAccess();

	boolean useCache();
}
