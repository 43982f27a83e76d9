// Stand-in for Google Analytics v2, which no served package provides: it only logs each call.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
	private static GoogleAnalytics mInstance;

	public static GoogleAnalytics getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new GoogleAnalytics();
		}
		return mInstance;
	}

	public Tracker getTracker(String trackingId) {
		Log.i("GoogleAnalytics", "getTracker " + trackingId);
		return new Tracker(trackingId);
	}
}
