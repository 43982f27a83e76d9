// Stand-in for Google Analytics v2's Tracker, which no served package provides: it only logs each call.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	private final String mTrackingId;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void sendEvent(String category, String action, String label, long value) {
		Log.i("Tracker", mTrackingId + " sendEvent " + category + " / " + action + " / " + label + " / " + value);
	}

	public void sendView(String screen) {
		Log.i("Tracker", mTrackingId + " sendView " + screen);
	}
}
