/*
 * Keeps the in-memory lists of installed and recommended apps in step with the package manager,
 * the local genie_apps database and a remote server. prepareAllInstalledApps (or the DB-only
 * quickPrepareInstalledApps) builds the launchable and installed lists, asks the server for info
 * on uncategorised apps, requests rescrapes and marks vanished apps as uninstalled;
 * getRecommendations then sends the launchable package names plus a blacklist. Every server reply
 * comes back through onHTTPRequestDone, which routes it by request id: app info updates installed
 * rows, while recommendations rebuild the recommended lists and start icon downloads. All state
 * sits in static fields shared by every instance, and the category helpers depend on a categories
 * JSON array that is parsed lazily.
 */
package com.brivolix.app_genie.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.Toast;

import com.brivolix.app_genie.data.GenieApp;
import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.net.HTTPRequestThread;
import com.brivolix.app_genie.net.HTTPResultListener;
import com.belterix.R;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GenieUtils object holds
 * 1. List of packagenames that are installed and actually launchable on this phone, whether they're in the database yet or not.
 * 2. List of genie_apps right now
 * 3. List of genieData that's in response to the getRecommendations command
 */
public class GenieUtils implements HTTPResultListener {
  /**
   * Non-negative ids are real categories, turned into English names through the categories JSON.
   * The negative ALL and FAVORITES values are pseudo-categories that getAppsForCategory tests
   * directly, and getRecommendedAppsForCategory also tests ALL.
   */
  public static final int CATEGORIES_GAMES = 0;
  public static final int CATEGORIES_APPS = 100;
  public static final int CATEGORIES_SYSTEM = 200;
  public static final int CATEGORIES_GENIE = 300;
  public static final int CATEGORIES_ALL = -1;
  public static final int CATEGORIES_FAVORITES = -2;

  /**
   * Snapshot of DB rows whose status is INSTALLED. prepareAllInstalledApps sets it back to null
   * when it finishes, so the next full prepare reloads it, unless quickPrepareInstalledApps has
   * filled it in between.
   */
  private static Vector<GenieApp> mAppsMarkedAsInstalledInDB = null;
  /**
   * Label-sorted list shown as the installed apps. prepareAllInstalledApps builds a separate
   * Vector and assigns it only once it is complete and sorted, so readers see either the old list
   * or the new one.
   */
  private static Vector<GenieApp> mActuallyInstalledApps = null;
  /**
   * Starts as an empty Vector, so getRecommendedAppsForCategory(CATEGORIES_ALL) returns non-null
   * before any reply arrives. Each successful recommendations reply replaces it, and it ends up
   * sorted by ScoreComparator.
   */
  public static Vector<GenieApp> mAllRecommendedApps = new Vector<GenieApp>();
  /**
   * Stays null until the first recommendations reply is parsed, so removeRecommendedApp may only
   * be called after that.
   */
  private static Hashtable<String, Vector<GenieApp>> mRecommendedAppsByCategory = null; // key is util.getEnglishCategoryNameFromId(x)

  /**
   * Parsed once from genieApplication.mGenieCategoriesJSONText by getCategoriesJSONArray, which
   * fills the two index tables below at the same time.
   */
  private static JSONArray mCategoriesJSONArray = null;
  private static Hashtable<Integer, JSONObject> mCategoriesById = null;
  private static Hashtable<String, JSONObject> mCategoriesByEnglishName = null;

  /**
   * Fixed ids must stay below HTTP_RESPONSE_ICON_START, because onHTTPRequestDone reads text for
   * ids under it and raw bytes for ids at or above it.
   */
  private static final long HTTP_RESPONSE_GENIE_GET_APP_INFO = 1; // do not do +=1 or need to renumber these below
  private static final long HTTP_RESPONSE_GENIE_GET_RECOMMENDATIONS = 2;
  private static final long HTTP_RESPONSE_ICON_START = 100;
  private static final long HTTP_RESPONSE_GENIE_REQUEST_RESCRAPE = 3;

  /**
   * Maps each icon download's request id to the app waiting for that icon, so the byte reply can
   * be matched back to it in onHTTPRequestDone.
   */
  public static Hashtable<Long, GenieApp> mRecommendedAppsHashForIconFilling = new Hashtable<Long, GenieApp>();

  /**
   * Filled only by prepareAllInstalledApps, and getRecommendations iterates it, so a full prepare
   * must run before recommendations are requested.
   */
  public static Vector<ApplicationInfo> mAppInfosThatAreLaunchable = null;

  /**
   * Created only on a prepare run where genieApplication.mReportedToGenie is still false.
   */
  private static GenieReporter mGenieReporter = null;


  /**
   * Case-insensitive linear scan that returns the first match, or null when nothing matches; v
   * itself must be non-null.
   */
  public GenieApp findGenieAppInVector(Vector<GenieApp> v, String package_name) {
    for (GenieApp ga : v) {
      if (ga.mPackageName.equalsIgnoreCase(package_name)) {
        return ga;
      }
    }
    return null;
  }

  /**
   * Removes the app from the flat list and from each category bucket. Vector.remove drops only the
   * first equal element in each.
   */
  public static void removeRecommendedApp(GenieApp ga) {
    mAllRecommendedApps.remove(ga);
    Enumeration<Vector<GenieApp>> e = mRecommendedAppsByCategory.elements();
    while (e.hasMoreElements()) {
      e.nextElement().remove(ga);
    }
  }


  /**
   * Returns 0 before either prepare method has run.
   */
  public static int numActuallyInstalledApps() {
    return (mActuallyInstalledApps == null) ? 0 : mActuallyInstalledApps.size();
  }

