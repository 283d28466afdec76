/*
 * Stand-in for the Google Play licensing client library (com.android.vending.licensing), written
 * from its callers: answers from the policy's cache while that allows it, else asks the licensing
 * service (here LicensingService, which always refuses) and lets the policy judge the answer. A
 * LICENSED answer counts only with a valid signature under the app's public key.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.licensing.LicenseCheckerCallback.ApplicationErrorCode;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class LicenseChecker {

	private static final String CHECK_LICENSE = "com.android.vending.CHECK_LICENSE";

	private final Context mContext;
	private final Policy mPolicy;
	private final PublicKey mPublicKey;
	// Callbacks are posted here, so they arrive on the main thread.
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
		mContext = context;
		mPolicy = policy;
		mPublicKey = generatePublicKey(encodedPublicKey);
	}

	/** Null when the key is not a Base64 X.509 RSA public key. */
	private static PublicKey generatePublicKey(String encodedPublicKey) {
		try {
			byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (IllegalArgumentException e) {
			return null;
		} catch (GeneralSecurityException e) {
			return null;
		}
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
		Policy.LicenseResponse response = data.response;
		if (response == Policy.LicenseResponse.LICENSED) {
			if (mPublicKey == null) {
				callback.applicationError(ApplicationErrorCode.INVALID_PUBLIC_KEY);
				return;
			}
			if (!verify(data))
				response = Policy.LicenseResponse.NOT_LICENSED;
		}
		mPolicy.processServerResponse(response, data);
		if (mPolicy.allowAccess())
			callback.allow();
		else
			callback.dontAllow();
	}

	private boolean verify(ResponseData data) {
		if (data.signedData == null || data.signature == null)
			return false;
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(mPublicKey);
			sig.update(data.signedData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(data.signature, Base64.DEFAULT));
		} catch (IllegalArgumentException e) {
			return false;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/** Drops a check that has not answered yet. */
	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
