package com.brivolix.app_genie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.brivolix.app_genie.activity.LoadingScreen;
import com.brivolix.app_genie.activity.Tabs;
import com.brivolix.app_genie.adapter.IconGridAdapter;
import com.brivolix.app_genie.db.DbHelper;
import com.brivolix.app_genie.local.Country;
import com.brivolix.app_genie.net.HTTPRequestThread;
import com.brivolix.app_genie.util.GenieUtils;
import com.brivolix.app_genie.util.Utilities;
import com.brivolix.app_genie.util._WrapperForNewAPIs_Level4;
import com.belterix.R;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

// This class is the base for the Application, and it contains some static data that is accessible from all Activities
public class genieApplication extends Application
{
	/**
	 * This is a sentinel int and is not one of the request codes below.
	 */
	public static final int PHONE_MODEL = -99;
	
	// Google Analytics related
	public static String mGA_UA = null;
	public static Tracker mGoogleAnalyticsTracker;
	public static GoogleAnalytics mGaInstance;
	
	// Flurry related
	public static String mFlurryAppKey = null;
	
	public static String mSubId;
	public static String mMarketInstallReferrer;
	
	public static final String LOGTAG = "genie";
	public static final boolean LOG_D = false;
	public static final boolean LOG_I = false;
	public static final boolean LOG_V = false;
	
	// Constants
	public static int mAppVersion; // This is also known as the versionCode, and it is set in the AndroidManifest.xml
	public static String mPackageName;
	public static String URL_PREFIX_SCALE_IMAGE = "http://app-server.example/es/s/Ctrl";
	public static String URL_PREFIX = URL_PREFIX_SCALE_IMAGE + "?";
	public static final int EULA = 0;
	public static final int SETTINGS = 1;
	public static final int TABS = 2;
	public static final int FB_LOGIN = 3;
	public static NotificationManager mNM;
	public static final boolean RECOS_SEGREGATED_FROM_INSTALLED = true; 
	
	public static genieApplication mContext;
	public static GenieUtils mGenieUtils = new GenieUtils();
	public static DbHelper mDbHelper;
	public static long mFirstUseTime; // When the app was first used
	/**
	 * Add this offset to the device time to estimate the server time.
	 */
	public static long mServerTimeSyncOffset; // The difference "server now" - "device now" 

	public static int mSDKLevel = 0;

	// Just to remember what parameters we used for rendering, and whether we need to render again or not
	public static int mWidth;
	public static int mHeight;
	
	public static boolean mNeedToReadStartupSettings = true;
	public static boolean mCanHandleMarketIntent = false;
	public static boolean mAppStartingUp = true;
	public static boolean mRunningUsingDebugKey = false;
	public static boolean mHitFacebookRateLimit = false;
	public static boolean mCurrentlyPreparingApps = false;
	public static boolean mCurrentlyGettingRecommendations = false;
	public static long mLastTimeFinishedPreparingInstalledApps = 0;
	public static long mLastTimeFinishedGettingRecommendations = 0;
	
	public static Activity mDialogActivity;
	public static String mDialogTitle;
	public static String mDialogMessage;
	public static Drawable mDialogIcon;
	public static String mDialogIntentAction;
	public static String mDialogIntentUri;
	public static boolean mDialogForceIntent;
	
	public static BitmapFactory.Options mBFOptions; // We create these options once and reuse them
	
	public static boolean mWentToTabs = false;
	public static Tabs mTabsActivity = null;

	/// This is a cache of icons, keyed by pkg name or by category name
	public static Hashtable<String, Drawable> mIconCache = new Hashtable<String, Drawable>();
	
	/// These settings control after how many actions we ask for a review
	public static int mFirstFeedBackPromptNUAThreshold = 100;
	public static int mSubsequentFeedBackPromptNUAThreshold = 500;
	
	/// If true, uses sub-categories in the category-view. If false, it doesn't.
	public static boolean mUseSubCategories = false;

	/// This controls when to first tip about the ability to tap and hold the icons to show an overlay
	public static int mFirstThresholdForTouchAndHoldTip = 5;

	/// This controls the frequency of showing the tip to tap and hold the icons to show an overlay, after the first tip
	/// happened.It says that every mSecondThresholdForTouchAndHoldTip Actions, it will show the tip again.
	/// Set it to 0 (or negative), to never show it again, after the first tip.
	public static int mSecondThresholdForTouchAndHoldTip = 30;
	