  /**
   * Reads only the database, without querying PackageManager, so it is fast but may still list
   * apps that have since been removed. Both fields end up pointing to the same Vector, so the
   * in-place sort reorders the DB snapshot too.
   */
  public void quickPrepareInstalledApps() {
    mAppsMarkedAsInstalledInDB = GenieApp.GetGenieAppsByInstallStatus(GenieApp.INSTALL_STATUS_INSTALLED);
    mActuallyInstalledApps = mAppsMarkedAsInstalledInDB;

    Collections.sort(mActuallyInstalledApps, GenieApp.LabelComparator);

  }



  /**
   * The installed flag is cleared through genieApplication.DonePreparingInstalledApps. That
   * happens here when no app info is needed; otherwise it happens in onHTTPRequestDone once the
   * Genie_GetAppInfo call ends, whether it succeeds or fails.
   */
  public void prepareAllInstalledApps() {
    genieApplication.mCurrentlyPreparingApps = true;

    Vector<GenieApp> inProgressActuallyInstalledApps = new Vector<GenieApp>();

    // A snapshot left by quickPrepareInstalledApps is reused rather than reloaded.
    if (mAppsMarkedAsInstalledInDB == null) {
      mAppsMarkedAsInstalledInDB = GenieApp.GetGenieAppsByInstallStatus(GenieApp.INSTALL_STATUS_INSTALLED);
    }
    PackageManager pm = genieApplication.mContext.getPackageManager();
    List<ApplicationInfo> apps = pm.getInstalledApplications(0);

    mAppInfosThatAreLaunchable = new Vector<ApplicationInfo>();

    String packageName;
    int i;

    for (i = 0; i < apps.size(); i++) {
      ApplicationInfo appInfo = apps.get(i);
      packageName = appInfo.packageName;
      // The app's own package is left out of every list and every request.
      if (packageName.equals(genieApplication.mPackageName)) {
        continue;
      }
      // Packages with no launch intent, such as services or libraries, are dropped here, so they
      // count as not installed further down.
      Intent theIntent = pm.getLaunchIntentForPackage(packageName);
      if (theIntent != null) {
        mAppInfosThatAreLaunchable.add(appInfo);

      }
    }



    if (!genieApplication.mReportedToGenie) {
      mGenieReporter = new GenieReporter();
      mGenieReporter.reportApps(genieApplication.mTabsActivity);
    }



    // Comma-separated package lists, each built with a trailing comma that is removed before
    // sending.
    String pns_needing_info = "";
    String pns_that_could_use_rescraping = "";

    for (i = 0; i < mAppInfosThatAreLaunchable.size(); i++) {
      ApplicationInfo appInfo = mAppInfosThatAreLaunchable.get(i);

      packageName = appInfo.packageName;

      GenieApp genieApp;
      // First the installed snapshot is checked; a miss means the package is either new to the DB
      // or stored under another status, such as recommended or uninstalled.
      genieApp = findGenieAppInVector(mAppsMarkedAsInstalledInDB, packageName);

      if (genieApp == null) {
        // The row exists under another install status, so it is switched to INSTALLED. Its
        // visibility is reset to VISIBLE, even if the row had been hidden.
        genieApp = GenieApp.GetGenieApp(packageName);
        if (genieApp != null) {
          genieApp.mInstallStatus = GenieApp.INSTALL_STATUS_INSTALLED;
          genieApp.mVisibilityStatus = GenieApp.VISIBILITY_STATUS_VISIBLE;
          genieApp.mLabel = appInfo.loadLabel(pm).toString();
          genieApp.mFlags = appInfo.flags;
          boolean ok = genieApp.UpdateToDB();
          if (!ok) {
            Log.e("genie", "Could not update " + genieApp.mPackageName + " into genie_apps (trying to update as installed from packaage info)");
          }
        } else {
          // Brand-new package. System apps get DONT_SCRAPE and the "System" category, which keeps
          // them out of the info request and out of the All list.
          genieApp = new GenieApp(packageName);
          genieApp.mScrapeStatus = GenieApp.SCRAPE_STATUS_NEVER_SCRAPED;
          genieApp.mInstallStatus = GenieApp.INSTALL_STATUS_INSTALLED;
          genieApp.mVisibilityStatus = GenieApp.VISIBILITY_STATUS_VISIBLE;
          genieApp.mLabel = appInfo.loadLabel(pm).toString();
          genieApp.mFlags = appInfo.flags;
          if ((genieApp.mFlags & ApplicationInfo.FLAG_SYSTEM) > 0) {
            genieApp.mScrapeStatus = GenieApp.SCRAPE_STATUS_DONT_SCRAPE;
            genieApp.mCategory = "System";
          }
          // Known stock apps start out as favorites, but only when they are first inserted.
          if (GenieUtils.isGoodFavoriteCandidate(genieApp.mPackageName)) {
            genieApp.mVisibilityStatus = GenieApp.VISIBILITY_STATUS_FAVORITE;
          }
          long rowid = genieApp.InsertIntoDB();
          // InsertIntoDB returns the new row id, and a negative value means failure.
          if (!(rowid >= 0)) {
            Log.e("genie", "Could not insert " + packageName + " into genie_apps");
          }
        }
      
        // Any app that has just become installed resets the timestamp, so fresh recommendations
        // get fetched.
        genieApplication.mLastTimeFinishedGettingRecommendations = 0; // mark as needing new recommendations
        
        
      } else {

        // For an app already known as installed, only the flags are synced; the stored label and
        // icon are kept.
        if (genieApp.mFlags != appInfo.flags) {
          genieApp.mFlags = appInfo.flags;
          Log.w("genie", "Flags in DB didn't match app info for " + genieApp.mLabel + " so updating DB.");
          boolean ok = genieApp.UpdateToDB();
          if (!ok) {
            Log.e("genie", "Could not update " + genieApp.mPackageName + " into genie_apps (trying to update flags)");
          }

        }
      }

      // Scrape status GOT_400 and DONT_SCRAPE (system) never get a category from the server, so
      // they are not requested. The list is comma-separated and its trailing comma is cut before sending.
      if (genieApp.mCategory == null && genieApp.mScrapeStatus != GenieApp.SCRAPE_STATUS_GOT_400 && genieApp.mScrapeStatus != GenieApp.SCRAPE_STATUS_DONT_SCRAPE) { // no category yet, so ask the server for it
        pns_needing_info = pns_needing_info + genieApp.mPackageName + ",";
      }

      // Apps with scrape status NOT_AVAILABLE are batched for a rescrape request with reason "404".
      // getAppsForCategory also lists that status under CATEGORIES_APPS.
      if (genieApp.mScrapeStatus == GenieApp.SCRAPE_STATUS_NOT_AVAILABLE) {
        pns_that_could_use_rescraping = pns_that_could_use_rescraping + genieApp.mPackageName + ",";
      }

      // Icon lookup order: the object's own icon, then the shared cache, then PackageManager. A
      // loaded icon is cached so later runs skip the load.
      if (genieApp.mIcon == null) {
        genieApp.mIcon = genieApplication.mIconCache.get(genieApp.mPackageName);
      }
      if (genieApp.mIcon == null) {
        genieApp.mIcon = appInfo.loadIcon(pm);
        genieApplication.mIconCache.put(genieApp.mPackageName, genieApp.mIcon);
      }

      inProgressActuallyInstalledApps.add(genieApp);
    }

    // The phone shortcut is a synthetic entry, not a real package. It is only created when some app
    // handles ACTION_DIAL. Once it is in the DB it is always re-added, even if ShouldHavePhone
    // would now be false.
    GenieApp phoneShortcutGA = findGenieAppInVector(mAppsMarkedAsInstalledInDB, GenieApp.FAKE_PACKAGE_NAME_FOR_PHONE_SHORTCUT);
    // Created and inserted only on the first run where no stored entry exists and a dialer is
    // available.
    if (phoneShortcutGA == null) {
      if (ShouldHavePhone(genieApplication.mContext)) {
        phoneShortcutGA = CreatePhoneShortcutGA(genieApplication.mContext);
        long rowid = phoneShortcutGA.InsertIntoDB();
        if (!(rowid >= 0)) {
          Log.e("genie", "Could not insert " + phoneShortcutGA.mPackageName + " into genie_apps");
        }
      }
    }
    if (phoneShortcutGA != null) {
      inProgressActuallyInstalledApps.add(phoneShortcutGA);
    }

    // Sorted before it is published, so mActuallyInstalledApps is never seen unsorted.
    Collections.sort(inProgressActuallyInstalledApps, GenieApp.LabelComparator);
    mActuallyInstalledApps = inProgressActuallyInstalledApps;

    if (pns_that_could_use_rescraping.length() > 0) {
      // Example: "a.b,c.d," becomes "a.b,c.d".
      pns_that_could_use_rescraping = pns_that_could_use_rescraping.substring(0, pns_that_could_use_rescraping.length() - 1); // strip trailing comma
      RequestRescrape(pns_that_could_use_rescraping, "404");
    }

    if (pns_needing_info.length() > 0) {
      pns_needing_info = pns_needing_info.substring(0, pns_needing_info.length() - 1); // strip trailing comma
      // Sent with a 60000 ms timeout under HTTP_RESPONSE_GENIE_GET_APP_INFO.
      // mActuallyInstalledApps is already set at this point, which the reply handler needs in
      // order to match package names.
      HTTPRequestThread.MakeHTTPCall(this, genieApplication.mTabsActivity, genieApplication.URL_PREFIX, "Command=Genie_GetAppInfo&pns=" + pns_needing_info, null, true, false, 60000, HTTP_RESPONSE_GENIE_GET_APP_INFO);
    } else {
      // No app needs info, so preparation ends here with no network round trip.
      genieApplication.DonePreparingInstalledApps();
    }

    // This runs after the app-info request is sent, so only DB apps missing from the launchable
    // set get install status UNINSTALLED. Apps that are installed but have no launch intent also count as
    // uninstalled here.
    for (GenieApp gaSupposedlyInstalled : mAppsMarkedAsInstalledInDB) {
      GenieApp gaActuallyInstalled = findGenieAppInVector(inProgressActuallyInstalledApps, gaSupposedlyInstalled.mPackageName);
      if (gaActuallyInstalled == null) {
        // The status is changed both on the object and in the DB row; the object is not kept
        // anywhere else once the snapshot is cleared below.
        gaSupposedlyInstalled.mInstallStatus = GenieApp.INSTALL_STATUS_UNINSTALLED;
        boolean ok = gaSupposedlyInstalled.UpdateToDB();
        if (!ok) {
          Log.e("genie", "Could not update " + gaSupposedlyInstalled.mPackageName + " into genie_apps (trying to mark as uninstalled)");
        }
        genieApplication.mLastTimeFinishedGettingRecommendations = 0; // mark as needing new recommendations
      }
    }


    // Clears the snapshot so the next full prepare reads fresh DB state.
    mAppsMarkedAsInstalledInDB = null;


  }


