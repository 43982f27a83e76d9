/*
 * Runs the app under Robolectric the way a first launch does, against the server named by the
 * genie.server property or, when that is absent, a GenieServer started here on a free local port.
 * It installs the test apps plus one extra, takes the LoadingScreen past its first dialog, and
 * waits for the activity it starts. It then opens Tabs with that same intent. For each tab it
 * prints the grid labels and saves a 480x800 PNG of the whole window.
 */
package com.brivolix.app_genie;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TabWidget;

import com.brivolix.app_genie.activity.LoadingScreen;
import com.brivolix.app_genie.activity.Tabs;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.GenieServer;

/**
 * Runs the app from its launcher as a first-time user does, on request only:
 * mvn test -Dtest=StartApp [-Dgenie.server=http://host:port]
 * It prints what each tab shows and saves a picture of each under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * Runs before Robolectric creates the application for the test, so
	 * TestgenieApplication.onCreate already sees the flag and registers a store for market links.
	 */
	@BeforeClass
	public static void deviceHasAStore() {
		TestgenieApplication.mWithStore = true;
	}

	@Test
	public void run() throws Exception {
		String server = System.getProperty("genie.server");
		if (server == null) {
			// Port 0 lets the server bind any free port; the real port is read back to build the
			// URL.
			server = "http://127.0.0.1:" + new GenieServer().start(0).getPort();
		}
		GenieTestCase.pointAppAt(server);

		GenieTestCase.installApps();
		TestgenieApplication.addApp(RuntimeEnvironment.getApplication(), "org.feltworks.solitaire", "Felt Solitaire", false);

		LoadingScreen loading = Robolectric.buildActivity(LoadingScreen.class).setup().get();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A one-element array lets the lambda store the intent it found, since a lambda may only
		// capture effectively final locals.
		Intent[] next = new Intent[1];
		GenieTestCase.pumpUntil(() -> (next[0] = shadowOf(loading).getNextStartedActivity()) != null);
		System.out.println("LoadingScreen opened " + next[0].getComponent().getShortClassName());

		// Built from the intent LoadingScreen started, so Tabs gets the same component and extras
		// the app itself sent.
		Tabs tabs = Robolectric.buildActivity(Tabs.class, next[0]).setup().get();
		TabWidget tabWidget = tabs.getTabHost().getTabWidget();
		new File("target/screens").mkdirs();
		for (int i = 0; i < tabWidget.getTabCount(); i++) {
			tabs.getTabHost().setCurrentTab(i);
			GenieTestCase.pumpUntilQuiet();
			String tag = tabs.getTabHost().getCurrentTabTag();
			String labels = String.join(", ", GenieTestCase.labels(tabs.getLocalActivityManager().getCurrentActivity()));
			System.out.println("Tab " + tag + ": " + labels);
			// Names the file by tab index then tag: index 2 with tag Games gives 2-Games.png, so
			// files sort in tab order.
			save(tabs.getWindow().getDecorView(), new File("target/screens", i + "-" + tag + ".png"));
		}
	}

	/**
	 * Measures and lays the view out at a fixed 480x800 so it has a size to draw at. The white
	 * fill keeps transparent areas white in the PNG. Real pixels come out only because the class
	 * runs in NATIVE graphics mode.
	 */
	private static void save(View root, File file) throws Exception {
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so Android ignores the quality value of 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  saved " + file);
	}
}
