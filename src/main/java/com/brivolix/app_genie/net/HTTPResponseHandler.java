/*
 * Keeps weak references to a request thread, its listener and an optional activity, so pending
 * messages never keep them alive; the no-argument Handler binds to the creating thread's looper.
 */
package com.brivolix.app_genie.net;

import android.app.Activity;
import android.os.Handler;

import java.lang.ref.WeakReference;

public class HTTPResponseHandler extends Handler {
	public WeakReference<Activity> mActivity;
	public WeakReference<HTTPRequestThread> mHTTPRequestThread;
	public WeakReference<HTTPResultListener> mHTTPResultListener;
	public HTTPResponseHandler(HTTPRequestThread hrt, HTTPResultListener hrl, Activity a) {
		super();
		mHTTPRequestThread = new WeakReference<HTTPRequestThread>(hrt);
		mHTTPResultListener = new WeakReference<HTTPResultListener>(hrl);
		// mActivity stays null when no activity is given, so readers must check it before get().
		if (a != null) mActivity = new WeakReference<Activity>(a);
	}       
}
