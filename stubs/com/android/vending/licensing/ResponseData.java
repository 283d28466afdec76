/*
 * Stand-in for the Google Play licensing client library (com.android.vending.licensing), written
 * from its callers: a licence server's answer.
 */
package com.android.vending.licensing;

public class ResponseData {

	final Policy.LicenseResponse response;

	ResponseData(Policy.LicenseResponse response) {
		this.response = response;
	}
}
