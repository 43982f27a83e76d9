/*
 * Drives LoadingScreen through the EULA, a settings reply, and the two outcomes when no server
 * answers, checking what it writes to the "Prefs" shared preferences. GenieTestCase runs a local
 * server per class and points the app at it before each test; the offline tests point it at a port
 * with nothing listening instead. finish() pumps the main looper until the screen starts an
 * activity, finishes, or shows a dialog, one of which ends every path through onHTTPRequestDone.
 */
package com.brivolix.app_genie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.belterix.R;
import com.brivolix.app_genie.activity.LoadingScreen;
import com.brivolix.app_genie.activity.Tabs;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoadingScreenTest extends GenieTestCase {
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling the main looper runs what the button's listener posted before the test checks the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pointAppAtNoServer() throws Exception {
		// The port is bound and then closed before returning, leaving nothing listening there.
		try (ServerSocket socket = new ServerSocket(0)) {
			pointAppAt("http://127.0.0.1:" + socket.getLocalPort());
		}
	}

	/** Waits for the screen's server call to end; returns the activity it started, or null. */
	private static Intent finish(LoadingScreen screen) {
		Intent[] next = new Intent[1];
		// Stops on whichever comes first: the tabs started, the screen finished, or a dialog
		// shown.
		pumpUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null || screen.isFinishing()
				|| ShadowAlertDialog.getLatestAlertDialog() != null);
		return next[0];
	}

	@Test
	public void eulaOnFirstRunOnlyDecliningClosesAndAgreeingIsKept() {
		LoadingScreen declined = Robolectric.buildActivity(LoadingScreen.class).setup().get();
		// Declining finishes the screen and leaves EULA_Agreed unset.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(declined.isFinishing());
		assertFalse(prefs().getBoolean("EULA_Agreed", false));

		Robolectric.buildActivity(LoadingScreen.class).setup();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.eula_body), shadowOf(eula).getMessage());
		// Agreeing saves EULA_Agreed and goes on to the settings call, which pumpUntilQuiet lets
		// complete.
		click(eula, DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean("EULA_Agreed", false));
		pumpUntilQuiet();

		Robolectric.buildActivity(LoadingScreen.class).setup();
		// The third start shows no new dialog, so the latest one is still the earlier EULA.
		assertSame(eula, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void settingsReplyKeepsTheCategoriesAndOpensTabs() {
		genieApplication.mContext.UserAcceptedEULA();
		LoadingScreen screen = Robolectric.buildActivity(LoadingScreen.class).setup().get();
		Intent next = finish(screen);

		assertEquals(Tabs.class.getName(), next.getComponent().getClassName());
		assertTrue(screen.isFinishing());
		// The categories from the reply are saved under "cats", and the nsgs counter reaches 1.
		assertTrue(prefs().getString("cats", "").contains("\"Games\""));
		assertEquals(1, prefs().getInt("nsgs", 0));
		assertFalse(genieApplication.mNeedToReadStartupSettings);
	}

	@Test
	public void noServerAndNoKeptCategoriesShowsTheErrorWhoseOkCloses() throws Exception {
		pointAppAtNoServer();
		genieApplication.mContext.UserAcceptedEULA();
		LoadingScreen screen = Robolectric.buildActivity(LoadingScreen.class).setup().get();
		// A null result means no activity started; the error dialog ended the wait.
		assertEquals(null, finish(screen));

		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.connection_failed), shadowOf(error).getMessage());
		assertFalse(screen.isFinishing());
		click(error, DialogInterface.BUTTON_POSITIVE);
		// The error's OK button closes the loading screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void noServerWithCategoriesFromAnEarlierRunStillOpensTabs() throws Exception {
		// A first run with the server up saves the categories in prefs.
		Robolectric.buildActivity(LoadingScreen.class).setup();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		pumpUntilQuiet();
		assertNotNull(prefs().getString("cats", null));

		pointAppAtNoServer();
		// a new start of the app reads its prefs and asks for the settings again
		genieApplication.mGenieCategoriesJSONText = null;
		genieApplication.ReadManualPrefs(RuntimeEnvironment.getApplication());
		// Forces the settings call again, since the first run cleared the flag.
		genieApplication.mNeedToReadStartupSettings = true;
		// Clearing earlier dialogs stops finish() from returning at once on the old EULA dialog.
		ShadowAlertDialog.reset();
		LoadingScreen screen = Robolectric.buildActivity(LoadingScreen.class).setup().get();
		Intent next = finish(screen);
		assertEquals(Tabs.class.getName(), next.getComponent().getClassName());
		// nsgs stays at 1, so the failed call is not counted, yet the tabs open from the kept
		// categories.
		assertEquals(1, prefs().getInt("nsgs", 0));
	}
}
