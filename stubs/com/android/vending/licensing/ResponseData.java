/*
 * Stand-in for the Google Play licensing client library (com.android.vending.licensing), written
 * from its callers: a licence server's answer, with the signed data and signature that back it.
 */
package com.android.vending.licensing;

public class ResponseData {

	final Policy.LicenseResponse response;
	final String signedData;
	final String signature;

	ResponseData(Policy.LicenseResponse response, String signedData, String signature) {
		this.response = response;
		this.signedData = signedData;
		this.signature = signature;
	}
}
