/*
 * Launch screen that gates the app on the EULA, then fetches startup settings from the server
 * before opening Tabs. onCreate stores the screen size in genieApplication and either reads
 * settings at once or shows the EULA dialog, whose agree button records acceptance and continues
 * the same way. readStartupSettings makes an HTTP call only when
 * genieApplication.mNeedToReadStartupSettings is set. onHTTPRequestDone saves the returned
 * categories and opens the tabs, falls back to categories kept from an earlier run, or shows a
 * connection error. goToTabs starts Tabs and finishes this screen.
 */
package com.brivolix.app_genie.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.net.HTTPRequestThread;
import com.brivolix.app_genie.net.HTTPResultListener;
import com.belterix.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: shows the EULA on the first run, reads the startup settings from the server and
 * then opens the tabs. It shows progress and error messages until then.
 */
public class LoadingScreen extends Activity implements HTTPResultListener {
	/**
	 * Request id handed to MakeHTTPCall for the settings call, the one request this screen makes.
	 */
	private static final long HTTP_RESPONSE_GET_SETTINGS = 1;

	private TextView mMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		mMessage = (TextView) findViewById(R.id.tv_message);
		genieApplication.Initialize(this, false);

		// The screen size is stored in genieApplication before the EULA or settings step, so later
		// screens can read it.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		genieApplication.mWidth = dm.widthPixels;
		genieApplication.mHeight = dm.heightPixels;

		if (genieApplication.mAcceptedEULA) {
			readStartupSettings();
		} else {
			showEULA();
		}
	}

	private void showEULA() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the dialog can't be dismissed without a choice; cancel closes this
		// screen.
		builder.setTitle(R.string.eula).setMessage(R.string.eula_body).setCancelable(false)
		.setPositiveButton(R.string.btn_I_agree, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				genieApplication.mContext.UserAcceptedEULA();
				readStartupSettings();
			}
		}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});
		builder.create().show();
	}

	private void readStartupSettings() {
		if (genieApplication.mNeedToReadStartupSettings) {
			// The reply comes back through onHTTPRequestDone, and status text through
			// onHTTPStatusMessage.
			HTTPRequestThread.MakeHTTPCall(this, this, genieApplication.URL_PREFIX, "Command=GetSettings", null, true, false, 30000, HTTP_RESPONSE_GET_SETTINGS);
		} else {
			goToTabs();
		}
	}

	private void goToTabs() {
		// Quick preparation of installed apps runs only when a database helper exists.
		if (genieApplication.mDbHelper != null) {
			genieApplication.mGenieUtils.quickPrepareInstalledApps();
		}
		genieApplication.mWentToTabs = true;
		startActivity(new Intent(this, Tabs.class));
		// Finishing keeps the loading screen off the back stack, so going back from the tabs does
		// not return here.
		finish();
	}

	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt) {
		String returnedText = hrt.getReturnedText();
		// Only a normal finish with a body is parsed; any other state, a bad JSON body or a
		// non-zero status falls through to the fallback below.
		if (hrt.getRunningState() == HTTPRequestThread.FINISHED_NORMALLY && returnedText != null) {
			try {
				JSONObject jo = new JSONObject(returnedText);
				if (jo.getInt("status") == 0) {
					genieApplication.mGenieCategoriesJSONText = jo.getJSONArray("categories").toString();
					genieApplication.mContext.SaveCategories();
					genieApplication.mContext.IncrementNSGS();
					// Cleared so that a later visit to this screen in the same run skips the call
					// and goes straight to the tabs.
					genieApplication.mNeedToReadStartupSettings = false;
					goToTabs();
					return;
				}
			} catch (JSONException e) {
				Log.e("genie", "LoadingScreen.onHTTPRequestDone() " + e);
			}
		}
		// Without fresh settings, the categories kept from an earlier run still build the tabs
		if (genieApplication.mGenieCategoriesJSONText != null) {
			goToTabs();
		} else {
			genieApplication.mDialogTitle = getString(R.string.error);
			genieApplication.mDialogMessage = getString(R.string.connection_failed);
			genieApplication.CreateDialog(this).show();
		}
	}

	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {
	}

	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String message) {
		// Shows the request thread's status text while the settings call is pending.
		mMessage.setText(message);
	}
}
