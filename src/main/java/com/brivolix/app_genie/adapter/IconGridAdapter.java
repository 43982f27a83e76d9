/*
 * Backs a grid of app icons in one of two modes: a category mode that lists a category's installed
 * apps followed by its recommended ones, and a popup mode that lists server recommendations
 * related to one app. The adapter is also the grid's click and long-click listener. A tap launches
 * an installed app or opens a detail popup, and the popup's buttons launch, download, uninstall,
 * hide, change favorites or ask genie. Asking genie sends the installed non-system packages over
 * HTTP, and onHTTPRequestDone turns the reply into a popup-mode adapter shown in a dialog. Missing
 * icons are then fetched by separate requests, and that adapter is refreshed as each one arrives.
 * The activity is held weakly, most methods do nothing once it is gone, and ReconnectToActivity
 * rebinds it.
 */
package com.brivolix.app_genie.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolix.app_genie.data.GenieApp;
import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.net.HTTPRequestThread;
import com.brivolix.app_genie.net.HTTPResultListener;
import com.brivolix.app_genie.util.GenieUtils;
import com.belterix.R;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IconGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, HTTPResultListener {

	/**
	 * Request ids at or above this value are icon downloads and are read as raw bytes; ids below
	 * it are text replies. onHTTPRequestDone splits its work on this boundary.
	 */
	private static final long HTTP_RESPONSE_ICON_START = 100L;

	/**
	 * Id of the recommendations request; being below HTTP_RESPONSE_ICON_START makes its reply be
	 * read as text.
	 */
	private static final long HTTP_RESPONSE_GENIE_GET_RECOMMENDATIONS_FOR_SINGLE_APP = 1L;

	/**
	 * Category id used by SetContents and by getCachedIconGridAdapter; stays 0 for popup-mode
	 * adapters.
	 */
	private int mId = 0;
	private String mName = null;
	public WeakReference<Activity> mActivity; // to avoid leaking. use mActivity.get()
	private LayoutInflater mInflater;
	/**
	 * Category mode only: installed apps of the category, occupying the first grid positions.
	 */
	private Vector<GenieApp> mGenieAppsInLeaf;
	/**
	 * Category mode only: recommended apps shown after the installed ones; SetContents never
	 * leaves it null.
	 */
	private Vector<GenieApp> mRecommendedGenieAppsInLeaf;
	/**
	 * In a popup-mode adapter this is the shown list; in the adapter that asked genie it holds the
	 * latest parsed reply, which showGeniePopupDialog hands to the popup adapter.
	 */
	private Vector<GenieApp> mRecommendedGenieAppsFromAppPopup;
	private Dialog mAppPopupDialog;
	private GridView mGridViewForGeniePopup;
	private Dialog mGeniePopupDialog;
	/**
	 * Adapter of the genie popup grid; icon replies call notifyDataSetChanged on it so fetched
	 * icons appear.
	 */
	private IconGridAdapter mIconGridAdapterForGeniePopup;
	/**
	 * App whose ask-genie button was pressed; its label or name fills the genie popup title.
	 */
	private GenieApp mRecommender;

	/**
	 * Selects popup mode in getCount, getItem and getView, and strips the deeper buttons in
	 * onItemLongClick.
	 */
	private boolean mPopup = false;
	private Dialog mWaitDialogForPrepare;
	private Dialog mWaitDialogForGenie;

	/**
	 * Category-mode constructor; loads both lists at once so getCount is valid before the grid
	 * first asks.
	 */
	public IconGridAdapter(Activity activity, String name, int id) {

		mActivity = new WeakReference<Activity>(activity);
		mName = name;
		mId = id;
		mInflater = LayoutInflater.from(activity);
		SetContents();
	}

	/**
	 * Popup-mode constructor; SetContents is not called, and every list access is routed to the
	 * given vector, whose reference is kept.
	 */
	public IconGridAdapter(Activity activity, Vector<GenieApp> recommendedAppForPopup) {

		mActivity = new WeakReference<Activity>(activity);
		mPopup = true;
		mInflater = LayoutInflater.from(activity);
		mRecommendedGenieAppsFromAppPopup = recommendedAppForPopup;
	}

	public String getName() {

		return mName;
	}

	public int getNumInstalledApps() {

		return mGenieAppsInLeaf.size();
	}

	/**
	 * Never fails on a null list, because SetContents replaces a null result with an empty vector.
	 */
	public int getNumRecommendedApps() {

		return mRecommendedGenieAppsInLeaf.size();
	}

	public Activity getActivity() {

		return mActivity.get();
	}

	/**
	 * @param id ID of leaf category we're seeking
	 * @return IconGridAdapter or null
	 */
	public static IconGridAdapter getCachedIconGridAdapter(int id) {

		// Linear scan of the shared adapter list; the first adapter with a matching category id
		// wins, and null means none was cached.
		for (IconGridAdapter iga : genieApplication.mIconGridAdapters) {
			if (iga.mId == id) {
				return iga;
			}
		}
		return null;
	}

	/**
	 * Reloads both lists for mId; a null recommended list becomes empty so getCount and getItem
	 * need no null check for it.
	 */
	public void SetContents() {

		mGenieAppsInLeaf = GenieUtils.getAppsForCategory(mId);
		mRecommendedGenieAppsInLeaf = GenieUtils.getRecommendedAppsForCategory(mId);
		if (mRecommendedGenieAppsInLeaf == null) {
			mRecommendedGenieAppsInLeaf = new Vector<GenieApp>();
		}
	}

	/**
	 * Rebinds to a new activity; the inflater is rebuilt too because it was obtained from the old
	 * one. Dialog fields are left as they are.
	 */
	public void ReconnectToActivity(Activity activity) {

		mActivity = new WeakReference<Activity>(activity);
		mInflater = LayoutInflater.from(activity);
	}

	/**
	 * Category example: 5 installed and 3 recommended apps give a count of 8.
	 */
	public int getCount() {

		if (mPopup) {
			return mRecommendedGenieAppsFromAppPopup.size();
		}
		return mGenieAppsInLeaf.size() + mRecommendedGenieAppsInLeaf.size();
	}

	public GenieApp getItem(int position) {

		if (mPopup) {
			return mRecommendedGenieAppsFromAppPopup.get(position);
		}
		// Positions past the installed apps map into the recommended list; with 5 installed apps,
		// position 6 gives recommended index 1.
		return position < mGenieAppsInLeaf.size() ? //
				mGenieAppsInLeaf.get(position) :
				mRecommendedGenieAppsInLeaf.get(position - mGenieAppsInLeaf.size());
	}

	/**
	 * The id is just the position, so it changes whenever SetContents reloads the lists.
	 */
	public long getItemId(int position) {

		return position;
	}

	/**
	 * Reuses convertView only when its tag is a ViewHolderForIcon; otherwise it inflates the
	 * layout for this adapter's mode. When the activity is gone, the view passed in is returned
	 * untouched.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		Activity activity = mActivity.get();
		if (activity != null) {
			GenieApp ga = getItem(position);
			// A hidden app is only logged here; it is still drawn.
			if (ga.mVisibilityStatus == GenieApp.VISIBILITY_STATUS_HIDDEN) {
				Log.e("genie", "IconGridAdapter.getView() is showing a hidden GA: " + ga.mPackageName);
			}
			ViewHolderForIcon holder;
			Object tag = convertView == null ? null : convertView.getTag();
			// Views without a holder tag, or with another tag class, are inflated again rather
			// than reused.
			if (tag == null || tag.getClass() != ViewHolderForIcon.class) {
				if (mPopup) {
					convertView = mInflater.inflate(R.layout.icon_popup, null);
				} else {
					convertView = mInflater.inflate(R.layout.icon, null);
				}
				holder = new ViewHolderForIcon();
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.label = (TextView) convertView.findViewById(R.id.tv_label);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderForIcon) tag;
			}
			// Installed apps show their label, and recommended apps show mName; a missing icon
			// falls back to the blank bundled icon.
			if (ga.mInstallStatus == GenieApp.INSTALL_STATUS_INSTALLED) {
				// The phone shortcut is a marker entry for the dialer, not a real package, and uses
				// a bundled icon. launch treats it the same way.
				if (ga.mPackageName.equals(GenieApp.FAKE_PACKAGE_NAME_FOR_PHONE_SHORTCUT)) {
					holder.icon.setImageResource(R.drawable.phone_icon_72);
				} else if (ga.mIcon != null) {
					holder.icon.setImageDrawable(ga.mIcon);
				} else {
					holder.icon.setImageResource(R.drawable.blank_icon72);
				}
				holder.label.setText(ga.mLabel);
			} else {
				// recommended
				if (ga.mIcon != null) {
					holder.icon.setImageDrawable(ga.mIcon);
				} else {
					holder.icon.setImageResource(R.drawable.blank_icon72);
				}
				holder.label.setText(ga.mName);
			}
		}
		return convertView;
	}

	/**
	 * Caches the icon and label views in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolderForIcon {

		ImageView	icon;
		TextView	label;
	}

	/**
	 * Installed apps launch directly; anything else opens the same detail popup as a long press.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		Activity activity = mActivity.get();
		if (activity != null) {
			GenieApp ga = getItem(position);
			boolean installed = (ga.mInstallStatus == GenieApp.INSTALL_STATUS_INSTALLED);
			if (installed) {
				launch(ga);
			} else {
				// recommended
				onItemLongClick(parent, v, position, id); // popup app
			}
		}
	}

	/**
	 * Builds a new popup on every call and overwrites mAppPopupDialog, which the button listeners
	 * dismiss. Returns true to consume the long press, or false when the activity is gone.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

		Activity activity = mActivity.get();
		if (activity != null) {
			GenieApp ga = getItem(position);
			boolean installed = (ga.mInstallStatus == GenieApp.INSTALL_STATUS_INSTALLED);
			// MarkAsTriedTouchAndHold is called only while the static flag is still unset.
			if (!genieApplication.mAlreadyTriedTouchAndHold) {
				((genieApplication) activity.getApplication()).MarkAsTriedTouchAndHold();
			}
			mAppPopupDialog = new Dialog(activity);
			mAppPopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mAppPopupDialog.setContentView(R.layout.popup_app);
			View title_section = mAppPopupDialog.findViewById(R.id.title_section);
			TextView title = (TextView) mAppPopupDialog.findViewById(R.id.tv_title);
			View icon_desc_section = mAppPopupDialog.findViewById(R.id.icon_desc_section);
			ImageView icon = (ImageView) mAppPopupDialog.findViewById(R.id.iv_popup_icon);
			TextView desc = (TextView) mAppPopupDialog.findViewById(R.id.tv_popup_description);
			TextView installstatus_recommendedby =
					(TextView) mAppPopupDialog.findViewById(R.id.tv_popup_recommended_by);
			// The description section and the recommended-by line are removed from this shared
			// parent when they have nothing to show.
			ViewGroup infoParent = (ViewGroup) icon_desc_section.getParent();
			title.setText(installed ? ga.mLabel : ga.mName);
			// With no description the whole icon and description section is removed; otherwise the
			// text gets "..." appended.
			if (ga.mDescription == null) {
				infoParent.removeView(icon_desc_section);
			} else {
				if (ga.mIcon != null) {
					icon.setImageDrawable(ga.mIcon);
				} else {
					icon.setImageResource(R.drawable.blank_icon72);
				}
				desc.setText(ga.mDescription + "...");
			}
			// Recommended app with a known recommender: the "XXX" token becomes the installed
			// recommender's name, and the line is removed if that name is null. Installed system
			// app: a fixed system-app text. Other installed apps: the line is removed.
			if (!installed && ga.mPackageNameOfStrongestRecommender != null) {
				String nameOfRecommender =
						genieApplication.mGenieUtils
								.getNameOfInstalledApp(ga.mPackageNameOfStrongestRecommender);
				if (nameOfRecommender != null) {
					String recommended_for_people_who_like =
							activity.getString(R.string.recommended_for_people_who_like).replace(
									"XXX", nameOfRecommender);
					installstatus_recommendedby.setText(recommended_for_people_who_like);
				} else {
					infoParent.removeView(installstatus_recommendedby);
					infoParent.requestLayout();
				}
			} else if (installed && (ga.mFlags & ApplicationInfo.FLAG_SYSTEM) > 0) {
				installstatus_recommendedby.setText(R.string.system_installed_app);
			} else if (installed && ga.mScrapeStatus == GenieApp.SCRAPE_STATUS_NOT_AVAILABLE) {
				infoParent.removeView(installstatus_recommendedby);
				infoParent.requestLayout();
			} else if (installed) {
				infoParent.removeView(installstatus_recommendedby);
				infoParent.requestLayout();
			}
			Button closeButton = (Button) mAppPopupDialog.findViewById(R.id.btn_close);
			Button launchButton = (Button) mAppPopupDialog.findViewById(R.id.btn_launch);
			Button downloadButton = (Button) mAppPopupDialog.findViewById(R.id.btn_download);
			Button askGenieButton = (Button) mAppPopupDialog.findViewById(R.id.btn_ask_genie);
			Button addToFavoritesButton = (Button) mAppPopupDialog.findViewById(R.id.btn_add_to_favorites);
			Button removeFromFavoritesButton = (Button) mAppPopupDialog.findViewById(R.id.btn_remove_from_favorites);
			Button uninstallButton = (Button) mAppPopupDialog.findViewById(R.id.btn_uninstall);
			Button dontShowAgainButton = (Button) mAppPopupDialog.findViewById(R.id.btn_dont_show_again);
			// All buttons share this parent; every listener is attached first, then unwanted
			// buttons are removed.
			ViewGroup buttonsParent = (ViewGroup) launchButton.getParent();

			title_section.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					mAppPopupDialog.dismiss();
				}
			});
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					mAppPopupDialog.dismiss();
				}
			});
			launchButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					mAppPopupDialog.dismiss();
					launch(ga);
				}
			});
			downloadButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					mAppPopupDialog.dismiss();
					download(ga);
				}
			});
			askGenieButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// the app popup stays up while waiting for recommendations
					askGenie(ga);
				}
			});
			uninstallButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					mAppPopupDialog.dismiss();
					uninstall(ga);
				}
			});
			dontShowAgainButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					mAppPopupDialog.dismiss();
					hide(ga);
				}
			});
			addToFavoritesButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					mAppPopupDialog.dismiss();
					addToFavorites(ga);
				}
			});
			removeFromFavoritesButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					mAppPopupDialog.dismiss();
					removeFromFavorites(ga);
				}
			});
			// Records whether the ask-genie button is already gone, so later rules do not remove
			// it again.
			boolean removedGenieButton = false;
			// The launch button is removed for every app; installed apps launch through a plain
			// tap in onItemClick.
			buttonsParent.removeView(launchButton);
			// Example: an installed, non-system favorite with mInstallCount 5000 in category mode
			// keeps ask genie, uninstall, remove from favorites and close. A recommended app keeps
			// download, ask genie, don't show again and close.
			if (installed) {
				buttonsParent.removeView(downloadButton);
				buttonsParent.removeView(dontShowAgainButton);
				if ((ga.mFlags & ApplicationInfo.FLAG_SYSTEM) > 0) { // system installed apps can't be uninstalled, so don't show button
					if (!removedGenieButton) {
						buttonsParent.removeView(askGenieButton);
						removedGenieButton = true;
					}
					buttonsParent.removeView(uninstallButton);
				}
				if (ga.mVisibilityStatus == GenieApp.VISIBILITY_STATUS_FAVORITE) {
					buttonsParent.removeView(addToFavoritesButton);
				} else {
					buttonsParent.removeView(removeFromFavoritesButton);
				}
			} else {
				buttonsParent.removeView(uninstallButton);
				buttonsParent.removeView(addToFavoritesButton);
				buttonsParent.removeView(removeFromFavoritesButton);
			}
			// Example: mInstallCount 999 loses the ask-genie button, while 1000 keeps it.
			if (ga.mInstallCount < 1000) { // no related apps for obscure apps
				if (!removedGenieButton) {
					buttonsParent.removeView(askGenieButton);
					removedGenieButton = true;
				}
			}
			// A popup-mode adapter lists server recommendations, so the ask-genie button is
			// removed to keep to one genie popup. The hide button is removed as well.
			if (mPopup) {
				// remove 1-level-deeper stuff
				if (!removedGenieButton) {
					buttonsParent.removeView(askGenieButton);
				}
				buttonsParent.removeView(dontShowAgainButton);
			}
			buttonsParent.requestLayout();
			mAppPopupDialog.show();
			return true;
		}
		return false;
	}

	/**
	 * The phone shortcut gets a dial intent, and other apps get the package manager's launch
	 * intent. A null intent does nothing. The launch count rises and is saved only after
	 * startActivity returns without throwing.
	 */
	public void launch(GenieApp ga) {

		Activity activity = mActivity.get();
		if (activity != null) {
			Intent theIntent;
			if (ga.mPackageName.equals(GenieApp.FAKE_PACKAGE_NAME_FOR_PHONE_SHORTCUT)) {
				theIntent = new Intent(android.content.Intent.ACTION_DIAL); // dialer
			} else {
				theIntent = activity.getPackageManager().getLaunchIntentForPackage(ga.mPackageName);
			}
			if (theIntent != null) {
				try {
					activity.startActivity(theIntent);
					ga.mLaunchCount++;
					boolean ok = ga.UpdateToDB();
					if (!ok) {
						Log.e("genie", "Could not update " + ga.mPackageName + " into genie_apps (trying to update launch count)");
					}
				} catch (ActivityNotFoundException ane) {
					Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Opens the store details URI for the package. The prepare timestamp is reset only when the
	 * activity started; when no activity can handle the URI, a toast is shown.
	 */
	public void download(GenieApp ga) {
		Activity activity = mActivity.get();
		if (activity != null) {
			Intent theIntent =
					new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ga.mPackageName));
			try {
				activity.startActivity(theIntent);
				// so the installed apps get prepared again next time
				genieApplication.mLastTimeFinishedPreparingInstalledApps = 0;
			} catch (ActivityNotFoundException ane) {
				Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Starts the system delete flow for the package URI and resets the prepare timestamp to 0
	 * right away, whether or not the user confirms.
	 */
	public void uninstall(GenieApp ga) {
		Activity activity = mActivity.get();
		if (activity != null) {
			Uri packageURI = Uri.parse("package:" + ga.mPackageName);
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
			activity.startActivity(uninstallIntent);
			// so the installed apps get prepared again next time
			genieApplication.mLastTimeFinishedPreparingInstalledApps = 0L;
		}
	}

	/**
	 * Needs no activity. A failed DB update is only logged; the app is still removed from the
	 * recommended set, and every adapter is refreshed with the in-memory status.
	 */
	public void hide(GenieApp ga) {
		ga.mVisibilityStatus = GenieApp.VISIBILITY_STATUS_HIDDEN;
		boolean ok = ga.UpdateToDB();
		if (!ok) {
			Log.e("genie", "Could not update " + ga.mPackageName + " into genie_apps (trying to mark as hidden)");
		}
		GenieUtils.removeRecommendedApp(ga);
		genieApplication.RefreshAllIconGridAdapters();
	}

	/**
	 * Same pattern as hide: set the status, persist, log on failure and refresh every adapter,
	 * without touching the recommended set.
	 */
	public void addToFavorites(GenieApp ga) {
		ga.mVisibilityStatus = GenieApp.VISIBILITY_STATUS_FAVORITE;
		boolean ok = ga.UpdateToDB();
		if (!ok) {
			Log.e("genie", "Could not update " + ga.mPackageName + " into genie_apps (trying to add to favorites)");
		}
		genieApplication.RefreshAllIconGridAdapters();
	}

	/**
	 * Returning to VISIBLE_STATUS_VISIBLE makes the popup offer add-to-favorites again, since only
	 * FAVORITE removes that button.
	 */
	public void removeFromFavorites(GenieApp ga) {
		ga.mVisibilityStatus = GenieApp.VISIBILITY_STATUS_VISIBLE;
		boolean ok = ga.UpdateToDB();
		if (!ok) {
			Log.e("genie", "Could not update " + ga.mPackageName + " into genie_apps (trying to add to favorites)");
		}
		genieApplication.RefreshAllIconGridAdapters();
	}

	/**
	 * The wait dialog appears before the request is built, and mRecommender is set so the later
	 * popup can title itself.
	 */
	public void askGenie(GenieApp ga) {
		showWaitDialogForGenie(false);
		mRecommender = ga;
		String bpns = "";
		// Builds a comma-separated list of launchable non-system packages; with packages a, b
		// (system) and c, bpns becomes "a,c".
		for (int i = 0; i < GenieUtils.mAppInfosThatAreLaunchable.size(); i++) {
			ApplicationInfo appInfo = GenieUtils.mAppInfosThatAreLaunchable.get(i);
			if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
				continue; // don't send system-installed ones
			}
			String packageName = appInfo.packageName;
			if (bpns.length() > 0) {
				bpns += ",";
			}
			bpns += packageName;
		}
		// The reply is routed to onHTTPRequestDone through its request id, which is below
		// HTTP_RESPONSE_ICON_START. The 40000 is the timeout, the longest value used in this
		// class.
		HTTPRequestThread.MakeHTTPCall(this, genieApplication.mTabsActivity, genieApplication.URL_PREFIX, "Command=Genie_GetRecommendations&popup=1&pns=" + ga.mPackageName + "&bpns=" + bpns, null, true, false, 40000, HTTP_RESPONSE_GENIE_GET_RECOMMENDATIONS_FOR_SINGLE_APP);
	}

	/**
	 * The long variant shows a titled dialog whose "XXX" token is replaced by the app name; the
	 * short variant has no title. requestWindowFeature must precede setContentView, as the
	 * platform requires.
	 */
	public void showWaitDialogForPrepare(boolean longerOne) {

		Activity activity = mActivity.get();
		if (activity != null) {
			mWaitDialogForPrepare = new Dialog(activity);
			mWaitDialogForPrepare.setCanceledOnTouchOutside(true);
			if (longerOne) {
				mWaitDialogForPrepare.setContentView(R.layout.popup_wait_long_message);
				TextView message = (TextView) mWaitDialogForPrepare.findViewById(R.id.tv_message);
				mWaitDialogForPrepare.setTitle(R.string.first_time_initialization);
				String messageText =
						activity.getString(R.string.first_time_organizing_message).replace("XXX",
								activity.getString(R.string.app_name));
				message.setText(messageText);
			} else {
				mWaitDialogForPrepare.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mWaitDialogForPrepare.setContentView(R.layout.popup_wait);
			}
			mWaitDialogForPrepare.show();
		}
	}

	/**
	 * Nulling the field makes a second call a no-op.
	 */
	public void dismissWaitDialogForPrepare() {

		if (mWaitDialogForPrepare != null) {
			mWaitDialogForPrepare.dismiss();
			mWaitDialogForPrepare = null;
		}
	}

	/**
	 * Mirrors showWaitDialogForPrepare with genie texts; touching outside cancels it, and
	 * dismissWaitDialogForGenie closes it when the reply arrives.
	 */
	public void showWaitDialogForGenie(boolean longerOne) {
		Activity activity = mActivity.get();
		if (activity != null) {
			// create 
			mWaitDialogForGenie = new Dialog(activity);
			mWaitDialogForGenie.setCanceledOnTouchOutside(true);
			if (longerOne) {
				mWaitDialogForGenie.setContentView(R.layout.popup_wait_long_message);
				TextView message = (TextView) mWaitDialogForGenie.findViewById(R.id.tv_message);
				mWaitDialogForGenie.setTitle(R.string.genie_is_finding_recommendations);
				message.setText(R.string.genie_long_wait_message);
			} else {
				mWaitDialogForGenie.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mWaitDialogForGenie.setContentView(R.layout.popup_wait);
			}
			// show it
			mWaitDialogForGenie.show();
		}
	}

	/**
	 * Nulling the field makes a repeated dismiss from the failure and success branches harmless.
	 */
	public void dismissWaitDialogForGenie() {

		if (mWaitDialogForGenie != null) {
			mWaitDialogForGenie.dismiss();
			mWaitDialogForGenie = null;
		}
	}

	/**
	 * Requires mRecommender, set by askGenie. The title uses its label and falls back to mName for
	 * apps that have no label.
	 */
	public void showGeniePopupDialog() {
		Activity activity = mActivity.get();
		if (activity != null) {
			mGeniePopupDialog = new Dialog(activity);
			mGeniePopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mGeniePopupDialog.setContentView(R.layout.gridview_popup);
			View title_section = mGeniePopupDialog.findViewById(R.id.title_section);
			TextView title = (TextView) mGeniePopupDialog.findViewById(R.id.tv_title);
			mGridViewForGeniePopup = (GridView) mGeniePopupDialog.findViewById(R.id.gridview);
			Button closeButton = (Button) mGeniePopupDialog.findViewById(R.id.btn_close);
			String related_to_yyy =
					activity.getString(R.string.related_to_yyy).replace(
							"YYY",
							mRecommender.mLabel != null ? mRecommender.mLabel
									: mRecommender.mName);
			title.setText(related_to_yyy);
			title_section.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					mGeniePopupDialog.dismiss();
				}
			});
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					mGeniePopupDialog.dismiss();
				}
			});
			// A fresh popup-mode adapter over the current reply list becomes the grid's adapter
			// and both of its listeners, so taps in the popup use popup-mode rules.
			mIconGridAdapterForGeniePopup = new IconGridAdapter(activity, mRecommendedGenieAppsFromAppPopup);
			mGridViewForGeniePopup.setAdapter(mIconGridAdapterForGeniePopup);
			mGridViewForGeniePopup.setOnItemClickListener(mIconGridAdapterForGeniePopup);
			mGridViewForGeniePopup.setOnItemLongClickListener(mIconGridAdapterForGeniePopup);
			mGeniePopupDialog.show();
		}
	}

	/**
	 * Works in two steps: the running state is first normalized by reply kind, and then the
	 * request or icon branch acts on it.
	 */
	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt) {

		int runningState = hrt.getRunningState();
		long http_response_id = hrt.getRequestId();
		// set to null to put in non-null below if successful
		String returnedText = null;
		byte[] imageData = null;
		// Response
		if (http_response_id < HTTP_RESPONSE_ICON_START) {
			// Null text is downgraded to SYSTEM_ABORTED so it takes the failure path.
			returnedText = hrt.getReturnedText();
			if (returnedText == null) {
				// treat missing text as a failure
				runningState = HTTPRequestThread.SYSTEM_ABORTED;
			}
		} else {
			// Image (icon), read as raw bytes
			imageData = hrt.getRawBytes();
			// Both the returned data and the raw bytes must be present, or the icon counts as
			// aborted.
			if (hrt.getReturnedData() == null || imageData == null) {
				runningState = HTTPRequestThread.SYSTEM_ABORTED;
			}
		}
		// The failure states show a toast and dismiss the genie wait dialog. States that have not
		// ended are ignored.
		if (http_response_id == HTTP_RESPONSE_GENIE_GET_RECOMMENDATIONS_FOR_SINGLE_APP) {
			switch (runningState) {
				case HTTPRequestThread.USER_CANCELLED:
				case HTTPRequestThread.SYSTEM_ABORTED:
				case HTTPRequestThread.FINISHED_NOT_200:
					Toast.makeText(genieApplication.mTabsActivity,
							genieApplication.mTabsActivity.getString(R.string.connection_failed),
							Toast.LENGTH_LONG).show();
					dismissWaitDialogForGenie();
				break;
				case HTTPRequestThread.TIMED_OUT:
					Log.e("genie", "IconGridAdapter.onHTTPRequestDone() recos failed with runningstate="
							+ runningState);
					Toast.makeText(genieApplication.mTabsActivity,
							genieApplication.mTabsActivity.getString(R.string.error),
							Toast.LENGTH_SHORT).show();
					dismissWaitDialogForGenie();
				break;
				case HTTPRequestThread.FINISHED_NORMALLY: {
					mRecommendedGenieAppsFromAppPopup = null;
					try {
						JSONObject jo = new JSONObject(returnedText);
						int status = jo.getInt("status");
						// Only status 0 is parsed; any other status is logged, reported to the
						// analytics tracker and shown as an error toast.
						if (status == 0) {
							JSONArray ja = jo.getJSONArray("recosForPopup");
							mRecommendedGenieAppsFromAppPopup = new Vector<GenieApp>();
							for (int j = 0; j < ja.length(); j++) {
								JSONObject tjo = ja.getJSONObject(j);
								String packageName = tjo.getString("PackageName");
								GenieApp ga = new GenieApp();
								// Install status RECOMMENDED makes these items count as not
								// installed everywhere that tests for INSTALL_STATUS_INSTALLED.
								// Tapping one in the popup grid therefore opens the app popup
								// instead of launching.
								ga.mInstallStatus = GenieApp.INSTALL_STATUS_RECOMMENDED;
								ga.mVisibilityStatus = GenieApp.VISIBILITY_STATUS_POPUP_ONLY; // default for recommendations from server
								ga.FillInFromJSONObject(tjo);
								// Each reply entry adds one to the count after
								// FillInFromJSONObject has run.
								ga.mRecommendedCount++;
								mRecommendedGenieAppsFromAppPopup.add(ga);
								if (ga.mIcon == null) {
									// icon not in memory? get it from the genieApplication cache
									ga.mIcon = genieApplication.mIconCache.get(ga.mPackageName);
								}
								if (ga.mIcon == null) {
									// The map entry is stored before the call because the icon
									// reply finds its app only through this id. Example: a random
									// part of 5 gives id 105.
									long random_http_response_id =
											(long) (Math.random() * Long.MAX_VALUE)
													+ HTTP_RESPONSE_ICON_START; // avoid conflicting with HTTP_RESPONSE_ ids so icon responses can be told apart
									GenieUtils.mRecommendedAppsHashForIconFilling.put(
											random_http_response_id, ga);
									HTTPRequestThread.MakeHTTPCall(this,
											genieApplication.mTabsActivity, ga.mIconURL, "", null,
											false, true, 30000,
											random_http_response_id);
								}
							}
						} else {
							Log.e("genie", "IconGridAdapter.onHTTPRequestDone() recos got status of "
									+ status);
							genieApplication.mGoogleAnalyticsTracker.sendEvent("Error",
									"IconGridAdapter.onHTTPRequestDone recos got status of "
											+ status, null, 0);
							Toast.makeText(genieApplication.mTabsActivity, "Genie error",
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(genieApplication.mTabsActivity, "Genie error " + e,
								Toast.LENGTH_SHORT).show();
						Log.e("genie", "IconGridAdapter.onHTTPRequestDone() recos " + e);
						genieApplication.mGoogleAnalyticsTracker.sendEvent("Error",
								"IconGridAdapter.onHTTPRequestDone", e.toString(), 0);
					}
					// After a JSON error or a nonzero status the list is still null, so an earlier
					// request's apps are never shown for this one. It is made empty so the sort and
					// the size check below are safe.
					if (mRecommendedGenieAppsFromAppPopup == null) {
						mRecommendedGenieAppsFromAppPopup = new Vector<GenieApp>();
					}
					// sort by score
					Collections.sort(mRecommendedGenieAppsFromAppPopup,
							GenieApp.ScoreComparator);
					dismissWaitDialogForGenie();
					// An empty list, including after a JSON error or a nonzero status, gives the
					// no-related-apps toast instead of a popup.
					if (mRecommendedGenieAppsFromAppPopup.size() > 0) {
						showGeniePopupDialog();
					} else {
						Toast.makeText(genieApplication.mTabsActivity,
								genieApplication.mTabsActivity.getString(R.string.no_related_apps_found),
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
				default:
					break;
			}
		}
		// Icon replies; the two branches cannot both run because their id ranges do not overlap.
		if (http_response_id >= HTTP_RESPONSE_ICON_START) {
			switch (runningState) {
				case HTTPRequestThread.USER_CANCELLED:
				case HTTPRequestThread.SYSTEM_ABORTED:
				case HTTPRequestThread.TIMED_OUT:
					Log.e("genie", "Image " + http_response_id + " got runningState "
							+ runningState);
				break;
				case HTTPRequestThread.FINISHED_NORMALLY: {
					// The decode uses the length reported by the request, not the array length.
					int imageDataLength = hrt.getReturnedDataLength();
					GenieApp ga = GenieUtils.mRecommendedAppsHashForIconFilling.get(http_response_id);
					// Any failure while decoding, wrapping or caching is only logged, and the app
					// keeps the blank icon.
					try {
						Bitmap bitmap =
								BitmapFactory.decodeByteArray(imageData, 0, imageDataLength,
										genieApplication.mBFOptions);
						ga.mIcon = new BitmapDrawable(bitmap);
						// Stored by package name, so later replies pick it up through
						// mIconCache.get instead of downloading again.
						genieApplication.mIconCache.put(ga.mPackageName, ga.mIcon); // cache it
						// The popup adapter holds the same GenieApp objects, so a redraw is enough
						// to show the new icon.
						mIconGridAdapterForGeniePopup.notifyDataSetChanged();
					} catch (Throwable t) {
						Log.e("genie", "Image " + http_response_id + " threw " + t);
					}
				}
				break;
				case HTTPRequestThread.FINISHED_NOT_200: {
					Log.e("genie", "Image " + http_response_id + " got runningState "
							+ runningState);
					// FINISHED_NOT_200 for an icon counts as a bad image, so the app is queued for
					// rescrape under the same id lookup as the success case.
					GenieApp ga = GenieUtils.mRecommendedAppsHashForIconFilling.get(http_response_id);
					genieApplication.mGenieUtils.RequestRescrape(ga.mPackageName, "badicon");
				}
				break;
				default:
					break;
			}
		}
	}

	/**
	 * Progress and status messages are ignored; only the final result matters here.
	 */
	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {

	}

	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String message) {

	}
}
