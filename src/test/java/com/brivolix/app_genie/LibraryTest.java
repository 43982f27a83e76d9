/*
 * Robolectric tests of helper code: HTML stripping, duration formatting, binary offer records, the
 * SAX handler base, alerts, view unbinding, and the settings and jump helpers in genieApplication.
 * Each test builds its own input and needs no server.
 */
package com.brivolix.app_genie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivolix.app_genie.activity.LoadingScreen;
import com.brivolix.app_genie.ads.Offer;
import com.brivolix.app_genie.apihandler.AbstractHandler;
import com.brivolix.app_genie.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	@Test
	public void stripHTMLDropsTagsScriptsAndEntities() {
		// Tags and script bodies vanish, entities and the one-half sign become plain text, and
		// whitespace collapses; stripHTML passes null straight through.
		assertEquals("Fast & fun: 1/2 price * now (c) Acme",
				Utilities.stripHTML("<p>Fast &amp; fun:<script>x()</script> \u00bd price</p><br/>&#8226; now &copy; <b>Acme</b>"));
		assertNull(Utilities.stripHTML(null));
	}

	@Test
	public void durationsAreWrittenInParts() {
		// NiceColonedDuration takes seconds: under a minute only the number, then mm:ss, then
		// hh:mm:ss with two-digit parts, e.g. 3605 is 1 h 0 min 5 s and gives 01:00:05.
		assertEquals("59", Utilities.NiceColonedDuration(59));
		assertEquals("01:01", Utilities.NiceColonedDuration(61));
		assertEquals("01:00:05", Utilities.NiceColonedDuration(3605));
		assertEquals("1m 30s", Utilities.ConvertMsTimeToString(90500, 3, 0));
		// 90061000 ms is one day, one hour, one minute and one second, and with 2 as the second
		// argument only 1d 1h is written.
		assertEquals("1d 1h", Utilities.ConvertMsTimeToString(90061000, 2, 0));
		assertEquals("1Std 0Sek", Utilities.ConvertMsTimeToString(3600000, 4, 3));
		// Zero gives -0s rather than 0s.
		assertEquals("-0s", Utilities.ConvertMsTimeToString(0, 2, 0));
	}

	@Test
	public void offersAreReadInStreamOrderAndPickedByAdUnit() throws Exception {
		// Fields are written in the order readOfferFromDIS reads them, so 44 and 310 land in
		// mCountry and mCarrier and the last string in mExtras; changing the order would shift
		// every later field.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(7);
		out.writeUTF("Spring sale");
		out.writeInt(Offer.PLATFORM_ANDROID);
		out.writeInt(44);
		out.writeInt(310);
		out.writeInt(Offer.ADUNIT_ICON_BANNER);
		out.writeInt(2);
		out.writeUTF("http://127.0.0.1/offer");
		out.writeInt(9);
		out.writeUTF("Try it");
		out.writeUTF("Yes");
		out.writeUTF("No");
		out.writeUTF("x=1");
		Offer offer = new Offer();
		offer.readOfferFromDIS(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(44, offer.mCountry);
		assertEquals(310, offer.mCarrier);
		assertEquals(Offer.ADUNIT_ICON_BANNER, offer.mAdUnit);
		assertEquals("x=1", offer.mExtras);

		Vector<Offer> offers = new Vector<Offer>();
		offers.add(offer);
		// A default Offer is not an icon banner, so only the first offer counts and getRandomOffer
		// can return only it.
		offers.add(new Offer());
		assertEquals(1, Offer.getNumberOfOffers(offers, Offer.ADUNIT_ICON_BANNER));
		assertEquals(offer, Offer.getRandomOffer(offers, Offer.ADUNIT_ICON_BANNER));
		// No offer has the popup unit, so the pick is null.
		assertNull(Offer.getRandomOffer(offers, Offer.ADUNIT_POPUP_ALERT));
	}

	@Test
	public void handlerSeesDottedTagPathsAndTrimmedText() throws Exception {
		List<String> seen = new ArrayList<String>();
		AbstractHandler handler = new AbstractHandler() {
			@Override
			public void endTag(String fullTag, String characters) {
				// fullTag is the dot-joined path from the root, and GetLowestTag gives its last
				// part.
				seen.add(fullTag + "=" + characters + "/" + GetLowestTag(fullTag));
			}
		};
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader("<a><b> hi </b><c>x</c></a>")), handler);
		// endTag fires as each element closes, so children come before their parent; text is
		// trimmed, and a, which has no text of its own, gets an empty string.
		assertEquals(List.of("a.b=hi/b", "a.c=x/c", "a=/a"), seen);
	}

	@Test
	public void alertsShowAndUnbindingEmptiesAViewTree() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Utilities.showAlert(activity, "Title", "Message");
		assertEquals("Message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		LinearLayout root = new LinearLayout(activity);
		root.setId(42);
		ImageView image = new ImageView(activity);
		image.setImageDrawable(new ColorDrawable(Color.RED));
		image.setOnClickListener(v -> { });
		root.addView(image);
		activity.setContentView(root);
		// Starting from the view with id 42, unbindReferences removes its children and clears
		// their drawables and click listeners.
		Utilities.unbindReferences(activity, 42);
		assertEquals(0, root.getChildCount());
		assertNull(image.getDrawable());
		assertFalse(image.hasOnClickListeners());
	}

	@Test
	public void settingsChangeRereadsStartupSettingsAndJumpOpensTheLoadingScreen() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		genieApplication.mNeedToReadStartupSettings = false;
		// With true passed, the startup settings are marked to be read again and the
		// settings_saved toast is shown.
		genieApplication.UserChangedSettings(activity, true);
		assertTrue(genieApplication.mNeedToReadStartupSettings);
		assertEquals(activity.getString(com.belterix.R.string.settings_saved), ShadowToast.getTextOfLatestToast());

		// The jump clears the task above the loading screen and finishes the calling activity.
		genieApplication.JumpToLoadingScreen(activity);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoadingScreen.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(activity.isFinishing());
	}
}