	/// Debug switches
	public static boolean mDebugMemory = false; // Shows a little toast with memory info when they tap on the title bar.
	public static boolean mDebugTasks = false; // Shows the active tasks when they tap on the title bar.
	public static boolean mDebugNoImages = false; // This is to simulate no images in the app shelf and in the category view.
	public static boolean mDebugGPS = false; // This lets you set a random GPS location, regardless of what LocationManager told you.
	public static boolean mDebugServerCache = false; // Tell the server not to use cached results (it needs a genie-dev entitlement)
	public static boolean disableProxy = false; // If true (defaults to false), disables connections via a proxy.
	public static boolean disableConnections = false; // If true (defaults to false), disables connections.
	public static boolean mDebugUpgrade = false; // Shows some "upgrade" messages to free users.
	
	public static Vector<IconGridAdapter> mIconGridAdapters = new Vector<IconGridAdapter>();
	
	public static boolean mAcceptedEULA = false;
	public static int mNumUserActions = 0;
	public static boolean mAlreadyLeftFeedback = false;
	public static boolean mAppOfTheDay = true; // global/default toggle for the 'Most recommended today' on-off button
	public static boolean mPushNotifications = true; // global/default toggle for the 'Push Notifications' on-off button
	public static boolean mReportedToGenie = false;
	public static boolean mAlreadyTriedTouchAndHold = false;
	
	public static int mNumSuccessfulGetSettings = 0;
	public static String mGenieCategoriesJSONText; // Just the "categories" part of the JSON result from doing an ES:GetSettings
	
	public static boolean mReportedMainMenu = false;

	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	public static void Initialize(Context context, boolean force)
	{
		// Setup runs again when forced, or when any of these statics is unset, which happens when
		// the process was recreated and an Activity calls this before the Application has filled
		// them in.
		if (force || mAppVersion == 0 || mPackageName == null || mGoogleAnalyticsTracker == null || mSubId == null)
		{
			try
			{
				PackageManager pm = context.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				mAppVersion = pi.versionCode;
				mPackageName = pi.packageName;
			}
			catch (Exception e)
			{
	        	Log.e(LOGTAG, "genieApplication.Initialize() Got " + e);
				// On failure, the method returns before the tracker, database and SDK level are
				// set, so callers must cope with those still being null or 0. The guard above
				// retries on the next call.
				return;
			}
			
			// Default key, used unless the package name matches one of the known ones below
			mGA_UA = "UA-XXXXXXXX-1";

			// mPackageName is set in the try block above, so this line is reached only after it
			// has a value; on an exception the method has already returned.
			if (mPackageName.equals("com.diamond_launcher")) {
				// This is the standard com.diamond_launcher key
				mGA_UA = "UA-XXXXXXXX-2";
			}

			if (mPackageName.equals("com.belterix")) {
				// This is the standard com.belterix key
				mGA_UA = "UA-XXXXXXXX-3";
			}

			mFlurryAppKey = "YOUR_FLURRY_API_KEY";
			
			mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			mGaInstance = GoogleAnalytics.getInstance(context);
			mGoogleAnalyticsTracker = mGaInstance.getTracker(mGA_UA);
			// The dispatch period is in seconds, so 600 is ten minutes. Startup calls dispatch()
			// itself so the start-up event is not held back.
			GAServiceManager.getInstance().setDispatchPeriod(600); // Send a batch of events every ten minutes.

			String v = Build.VERSION.SDK;
			try
			{
				mSDKLevel = Integer.parseInt(v);	
			}
			catch (Error e) 
			{
				// Stick with 0
			}
						
			Country.deduceStuffBasedOnLocale();
			Country.setNumberFormattersBasedOnLocale();
			
			mDbHelper = new DbHelper(context);
			try
			{
				mDbHelper.open();
			}
			catch (Exception e)
			{
				// if for any reason we can't use the DB, we can still function, but we won't be able
				// to properly handle some of the features: specifically, we won't be able to know what apps are already installed
				// in order to remove them from suggestions. It shouldn't be a problem, especially during development.
				mDbHelper = null;
			}
			
			mRunningUsingDebugKey = Utilities.signedWithDebugKey(context, context.getClass());
		}
	}
	
