/*
 * Callbacks for a request: status text, progress percentages, then a final done call.
 */
package com.brivolix.app_genie.net;

public interface HTTPResultListener {
	public abstract void onHTTPStatusMessage(HTTPRequestThread rt, String statusMessage);
	public abstract void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress);
	public abstract void onHTTPRequestDone(final HTTPRequestThread rt);
}
