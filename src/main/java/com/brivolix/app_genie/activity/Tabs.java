/*
 * Builds a tabbed screen with one tab per top-level category, each tab launching IconGrid with
 * that category's id, name and leaf flag as extras. onCreate stores this activity in the shared
 * genieApplication.mTabsActivity field, requests progress window features, then walks
 * GenieUtils.getTopLevelCategories in order, so tab order follows that vector. onStart sends an
 * analytics event naming the package that resolves the home intent. onPause resets a shared
 * timestamp, and onDestroy unbinds the tab host's views.
 */
package com.brivolix.app_genie.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.util.GenieUtils;
import com.brivolix.app_genie.util.Utilities;
import com.belterix.R;

import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class Tabs extends TabActivity {
	TabHost mTabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		genieApplication.mTabsActivity = this;
		// Window features must be requested before setContentView, because Android throws once
		// content has been added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.tabhost);
		mTabHost = getTabHost();
		Vector<JSONObject> topLevelCats = GenieUtils.getTopLevelCategories();
		Iterator<JSONObject> it = topLevelCats.iterator();
		while (it.hasNext()) {
			JSONObject cat = it.next();
			// Stays INT_UNKNOWN when "id" is missing or unreadable, so that category falls through
			// to a plain text tab.
			int id = Utilities.INT_UNKNOWN;
			String name = GenieUtils.getCategoryName(cat, null);
			Intent intent = new Intent(this, IconGrid.class);
			try {
				// A failing getInt skips every extra, while a missing "leaf" leaves id and name
				// set but no leaf extra; either way the tab is still added.
				id = cat.getInt("id");
				intent.putExtra("id", id);
				intent.putExtra("name", name);
				intent.putExtra("leaf", cat.getBoolean("leaf"));
			} catch (JSONException e) {
			}
			// Only Favorites and Genie get icon tabs; every other id gets a text tab labelled with
			// the category name.
			if (id == GenieUtils.CATEGORIES_FAVORITES)
			{
				Utilities.addIconTab(this, mTabHost, name, intent, R.drawable.tab_heart_48);
			} else if (id == GenieUtils.CATEGORIES_GENIE)
			{
				Utilities.addIconTab(this, mTabHost, name, intent, R.drawable.tab_genie_head_48);
			} else {
				Utilities.addPlainTextTab(this, mTabHost, name, intent, name);
			}
		}
		genieApplication.mGoogleAnalyticsTracker.sendView("/Tabs");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo res = getPackageManager().resolveActivity(intent, 0);
		// The event value encodes the home handler: 0 for the platform's own "android" package,
		// 100 for this app, -100 for any other package.
		if (res.activityInfo != null) {
			// Report which package currently handles the home intent
			if (res.activityInfo.packageName.equals("android")){
				genieApplication.mGoogleAnalyticsTracker.sendEvent("App", "Tabs.onStart()", res.activityInfo.packageName, 0L);
			}
			else if (res.activityInfo.packageName.equals(genieApplication.mPackageName)) {
				genieApplication.mGoogleAnalyticsTracker.sendEvent("App", "Tabs.onStart()", res.activityInfo.packageName, 100L);
			} else {
				genieApplication.mGoogleAnalyticsTracker.sendEvent("App", "Tabs.onStart()", res.activityInfo.packageName, -100L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onChildTitleChanged(Activity childActivity, CharSequence title) {
		super.onChildTitleChanged(childActivity, title);
		// Mirrors the title set by the active tab's child activity onto this window.
		setTitle(title);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared on every pause, so readers of this field see 0 until something sets it again.
		genieApplication.mLastTimeFinishedPreparingInstalledApps = 0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Uses the framework tabhost id, which TabActivity requires the layout's TabHost to carry.
		Utilities.unbindReferences(this, android.R.id.tabhost);
	}
}
