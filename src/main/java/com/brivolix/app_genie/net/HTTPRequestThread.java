package com.brivolix.app_genie.net;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.local.Country;
import com.brivolix.app_genie.util.Utilities;
import com.belterix.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/********************************************/
// This class runs an HTTP request (GET, POST or encoded POST) on its own thread and keeps the returned bytes or text
// This class also provides access to the currently running threads in order to determine if a thread for a given request is already running
/********************************************/
public class HTTPRequestThread extends Thread {

	// States that it can be
	public final static int CREATED = -1;
	/**
	 * Any state greater than RUNNING means the request has ended, and connect() returns early on
	 * it; new states must keep that ordering.
	 */
	public final static int RUNNING = 0;
	public final static int USER_CANCELLED = 1;
	public final static int SYSTEM_ABORTED = 2;
	public final static int TIMED_OUT = 3;
	public final static int FINISHED_NORMALLY = 4;
	public final static int FINISHED_NOT_200 = 5;
	
	// Use hashtable to track which threads are running
	static Hashtable<String,HTTPRequestThread> mCurrentlyRunningThreads = new Hashtable<String,HTTPRequestThread>();

	public String mKey;
	public String mURL;
	public String mQueryString;
	public Hashtable<String, String> mPostParams;
	public boolean mUseEPost;
	public boolean mExternalServer;			// true when calling external services
	private DataInputStream mReturnedData = null;
	private String mReturnedText = null;		// String version of the returned data
	private byte[] mRawBytes;				// what was actually returned
	private int mReturnedDataLength;
	
	private long mRequestId;
	private long mTimeoutThreshold;
	private volatile int mRunningState = CREATED;


	private HTTPResponseHandler mHandler;
	/**
	 * Encoded POST is forced off for external servers, whatever useEPost says.
	 */
	public HTTPRequestThread(String key, String URL, String queryString, Hashtable<String,String> postParams, boolean useEPost, boolean isExternalServer, long timeoutThreshold, long requestId)
	{
		super();
		mKey = key;
		mURL = URL;
		mQueryString = queryString;
		mPostParams = postParams;
		mUseEPost = useEPost;
		mExternalServer = isExternalServer;
		if (mExternalServer) mUseEPost = false;					// Encoded POST is never used for external servers
		mRunningState = CREATED;
		mTimeoutThreshold = timeoutThreshold;
		mRequestId = requestId;
	}