	public void onCreate()
	{
		super.onCreate();
		mContext = this;

		// Passing true forces setup even if the statics were set earlier in this process. It must
		// run before ReadManualPrefs, which uses mAppVersion, mPackageName and the tracker.
		Initialize(this, true);
			
		ReadManualPrefs(this);
		ReadAutomatedPrefs(this);
		
		mBFOptions = new BitmapFactory.Options();
		mBFOptions.inDither = false;
		// A shared 16 KB scratch buffer for decoding. mBFOptions is reused across decodes, so
		// concurrent decodes share this buffer.
		mBFOptions.inTempStorage = new byte[16 * 1024];
		// API level 4 is the first with the extra BitmapFactory options. The call goes through the
		// wrapper so this class still loads on older levels.
		if (mSDKLevel >= Build.VERSION_CODES.DONUT)
		{
			_WrapperForNewAPIs_Level4.fillInAdvancedBitmapFactoryOptions(mBFOptions);
		}
	
		Intent temp = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mPackageName));
		mCanHandleMarketIntent = Utilities.isIntentHandlerAvailable(this, temp);

		if (mGoogleAnalyticsTracker != null)
		{
			mGoogleAnalyticsTracker.sendEvent("App", "Start up v" + mAppVersion, null, 0L);
			GAServiceManager.getInstance().dispatch();
		}
	}
	
	public void onTerminate()
	{
		super.onTerminate();
	}
	
	public void onLowMemory()
	{
		super.onLowMemory();
		Log.w(LOGTAG, "genieApplication.onLowMemory()");
		LogMemory();
	}

	/**
	 * Resets the shared dialog fields, which are static and shared by every Activity. Set them
	 * just before showing a dialog, and clear them when it closes.
	 */
	public static void ClearDialog()
	{
		mDialogTitle = null;
		mDialogMessage = null;
		mDialogIcon = null;
		// The action is reset to "" rather than null, and CreateDialog treats both as "no intent".
		mDialogIntentAction = "";
		mDialogIntentUri = null;
		mDialogForceIntent = false;
	}
	
	public void IncrementNUA(Activity a)
	{
		mNumUserActions++;
		
		SharedPreferences sp = getSharedPreferences("Prefs", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();	
		spe.putInt("nua", mNumUserActions);
		spe.commit();
		
		// Check for showing the feedback prompt if needed
		if (!mAlreadyLeftFeedback)
		{
			// The prompt opens a market link, so it is skipped on devices where no app can handle
			// the market intent.
			if (mCanHandleMarketIntent)
			{
				CheckForFeedbackPrompt(a);
			}
		}
		
		if (!mAlreadyTriedTouchAndHold)
		{
			CheckForTouchAndHoldTip(a);
		}
		
		FlurryAgent.onPageView(); // We call this every time a user does something, as a demonstration that we have an active user
	}
	
	public void IncrementNSGS()
	{
		mNumSuccessfulGetSettings++; 
		
		SharedPreferences sp = getSharedPreferences("Prefs", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("nsgs", mNumSuccessfulGetSettings);
		spe.commit();
	}
	
	public void MarkAsAlreadyLeftFeedback()
	{
		// Saved under "alf" so it persists, and read back in ReadManualPrefs.
		mAlreadyLeftFeedback = true; // Just to avoid doing shared preferences stuff on every IncrementNUA()

		SharedPreferences sp = getSharedPreferences("Prefs", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("alf", mAlreadyLeftFeedback);
		spe.commit();
	}
	
	public void MarkAsTriedTouchAndHold()
	{
		mAlreadyTriedTouchAndHold = true;

		SharedPreferences sp = getSharedPreferences("Prefs", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("attah", mAlreadyTriedTouchAndHold);
		spe.commit();
	}
	
	public void MarkReportedToGenie()
	{
		mReportedToGenie = true;

		SharedPreferences sp = getSharedPreferences("Prefs", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("rtg", mReportedToGenie);
		spe.commit();		
	}
	
	public void SaveCategories()
	{
		SharedPreferences sp = getSharedPreferences("Prefs", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putString("cats", mGenieCategoriesJSONText);
		spe.commit();
	}
	
	public void CheckForFeedbackPrompt(Activity a)
	{
		boolean showFeedbackPrompt = false;
		
		// The positive-count guard keeps a threshold of 0 from matching before any action has been
		// counted.
		if (mNumUserActions > 0)
		{
			if (mNumUserActions == mFirstFeedBackPromptNUAThreshold)
			{
				showFeedbackPrompt = true;
			}
		}
		
		// After the first prompt, later prompts come on multiples of the subsequent threshold;
		// with 100 and 500 they fall at 100, 500, 1000 and so on. A value of 0 or less turns off
		// the later prompts and also avoids a modulo by zero.
		if (mNumUserActions > mFirstFeedBackPromptNUAThreshold) 
		{
			if (mSubsequentFeedBackPromptNUAThreshold > 0)
			{
				if ((mNumUserActions % mSubsequentFeedBackPromptNUAThreshold) == 0)
				{
					showFeedbackPrompt = true;
				}
			}
		}
		
		if (showFeedbackPrompt)
		{
			// Calling IncrementNUA here bumps the count one past the threshold before the prompt
			// shows, so the recursive pass sees, for example, 101 rather than 100 and does not
			// prompt again; it also saves the new count to "Prefs".
			IncrementNUA(a); // Move past the threshold so the prompt isn't triggered again for this count
			ShowFeedbackPrompt(a);
		}
	}
	
	public void CheckForTouchAndHoldTip(Activity a)
	{
		boolean showPrompt = false;
		
		if (mNumUserActions > 0)
		{
			if (mNumUserActions == mFirstThresholdForTouchAndHoldTip)
			{
				showPrompt = true;
			}
		}
		
		// With the defaults of 5 and 30, the tip shows at 5, then at 30, 60, 90 and so on. A value
		// of 0 or less for the second threshold stops repeats and avoids a modulo by zero.
		if (mNumUserActions > mFirstThresholdForTouchAndHoldTip) 
		{
			if (mSecondThresholdForTouchAndHoldTip > 0)
			{
				if ((mNumUserActions % mSecondThresholdForTouchAndHoldTip) == 0)
				{
					showPrompt = true;
				}
			}
		}
		
		if (showPrompt)
		{
			// As with the feedback prompt, this recursive IncrementNUA moves the count past the
			// threshold; with the defaults, 5 becomes 6 and the recursive check finds no match, so
			// only one tip is shown for this action.
			IncrementNUA(a); // Move past the threshold so the tip isn't triggered again for this count
			ShowTouchAndHoldTip(a);
		}
	}
	
	public void ShowFeedbackPrompt(Activity a)
	{
		mGoogleAnalyticsTracker.sendEvent("App", "ShowFeedbackPrompt", null, (long) mNumUserActions);
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		// The prompt cannot be cancelled, so the user must pick OK or Cancel. Only OK marks
		// feedback as left, so a later prompt threshold can show it again.
		builder.setMessage(R.string.review_prompt).setCancelable(false)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				MarkAsAlreadyLeftFeedback();
				
    			Intent theIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mPackageName));
    			// This flag causes the activity to be launched outside the task the launch application lies in,
    			// making the market a task on its own, and having the market return to the launcher (if there are no other tasks).
    			theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// startActivity is called on the Application context, not the Activity, which is
				// why NEW_TASK is needed.
				startActivity(theIntent);
			}
		}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void ShowTouchAndHoldTip(Activity a)
	{
		mGoogleAnalyticsTracker.sendEvent("App", "ShowTouchAndHoldTip", null, (long) mNumUserActions);
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setMessage(R.string.tip_for_touch_and_hold).setCancelable(true)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public static void ReadManualPrefs(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences("Prefs", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();

		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId can return null, for example on devices without telephony; that case is
		// handled below.
		String IMEI = tm.getDeviceId(); // device id
		
		// Check for the mSubId
		mSubId = sp.getString("s", null);
		// mSubId is built only once and then kept in "Prefs" under "s", so later changes to
		// version, package or locale do not alter it. Its form is "<device id or
		// time>/genie/<versionCode>/<package>/<locale>".
		if (mSubId == null)
		{
			StringBuilder sb = new StringBuilder(60);
			if (IMEI == null)
			{
				// Fall back to the current time so the mSubId never starts with a null device id
				IMEI = Long.toString(System.currentTimeMillis());
			}
			
			sb.append(IMEI);
			sb.append("/genie/");
			sb.append(mAppVersion);
			sb.append("/");
			sb.append(mPackageName);

			String locale = Locale.getDefault().toString();
			sb.append("/");
			sb.append(locale);
			
			// If this is the first time, then the mSubId would be null, and we still
			// would not have saved the information to Shared Preferences, so store it now
			mSubId = sb.toString();
			spe.putString("s", mSubId);

			mGoogleAnalyticsTracker.sendEvent("App", "ReadManualPrefs: saving mSubId for first time", mSubId, 0L);

			// The Flurry session opened here is ended by onEndSession below, so both first-time
			// events and setUserId fall inside one session. That only holds on the first run; on
			// later runs setUserId is called with no start.
			FlurryAgent.onStartSession(context, mFlurryAppKey);
			FlurryAgent.setUseHttps(true); // Use the SSL connection to the Flurry servers
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("mSubId", mSubId);
			FlurryAgent.logEvent("ReadManualPrefs: saving mSubId for first time", params);
		}
		FlurryAgent.setUserId(mSubId);
		
		mMarketInstallReferrer = sp.getString("referrer", null);

		mAcceptedEULA = sp.getBoolean("EULA_Agreed", false);
		mNumUserActions = sp.getInt("nua", 0);
		mAlreadyLeftFeedback = sp.getBoolean("alf", false);
		
		mFirstUseTime = sp.getLong("fut", 0L);
		// A stored value of 0 means there is no first-use time yet. The new time and "s" are held
		// in spe until the single commit at the end of this method.
		if (mFirstUseTime == 0L)
		{
			mFirstUseTime = System.currentTimeMillis();
			spe.putLong("fut", mFirstUseTime);
			mGoogleAnalyticsTracker.sendEvent("App", "ReadManualPrefs: saving mFirstUseTime for first time", mSubId, 0L);

			HashMap<String,String> params = new HashMap<String,String>();
			params.put("mSubId", mSubId);
			params.put("mFirstUseTime", Long.toString(mFirstUseTime));
			FlurryAgent.logEvent("ReadManualPrefs: saving mFirstUseTime for first time", params);
		}
		FlurryAgent.onEndSession(context);

		mReportedToGenie = sp.getBoolean("rtg", false);
		mGenieCategoriesJSONText = sp.getString("cats", null);
		
		mAlreadyTriedTouchAndHold = sp.getBoolean("attah", false);
		
		mNumSuccessfulGetSettings = sp.getInt("nsgs", 0);
		
		// One commit saves every value put into the editor in this method, which covers at most
		// "s" and "fut".
		spe.commit();
	}

    public static void ReadAutomatedPrefs(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();

        // Read each setting (defaulting to enabled) and write it back so the key is always present
        mAppOfTheDay = sp.getBoolean("aotd_preference_str", true);
        spe.putBoolean("aotd_preference_str", mAppOfTheDay);
        mPushNotifications = sp.getBoolean("push_preference_str", true);
        spe.putBoolean("push_preference_str", mPushNotifications);

        spe.commit();
    }

    public void ReadAndToastGenericErrorStatus(Activity activity, DataInputStream dis) throws IOException
	{
		// Reads two modified-UTF-8 strings from the stream, title then message. An IOException is
		// passed up to the caller.
		String errorTitle = dis.readUTF();
		String errorMsg = dis.readUTF();
		Toast.makeText(this, errorTitle + ": " + errorMsg, Toast.LENGTH_LONG).show();		
	}
	
	public static Dialog CreateDialog(final Activity activity)
	{
		mDialogActivity = activity;
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// A single space is used in place of an empty title or message, so the dialog is still
		// created with a title and message area.
		String s = " ";
		if ((mDialogTitle != null) && (mDialogTitle.length() > 0))
		{
			s = mDialogTitle;
		}
		builder.setTitle(s);
		
    	s = " ";
    	if (mDialogMessage != null)
    	{
    		s = mDialogMessage;
    	}
		builder.setMessage(s);
		
		if (mDialogIcon != null)
		{
			builder.setIcon(mDialogIcon);
		}
		else
		{
			builder.setIcon(R.drawable.alert_dialog_icon);
		}
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// The intent is launched only when there is a non-empty action and a URI. In every
				// case, OK finishes the Activity that asked for the dialog and then clears the
				// shared dialog state.
				if ((mDialogIntentAction != null) && !mDialogIntentAction.equals("") && (mDialogIntentUri != null))
				{
					Uri theUri = Uri.parse(mDialogIntentUri);

					Intent theIntent = new Intent(mDialogIntentAction, theUri);

					// This flag causes the activity to be launched outside the task the launch application lies in,
					// making it a task on its own.
					theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// The Application context is used with FLAG_ACTIVITY_NEW_TASK, since starting
					// from a non-Activity context needs a new task.
					mContext.startActivity(theIntent);
				}
				
				mDialogActivity.finish();
				ClearDialog();
			}
		});

		// A Cancel button is offered only when there is an action the user may decline. With
		// mDialogForceIntent set, OK is the only button.
		if ((mDialogIntentAction != null) && !mDialogIntentAction.equals("") && !mDialogForceIntent)
		{
			builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					ClearDialog();
				}
			});		
		}

		return builder.create();
	}
	
	public static void UserChangedSettings(final Activity a, boolean promptUser)
	{
		ReadAutomatedPrefs(a);

        if (promptUser)
		{
			Toast.makeText(a, a.getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
		}

		// Re-read the startup settings from the server
		mNeedToReadStartupSettings = true;
	}

	public static void JumpToLoadingScreen(Activity a)
	{
		a.finish();
    	// We generally don't allow the "loading screen" activity to be navigated to. It is just created
    	// first at startup, and then used for displaying progress and error messages, until the proper app shelf can be built.
		Intent intent = new Intent(a, LoadingScreen.class);
		// CLEAR_TOP pops any Activities above an existing LoadingScreen, so it is not stacked
		// twice.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		a.startActivity(intent);
	}

	public void UserAcceptedEULA()
	{
		mAcceptedEULA = true;
		SharedPreferences sp = getSharedPreferences("Prefs", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("EULA_Agreed", true);
		spe.commit();
	}
	
	public void ToastMemory()
	{
	    Runtime rt = Runtime.getRuntime();
	    // The gc() call makes the figures closer to live memory. Values are shown in KB, using
	    // integer division by 1024.
	    rt.gc();
	    
		long total = rt.totalMemory();
	    long free = rt.freeMemory();

		long used = total - free;
		Toast.makeText(this, "t=" + total / 1024 + "K, f=" + free / 1024 + "K, u=" + used / 1024 + "K, threads=" + HTTPRequestThread.getActiveThreads().size()
			+ ", IGAs=" + mIconGridAdapters.size() + ", IC=" + mIconCache.size(), Toast.LENGTH_LONG).show();
	}

	public static void LogMemory()
	{
	    Runtime rt = Runtime.getRuntime();
	    rt.gc();
	    
		long total = rt.totalMemory();
	    long free = rt.freeMemory();

		long used = total - free;
		
		Log.d(LOGTAG, "t=" + total / 1024 + "K, f=" + free / 1024 + "K, u=" + used / 1024 + "K, threads=" + HTTPRequestThread.getActiveThreads().size()
			+ ", IGAs=" + mIconGridAdapters.size() + ", IC=" + mIconCache.size());		
	}

	public static void RefreshAllIconGridAdapters()
	{
		for (final IconGridAdapter iga : mIconGridAdapters)
		{
			iga.SetContents();
			// SetContents runs on the calling thread, while notifyDataSetChanged is posted to each
			// adapter's Activity UI thread.
			iga.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					iga.notifyDataSetChanged();
				}				
			});
		}
	}
	
	public static void RefreshIconsForAllIconGridAdaptersWithRecos()
	{
		for (final IconGridAdapter iga : mIconGridAdapters)
		{
			// Only adapters that show recommended apps are redrawn, for example when their icons
			// arrive.
			if (iga.getNumRecommendedApps() > 0)
			{
				iga.getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						iga.notifyDataSetChanged();
					}				
				});
			}			
		}
	}

	public static void DonePreparingInstalledApps()
	{
		mLastTimeFinishedPreparingInstalledApps = System.currentTimeMillis();
		// The flag is cleared before the refresh, so the adapters see that preparing has finished
		// while they rebuild.
		mCurrentlyPreparingApps = false;
		
		RefreshAllIconGridAdapters();
		
		// We now need to dismiss the wait dialogs for all the IGAs.
		for (final IconGridAdapter iga : mIconGridAdapters)
			iga.dismissWaitDialogForPrepare();

		// A value of -1 is turned into 0 once installed apps are ready.
		if (mLastTimeFinishedGettingRecommendations == -1)
		{
			mLastTimeFinishedGettingRecommendations = 0;
		}
	}
	
	public static void DoneGettingRecommendations()
	{
		// The timestamp and flag are set before the refresh, for the same reason as in
		// DonePreparingInstalledApps.
		mLastTimeFinishedGettingRecommendations = System.currentTimeMillis();
		mCurrentlyGettingRecommendations = false;
		
		RefreshAllIconGridAdapters();
		
		// We now need to dismiss the wait dialogs for all the IGAs.	
		for (final IconGridAdapter iga : mIconGridAdapters)
			iga.dismissWaitDialogForGenie();
	}
}
