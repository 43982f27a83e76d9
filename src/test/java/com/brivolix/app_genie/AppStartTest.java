/*
 * Robolectric tests of app start-up state, the GenieApp table, request encoding and locale-derived
 * country data. The application Robolectric creates supplies the package name, database, tracker
 * and subscription id checked here. The locale test changes the JVM default locale, so
 * restoreLocale puts the saved one back after every test.
 */
package com.brivolix.app_genie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivolix.app_genie.data.GenieApp;
import com.brivolix.app_genie.local.Country;
import com.brivolix.app_genie.util.Utilities;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	/**
	 * Captured when the test instance is built, before the test body changes the default.
	 */
	private final Locale mLocale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(mLocale);
	}

	@Test
	public void startSetsTheAppUpAndASecondStartKeepsTheSubscriptionId() {
		assertEquals("com.belterix", genieApplication.mPackageName);
		assertNotNull(genieApplication.mDbHelper);
		assertNotNull(genieApplication.mGoogleAnalyticsTracker);
		String subId = genieApplication.mSubId;
		assertTrue(subId, subId.contains("/genie/1/com.belterix/"));

		// Running onCreate a second time must keep mSubId as it was, not make a new one.
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(subId, genieApplication.mSubId);
	}

	@Test
	public void genieAppsAreStoredReadBackUpdatedAndKeptUnique() {
		GenieApp ga = new GenieApp("net.tilecraft.blockdrop");
		ga.mLabel = "Block Drop";
		ga.mInstallStatus = GenieApp.INSTALL_STATUS_INSTALLED;
		// A non-negative result means success; the later insert for the same package returns -1
		// because PackageName is unique.
		assertTrue(ga.InsertIntoDB() >= 0);

		GenieApp read = GenieApp.GetGenieApp("net.tilecraft.blockdrop");
		assertEquals("Block Drop", read.mLabel);
		read.mLaunchCount = 3;
		assertTrue(read.UpdateToDB());
		assertEquals(3, GenieApp.GetGenieAppsByInstallStatus(GenieApp.INSTALL_STATUS_INSTALLED).get(0).mLaunchCount);

		assertEquals(-1, new GenieApp("net.tilecraft.blockdrop").InsertIntoDB());
		// Updating a package that has no row reports false.
		assertFalse(new GenieApp("com.example.none").UpdateToDB());
	}

	@Test
	public void requestEncodingRoundTripsAndDeviceParametersGoOnlyOnCommands() {
		String query = "Command=GetSettings&name=Caf\u00e9 \u65e5\u672c";
		// EAEB64 output uses only the Base64 alphabet, and DB64AD gives back the input, including
		// non-ASCII characters.
		assertEquals(query, Utilities.DB64AD(Utilities.EAEB64(query)));
		assertTrue(Utilities.EAEB64(query).matches("[A-Za-z0-9+/]+=*"));

		String withParameters = Utilities.AddParameters("Command=GetSettings");
		// AddParameters adds av, sn and further fields after a Command query but leaves a plain
		// URL unchanged.
		assertTrue(withParameters.startsWith("Command=GetSettings&av=1&sn=" + genieApplication.mSubId + "&"));
		assertTrue(withParameters.contains("&packageName=com.belterix&"));
		assertEquals("http://127.0.0.1/icons/a.png", Utilities.AddParameters("http://127.0.0.1/icons/a.png"));
	}

	@Test
	public void countryComesFromTheLocale() {
		Locale.setDefault(Locale.TAIWAN);
		Country.deduceStuffBasedOnLocale();
		Country.setNumberFormattersBasedOnLocale();
		assertEquals("TW", Country.mCountryCode);
		assertTrue(Country.prefersTraditionalChinese());

		Locale.setDefault(Locale.GERMANY);
		Country.deduceStuffBasedOnLocale();
		Country.setNumberFormattersBasedOnLocale();
		assertFalse(Country.prefersTraditionalChinese());
		// The German formatter groups thousands with dots.
		assertEquals("1.234.567", Country.mNumberFormatter.format(1234567));

		Locale.setDefault(new Locale("fr"));
		Country.deduceStuffBasedOnLocale();
		// A language-only locale has no country, so mCountryCode becomes empty.
		assertEquals("", Country.mCountryCode);
	}
}