	public static HTTPRequestThread MakeHTTPCall(final HTTPResultListener hrl, final Activity activityForUI, final String URL,
			String queryString,  final Hashtable<String, String> postParams, final boolean useEPost, final boolean externalServer,
			int timeoutThreshold, final long requestId) {
		// Add in basic parameters
		String extendedQueryString = queryString;
		if (externalServer == false) extendedQueryString = Utilities.AddParameters(queryString);
		
		// If this HRT is already in queue, return existing one to the caller and don't try to run it again
		boolean usingExistingHRT = false;
		// The key uses the query string before Utilities.AddParameters is applied, so any added
		// parameters never split one request into two keys.
		final String key = (hrl.getClass().toString() + requestId + queryString);
		final HTTPRequestThread hrt;
		HTTPRequestThread existingHRT = HTTPRequestThread.mCurrentlyRunningThreads.get(key);
		// A finished or cancelled entry is replaced by a new thread. Only one that is CREATED or
		// RUNNING is reused.
		if (existingHRT == null || existingHRT.getRunningState() > RUNNING) {
			hrt = new HTTPRequestThread(key, URL, extendedQueryString, postParams, useEPost, externalServer, timeoutThreshold, requestId);
			HTTPRequestThread.mCurrentlyRunningThreads.put(key, hrt);
		} else {
			hrt = existingHRT;
			usingExistingHRT = true;
		}
		// Runs on the thread that called MakeHTTPCall, which needs a Looper. Status text, progress
		// and the done flag arrive as separate Bundle keys, so one message may carry any of them.
		final HTTPResponseHandler handler = new HTTPResponseHandler(hrt, hrl, activityForUI) {
			@Override
			public void handleMessage(Message m) {
				HTTPRequestThread hrt = mHTTPRequestThread.get();
				HTTPResultListener hrl = mHTTPResultListener.get();
				Activity a;
				if (mActivity == null) a = null;
				else a = mActivity.get();
				if (hrl == null) {
					String errmsg = "hrl was somehow null!";
					if (hrt != null) errmsg += " hrt.mKey=" + hrt.mKey;
					Log.e("genie", errmsg);
					if (a == null) Log.e("genie", "a was somehow null too!");					
				} else if (hrt == null) {
					Log.e("genie", "hrt was somehow null!");
					if (a == null) Log.e("genie", "a was somehow null too!");										
				} else {
					// Make a status message call if one is there
					String statusMessage = m.getData().getString("text");
					if (statusMessage != null) {
						hrl.onHTTPStatusMessage(hrt, statusMessage);
					}
					// Make a progress update call if there is one there
					int progress = m.getData().getInt("progress", Utilities.INT_NONE);
					if (progress != Utilities.INT_NONE) hrl.onHTTPNotifyProgress(hrt, progress);
					// Make the done call if everything is all done
					boolean done = m.getData().getBoolean("done", false);
					if (done) {
						// Tell the listener the request is done
						hrl.onHTTPRequestDone(hrt);
						// If no other threads are running, turn off the progress bar
						if (a != null && mCurrentlyRunningThreads.size() == 0) {
							final Activity aa = a;
							a.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									aa.setProgressBarIndeterminateVisibility(false);
								}
							});
						}
						// Throw away the memory
						hrt.ClearMemory();
					}
				}
			}
		};
		// A reused thread gets this new handler, which replaces the earlier caller's. Only the
		// latest listener gets later callbacks.
		hrt.SetHandler(handler);
		// Turn on the progress bar
		if (activityForUI != null) {
			activityForUI.runOnUiThread(new Runnable() {
				public void run() {
					activityForUI.setProgressBarIndeterminateVisibility(true);
				}
			});
		}
		// Start the thread unless it's a duplicate
		if (usingExistingHRT == false) {
			hrt.start();
		}
		return hrt;
	}

	/**
	 * Must be called before start(). run() with a null handler skips the request entirely.
	 */
	public void SetHandler(HTTPResponseHandler h)
	{
		mHandler = h;
	}

	public void ClearMemory() {
		mReturnedData = null;
		mRawBytes = null;
		mReturnedText = null;
	}
	
	public DataInputStream getReturnedData()
	{
		return mReturnedData;
	}

	public String getReturnedText()
	{
		return mReturnedText;
	}

	public byte[] getRawBytes()
	{
		return mRawBytes;
	}

	public int getReturnedDataLength()
	{
		return mReturnedDataLength;
	}

	public int getRunningState()
	{
		return mRunningState;
	}

	public long getRequestId()
	{
		return mRequestId;
	}
	
	public static Hashtable<String,HTTPRequestThread> getActiveThreads() { return mCurrentlyRunningThreads; }
	
	public void cancel()
	{
		mRunningState = USER_CANCELLED;
	}

	public void abort()
	{
		mRunningState = SYSTEM_ABORTED;
	}

	private void updateStatusMessage(String text)
	{
	    if (mHandler != null) {
		    Message msg = mHandler.obtainMessage();
		    Bundle b = new Bundle();
		    b.putString("text", text);
		    msg.setData(b);	    
		    mHandler.sendMessage(msg);
	    }
	}

	private void updateProgress(int progress)
	{
	    if (mHandler == null) return;
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("progress", progress);
		msg.setData(b);
	    mHandler.sendMessage(msg);
	}

	/**
	 * Removal from the table comes first so that a retry of the same key can start a new thread
	 * even if the listener is gone. FINISHED_NORMALLY is only set once the listener is known to
	 * still be alive.
	 */
	private void notifyDone()
	{
		mCurrentlyRunningThreads.remove(mKey);
		if (mHandler == null) {
			Log.e("genie", "notifyDone() mHandler was null");
			return;
		}
		updateProgress(100);
		if (mHandler.mHTTPResultListener == null) {
			Log.e("genie", "notifyDone() mHandler.mHTTPResultListener was null");
			return;
		}
		if (mHandler.mHTTPResultListener.get() == null) {
			Log.w("genie", "notifyDone() mHandler.mHTTPResultListener.get() was null");
			return;
		}
		if (mRunningState == HTTPRequestThread.RUNNING) {
			mRunningState = HTTPRequestThread.FINISHED_NORMALLY;
		}
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("done", true);
		msg.setData(b);
		mHandler.sendMessage(msg);	    
	}

	/**
	 * Progress goes 1 on start, 10 and 20 around sending, 50 after the response code, then 50 to
	 * 100 while reading a body of known length.
	 */
	public void connect()
	{
		updateProgress(1);
		updateStatusMessage(genieApplication.mContext.getString(R.string.connecting)+ "...");	
		HttpURLConnection uc = null;
		int rc = -1;
		int numTries = -1;
		try {
			// Up to three attempts, and only a response code of -1 triggers another one. Any real
			// HTTP status ends the loop after the first try.
			while (++numTries < 3 && rc != HttpURLConnection.HTTP_OK) {
				// Set genie application on what to do re: PROXY
				if (numTries >= 1) genieApplication.disableProxy = true;
				if (mExternalServer) genieApplication.disableProxy = true;
				
				// Do the POST or GET,
				if (mPostParams != null) {
					// Build the POST string from the saved params in the hashtable mPostParams
					String postString = "";
					Set<String> set = mPostParams.keySet();
					Iterator<String> itr = set.iterator();
					String str;
					boolean first = true;
					while (itr.hasNext()){
						str = itr.next();
						// Parameter order follows the Hashtable's iteration order, which is not
						// fixed.
						postString += (first?"":"&") + str + "=" + URLEncoder.encode(mPostParams.get(str));
						first = false;
					}			
					// Set up the POST for this connection
					URL url = new URL(mURL);
					uc = (HttpURLConnection)url.openConnection();	
					uc.setInstanceFollowRedirects(true);
					uc.setRequestMethod("POST"); 
					uc.setRequestProperty( "Content-Type", "plain/text" ); 
					uc.setRequestProperty("Content-Length", Integer.toString(postString.length()));
					uc.setUseCaches(false);
					uc.setDoInput(true);
					uc.setDoOutput(true);
					// Send the POST
					updateProgress(10);
					OutputStream os = uc.getOutputStream();
					DataOutputStream wr = new DataOutputStream(os);
					wr.writeBytes(postString);
					wr.flush();
					wr.close();
					updateProgress(20);
				} else if (!mUseEPost) {
					// Set up the GET for this connection
					URL url;
					String getURL = mURL;
					if (UseATTProxyServer()) {
						// On the proxy path the "?" is added even when the query string is empty
						// or null.
						getURL += "?" + mQueryString;
						url = new URL("http", "wireless.cingular.com", -1, getURL);
					} else {
						if (mQueryString != null && mQueryString.length() > 0) getURL += "?" + mQueryString;
						url = new URL(getURL);				
					}
					updateProgress(10);
					uc = (HttpURLConnection)url.openConnection();
					uc.setInstanceFollowRedirects(true);
					uc.setRequestMethod("GET"); 
					uc.connect();
					updateProgress(20);
				} else {
					// Set up the EPAEB64 connection for this connection
					String theEQueryString = Utilities.EAEB64(mQueryString);
					// The encoded form goes to the CP endpoint in place of Ctrl or Controller,
					// with the query string sent as the body.
					String postURL = mURL.replace("/Ctrl", "/CP").replace("/Controller", "/CP");
					URL url;
					if (UseATTProxyServer()) {
						url = new URL("http", "wireless.cingular.com", -1, postURL);
					} else {
						url = new URL(postURL);				
					}
					uc = (HttpURLConnection)url.openConnection();
					uc.setInstanceFollowRedirects(true);
					uc.setRequestMethod("POST"); 
					uc.setRequestProperty( "Content-Type", "plain/text" ); 
					uc.setRequestProperty("Content-Length", Integer.toString(theEQueryString.length()));
					uc.setUseCaches(false);
					uc.setDoInput(true);
					uc.setDoOutput(true);
					// Send the POST
					updateProgress(10);
					OutputStream os = uc.getOutputStream();
					DataOutputStream wr = new DataOutputStream( os );
					wr.writeBytes(theEQueryString);
					wr.flush();
					wr.close();
					updateProgress(20);
				}	// end of EPost
						
				// The state is checked after the send and after the response code so that a cancel
				// or timeout stops the work before the body is read.
				if (mRunningState > RUNNING) return;
				// Get the return code
				rc = uc.getResponseCode();
				updateProgress(50);
				if (mRunningState > RUNNING) return;
				if (rc == -1) {
					continue;
				}

				// Stop trying if it wasn't a real error
				break;
			}		// end of while numTries < 3
			
			if (rc != HttpURLConnection.HTTP_OK) {
				updateStatusMessage("ERROR: rc="+rc);
				Log.e("genie", "HTTPRequestThread.connect() responseCode=" + rc);
				mRunningState = FINISHED_NOT_200;
				return;
			}
	
			// HTTP_OK, so get the actual data
			mReturnedDataLength = uc.getContentLength();
			String contentType = uc.getHeaderField("Content-Type");
			// JSON, or any type that declares a charset, is treated as text, and every line gets a
			// trailing newline. A missing Content-Type header gives a null here and ends in the
			// catch as SYSTEM_ABORTED.
			if (contentType.contains("json") || contentType.contains("charset=")) {
				
				// Text response, so read it as a UTF-8 String
				BufferedReader reader = null;
		        try {
					InputStream is = uc.getInputStream();
		            InputStreamReader fr;
		            fr = new InputStreamReader(is, "UTF-8");
					reader = new BufferedReader(fr);
					mReturnedText = "";
					String line = "";
					while((line = reader.readLine()) != null){
						mReturnedText += line + "\n";
					}
		        } finally {
		            try {
		                if (reader != null)
		                    reader.close();
		            } catch (IOException e) {
		            }
		        }
		    } else {  // binary data
	        	
				// Try to get the file's bonfire-content-length header field, if none is there
				if (mReturnedDataLength < 0) mReturnedDataLength = uc.getHeaderFieldInt("bonfire-content-length", -1);
	
				if (mReturnedDataLength > 0) {
					// Data length is known, so fetch it in one block
					updateStatusMessage(genieApplication.mContext.getString(R.string.fetching)+" "+Country.mNumberFormatter.format(mReturnedDataLength)+" "+genieApplication.mContext.getString(R.string.bytes));	
					// Bodies over 10,000,000 bytes are refused before anything is allocated, and
					// end as SYSTEM_ABORTED.
					if (mReturnedDataLength > 10000000) throw new Exception();
					mRawBytes = new byte[mReturnedDataLength];
					InputStream is = uc.getInputStream();
					DataInputStream temp = new DataInputStream(is);
					int b = 0;
					int cursor = 0;
					while (b != -1 && cursor < mReturnedDataLength)
					{
						try {
							b = temp.read(mRawBytes, cursor, mReturnedDataLength-cursor);
							cursor+=b;
							// For example, 500 of 1000 bytes read gives 50 + 500*50/1000 = 75.
							updateProgress(50+cursor*50/mReturnedDataLength);							
							continue;
						} catch (Exception ee) {
							// If an exception occurs, read the rest a byte at a time after what was already read (which doesn't increase readability of progress though
							updateStatusMessage(genieApplication.mContext.getString(R.string.refetching)+" "+Country.mNumberFormatter.format(mReturnedDataLength)+" "+genieApplication.mContext.getString(R.string.bytes)+" due to "+ee.toString());	
							int x=cursor;
							b = temp.read();
							while (b != -1)
							{
								mRawBytes[x++] = (byte)b;
								// Fetch next byte
								b = temp.read();
								// If exit has been requested then return immediately and leave everything as null (reclaims memory)
								if (mRunningState > RUNNING) return;
							}
						}
						// Read ALL of the bytes so leave the while loop
						break;
					}
					if (mRunningState > RUNNING) return;

					ByteArrayInputStream bais = new ByteArrayInputStream(mRawBytes);
					mReturnedData = new DataInputStream(bais);
					temp.close();
				} else {
					// Data length is NOT known, so guess the length and fetch it a byte at a time, then up size
					updateStatusMessage(genieApplication.mContext.getString(R.string.fetching));	
					int x=0;
					// Bodies over 300,000 bytes overflow this buffer, so the call ends in the
					// catch as SYSTEM_ABORTED.
					byte[] paddedData = new byte[300000];
					InputStream is = uc.getInputStream();
					DataInputStream temp = new DataInputStream(is);
	
					int b = temp.read();
					while (b != -1)
					{
						paddedData[x++] = (byte)b;
						// Fetch next byte
						b = temp.read();
						// If exit has been requested then return immediately and leave everything as null (reclaims memory)
						if (mRunningState > RUNNING) return;
					}
					// The result is trimmed to the bytes actually read, so the reported length
					// matches the data.
					mRawBytes = new byte[x];
					for (int y=0; y<x; y++) mRawBytes[y] = paddedData[y];
					paddedData = null;
					mReturnedDataLength = x;
					ByteArrayInputStream bais = new ByteArrayInputStream(mRawBytes);
					mReturnedData = new DataInputStream(bais);
					temp.close();
				}
		    }   // end of DataInputStream
			
			updateStatusMessage(genieApplication.mContext.getString(R.string.fetched)+" "+Country.mNumberFormatter.format(mReturnedDataLength)+" "+genieApplication.mContext.getString(R.string.bytes));	
		} catch (Exception e) {
			updateStatusMessage(genieApplication.mContext.getString(R.string.connection_failed)+" Exception: "+e);
			Log.e("genie", "HTTPRequestThread.connect() " + e);
			mRunningState = SYSTEM_ABORTED;
		}
	} // end of connect()

	public void run()
	{

		// If disable connections is set, then don't actually do anything
		if (genieApplication.disableConnections) {
			cancel();
			notifyDone();
			return;
		}
		
		// Timeout task; it only acts if the connection is still RUNNING when it fires
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (mRunningState == RUNNING) {
					genieApplication.disableProxy = true;
					mRunningState = TIMED_OUT;
					updateStatusMessage(genieApplication.mContext.getString(R.string.connection_timed_out));
					notifyDone();
				}
			}
		};
		if (mHandler == null) {
			Log.w("genie", "HTTPRequestThread.run(): hrt "+mKey+" had mHandler null before we even started connection");
			mCurrentlyRunningThreads.remove(mKey);
		} else {
			// The Runnable is new on every run, so this removal cannot match an earlier post.
			mHandler.removeCallbacks(task);
			mHandler.postDelayed(task, mTimeoutThreshold);
			// This is where the action's really at
			mRunningState = RUNNING;
			connect();
			// Check if a timeout occurred
			if (mRunningState != TIMED_OUT) {
				// was a normal exit, do the done notification ourselves
				notifyDone();
			}
		}

	}	// run

	/** 
	 * This method detects whether to use the AT&T proxy server or not, based on current connection type.
	 * 
	 * @return True if the Android device is using a proxy server on the AT&T network; False otherwise
	 */
	public static boolean UseATTProxyServer() {
		// Once disableProxy is set, the proxy stays off for the rest of the process.
		if (genieApplication.disableProxy) return false;
	    ConnectivityManager cm = (ConnectivityManager)genieApplication.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    // The proxy is detected by the text of the active network's NetworkInfo.
	    if (ni!=null && ni.toString().contains("wap.cingular")) return true;
	    return false;
	}

}