  /**
   * Sets mCurrentlyGettingRecommendations, which is cleared through DoneGettingRecommendations in
   * every terminal state that onHTTPRequestDone handles. Example: if the launchable apps are a
   * (user), s (system) and b (user), then pns is "a,b". The synthetic phone entry is not in
   * mAppInfosThatAreLaunchable, so it is never sent.
   */
  public void getRecommendations() {
    genieApplication.mCurrentlyGettingRecommendations = true;
    String pns = "";
    for (int i = 0; i < mAppInfosThatAreLaunchable.size(); i++) {
      ApplicationInfo appInfo = mAppInfosThatAreLaunchable.get(i);
      if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
        continue; // no recommendations for system apps
      }
      String packageName = appInfo.packageName;
      // The comma is placed before each item except the first, so no trailing comma needs removing
      // here.
      if (pns.length() > 0) {
        pns = pns + ",";
      }
      pns = pns + packageName;
    }

    // The blacklist combines uninstalled and hidden apps. A package can appear twice if it is
    // both.
    String bpns = ""; // forbid uninstalled and hidden apps
    // A package that is both uninstalled and hidden appears twice in bpns.
    Vector<GenieApp> uninstalledGAs = GenieApp.GetGenieAppsByInstallStatus(GenieApp.INSTALL_STATUS_UNINSTALLED);
    Vector<GenieApp> hiddenGAs = GenieApp.GetGenieAppsByVisibilityStatus(GenieApp.VISIBILITY_STATUS_HIDDEN);
    for (GenieApp ga : uninstalledGAs) {
      if (bpns.length() > 0) {
        bpns = bpns + ",";
      }
      bpns = bpns + ga.mPackageName;
    }
    for (GenieApp ga : hiddenGAs) {
      if (bpns.length() > 0) {
        bpns = bpns + ",";
      }
      bpns = bpns + ga.mPackageName;
    }

