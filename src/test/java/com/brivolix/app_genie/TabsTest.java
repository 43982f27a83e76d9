/*
 * Checks the category grids by driving the real Tabs activity. Grid taps, long presses and popup
 * buttons are performed here, and the test checks labels, started intents, GenieApp fields, toasts
 * and the requests the GenieServer logged. Before each test the apps are installed and the server
 * log is cleared, then Tabs is opened. The store flag is on for this class only and is switched
 * off afterwards, so later classes start without a store.
 */
package com.brivolix.app_genie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.belterix.R;
import com.brivolix.app_genie.activity.IconGrid;
import com.brivolix.app_genie.activity.Tabs;
import com.brivolix.app_genie.data.GenieApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The category grids, run through the real Tabs as the app joins them. */
public class TabsTest extends GenieTestCase {
	/**
	 * Kept so a test can pause and resume Tabs, which makes the app prepare the installed apps
	 * again.
	 */
	private ActivityController<Tabs> mTabsController;
	private Tabs mTabs;

	@BeforeClass
	public static void deviceHasAStore() {
		TestgenieApplication.mWithStore = true;
	}

	@AfterClass
	public static void noStore() {
		TestgenieApplication.mWithStore = false;
	}

	/**
	 * The log is cleared before openTabs, so requests made while Tabs opens stay in it; the single
	 * Genie_ReportApps counted below is one of these.
	 */
	@Before
	public void startTheApp() {
		installApps();
		mServer.mRequests.clear();
		mTabsController = openTabs();
		mTabs = mTabsController.get();
	}

	/**
	 * The category activities and the related-apps dialog both use R.id.gridview.
	 */
	private static GridView grid(Activity gridActivity) {
		return (GridView) gridActivity.findViewById(R.id.gridview);
	}

