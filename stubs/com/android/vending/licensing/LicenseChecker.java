/*
 * Stand-in for the Google Play licensing client library (com.android.vending.licensing), written
 * from its callers: answers from the policy's cache while that allows it, else asks the licensing
 * service (here LicensingService, which always refuses) and lets the policy judge the answer.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.licensing.LicenseCheckerCallback.ApplicationErrorCode;

public class LicenseChecker {

	private static final String CHECK_LICENSE = "com.android.vending.CHECK_LICENSE";

	private final Context mContext;
	private final Policy mPolicy;
	// Callbacks are posted here, so they arrive on the main thread.
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	// The public key would check a granted licence's signature; the stand-in service grants none.
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
		// Any key is accepted here; the library's constructor throws IllegalArgumentException on a
		// key it cannot decode.
		mContext = context;
		mPolicy = policy;
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mPolicy.useCache() && mPolicy.allowAccess()) {
					callback.allow();
				} else if (mContext.checkCallingOrSelfPermission(CHECK_LICENSE) != PackageManager.PERMISSION_GRANTED) {
					callback.applicationError(ApplicationErrorCode.MISSING_PERMISSION);
				} else {
					handleResponse(LicensingService.checkLicense(mContext.getPackageName()), callback);
				}
			}
		});
	}

	private void handleResponse(ResponseData data, LicenseCheckerCallback callback) {
		mPolicy.processServerResponse(data.response, data);
		if (mPolicy.allowAccess())
			callback.allow();
		else
			callback.dontAllow();
	}

	/** Drops a check that has not answered yet. */
	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
