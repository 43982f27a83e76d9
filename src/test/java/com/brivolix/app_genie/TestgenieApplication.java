/*
 * Replaces genieApplication under Robolectric and prepares the device before the app's own startup
 * runs. It closes a database handle left from an earlier test and resets the app's static state.
 * It then gives the package manager a signed app package, a home activity, an empty SIM operator
 * name and, when mWithStore is set, a store for market links. Only after all that does it call
 * super.onCreate. addApp and addDialer install further packages for tests through the same helper.
 */
package com.brivolix.app_genie;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.telephony.TelephonyManager;

import com.brivolix.app_genie.db.DbHelper;
import com.brivolix.app_genie.net.HTTPRequestThread;
import com.brivolix.app_genie.util.GenieUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * The application Robolectric starts in genieApplication's place: it gives the device what the app
 * needs of it (a signature, a home screen, a SIM operator name, a store when asked for) and clears
 * the statics that an earlier test left.
 */
public class TestgenieApplication extends genieApplication {
	/** Set before the application starts (in @BeforeClass) to have a store that handles market links. */
	public static boolean mWithStore = false;

	@Override
	public void onCreate() {
		// The handle sits in a static, so it outlives the previous test's application unless it is
		// closed here.
		if (DbHelper.mDb != null) {
			DbHelper.mDb.close();
		}
		// This runs before super.onCreate, so the app reads startup settings and prepares apps
		// from a fresh state.
		resetStatics();
		ShadowPackageManager spm = shadowOf(getPackageManager());
		// Gives the app's own package a signature, so code that reads its signatures finds one.
		spm.getInternalMutablePackageInfo(getPackageName()).signatures = new Signature[] { new Signature("0a0b0c0d") };
		addActivity(this, "com.sample.home", "Home", 0, Intent.ACTION_MAIN, Intent.CATEGORY_HOME, null);
		shadowOf(getSystemService(TelephonyManager.class)).setSimOperatorName("");
		if (mWithStore) {
			addActivity(this, "com.sample.store", "Store", 0, Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "market");
		}
		super.onCreate();
	}

	/** A launchable app; system apps get FLAG_SYSTEM. */
	public static void addApp(Context context, String packageName, String label, boolean system) {
		addActivity(context, packageName, label, system ? ApplicationInfo.FLAG_SYSTEM : 0, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
	}

	public static void addDialer(Context context) {
		addActivity(context, "com.sample.dialer", "Dialer", ApplicationInfo.FLAG_SYSTEM, Intent.ACTION_DIAL, Intent.CATEGORY_DEFAULT, null);
	}

	/**
	 * Each package gets one activity named package + ".Main", such as com.sample.store.Main, which
	 * TabsTest removes. CATEGORY_DEFAULT is always added because an implicit startActivity only
	 * matches filters that have it.
	 */
	private static void addActivity(Context context, String packageName, String label, int flags, String action, String category, String scheme) {
		ShadowPackageManager spm = shadowOf(context.getPackageManager());
		PackageInfo pi = new PackageInfo();
		pi.packageName = packageName;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = packageName;
		pi.applicationInfo.nonLocalizedLabel = label;
		pi.applicationInfo.flags = flags;
		spm.installPackage(pi);
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		spm.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(category);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null) {
			filter.addDataScheme(scheme);
		}
		spm.addIntentFilterForActivity(component, filter);
	}

	private static void resetStatics() {
		try {
			// Nulls every static non-final field of GenieUtils found by reflection, including any
			// added later. The two collections after the loop are then given fresh empty instances
			// in place of null.
			for (Field f : GenieUtils.class.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		} catch (IllegalAccessException e) {
			// setAccessible(true) comes first, so an access failure is unexpected and fails the
			// test.
			throw new AssertionError(e);
		}
		GenieUtils.mAllRecommendedApps = new Vector<>();
		GenieUtils.mRecommendedAppsHashForIconFilling = new Hashtable<>();
		// Forgets HTTP threads registered by an earlier test.
		HTTPRequestThread.getActiveThreads().clear();
		mIconGridAdapters.clear();
		mIconCache.clear();
		mNeedToReadStartupSettings = true;
		mCurrentlyPreparingApps = false;
		mCurrentlyGettingRecommendations = false;
		// Zero times mean both app preparation and recommendations are due at once; TabsTest sets
		// the same 0 to force a new fetch.
		mLastTimeFinishedPreparingInstalledApps = 0;
		mLastTimeFinishedGettingRecommendations = 0;
		mTabsActivity = null;
		mWentToTabs = false;
		mSubId = null;
	}
}