	/**
	 * The position comes from the order of labels, so labels must follow the adapter order; an
	 * unknown label gives -1. The position is also passed as the item id. A long press calls the
	 * listener directly with no view. Idling the main looper runs any posted work, such as showing
	 * the popup, before the test looks for it.
	 */
	private static void tap(Activity gridActivity, String label, boolean longPress) {
		int position = labels(gridActivity).indexOf(label);
		GridView grid = grid(gridActivity);
		if (longPress) {
			grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
		} else {
			grid.performItemClick(null, position, position);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks in the latest dialog, which is the popup the last tap opened.
	 */
	private static void press(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Robolectric removes the intent it returns, so each call yields the next activity started
	 * since the last call.
	 */
	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void leafGridsShowInstalledAppsThenRecommendedOnesAndFavoritesHoldThePhone() {
		// The tab shown on opening lists Phone and Settings. In All, the five installed apps come
		// first in alphabetical order, followed by recommended apps.
		assertEquals(Arrays.asList("Phone", "Settings"), labels(mTabs.getLocalActivityManager().getCurrentActivity()));
		List<String> all = labels(showTab(mTabs, "All"));
		assertEquals(Arrays.asList("Block Drop", "Chatterbox", "Homebrew Notes", "Skycast Weather", "Tunebox Player"), all.subList(0, 5));
		assertTrue(all.containsAll(Arrays.asList("Sudoku Zen", "Word Maze", "Skycast Radar", "Tunebox Radio")));
		assertEquals(Arrays.asList("Skycast Radar"), labels(showTab(mTabs, "Genie")));
	}

	@Test
	public void nonLeafGridShowsFoldersThatOpenTheirCategory() {
		Activity games = showTab(mTabs, "Games");
		// Games holds folders, not apps. Tapping Puzzle starts IconGrid, which is built here from
		// that intent; the first label is the installed Block Drop.
		assertEquals(Arrays.asList("Puzzle", "Arcade", "Cards"), labels(games));
		tap(games, "Puzzle", false);
		Intent intent = started();
		assertEquals(IconGrid.class.getName(), intent.getComponent().getClassName());
		IconGrid puzzle = Robolectric.buildActivity(IconGrid.class, intent).setup().get();
		assertEquals("Puzzle", puzzle.getTitle());
		assertEquals("Block Drop", labels(puzzle).get(0));
	}

	@Test
	public void prepareStoresAppsAsksRescrapesMarksRemovedAppsAndReportsOnce() {
		assertEquals("Puzzle", GenieApp.GetGenieApp("net.tilecraft.blockdrop").mCategory);
		// The server answers an unknown package with Status 1, and the app records that as
		// SCRAPE_STATUS_NOT_AVAILABLE.
		assertEquals(GenieApp.SCRAPE_STATUS_NOT_AVAILABLE, GenieApp.GetGenieApp("com.example.homebrew").mScrapeStatus);
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("rtg", false));

		// The package is removed behind the app's back. Only the pause and resume make the app
		// notice and mark it uninstalled.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("fm.tunebox.player");
		mTabsController.pause().resume(); // back from elsewhere: the apps are prepared again
		showTab(mTabs, "Apps");
		assertEquals(GenieApp.INSTALL_STATUS_UNINSTALLED, GenieApp.GetGenieApp("fm.tunebox.player").mInstallStatus);
		// Opening the app and preparing it again together yield a single ReportApps request, as
		// shown by the count of 1.
		assertTrue(mServer.mRequests.contains("Command=Genie_RequestRescrape&pns=com.example.homebrew&reason=404"));
		assertEquals(1, mServer.mRequests.stream().filter(r -> r.startsWith("Command=Genie_ReportApps")).count());
	}

	@Test
	public void tappingAnInstalledAppLaunchesItAndCountsTheLaunch() {
		tap(showTab(mTabs, "All"), "Chatterbox", false);
		assertEquals("com.chatterbox.messenger", started().getPackage());
		// The count is 1 because this is the only launch in the test.
		assertEquals(1, GenieApp.GetGenieApp("com.chatterbox.messenger").mLaunchCount);
	}

	@Test
	public void popupOfARecommendedAppDownloadsOrHidesIt() {
		Activity all = showTab(mTabs, "All");
		tap(all, "Sudoku Zen", false);
		// The popup names the recommender with the strongest contribution, Block Drop, which
		// GenieServer sends as PackageNameOfStrongestRecommender.
		assertEquals("Recommended for people who like Block Drop",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_popup_recommended_by)).getText().toString());
		press(R.id.btn_download);
		// The market link resolves because mWithStore registered a store activity for the market
		// scheme.
		assertEquals("market://details?id=org.quietgames.sudokuzen", started().getDataString());

		tap(all, "Sudoku Zen", true);
		press(R.id.btn_dont_show_again);
		assertFalse(labels(all).contains("Sudoku Zen"));
		assertFalse(labels(showTab(mTabs, "Apps")).contains("Sudoku Zen"));
		// With the last fetch time at 0, showing Genie asks for recommendations again. The hidden
		// app travels in bpns, and the server leaves bpns apps out of its reply.
		genieApplication.mLastTimeFinishedGettingRecommendations = 0; // recommendations are due again
		showTab(mTabs, "Genie");
		String request = mServer.mRequests.get(mServer.mRequests.size() - 1);
		assertTrue(request, request.startsWith("Command=Genie_GetRecommendations") && request.contains("bpns=org.quietgames.sudokuzen"));
		assertFalse(labels(showTab(mTabs, "All")).contains("Sudoku Zen"));

		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(new ComponentName("com.sample.store", "com.sample.store.Main"));
		// With checkActivities on, Robolectric throws when no activity resolves the market intent,
		// and the app is expected to show the error toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // as a phone does, with no store
		tap(all, "Word Maze", false);
		press(R.id.btn_download);
		assertEquals(mTabs.getString(R.string.error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void popupOfAnInstalledAppUninstallsOrSetsItsFavoriteState() {
		Activity all = showTab(mTabs, "All");
		// The long-press popup of an installed app offers uninstall, which starts ACTION_DELETE
		// with a package: URI.
		tap(all, "Chatterbox", true);
		press(R.id.btn_uninstall);
		Intent uninstall = started();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.chatterbox.messenger", uninstall.getDataString());

		tap(all, "Chatterbox", true);
		press(R.id.btn_add_to_favorites);
		assertEquals(GenieApp.VISIBILITY_STATUS_FAVORITE, GenieApp.GetGenieApp("com.chatterbox.messenger").mVisibilityStatus);
		assertTrue(labels(showTab(mTabs, "Favorites")).contains("Chatterbox"));

		tap(all, "Chatterbox", true);
		// Once the app is a favorite, its popup offers remove instead of add.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_to_favorites));
		press(R.id.btn_remove_from_favorites);
		assertFalse(labels(showTab(mTabs, "Favorites")).contains("Chatterbox"));
	}

	@Test
	public void askGenieShowsRelatedAppsWithIconsOrSaysThereAreNone() throws Exception {
		Activity all = showTab(mTabs, "All");
		tap(all, "Block Drop", true);
		press(R.id.btn_ask_genie);
		pumpUntilQuiet();
		Dialog related = ShadowDialog.getLatestDialog();
		assertEquals("Apps related to Block Drop", ((TextView) related.findViewById(R.id.tv_title)).getText().toString());
		GridView grid = (GridView) related.findViewById(R.id.gridview);
		// For a popup request the server returns the apps of the same category that are not in pns
		// or bpns, here two, each with an icon fetched from /icons/.
		assertEquals(2, grid.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			assertNotNull(((GenieApp) grid.getAdapter().getItem(i)).mIcon);
		}

		// Content-Length 12 matches the 12-byte body {"status":1}. A status of 1 means no apps, so
		// the toast reports none. pointAppAtServer switches back to the shared server.
		pointAppAt(serveRaw(new ArrayList<String>(), "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 12\r\n\r\n{\"status\":1}"));
		tap(all, "Chatterbox", true);
		press(R.id.btn_ask_genie);
		pumpUntilQuiet();
		assertEquals(mTabs.getString(R.string.no_related_apps_found), ShadowToast.getTextOfLatestToast());
		pointAppAtServer();

		// After Skycast Radar is installed and the apps are prepared again, asking about Skycast
		// Weather finds nothing, so an installed app is not offered as related.
		TestgenieApplication.addApp(RuntimeEnvironment.getApplication(), "com.skycast.radar", "Skycast Radar", false);
		mTabsController.pause().resume();
		pumpUntilQuiet();
		tap(all, "Skycast Weather", true);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ask_genie).performClick();
		pumpUntilQuiet();
		assertEquals(mTabs.getString(R.string.no_related_apps_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tipShowsAtTheFifthActionAndTheReviewPromptAtTheHundredth() {
		// Each tab switch counts as a user action. Three switches bring no alert; the fourth
		// brings the touch-and-hold tip.
		showTab(mTabs, "Genie");
		showTab(mTabs, "All");
		showTab(mTabs, "Games");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		showTab(mTabs, "Apps");
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mTabs.getString(R.string.tip_for_touch_and_hold), shadowOf(tip).getMessage());

		// At 98, the next two switches are actions 99 and 100, and the hundredth brings the review
		// prompt.
		genieApplication.mNumUserActions = 98;
		showTab(mTabs, "System");
		showTab(mTabs, "Favorites");
		assertEquals(mTabs.getString(R.string.review_prompt), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void withTheServerDownRecommendationsFailButInstalledAppsStay() throws Exception {
		// With the server down, the recommendation fetch fails with the Genie error toast, but All
		// still lists the five installed apps. The finally block restarts the server even when an
		// assertion fails, so later tests find it running.
		mServer.stop();
		try {
			List<String> all = labels(showTab(mTabs, "All"));
			assertEquals("Genie error", ShadowToast.getTextOfLatestToast());
			assertEquals(Arrays.asList("Block Drop", "Chatterbox", "Homebrew Notes", "Skycast Weather", "Tunebox Player"), all);
		} finally {
			startServer();
		}
	}
}
