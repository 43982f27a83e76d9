package com.brivolix.app_genie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belterix.R;
import com.brivolix.app_genie.activity.LoadingScreen;
import com.brivolix.app_genie.activity.Tabs;
import com.brivolix.app_genie.net.HTTPRequestThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.GenieServer;

/** Starts the server stand-in for a test class, points the app at it, and drives the app's screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class GenieTestCase {
	protected static GenieServer mServer;

	@BeforeClass
	public static void startServer() throws Exception {
		mServer = new GenieServer().start(0);
	}

	@AfterClass
	public static void stopServer() {
		mServer.stop();
	}

	@Before
	public void pointAppAtServer() {
		pointAppAt("http://127.0.0.1:" + mServer.getPort());
	}

	public static void pointAppAt(String server) {
		genieApplication.URL_PREFIX_SCALE_IMAGE = server + "/es/s/Ctrl";
		genieApplication.URL_PREFIX = genieApplication.URL_PREFIX_SCALE_IMAGE + "?";
	}

	/**
	 * A server on 127.0.0.1 that answers the n-th connection with the n-th raw reply, as bytes on
	 * the wire, and keeps each request's first line in requestLines. Returns its address.
	 */
	public static String serveRaw(List<String> requestLines, String... replies) throws IOException {
		ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket s = server) {
				for (String reply : replies) {
					try (Socket c = s.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
						requestLines.add(in.readLine());
						int bodyLength = 0;
						for (String header; !(header = in.readLine()).isEmpty(); ) {
							if (header.toLowerCase().startsWith("content-length:")) {
								bodyLength = Integer.parseInt(header.substring(15).trim());
							}
						}
						in.skip(bodyLength);
						c.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
					}
				}
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}).start();
		return "http://127.0.0.1:" + server.getLocalPort();
	}

	/** The apps of the start: four the catalog knows, one it lacks, a system app, and a dialer. */
	public static void installApps() {
		genieApplication app = (genieApplication) RuntimeEnvironment.getApplication();
		TestgenieApplication.addApp(app, "net.tilecraft.blockdrop", "Block Drop", false);
		TestgenieApplication.addApp(app, "com.chatterbox.messenger", "Chatterbox", false);
		TestgenieApplication.addApp(app, "fm.tunebox.player", "Tunebox Player", false);
		TestgenieApplication.addApp(app, "com.skycast.weather", "Skycast Weather", false);
		TestgenieApplication.addApp(app, "com.example.homebrew", "Homebrew Notes", false);
		TestgenieApplication.addApp(app, "com.android.settings", "Settings", true);
		TestgenieApplication.addDialer(app);
	}

	/** Starts the app from its launcher, past an already accepted EULA, into the tabs. */
	public static ActivityController<Tabs> openTabs() {
		genieApplication.mContext.UserAcceptedEULA();
		LoadingScreen loading = Robolectric.buildActivity(LoadingScreen.class).setup().get();
		Intent[] next = new Intent[1];
		pumpUntil(() -> (next[0] = shadowOf(loading).getNextStartedActivity()) != null);
		ActivityController<Tabs> tabs = Robolectric.buildActivity(Tabs.class, next[0]).setup();
		pumpUntilQuiet();
		return tabs;
	}

	/** Shows a tab and waits for the server calls that showing it starts. */
	public static Activity showTab(Tabs tabs, String name) {
		tabs.getTabHost().setCurrentTabByTag(name);
		pumpUntilQuiet();
		return tabs.getLocalActivityManager().getCurrentActivity();
	}

	/** The labels that a grid shows, in order. */
	public static List<String> labels(Activity gridActivity) {
		GridView grid = (GridView) gridActivity.findViewById(R.id.gridview);
		ListAdapter adapter = grid.getAdapter();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View cell = adapter.getView(i, null, grid);
			labels.add(((TextView) cell.findViewById(R.id.tv_label)).getText().toString());
		}
		return labels;
	}

	/** Runs the main looper, with short real sleeps, until the condition holds (or 20 s pass). */
	public static void pumpUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting");
	}

	/** Runs the main looper until no server call is pending. */
	public static void pumpUntilQuiet() {
		int[] quiet = { 0 };
		pumpUntil(() -> (quiet[0] = HTTPRequestThread.getActiveThreads().isEmpty() ? quiet[0] + 1 : 0) > 5);
	}
}