    // Both lists go into the query string unencoded; an empty blacklist is sent as "bpns=".
    // Timeout is 40000 ms.
    HTTPRequestThread.MakeHTTPCall(this, genieApplication.mTabsActivity, genieApplication.URL_PREFIX, "Command=Genie_GetRecommendations&pns=" + pns + "&bpns=" + bpns, null,  true, false, 40000, HTTP_RESPONSE_GENIE_GET_RECOMMENDATIONS);
  }

  /**
   * pns is a comma-separated list of package names. The reply body is ignored and only failure
   * states are logged, with a 20000 ms timeout.
   */
  public void RequestRescrape(String pns, String reason) {
    HTTPRequestThread.MakeHTTPCall(this, genieApplication.mTabsActivity, genieApplication.URL_PREFIX, "Command=Genie_RequestRescrape&pns=" + pns + "&reason=" + reason,  null, true, false, 20000, HTTP_RESPONSE_GENIE_REQUEST_RESCRAPE);

  }

  /**
   * Status messages are not used.
   */
  @Override
  public void onHTTPStatusMessage(HTTPRequestThread hrt, String message) {
  }

  /**
   * Progress updates are not used.
   */
  @Override
  public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {
  }

  /**
   * Each request kind is checked with its own if block on the request id, and within each block a
   * switch handles the thread's terminal states. Icon ids come from Math.random, so they cannot be
   * listed as constants and are matched by range instead.
   */
  @Override
  public void onHTTPRequestDone(HTTPRequestThread hrt) {
    int runningState = hrt.getRunningState();
    long http_response_id = hrt.getRequestId();
    String returnedText = null;
    JSONObject jo;
    byte[] imageData = null;
    // Fixed command ids are text replies, and ids at or above the icon start are image bytes; only
    // one of the two variables gets filled.
    if (http_response_id < HTTP_RESPONSE_ICON_START) {
      returnedText = hrt.getReturnedText();
    } else {
      imageData = hrt.getRawBytes();
    }

    if (http_response_id == HTTP_RESPONSE_GENIE_GET_APP_INFO) {
      switch (runningState) {
        // FINISHED_NORMALLY is handled as success. The other end states are handled as failures.
        // Any other state gets no handling.
        case HTTPRequestThread.FINISHED_NORMALLY: {
          try {

            // Expected shape: an object whose "genieapps" array holds objects each carrying at
            // least "PackageName".
            jo = new JSONObject(returnedText);
            JSONArray genieapps = jo.getJSONArray("genieapps");
            for (int i = 0; i < genieapps.length(); i++) {
              JSONObject gajo = genieapps.getJSONObject(i);
              String packageName = gajo.getString("PackageName");
              // Matched against the list published before the request was sent, so entries missing
              // from that list are logged and skipped.
              GenieApp genieApp = findGenieAppInVector(mActuallyInstalledApps, packageName);
              if (genieApp != null) {
                genieApp.FillInFromJSONObject(gajo);
                boolean ok = genieApp.UpdateToDB();
                if (!ok) {
                  Log.e("genie", "Could not update " + packageName + " into genie_apps");
                }
              } else {
                Log.e("genie", "GenieUtils.onHTTPRequestDone() could not find " + packageName + " in mInstalledApps vector.");
              }
            }
          } catch (Exception e) {
            // Any exception, including a missing key, stops the loop at that element; rows already
            // updated stay updated.
            Log.e("genie", "GenieUtils.onHTTPRequestDone() prep " + e);
            genieApplication.mGoogleAnalyticsTracker.sendEvent("Error", "GenieUtils.onHTTPRequestDone", e.toString(), 0L);
          }
          // Runs after both success and parse failure, so preparation always finishes once a
          // normal reply arrives.
          genieApplication.DonePreparingInstalledApps();
          break;
        }


        case HTTPRequestThread.USER_CANCELLED:
        case HTTPRequestThread.SYSTEM_ABORTED:
        case HTTPRequestThread.TIMED_OUT:
        case HTTPRequestThread.FINISHED_NOT_200:
          // Failed requests still end preparation, leaving the uncategorised apps without
          // categories until a later run.
          genieApplication.DonePreparingInstalledApps();
          break;
      }
    }

    if (http_response_id == HTTP_RESPONSE_GENIE_GET_RECOMMENDATIONS) {
      switch (runningState) {
        case HTTPRequestThread.FINISHED_NORMALLY: {
          try {
            // Expected shape: "status" is 0 on success and "recos" maps each category bucket name
            // to an array of app objects.
            jo = new JSONObject(returnedText);
            int status = jo.getInt("status");
            if (status == 0) {

              JSONObject recos = jo.getJSONObject("recos");
              // Both containers are replaced before parsing, so an exception midway leaves only
              // the entries parsed so far.
              mAllRecommendedApps = new Vector<GenieApp>();
              mRecommendedAppsByCategory = new Hashtable<String, Vector<GenieApp>>();
              Iterator<String> categoryIterator = recos.keys();
              while (categoryIterator.hasNext()) {
                String categoryBucket = categoryIterator.next();
                Vector<GenieApp> v_recommendedAppsForOneCategory = mRecommendedAppsByCategory.get(categoryBucket);
                if (v_recommendedAppsForOneCategory == null) {
                  v_recommendedAppsForOneCategory = new Vector<GenieApp>();
                  mRecommendedAppsByCategory.put(categoryBucket, v_recommendedAppsForOneCategory);
                }
                JSONArray recommendedAppsForOneCategory = recos.getJSONArray(categoryBucket);
                for (int j = 0; j < recommendedAppsForOneCategory.length(); j++) {
                  JSONObject gajo = recommendedAppsForOneCategory.getJSONObject(j);
                  String packageName = gajo.getString("PackageName");
                  // An existing row is reused, so its install and visibility status and its flags
                  // are kept and only the JSON fields are refreshed.
                  GenieApp genieApp = GenieApp.GetGenieApp(packageName);
                  boolean alreadyInDB = (genieApp != null) ? true : false;
                  if (genieApp == null) { // new one, so set these to defaults (otherwise we already set them)
                    genieApp = new GenieApp();
                    genieApp.mInstallStatus = GenieApp.INSTALL_STATUS_RECOMMENDED;
                    genieApp.mVisibilityStatus = GenieApp.VISIBILITY_STATUS_VISIBLE;
                  }
                  // Rows stored with FLAG_SYSTEM are skipped entirely: they are neither saved nor
                  // listed, and no icon is fetched for them.
                  if ((genieApp.mFlags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                    // don't recommend system apps
                    continue;
                  }
                  genieApp.FillInFromJSONObject(gajo);
                  // Counts how many times the app has appeared across replies; the count is saved
                  // with the row.
                  genieApp.mRecommendedCount++;
                  if (alreadyInDB) {
                    boolean ok = genieApp.UpdateToDB();
                    if (!ok) {
                      Log.e("genie", "Could not update " + packageName + " into genie_apps (trying to update a recommended app)");
                    }
                  } else {
                    long rowid = genieApp.InsertIntoDB();
                    if (!(rowid >= 0)) {
                      Log.e("genie", "Could not insert " + packageName + " into genie_apps (trying to insert a recommended app)");
                    }
                  }

                  // Hidden or uninstalled apps are still saved to the DB but are left out of both
                  // in-memory lists.
                  if (genieApp.mVisibilityStatus == GenieApp.VISIBILITY_STATUS_HIDDEN || genieApp.mInstallStatus == GenieApp.INSTALL_STATUS_UNINSTALLED) {
                    Log.e("genie", "Whoa, we got a recommendation from the server that should have been black-listed!");
                  } else {
                    v_recommendedAppsForOneCategory.add(genieApp);
                    mAllRecommendedApps.add(genieApp);
                  }
                  if (genieApp.mIcon == null) {
                    genieApp.mIcon = genieApplication.mIconCache.get(genieApp.mPackageName);
                  }
                  if (genieApp.mIcon == null) {
                    // fetch the icon under a random request id at or above HTTP_RESPONSE_ICON_START
                    long icon_request_id = (long) (Math.random() * Long.MAX_VALUE) + HTTP_RESPONSE_ICON_START;
                    // Registered before the call starts, so the reply handler can always find the
                    // app for this id.
                    mRecommendedAppsHashForIconFilling.put(icon_request_id, genieApp);
                    // The icon URL is fetched with empty parameters; the reply comes back through
                    // the icon branch below.
                    HTTPRequestThread.MakeHTTPCall(this, genieApplication.mTabsActivity, genieApp.mIconURL, "", null, false, true, 30000, icon_request_id);
                  }


                }
              }

            } else { // we got a status of non-zero
              Log.e("genie", "GenieUtils.onHTTPRequestDone() recos got status of " + status);
              genieApplication.mGoogleAnalyticsTracker.sendEvent("Error", "GenieUtils.onHTTPRequestDone recos got status of " + status, null, 0L);
            }
          } catch (Exception e) {
            Log.e("genie", "GenieUtils.onHTTPRequestDone() recos " + e);
            genieApplication.mGoogleAnalyticsTracker.sendEvent("Error", "GenieUtils.onHTTPRequestDone", e.toString(), 0L);
          }
          // Sorting and the done callback run even after a non-zero status or a parse error, so
          // the flag is always cleared after a normal reply.
          Collections.sort(mAllRecommendedApps, GenieApp.ScoreComparator);
          genieApplication.DoneGettingRecommendations();
          break;
        }
        case HTTPRequestThread.USER_CANCELLED:
        case HTTPRequestThread.SYSTEM_ABORTED:
        case HTTPRequestThread.TIMED_OUT:
        case HTTPRequestThread.FINISHED_NOT_200:
          Log.e("genie", "GenieUtils.onHTTPRequestDone() recos failed with runningstate=" + runningState);
          // Transport failures also show a short toast on the tabs activity, which parse failures
          // do not.
          Toast.makeText(genieApplication.mTabsActivity, "Genie error", Toast.LENGTH_SHORT).show();
          genieApplication.DoneGettingRecommendations();
          break;
      }
    }
    if (http_response_id >= HTTP_RESPONSE_ICON_START) { // getting an icon
      switch (runningState) {
        case HTTPRequestThread.FINISHED_NORMALLY: {
          // Only the first getReturnedDataLength bytes of the buffer are decoded, using the shared
          // options in genieApplication.mBFOptions.
          int size = hrt.getReturnedDataLength();
          GenieApp genieApp = mRecommendedAppsHashForIconFilling.get(http_response_id);
          // Throwable is caught so that any decode error, including out-of-memory, is only logged
          // and does not stop the callback.
          try {
            Bitmap bm = BitmapFactory.decodeByteArray(imageData, 0, size, genieApplication.mBFOptions);
            genieApp.mIcon = new BitmapDrawable(bm);
            genieApplication.mIconCache.put(genieApp.mPackageName, genieApp.mIcon);
            // Grids that show recommendations are refreshed after each icon arrives, so icons
            // appear one at a time.
            genieApplication.RefreshIconsForAllIconGridAdaptersWithRecos();
          } catch (Throwable t) {
            Log.e("genie", "Image " + http_response_id + " threw " + t);
          }
          break;
        }

        case HTTPRequestThread.USER_CANCELLED:
        case HTTPRequestThread.SYSTEM_ABORTED:
        case HTTPRequestThread.TIMED_OUT: {
          Log.e("genie", "Image " + http_response_id + " got runningState " + runningState);
        }
        break;

        // FINISHED_NOT_200 on an icon download asks the server to rescrape that package with reason
        // "badicon". The other failures are only logged.
        case HTTPRequestThread.FINISHED_NOT_200: {
          Log.e("genie", "Image " + http_response_id + " got runningState " + runningState);
          GenieApp genieApp = mRecommendedAppsHashForIconFilling.get(http_response_id);
          // Goes through the shared instance in genieApplication rather than this object, so the
          // rescrape reply is handled there.
          genieApplication.mGenieUtils.RequestRescrape(genieApp.mPackageName, "badicon");
        }
        break;
      }
    }
    if (http_response_id == HTTP_RESPONSE_GENIE_REQUEST_RESCRAPE) {
      switch (runningState) {
        // A successful rescrape needs no further action on the client.
        case HTTPRequestThread.FINISHED_NORMALLY: {
          break;
        }

        case HTTPRequestThread.USER_CANCELLED:
        case HTTPRequestThread.SYSTEM_ABORTED:
        case HTTPRequestThread.TIMED_OUT:
        case HTTPRequestThread.FINISHED_NOT_200: {
          Log.e("genie", "GenieUtils.onHTTPRequestDone() request rescrape failed with runningstate=" + runningState);
          break;
        }
      }
    }
  }

  /**
   * Returns null for unknown packages; mActuallyInstalledApps must already be set by one of the
   * prepare methods.
   */
  public String getNameOfInstalledApp(String package_name) {
    GenieApp ga = findGenieAppInVector(mActuallyInstalledApps, package_name);
    return (ga != null) ? ga.mLabel : null;

  }

  /**
   * Example: a default locale of "fr_FR" gives the key "fr". If there is no "fr" key it falls back
   * to "en", and if that is missing too, the exception text is returned as the name.
   */
  public static String getCategoryName(JSONObject formCategory, String formLocale) {
    String locale;
    if (formLocale == null) {
      locale = Locale.getDefault().toString().substring(0, 2);
    } else {
      locale = formLocale;
    }

    String retval;

    try {
      retval = formCategory.getString(locale);
    } catch (JSONException je) {
      try {
        retval = formCategory.getString("en");
      } catch (JSONException je2) {
        retval = je2.toString();
      }
    }
    return retval;
  }

  public static String getEnglishCategoryNameFromId(int category_id) {
    // getCategoriesJSONArray returns null when no categories text is loaded, so this needs the
    // text to be present.
    JSONArray catsJSONArray = getCategoriesJSONArray();

    int num = catsJSONArray.length();
    for (int i = 0; i < num; i++) {
      try {
        JSONObject cat = catsJSONArray.getJSONObject(i);
        int id = cat.getInt("id");
        if (category_id == id) {
          return getCategoryName(cat, "en");
        }
      } catch (JSONException je) {
        ;
      }

    }

    // Example: CATEGORIES_ALL (-1), if absent from the categories array, gives "-1", which matches
    // no stored category name.
    return Integer.toString(category_id); // fall back on *something*
  }

  /**
   * Lazy loader: the first call with text present parses it and builds both indexes, and later
   * calls return the cached array. It returns null when the text is missing or cannot be parsed,
   * and a failed parse leaves the cache empty so the next call tries again.
   */
  public static JSONArray getCategoriesJSONArray() {
    JSONArray retval = null;
    if (mCategoriesJSONArray != null) {
      retval = mCategoriesJSONArray;
    } else if (genieApplication.mGenieCategoriesJSONText != null) {
      try {
        mCategoriesJSONArray = new JSONArray(genieApplication.mGenieCategoriesJSONText);
      } catch (JSONException je) {
        return retval;
      }

      if (mCategoriesById == null) {
        mCategoriesById = new Hashtable<Integer, JSONObject>();
        JSONObject cjo;
        int num = mCategoriesJSONArray.length();
        for (int i = 0; i < num; i++) {
          try {
            cjo = mCategoriesJSONArray.getJSONObject(i);
            int id = cjo.getInt("id");
            // Entries without an integer "id" are logged and left out of the index.
            mCategoriesById.put(id, cjo);
          } catch (JSONException je) {
            Log.e("genie", "getCategoriesJSONArray(): mCategoriesById: " + je.toString());
          }
        }
      }

      if (mCategoriesByEnglishName == null) {
        mCategoriesByEnglishName = new Hashtable<String, JSONObject>();
        JSONObject cjo;
        int num = mCategoriesJSONArray.length();
        for (int i = 0; i < num; i++) {
          try {
            cjo = mCategoriesJSONArray.getJSONObject(i);
            String englishName = cjo.getString("en");
            // If two entries share an English name, the later one replaces the earlier one.
            mCategoriesByEnglishName.put(englishName, cjo);
          } catch (JSONException je) {
            Log.e("genie", "getCategoriesJSONArray(): mCategoriesByEnglishName: " + je.toString());
          }
        }
      }

      retval = mCategoriesJSONArray;
    }
    return retval;
  }

  /**
   * An entry counts as top level when getInt("parent_id") throws, meaning the key is missing or
   * not numeric.
   */
  public static Vector<JSONObject> getTopLevelCategories() {
    Vector<JSONObject> retval = new Vector<JSONObject>();

    JSONObject cat;
    int parent_id;
    JSONArray catsJSONArray = getCategoriesJSONArray();

    int num = catsJSONArray.length();
    for (int i = 0; i < num; i++) {
      try {
        cat = catsJSONArray.getJSONObject(i);
        try {
          parent_id = cat.getInt("parent_id");
        } catch (JSONException je) {
          retval.add(cat);
        }
      } catch (JSONException je) {
        ; // hrm, where did it go?
      }
    }

    return retval;
  }

  /**
   * Entries without a numeric parent_id are skipped, so top-level categories are never returned
   * here.
   */
  public static Vector<JSONObject> getSubCategories(int category_id) {
    Vector<JSONObject> retval = new Vector<JSONObject>();

    JSONObject cat;
    int parent_id;
    JSONArray catsJSONArray = getCategoriesJSONArray();

    int num = catsJSONArray.length();
    for (int i = 0; i < num; i++) {
      try {
        cat = catsJSONArray.getJSONObject(i);
        parent_id = cat.getInt("parent_id");
        if (parent_id == category_id) {
          retval.add(cat);
        }
      } catch (JSONException je) {
        ; // hrm, where did it go?
      }
    }

    return retval;
  }

  /**
   * Reads mCategoriesById directly, so getCategoriesJSONArray must have built it and category_id
   * must be in it. The result is true when the entry has no numeric parent_id.
   */
  public static boolean isTopLevelCategory(int category_id) {
    boolean retval = true;
    JSONObject cjo = mCategoriesById.get(category_id);

    try {
      int parent_id = cjo.getInt("parent_id");
      retval = false;
    } catch (JSONException je) {
    }

    return retval;

  }

  public static int getParentCategoryId(String category_name_english) {
    // INT_NONE means the category was not found or has no parent, and it matches no
    // CATEGORIES_* constant.
    int retval = Utilities.INT_NONE;
    // Exact, case-sensitive lookup on the English name, whereas getAppsForCategory compares
    // category names ignoring case.
    JSONObject cjo = mCategoriesByEnglishName.get(category_name_english);
    if (cjo != null) {
      try {
        retval = cjo.getInt("parent_id");
      } catch (JSONException je) {
        ;
      }
    }

    return retval;
  }

  /**
   * The rules are tried in order and each match uses continue, so an app is added at most once. An
   * app is also included when its category's parent_id equals category_id, so asking for a parent
   * id lists the apps of its subcategories too. An app matching none of the rules, such as a
   * "System" app under ALL, is left out.
   */
  public static Vector<GenieApp> getAppsForCategory(int category_id) {
    Vector<GenieApp> v = new Vector<GenieApp>();
    if (mActuallyInstalledApps != null) {
      String canonicalCategoryName = getEnglishCategoryNameFromId(category_id);
      for (GenieApp ga : mActuallyInstalledApps) {
        if (category_id == CATEGORIES_ALL) {
          if (ga.mCategory == null || !ga.mCategory.equals("System")) { // so 'All' doesn't contain system apps
            v.add(ga);
            continue;
          }
        }
        if (ga.mCategory != null && ga.mCategory.equalsIgnoreCase(canonicalCategoryName)) {
          v.add(ga);
          continue;
        }
        if (ga.mCategory != null && category_id == getParentCategoryId(ga.mCategory)) { // also deal with parentage here, so subcategories use parents' names
          v.add(ga);
          continue;
        }
        // The synthetic phone entry is in "System" but marked FAVORITE, so it appears here even
        // though All leaves it out.
        if (category_id == CATEGORIES_FAVORITES && (ga.mVisibilityStatus == GenieApp.VISIBILITY_STATUS_FAVORITE)) {
          v.add(ga); // added to favorites
          continue;
        }
        // Apps whose scrape status is NOT_AVAILABLE have no category, so they are shown under the
        // general apps category.
        if (category_id == CATEGORIES_APPS && ga.mScrapeStatus == GenieApp.SCRAPE_STATUS_NOT_AVAILABLE) {
          v.add(ga);
        }
      }
    }
    return v;
  }

  /**
   * Returns the shared Vectors themselves, not copies. The result is null when no reply has been
   * parsed yet or when the category has no bucket.
   */
  public static Vector<GenieApp> getRecommendedAppsForCategory(int category_id) {
    Vector<GenieApp> retval = null;
    if (category_id == CATEGORIES_ALL) {
      retval = GenieUtils.mAllRecommendedApps;
    } else {
      String canonicalCategoryName = getEnglishCategoryNameFromId(category_id);
      if (mRecommendedAppsByCategory != null) {
        retval = mRecommendedAppsByCategory.get(canonicalCategoryName);
      }
    }
    return retval;
  }

  /**
   * Case-insensitive match against a fixed set of stock package names for browser, calendar,
   * camera, contacts, email, store, messaging, music, settings, gallery and maps apps;
   * prepareAllInstalledApps uses it only when inserting a new row.
   */
  public static boolean isGoodFavoriteCandidate(String packageName) {
    return (packageName.equalsIgnoreCase("com.android.browser") ||
              packageName.equalsIgnoreCase("com.android.chrome") ||
              packageName.equalsIgnoreCase("com.google.android.calendar") ||
              packageName.equalsIgnoreCase("com.android.calendar") ||
              packageName.equalsIgnoreCase("com.motorola.calendar") ||
              packageName.equalsIgnoreCase("com.htc.calendar") ||
              packageName.equalsIgnoreCase("com.android.camera") ||
              packageName.equalsIgnoreCase("com.motorola.Camera") ||
              packageName.equalsIgnoreCase("com.sec.android.app.camera") ||
              packageName.equalsIgnoreCase("com.lge.camera") ||
              packageName.equalsIgnoreCase("com.sonyericsson.camera") ||
              packageName.equalsIgnoreCase("com.android.contacts") ||
              packageName.equalsIgnoreCase("com.android.htccontacts") ||
              packageName.equalsIgnoreCase("com.android.htcdialer") ||
              packageName.equalsIgnoreCase("com.sonyericsson.contacts") ||
              packageName.equalsIgnoreCase("com.android.email") ||
              packageName.equalsIgnoreCase("com.motorola.motoemail") ||
              packageName.equalsIgnoreCase("com.htc.android.mail") ||
              packageName.equalsIgnoreCase("com.lge.email") ||
              packageName.equalsIgnoreCase("com.google.android.email") ||
              packageName.equalsIgnoreCase("com.google.android.gm") ||
              packageName.equalsIgnoreCase("com.android.vending") ||
              packageName.equalsIgnoreCase("com.android.mms") ||
              packageName.equalsIgnoreCase("com.motorola.messaging") ||
              packageName.equalsIgnoreCase("com.sec.android.app.music") ||
              packageName.equalsIgnoreCase("com.android.settings") ||
              packageName.equalsIgnoreCase("com.android.gallery") ||
              packageName.equalsIgnoreCase("com.android.gallery3d") ||
              packageName.equalsIgnoreCase("com.motorola.motgallery") ||
              packageName.equalsIgnoreCase("com.sec.android.gallery3d") ||
              packageName.equalsIgnoreCase("com.htc.album") ||
              packageName.equalsIgnoreCase("com.sonyericsson.gallery") ||
              packageName.equalsIgnoreCase("com.cooliris.media") ||
              packageName.equalsIgnoreCase("com.google.android.apps.maps"));
  }

  /**
   * Decides from whether Utilities.isIntentHandlerAvailable reports a handler for an ACTION_DIAL
   * intent.
   */
  public static boolean ShouldHavePhone(Context c) {
    final Intent intent = new Intent(Intent.ACTION_DIAL);
    return (Utilities.isIntentHandlerAvailable(c, intent));
  }

  /**
   * Builds the synthetic phone entry without saving it; prepareAllInstalledApps inserts it into
   * the DB. DONT_SCRAPE keeps it out of info and rescrape requests.
   */
  public static GenieApp CreatePhoneShortcutGA(Context c) {
    GenieApp ga = new GenieApp(GenieApp.FAKE_PACKAGE_NAME_FOR_PHONE_SHORTCUT);
    ga.mScrapeStatus = GenieApp.SCRAPE_STATUS_DONT_SCRAPE;
    ga.mLabel = c.getString(R.string.phone);
    // Fixed flags value for the synthetic phone entry. prepareAllInstalledApps never compares it
    // with real ApplicationInfo flags because the phone shortcut is not a real package.
    ga.mFlags = 572997;
    ga.mCategory = "System";
    ga.mInstallStatus = GenieApp.INSTALL_STATUS_INSTALLED;
    // Starts as a favorite, so it appears in the favorites list right away.
    ga.mVisibilityStatus = GenieApp.VISIBILITY_STATUS_FAVORITE;
    return ga;
  }

}
