/*
 * Stand-in for the Google Play licensing service, the store's licence server, which can't be had
 * here. It refuses every request: the answer is always NOT_LICENSED. It holds no key and
 * nothing makes it grant a licence.
 */
package com.android.vending.licensing;

class LicensingService {

	static ResponseData checkLicense(String packageName) {
		return new ResponseData(Policy.LicenseResponse.NOT_LICENSED);
	}
}
