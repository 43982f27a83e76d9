/*
 * Tests the app's HTTP client and its JSON reading against a local server: app info for a known
 * and an unknown package, an icon download, and two raw replies served byte for byte. call()
 * starts one request through MakeHTTPCall and pumps the main looper until Reply records the done
 * callback; command() also checks that the call finished normally with status 0.
 */
package com.brivolix.app_genie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brivolix.app_genie.data.GenieApp;
import com.brivolix.app_genie.net.HTTPRequestThread;
import com.brivolix.app_genie.net.HTTPResultListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The app's own client code (HTTPRequestThread, GenieApp.FillInFromJSONObject) against the server stand-in. */
public class ServerTest extends GenieTestCase {
	/** Keeps what the request thread hands its listener. */
	static class Reply implements HTTPResultListener {
		/**
		 * Copied from the thread in onHTTPRequestDone; done is set last, and call() polls it.
		 */
		int state;
		String text;
		byte[] bytes;
		int length;
		boolean done;

		public void onHTTPStatusMessage(HTTPRequestThread hrt, String statusMessage) {
		}

		public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {
		}

		public void onHTTPRequestDone(HTTPRequestThread hrt) {
			state = hrt.getRunningState();
			text = hrt.getReturnedText();
			bytes = hrt.getRawBytes();
			length = hrt.getReturnedDataLength();
			done = true;
		}
	}

	private static Reply call(String url, String query, boolean toServer) {
		Reply reply = new Reply();
		// A server command sets the first flag and uses request id 1; a plain fetch sets the
		// second flag instead and uses id 100.
		HTTPRequestThread.MakeHTTPCall(reply, null, url, query, null, toServer, !toServer, 20000, toServer ? 1 : 100);
		pumpUntil(() -> reply.done);
		return reply;
	}

	private static JSONObject command(String query) throws Exception {
		Reply reply = call(genieApplication.URL_PREFIX, query, true);
		assertEquals(HTTPRequestThread.FINISHED_NORMALLY, reply.state);
		JSONObject jo = new JSONObject(reply.text);
		assertEquals(0, jo.getInt("status"));
		return jo;
	}

	@Test
	public void appInfoFillsCatalogAppsAndMarksUnknownOnes() throws Exception {
		JSONArray apps = command("Command=Genie_GetAppInfo&pns=net.tilecraft.blockdrop,com.example.unknown").getJSONArray("genieapps");
		assertEquals(2, apps.length());
		GenieApp known = new GenieApp();
		known.FillInFromJSONObject(apps.getJSONObject(0));
		assertEquals("net.tilecraft.blockdrop", known.mPackageName);
		assertEquals("Puzzle", known.mCategory);
		assertEquals("Block Drop", known.mName);
		// A known package gets its catalog fields and SCRAPE_STATUS_OK; an unknown one gets
		// SCRAPE_STATUS_NOT_AVAILABLE and no category.
		assertEquals(GenieApp.SCRAPE_STATUS_OK, known.mScrapeStatus);
		GenieApp unknown = new GenieApp();
		unknown.FillInFromJSONObject(apps.getJSONObject(1));
		assertEquals(GenieApp.SCRAPE_STATUS_NOT_AVAILABLE, unknown.mScrapeStatus);
		assertNull(unknown.mCategory);
	}

	@Test
	public void iconsDecodeAndUnknownOnesAreMissing() throws Exception {
		String iconURL = command("Command=Genie_GetAppInfo&pns=com.roamly.maps").getJSONArray("genieapps")
				.getJSONObject(0).getString("IconURL");
		Reply icon = call(iconURL, "", false);
		assertEquals(HTTPRequestThread.FINISHED_NORMALLY, icon.state);
		// An image body leaves the text null, and the bitmap is decoded from the raw bytes up to
		// the returned length.
		assertNull(icon.text);
		Bitmap bitmap = BitmapFactory.decodeByteArray(icon.bytes, 0, icon.length);
		assertNotNull(bitmap);
		assertEquals(72, bitmap.getWidth());

		Reply missing = call(iconURL.replace("com.roamly.maps", "com.example.unknown"), "", false);
		// An icon path for an unknown package gets a non-200 reply, reported as FINISHED_NOT_200.
		assertEquals(HTTPRequestThread.FINISHED_NOT_200, missing.state);
	}

	@Test
	public void aReplyWithNoStatusLineIsAskedAgainAtTheSameURLAndAChunkedBodyEndsAtItsAnnouncedLength() throws Exception {
		List<String> requestLines = Collections.synchronizedList(new ArrayList<String>());
		String server = serveRaw(requestLines, "no status line here\r\n",
				"HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: 3\r\n\r\nyes");
		// The first reply has no status line, so the client sends the same GET again; the second
		// reply's body comes back with a newline added.
		assertEquals("yes\n", call(server + "/ask", "q=1", false).text);
		assertEquals(List.of("GET /ask?q=1 HTTP/1.1", "GET /ask?q=1 HTTP/1.1"), requestLines);

		// The chunked body is returned as raw bytes and stops after the three bytes the
		// bonfire-content-length header gives.
		server = serveRaw(requestLines, "HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nbonfire-content-length: 3\r\n"
				+ "Transfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n0\r\n\r\n");
		Reply chunked = call(server + "/icon.png", "", false);
		assertEquals(HTTPRequestThread.FINISHED_NORMALLY, chunked.state);
		assertEquals("abc", new String(chunked.bytes, StandardCharsets.US_ASCII));
	}
}
