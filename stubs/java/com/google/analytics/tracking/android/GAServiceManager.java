// Stand-in for Google Analytics v2's GAServiceManager, which no served package provides: it only logs each call.
package com.google.analytics.tracking.android;

import android.util.Log;

public class GAServiceManager {
	private static GAServiceManager mInstance;

	public static GAServiceManager getInstance() {
		if (mInstance == null) {
			mInstance = new GAServiceManager();
		}
		return mInstance;
	}

	public void setDispatchPeriod(int seconds) {
		Log.i("GAServiceManager", "setDispatchPeriod " + seconds);
	}

	public void dispatch() {
		Log.i("GAServiceManager", "dispatch");
	}
}
