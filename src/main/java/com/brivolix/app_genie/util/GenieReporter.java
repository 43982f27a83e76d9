/*
 * Sends the package names of the launchable apps to the server in one request and, when the reply
 * carries status 0, records that through MarkReportedToGenie. Every failure, whether a bad running
 * state, unreadable JSON or a non-zero status, is only logged, so nothing is marked.
 */
package com.brivolix.app_genie.util;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.net.HTTPRequestThread;
import com.brivolix.app_genie.net.HTTPResultListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the launchable apps to the server once. Until the server confirms it, the report is sent
 * again at the next prepare.
 */
public class GenieReporter implements HTTPResultListener {
	private static final long HTTP_RESPONSE_GENIE_REPORT_APPS = 1;

	public void reportApps(Activity activity) {
		// Builds a comma-separated list: apps a.b and c.d give "a.b,c.d"; an empty launchable list
		// sends an empty pns value.
		String pns = "";
		for (ApplicationInfo appInfo : GenieUtils.mAppInfosThatAreLaunchable) {
			if (pns.length() > 0) {
				pns += ",";
			}
			pns += appInfo.packageName;
		}
		HTTPRequestThread.MakeHTTPCall(this, activity, genieApplication.URL_PREFIX, "Command=Genie_ReportApps&pns=" + pns, null, true, false, 30000, HTTP_RESPONSE_GENIE_REPORT_APPS);
	}

	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt) {
		String returnedText = hrt.getReturnedText();
		if (hrt.getRunningState() == HTTPRequestThread.FINISHED_NORMALLY && returnedText != null) {
			try {
				// getInt throws when the body has no status field, which lands in the catch below.
				int status = new JSONObject(returnedText).getInt("status");
				if (status == 0) {
					genieApplication.mContext.MarkReportedToGenie();
					return;
				}
				Log.e("genie", "GenieReporter.onHTTPRequestDone() got status of " + status);
			} catch (JSONException e) {
				Log.e("genie", "GenieReporter.onHTTPRequestDone() " + e);
			}
		} else {
			Log.e("genie", "GenieReporter.onHTTPRequestDone() failed with runningstate=" + hrt.getRunningState());
		}
	}

	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {
	}

	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String message) {
	}
}
