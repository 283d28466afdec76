/*
 * Decides whether the app may run from a license response kept across launches. The constructor
 * reads the last response, a validity time and a retry count from preferences, then picks the
 * caching mode and publishes a one-letter status. processServerResponse later updates and commits
 * the same keys. allowAccess and useCache only read state left by those two methods, so useCache
 * reflects a new response only after the next construction.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class WhiteboardPolicy implements Policy {
	
	// Last license response received
	private Policy.LicenseResponse mLastResponse;
	    
	// Shared preferences used by the PREF Management class
	private static final String PREFS_FILE = "com.android.vending.licensing.WhiteboardPolicy";
	/**
	 * All three values are stored as strings, so the constructor parses them back with valueOf and
	 * Long.parseLong.
	 */
	private static final String PREF_LAST_RESPONSE = "lastResponse";
	private static final String PREF_VALIDITY_TIMESTAMP = "validityTimestamp";
	private static final String PREF_RETRY_NUMBER = "retryNumber";
	   
	// Obfuscating wrapper around the PREF file
	private PreferenceObfuscator mPreferences;
	   
	private static final String TAG = "WhiteboardPolicy";
	   
	/**
	 * Stays true unless the constructor reaches its last branch; processServerResponse never
	 * changes it.
	 */
	private boolean useCache = true;
	
	private long mValidityTimestamp;
	private long mRetryNumber;
	
	public WhiteboardPolicy(Context context, Obfuscator obfuscator) {
		// Import Shared PREF
		SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	    mPreferences = new PreferenceObfuscator(sp, obfuscator);
	    
	    mLastResponse = Policy.LicenseResponse.valueOf(
    			mPreferences.getString(PREF_LAST_RESPONSE, Policy.LicenseResponse.TRIAL.toString()));
		// A stored 0 means no validity time was ever written, which the TRIAL branch below uses to
		// start a trial.
		mValidityTimestamp = Long.parseLong(mPreferences.getString(PREF_VALIDITY_TIMESTAMP, "0"));
	    mRetryNumber = Long.parseLong(mPreferences.getString(PREF_RETRY_NUMBER, "0"));
	    
	    long current = System.currentTimeMillis();
	    // Whole days until expiry, used only in the log; for example 90,000,000 ms ahead gives 1,
	    // and a past time gives zero or a negative count.
	    long diff = ((mValidityTimestamp - current) / 1000 / 60 / 60)/24;
	    
	    Log.w(TAG, "Last Response:" +mLastResponse + "     Valid Until:" +mValidityTimestamp + "     Current Time:" +current + "     Valid for " +diff +" days     Retries:" +mRetryNumber);
	    
	    // After importing preferences determine "policy" for this run
		if (mLastResponse == Policy.LicenseResponse.LICENSED) {
			useCache = true;
		} else if (mLastResponse == Policy.LicenseResponse.TRIAL && mValidityTimestamp == 0) {
	        // 20 minutes, or 1,200,000 ms; the branch runs only once, because the written
	        // timestamp is no longer 0 at the next launch.
	        long validDuration = 1000 * 60 * 20;
	        long val = current + validDuration;
			mPreferences.putString(PREF_VALIDITY_TIMESTAMP, val + "");
	        mPreferences.commit();
		} else if (mValidityTimestamp > System.currentTimeMillis() && mLastResponse != Policy.LicenseResponse.NOT_LICENSED && mLastResponse != Policy.LicenseResponse.RETRY) {
			useCache = true;
			mLastResponse = Policy.LicenseResponse.LICENSED;
		} else {
			useCache = false;
		}
		
		String r;
		if (mLastResponse == Policy.LicenseResponse.LICENSED) {
			r = "L";
		} else if (mLastResponse == Policy.LicenseResponse.TRIAL) {
			r = "T";
		} else if (mLastResponse == Policy.LicenseResponse.RETRY) {
			r = "R";
		} else {
			r = "N";
		}
		
		// Publishes a one-letter status under LAST_RESPONSE in the WhiteboardPro preferences, the
		// same file AlarmAdapter reads its sizes from.
		SharedPreferences s = context.getSharedPreferences("WhiteboardPro", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = s.edit();
		e.putString("LAST_RESPONSE", r);
		e.commit();
	}
	
	@Override
	public void processServerResponse(LicenseResponse response, ResponseData rawData) {
		// Make a change in Policy via the Preference Manager
		if (response == Policy.LicenseResponse.LICENSED) {
			mLastResponse = Policy.LicenseResponse.LICENSED; 
	        // 50 days, or 4,320,000,000 ms; the 1000L keeps the product in long arithmetic, since
	        // the result exceeds the int range.
	        long validDuration = 1000L * 60 * 60 * 24 * 50;
	        long validity = System.currentTimeMillis() + validDuration;
	        mPreferences.putString(PREF_VALIDITY_TIMESTAMP, validity + "");
		}
		if (response == Policy.LicenseResponse.NOT_LICENSED) {
			mLastResponse = Policy.LicenseResponse.NOT_LICENSED;
		}
		if (response == Policy.LicenseResponse.RETRY) {
			// A second RETRY in a row spends the saved budget, and once that reaches 0 it turns
			// into NOT_LICENSED; a RETRY after NOT_LICENSED changes nothing.
			if (mLastResponse == Policy.LicenseResponse.RETRY) {
				if (mRetryNumber == 0) {
					mLastResponse = Policy.LicenseResponse.NOT_LICENSED;
				} else {
					mRetryNumber--;
			        mPreferences.putString(PREF_RETRY_NUMBER, mRetryNumber + "");
				}
			} else if (mLastResponse == Policy.LicenseResponse.LICENSED) {
				// A licensed user gets 30 retries and a trial user 10; only the stored value
				// changes here, and mRetryNumber picks it up at the next construction.
				mLastResponse = Policy.LicenseResponse.RETRY;
		        mPreferences.putString(PREF_RETRY_NUMBER, 30 + "");
			} else if (mLastResponse == Policy.LicenseResponse.TRIAL) {
				mLastResponse = Policy.LicenseResponse.RETRY;
		        mPreferences.putString(PREF_RETRY_NUMBER, 10 + "");
			}
		}
		
		Log.w(TAG, "processServerResponse: " + response.toString());
		// Commits every put made above, together with the resulting response.
		mPreferences.putString(PREF_LAST_RESPONSE, mLastResponse.toString());
        mPreferences.commit();
	}

	@Override
	public boolean allowAccess() {
		// Only NOT_LICENSED blocks; TRIAL and RETRY still allow access.
		if (mLastResponse == Policy.LicenseResponse.NOT_LICENSED) {
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public boolean useCache() {
		return useCache;
	}

}
