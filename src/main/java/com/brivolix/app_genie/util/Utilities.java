package com.brivolix.app_genie.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.local.Country;
import com.belterix.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class Utilities {
	
	public static int NumberOfDecimalsOrCommas(String origString)
	{
		int num_decimals = 0;
		
		if(origString == null)
		{
			num_decimals = 0;
			
		} else 
		{
			int strlen = origString.length();
			
			for( int i = 0; i < strlen; i++)
			{
				if( origString.charAt(i) == '.' || origString.charAt(i) == ',')
				{
					num_decimals++;
				}
			}
		}
		
		return num_decimals;
	}
	
	/**
	 * Falls back to the platform default charset if UTF-8 is refused, so the result is still
	 * URL-encoded, only possibly in another charset.
	 */
	public static String encode(String origString)
	{
		String encoded = null;
		
		try {
			encoded = URLEncoder.encode(origString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// in theory UTF-8 is always available, but if it is not, at least 
			// let's do the second best thing.
			encoded = URLEncoder.encode(origString);
		}

		return encoded;
	}
	
	/** Encode a String as UTF-8 and then according to Base64 */
	
	public static String EAEB64(String ascii) {
		
		String b64 = null;

		// Null input gives null output instead of an exception; the same rule holds in DB64AD.
		if(ascii==null)
			return null;
		
		/* Do UTF-8 */
		byte[] b1 = ascii.getBytes(StandardCharsets.UTF_8);
		
		/* Do Base64 */
		b64 = Base64.getEncoder().encodeToString(b1);
		
		return b64;
	}

	/** Decode according to Base64 and then from UTF-8 to String */

	public static String DB64AD(String b64) {

		String decoded = null;

		if(b64==null)
			return null;
		
		/* Do Base64 decoding */
		byte[] b2 = Base64.getDecoder().decode(b64);
		// The Base64 step is undone first, then UTF-8, which is the reverse order of EAEB64; the two
		// must stay mirrored for a round trip.
		decoded = new String(b2, StandardCharsets.UTF_8);
		
		return decoded;
	}

	static final String DEBUGKEY = "30820317308202d3a00302010202044eaaeeb3300b06072a8648ce3804030500306d310b30090603550406130255533110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e3110300e060355040a1307416e64726f69643110300e060355040b1307556e6b6e6f776e311630140603550403130d416e64726f69642044656275673020170d3131313032383138303433355a180f32313131313030343138303433355a306d310b30090603550406130255533110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e3110300e060355040a1307416e64726f69643110300e060355040b1307556e6b6e6f776e311630140603550403130d416e64726f6964204465627567308201b73082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a038184000281800d9c1f4f3159d90e71d16cb4cd0336d3504143ba9a9dbd4ccac43acac79da9b186a1051c3e7ccee46e9d0d5d6eac65efabed9022063f6ec03c7ad59be26341781aee317c1f46f87b4e53bcec53907e8c839ad79e1ca6e62a30f31e78324acb7c2bc3c1fe960763c385c576a46ae46ed1f8b31879efd674f0f74923557d79b121300b06072a8648ce3804030500033100302e0215008f92a2c10ec9a9c32736eee9a0309fcfff37441d0215008dae43c0fdd900407c8a8b7ebe0523321478ae62";
		
	
	public static final int CUSTOM_RESULT_ERROR_MSG = 88;
	public static final String STRING_UNKNOWN = "*";
	public static final int INT_NONE = -98;
	public static final int INT_UNKNOWN = -99;
	public static final byte BYTE_NONE = -98;
	public static final byte BYTE_UNKNOWN = -99;
	public static final long LONG_NONE = INT_NONE;
	public static final long LONG_UNKNOWN = INT_UNKNOWN;
	public static final double DOUBLE_NONE = -99.98;
	public static final double DOUBLE_UNKNOWN = -99.99;
	public static final byte BOOLEAN_FALSE = 0;
	public static final byte BOOLEAN_TRUE = 1;
	public static final byte BOOLEAN_UNKNOWN = -99;
	public static final String STRING_NONE = "";
	
	public static final int OK = 0;
	
	public static final int HTTP_ERROR = 1;
	public static final int MISSING_PARAMETERS = 2;
	public static final int BAD_USERID_PASSWORD = 3;
	public static final int DATABASE_ERROR = 4;
	public static final int PARSING_ERROR = 5;
	public static final int FILE_ERROR = 6;
	public static final int SUBSCRIPTION_EXPIRED = 7;
	public static final int UNKNOWN_EBAY_ERROR = 8;
	public static final int GENERIC_CUSTOM_ERROR = 9;
	public static final int BAD_PARAMETERS = 10;
	public static final int OTHER_ERROR = 11;
	
	public static final int JUST_IGNORE = 12;
	public static final int SERVER_MESSAGE_PUSH = 13;
	public static final int BOT_BLOCK = 14;
	public static final int USER_SUSPENDED = 15;
	public static final int C2DM_GOOGLE_OVERLOADED = 16;
	public static final int C2DM_QUOTA_EXCEEDED = 17;
	public static final int C2DM_DEVICE_QUOTA_EXCEEDED = 18;
	public static final int C2DM_INVALID_RECEIVER = 19;
	public static final int C2DM_RECEIVER_NOT_REGISTERED = 20;
	
	public static final int FB_API_341_FEED_ACTION_REQUEST_LIMIT = 21;
	
	public static final int ATT_ACTIVATION_TRIAL = 131;
	public static final int ANDROID = 136;
	public static final int ANDROID_FREE = 137;
	public static final int HANDMARK_ANDROID_FREE = 162;
	public static final int VCAST_ANDROID_FREE = 163;
	public static final int OTHER_ANDROID_FREE = 164;
	public static final int HTC_G1 = 1319;
	public static final int HTC_LANCASTER = 1453;
	public static final int MOTOROLA_MOTUS_ATT_ENZO = 1485;
	public static final int DELL_GRAPPA = 1507;
	
	
	private static int unBindCount = 0;
	
	
	public static final long MSECPERDAY = 1000*60*60*24;

	
	public static String AddParameters(String orig_url)
	{
		String modified_url = orig_url;	// returns actual string if there are parameters that could be put on the url
		
		// Only server commands, strings that start with "Command=", get the device parameters; any
		// other URL is returned exactly as given.
		if( modified_url.indexOf("Command=", 0) == 0 )		// this is an request to the server, it can deal with parameters
		{
			// av=appVersion - our version of the app
			modified_url += "&av=" + genieApplication.mAppVersion;
			// sn=subId - the user's subscription id
			modified_url += "&sn=" + genieApplication.mSubId;
	    	// sw - the width of the screen
			modified_url += "&sw=" + genieApplication.mWidth;
	    	// sh - the height of the screen
			modified_url += "&sh=" + genieApplication.mHeight;
			// sdk - the SDK version number
			modified_url += "&sdk=" + genieApplication.mSDKLevel;
			// android=1 - the request comes from the Android app
			modified_url += "&android=1";
			modified_url += "&ngl=1";
			modified_url += "&csn=1";
			// ctry: We need to know what country we are (like: CA, DE, US, etc)
			modified_url += "&ctry=" + Country.mCountryCode;
			// ptc: 1 if Country returns that it prefers Traditional Chinese
			modified_url += "&ptc=" + (Country.prefersTraditionalChinese() ? 1:0);
			// nua=numActions: number of user actions
			modified_url += "&nua=" + genieApplication.mNumUserActions;
			// fut=firstUseTime: when the user first ran the app
			modified_url += "&fut=" + genieApplication.mFirstUseTime;
			// nsgs=num successful Get Settings
			modified_url += "&nsgs=" + genieApplication.mNumSuccessfulGetSettings;
			// packageName: the package name of this app
			modified_url += "&packageName=" + genieApplication.mPackageName;
			
			
		    // Each telephony value is URL-encoded on its own because operator names can hold
		    // spaces and other reserved characters.
		    TelephonyManager tm = (TelephonyManager)genieApplication.mContext.getSystemService(Context.TELEPHONY_SERVICE);			//get from telephony manager
		    
		    // tmno=mobile network operator code (MCC + MNC)
		    modified_url += "&tmno=" + URLEncoder.encode(tm.getNetworkOperator());
		    // tmnon=mobile network operator name
		    modified_url += "&tmnon=" + URLEncoder.encode(tm.getNetworkOperatorName());
		    // tmnci=mobile network country iso code
		    modified_url += "&tmnci=" + URLEncoder.encode(tm.getNetworkCountryIso());
		    // tmso=sim operator code (MCC + MNC from card)
		    modified_url += "&tmso=" + URLEncoder.encode(tm.getSimOperator());
		    // tmson=sim operator name
		    modified_url += "&tmson=" + URLEncoder.encode(tm.getSimOperatorName());
		    // tmsci=sim country iso
		    modified_url += "&tmsci=" + URLEncoder.encode(tm.getSimCountryIso());
		    
		    
			// tz=time zone of user, how many hours to add to GMT/UTC
			TimeZone usersTZ = TimeZone.getDefault();
			long usersTZInMs = usersTZ.getRawOffset();		// ms
			// The cast binds to usersTZInMs before the division, so the offset is truncated to int
			// first; raw offsets fit in an int, so the value is unchanged. For UTC+5:30, 19800000
			// ms gives 19800 s, 330 min and 5 hours, with the half hour dropped.
			int usersTZInSec = (int)usersTZInMs/1000;
			int usersTZInMinutes = usersTZInSec/60;
			int usersTZInHours = usersTZInMinutes/60;
			// Daylight saving is checked against the current moment, so the hour sent depends on
			// when the request is built.
			if( usersTZ.inDaylightTime(new Date()) )			// now if it's during summer time, we would like get the offset for the summer dates
				usersTZInHours++;									// it's not always an hour, so this is a case for failure possibility
			modified_url += "&tz=" + usersTZInHours;
			
			modified_url += "&aod=" + (genieApplication.mAppOfTheDay ? 1:0); // this option indicates whether user wants one app per day
			
			// add some phone specific strings
			modified_url += "&a_pm=" + Utilities.encode(Build.MODEL);		// phone model
			modified_url += "&a_pp=" + Utilities.encode(Build.PRODUCT);	// phone product
			
			
			// send our locale
		    Locale current = java.util.Locale.getDefault();
		    // The locale is appended unencoded, in Locale.toString() form such as "en_US".
		    modified_url += "&locale=" + (current.toString());
		    
		    // get the system time in milliseconds since Jan 1, 1970, encode it and send it off
			String s1 = Long.toString(System.currentTimeMillis());
			// The current time goes through EAEB64 and is then URL-encoded as well, because Base64
			// output can contain '+', '/' and '=', which would be misread in a query string.
			String b64nums = EAEB64(s1);		
			String encoded_b64nums = encode(b64nums);
						
			modified_url += "&ss=" + encoded_b64nums;
		}
	
		return modified_url;
	} 
		
	
	// my own equivalent of equal on strings, which also handles null
	public static boolean AreNullableStringsEqual(String string1, String string2)
	{
		boolean returnValue = false;
		
		// Two nulls count as equal, and a null never equals a non-null string.
		if( string1 == null && string2 == null)		// if they both null they should be equal
			returnValue = true;
		else if(string1 == null && string2 != null ||			// if one is not null, but the other is
				string1 != null && string2 == null)
			returnValue = false;							// they can't be the same
		else 
			returnValue = string1.equals(string2);		// both are there, so just do the compare
		
		return returnValue;
	}

	// hash a string into a long for quick lookup. Return -1 for null, 0 for an empty string
	public static long HashStringToLong( String inputString )
	{
		// -1 marks null and 0 marks the empty string, but a non-empty string can also hash to 0 or
		// -1, so these results are not unique to those cases.
		long returnHash = -1;
		if( inputString != null )
		{
			if(inputString.length() == 0)
				returnHash = 0;
			else
			{
				returnHash = inputString.hashCode();
			}
		}
		return returnHash;
	}

	public static String ConvertLongToNiceString(long timeInMs, String pattern)
	{
		String returnString;
		
		// A shared formatter instance is cast to SimpleDateFormat so its pattern can be replaced;
		// timeInMs is taken as epoch milliseconds.
		SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance();
		dateFormat.applyPattern(pattern);
		returnString = dateFormat.format(timeInMs);

		return returnString;
	}

	public static String NiceColonedDuration(int how_long_in_seconds)
	{
		String colonedDuration = "";
		// Hours are shown only when non-zero, minutes when non-zero or after hours, and seconds
		// always: 59 gives "59", 61 gives "01:01", and 3605 gives "01:00:05".
		int hrs = how_long_in_seconds / 3600;
		if( hrs > 0)
		{
			colonedDuration += (hrs < 10 ? "0":"") + hrs + ":";
		}
		
		// Seconds left after whole hours are removed; this equals (how_long_in_seconds % 3600) /
		// 60 for non-negative input.
		int mins = (how_long_in_seconds - (hrs*3600)) / 60;
		if( mins > 0 || hrs > 0 )
			colonedDuration += (mins<10 ? "0":"")+mins + ":";
		
		int secs = (how_long_in_seconds % 60);
		colonedDuration += (secs<10 ? "0":"")+secs;
		
		return colonedDuration; 
	}
	
	public static String ConvertMsTimeToString(long ms, int maxparts, int language_code)
	{
		String days = "d";
		String hours = "h";
		String minutes = "m";
		String seconds = "s";
		
		switch( language_code )
		{
		case 8:		// Korean
			days = "일";
			hours = "시간";
			minutes = "분";
			seconds = "초";
			break;
		case 9:		// Japanese
			days = "日";
			hours = "時間";
			minutes = "分";
			seconds = "秒";
			break;
		case 10:		// Simple Chinese
			// Traditional characters are chosen only when the country code contains "TW"; every
			// other country gets the simplified set.
			if(Country.mCountryCode.contains("TW"))	// to respect traditional chinese writing
			{
				days = "天";
				hours = "小時";
				minutes = "分鐘";
				seconds = "秒";
			}
			else
			{
				days = "天";
				hours = "小时";
				minutes = "分钟";
				seconds = "秒";
			}
			break;
		case 11:		// Russian
			days = "д";
			hours = "ч";
			minutes = "м";
			seconds = "с";
			break;
		case 3:		// German
			days = "T";
			hours = "Std";
			minutes = "Min";
			seconds = "Sek";
			break;
		// Portuguese falls through to the Spanish unit letters.
		case 1:		// PT: do same language as with spain
		case 2:		// ES
			days = "j";
			hours = "h";
			minutes = "m";
			seconds = "s";
			break;
		case 5:		// NL
			days = "d";
			hours = "u";
			minutes = "m";
			seconds = "s";
			break;
		case 7:		// Italian
			days = "d";
			hours = "g";
			minutes = "m";
			seconds = "s";
			break;
		case 31:
			days = "d";
			hours = "t";
			minutes = "m";
			seconds = "s";
			break;
		}
		
		// ms/1000 is long division, so the fraction is dropped before the ceiling is taken; 90500
		// ms gives 90 seconds, shown as "1m 30s" in the default language.
		int total_seconds = (int) Math.ceil(ms/1000);
		
		int numdays = total_seconds / (60*60*24);				// figure out numeric days
		int numsecleft = total_seconds % (60*60*24);				// how much seconds left
		int numhours = numsecleft / (60*60);					// how much hours left
		numsecleft = numsecleft % (60*60);						// seconds left
		int nummins = numsecleft / 60;							// minutes left
		numsecleft = numsecleft % 60;							// seconds left
		int numsecs = numsecleft;								// seconds in this day
		
		int num_parts = 0;							// how many parts are we returning yet
		String fullString = "";						// start with nothing, we might not have anything to show
		
		// Zero or negative input is marked with a leading "-"; the unit parts below are then built
		// from the same total_seconds, so a negative value shows only the "-" and, at most, a
		// seconds part.
		if( ms <= 0 )
			fullString = "-";
		
		// Parts are taken from the largest unit down and stop at maxparts, so with maxparts 2,
		// 90061000 ms (1 day, 1 hour, 1 minute, 1 second) gives "1d 1h" and drops the rest.
		if(numdays > 0 && num_parts < maxparts)
		{
			fullString += numdays + days + " ";
			num_parts++;
		}
		
		if(numhours > 0 && num_parts < maxparts)
		{
			fullString += numhours + hours + " ";
			num_parts++;
		}
		
		if(nummins > 0 && num_parts < maxparts)
		{
			fullString += nummins + minutes + " ";
			num_parts++;
		}
		
		// The seconds part is added even when it is zero, so a non-empty result always ends with
		// seconds unless maxparts is already used up; 0 ms gives "-0s".
		if(numsecs >= 0 && num_parts < maxparts)
		{
			fullString += numsecs + seconds + " ";
			num_parts++;
		}

		return fullString.trim();		// get rid of any trailing whitespace
	}

	
	
	// returns whether an intent can be handled:
	//
	// 		if( Utilities.isIntentHandlerAvailable( activity, intent ) )
	//		{
	//			startActivity( intent );
	//		}
	//
	public static boolean isIntentHandlerAvailable( Context context, Intent intent )
	{
	   
		final PackageManager packageManager = context.getPackageManager();
	    
		// MATCH_DEFAULT_ONLY limits the result to activities that accept CATEGORY_DEFAULT, which
		// are the ones startActivity can reach with an implicit intent.
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY );
	    
		return resolveInfo.size() > 0;
	}
	
	// returns the default ( text ) tabSpec:
	//
	//		TabSpec textTab = Utilities.addPlainTextTab( activity, tabHost, "tab_tag", intent, "text" );
	//
	static public TabSpec addPlainTextTab( Activity activity, TabHost tabHost, String tag, Intent intent, String tabName )
	{
	    TabSpec theTabSpec = tabHost.newTabSpec(tag).setContent(intent);
	    
	    // Below level 4 only a text label can be set, so the tab falls back to a plain indicator.
	    if( genieApplication.mSDKLevel >= Build.VERSION_CODES.DONUT )
	    {
	        // a custom indicator view needs API level 4, so it is set through a separate wrapper
	        View theTabWidget = LayoutInflater.from(activity).inflate(R.layout.custom_tab_plain, null);
	        TextView title = (TextView) theTabWidget.findViewById( R.id.tabsText );
	        
	        if( title != null )
	        {
		        title.setText(tabName);
	        }
		    
	        // The view-based indicator is set through the wrapper so this class does not call the
	        // newer API directly and still loads on older SDK levels.
	        _WrapperForNewAPIs_Level4.tabSpecSetIndicatorWithView( theTabSpec, theTabWidget );
	    }
	    else
	    {
	        theTabSpec.setIndicator(tabName);
	    }
	    
	    tabHost.addTab(theTabSpec);
	    
	    return theTabSpec;
	}
	
	
	public static TabSpec addIconTab( Activity activity, TabHost tabHost, String tag, Intent intent, int drawableResourceId )
	{
	    TabSpec theTabSpec = tabHost.newTabSpec(tag).setContent(intent);
	        
	    if( genieApplication.mSDKLevel >= Build.VERSION_CODES.DONUT )
	    {
	        View theTabWidget = LayoutInflater.from(activity).inflate(R.layout.custom_tab_icon, null);
	        ImageView icon = (ImageView) theTabWidget.findViewById( R.id.tabs_icon );
	        
	        if( icon != null )
	        {
		        icon.setBackgroundResource( drawableResourceId );
	        }
	        
	        _WrapperForNewAPIs_Level4.tabSpecSetIndicatorWithView( theTabSpec, theTabWidget );
	    }
	    else
	    {
	        // On older SDK levels the icon is not used and the tag is shown as the text label.
	        theTabSpec.setIndicator( tag );
	    }
	    
	    tabHost.addTab(theTabSpec);
	    
	    return theTabSpec;
	}



	public static String stripHTML(String html)
	{   
	    // Null and empty input are returned unchanged.
	    if(html == null || html.length() == 0) return html;
	    
	    String htmlStr = html;

	    
	    // Script, style and comment blocks are removed with their content before the generic tag
	    // pass, which would otherwise strip only the tags and leave the script or style text
	    // behind.
	    Pattern p_script = Pattern.compile("<script.*?</script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	    Matcher m_script = p_script.matcher(htmlStr);
	    
	    htmlStr = m_script.replaceAll("");

	    Pattern p_style = Pattern.compile("<style.*?</style>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	    Matcher m_style = p_style.matcher(htmlStr);
	    
	    htmlStr = m_style.replaceAll("");

	    Pattern p_comment = Pattern.compile("<!--.*?-->", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	    Matcher m_comment = p_comment.matcher(htmlStr);
	    htmlStr = m_comment.replaceAll("");
	    
	    // Matches <br and <hr tags; they and paragraph tags become spaces so words on either side
	    // do not run together once the tags are removed.
	    Pattern p_br = Pattern.compile("<[bh]r.*?>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	    Matcher m_br = p_br.matcher(htmlStr);
	    
	    htmlStr = m_br.replaceAll(" ");

	    Pattern p_open_p = Pattern.compile("<p.*?>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	    Matcher m_open_p = p_open_p.matcher(htmlStr);	    
	    htmlStr = m_open_p.replaceAll(" ");

	    Pattern p_close_p = Pattern.compile("</p>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	    Matcher m_close_p = p_close_p.matcher(htmlStr);	    
	    htmlStr = m_close_p.replaceAll(" ");
	    
	    
	    // This pass removes every tag that is left; it has to run after the specific tag passes
	    // above.
	    Pattern p_html = Pattern.compile("<.+?>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	    Matcher m_html = p_html.matcher(htmlStr);
	    
	    htmlStr = m_html.replaceAll("");

	    //Strip all whitespace and replace with Space.
	    Pattern p_whitespace = Pattern.compile("\\s");

	    Matcher m_whitespace = p_whitespace.matcher(htmlStr);

	    // Every whitespace character, including newlines and tabs, becomes a single space so that
	    // the collapse step at the end can merge them.
	    htmlStr = m_whitespace.replaceAll(" ");
	    
	    // special characters
	    
	    Pattern p_specialchar1 = Pattern.compile("\u00bc");
	    
	    Matcher m_specialchar1 = p_specialchar1.matcher(htmlStr);
	    htmlStr = m_specialchar1.replaceAll(" 1/4 ");
	    
	    Pattern p_specialchar2 = Pattern.compile("\u00bd");
	    
	    Matcher m_specialchar2 = p_specialchar2.matcher(htmlStr);
	    htmlStr = m_specialchar2.replaceAll(" 1/2 ");
	    
	    Pattern p_specialchar3 = Pattern.compile("\u00be");
	    
	    Matcher m_specialchar3 = p_specialchar3.matcher(htmlStr);
	    htmlStr = m_specialchar3.replaceAll(" 3/4 ");
	    
	    Pattern p_specialchar4 = Pattern.compile("\u0099");
	    
	    Matcher m_specialchar4 = p_specialchar4.matcher(htmlStr);
	    htmlStr = m_specialchar4.replaceAll(" TM ");
	    
	    Pattern p_specialchar5 = Pattern.compile("\u0091");
	    
	    Matcher m_specialchar5 = p_specialchar5.matcher(htmlStr);
	    htmlStr = m_specialchar5.replaceAll("'");
	    
	    Pattern p_specialchar6 = Pattern.compile("\u0092");
	    
	    Matcher m_specialchar6 = p_specialchar6.matcher(htmlStr);
	    htmlStr = m_specialchar6.replaceAll("'");
	    
	    Pattern p_specialchar7 = Pattern.compile("\u0093");
	    
	    Matcher m_specialchar7 = p_specialchar7.matcher(htmlStr);
	    htmlStr = m_specialchar7.replaceAll("\"");
	    
	    Pattern p_specialchar8 = Pattern.compile("\u0094");
	    
	    Matcher m_specialchar8 = p_specialchar8.matcher(htmlStr);
	    htmlStr = m_specialchar8.replaceAll("\"");
	    
	    Pattern p_specialchar9 = Pattern.compile("\u00b4");
	    
	    Matcher m_specialchar9 = p_specialchar9.matcher(htmlStr);
	    htmlStr = m_specialchar9.replaceAll("'");
	    
	    Pattern p_specialchar10 = Pattern.compile("&nbsp;");
	    
	    Matcher m_specialchar10 = p_specialchar10.matcher(htmlStr);
	    htmlStr = m_specialchar10.replaceAll(" ");
	    
	    Pattern p_specialchar11 = Pattern.compile("&ensp;");
	    
	    Matcher m_specialchar11 = p_specialchar11.matcher(htmlStr);
	    htmlStr = m_specialchar11.replaceAll(" ");
	    
	    Pattern p_specialchar12 = Pattern.compile("&emsp;");
	    
	    Matcher m_specialchar12 = p_specialchar12.matcher(htmlStr);
	    htmlStr = m_specialchar12.replaceAll(" ");
	    
	    Pattern p_specialchar13 = Pattern.compile("&shy;");
	    
	    Matcher m_specialchar13 = p_specialchar13.matcher(htmlStr);
	    htmlStr = m_specialchar13.replaceAll(" ");
	    
	    Pattern p_specialchar14 = Pattern.compile("&ndash;");
	    
	    Matcher m_specialchar14 = p_specialchar14.matcher(htmlStr);
	    htmlStr = m_specialchar14.replaceAll("-");
	    
	    Pattern p_specialchar15 = Pattern.compile("&mdash;");
	    
	    Matcher m_specialchar15 = p_specialchar15.matcher(htmlStr);
	    htmlStr = m_specialchar15.replaceAll("--");
	    
	    // Entities are decoded after all tags are removed, so an escaped &lt;b&gt; survives as the
	    // literal text "<b>" and is not stripped.
	    Pattern p_specialchar17 = Pattern.compile("&quot;");
	    
	    Matcher m_specialchar17 = p_specialchar17.matcher(htmlStr);
	    htmlStr = m_specialchar17.replaceAll("\"");
	    
	    Pattern p_specialchar18 = Pattern.compile("&lt;");
	    
	    Matcher m_specialchar18 = p_specialchar18.matcher(htmlStr);
	    htmlStr = m_specialchar18.replaceAll("<");
	    
	    Pattern p_specialchar19 = Pattern.compile("&gt;");
	    
	    Matcher m_specialchar19 = p_specialchar19.matcher(htmlStr);
	    htmlStr = m_specialchar19.replaceAll(">");
	    
	    Pattern p_specialchar20 = Pattern.compile("&copy;");
	    
	    Matcher m_specialchar20 = p_specialchar20.matcher(htmlStr);
	    htmlStr = m_specialchar20.replaceAll(" (c) ");
	    
	    Pattern p_specialchar21 = Pattern.compile("&#169;");
	    
	    Matcher m_specialchar21 = p_specialchar21.matcher(htmlStr);
	    htmlStr = m_specialchar21.replaceAll(" (c) ");
	    
	    Pattern p_specialchar22 = Pattern.compile("&reg;");
	    
	    Matcher m_specialchar22 = p_specialchar22.matcher(htmlStr);
	    htmlStr = m_specialchar22.replaceAll(" (R) ");
	    
	    Pattern p_specialchar23 = Pattern.compile("&#174;");
	    
	    Matcher m_specialchar23 = p_specialchar23.matcher(htmlStr);
	    htmlStr = m_specialchar23.replaceAll(" (R) ");
	    
	    Pattern p_specialchar24 = Pattern.compile("&trade;");
	    
	    Matcher m_specialchar24 = p_specialchar24.matcher(htmlStr);
	    htmlStr = m_specialchar24.replaceAll(" TM ");
	    
	    Pattern p_specialchar25 = Pattern.compile("&#153;");
	    
	    Matcher m_specialchar25 = p_specialchar25.matcher(htmlStr);
	    htmlStr = m_specialchar25.replaceAll(" TM ");
	    
	    Pattern p_specialchar26 = Pattern.compile("&#8482;");
	    
	    Matcher m_specialchar26 = p_specialchar26.matcher(htmlStr);
	    htmlStr = m_specialchar26.replaceAll(" TM ");
	    
	    Pattern p_specialchar27 = Pattern.compile("&#145;");
	    
	    Matcher m_specialchar27 = p_specialchar27.matcher(htmlStr);
	    htmlStr = m_specialchar27.replaceAll("'");
	    
	    Pattern p_specialchar28 = Pattern.compile("&#146;");
	    
	    Matcher m_specialchar28 = p_specialchar28.matcher(htmlStr);
	    htmlStr = m_specialchar28.replaceAll("'");
	    
	    Pattern p_specialchar29 = Pattern.compile("&#147;");
	    
	    Matcher m_specialchar29 = p_specialchar29.matcher(htmlStr);
	    htmlStr = m_specialchar29.replaceAll("\"");
	    
	    Pattern p_specialchar30 = Pattern.compile("&#148;");
	    
	    Matcher m_specialchar30 = p_specialchar30.matcher(htmlStr);
	    htmlStr = m_specialchar30.replaceAll("\"");
	    
	    Pattern p_specialchar31 = Pattern.compile("&#8226;");
	    
	    Matcher m_specialchar31 = p_specialchar31.matcher(htmlStr);
	    // Bullets become "* " with a trailing space; runs of spaces made by any of these
	    // replacements are collapsed below.
	    htmlStr = m_specialchar31.replaceAll("* ");
	    
	    // &amp; is decoded last, so an escaped entity such as "&amp;lt;" stays the text "&lt;".
	    Pattern p_specialchar16 = Pattern.compile("&amp;");
	    
	    Matcher m_specialchar16 = p_specialchar16.matcher(htmlStr);
	    htmlStr = m_specialchar16.replaceAll("&");
	    
	    
	    //Replace two or more spaces with single occurrence.
	    Pattern p_multispace = Pattern.compile("  +");

	    Matcher m_multispace = p_multispace.matcher(htmlStr);

	    htmlStr = m_multispace.replaceAll(" ");
	    
	   
	    return htmlStr.trim();
	}
	

	public static void showAlert(Context context, String title, String message) {
	    	
	    	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		    
	    	alertBuilder.setTitle(title);
		    
	    	alertBuilder.setMessage(message);
	    	
	    	alertBuilder.create().show();
	    }	


	
	public static boolean signedWithDebugKey(Context context, Class<?> cls) 
	{
	  	      boolean result = false;
	  	      try 
	  	      {
	  	              //Get the package info
	  	              ComponentName comp = new ComponentName(context, cls);
	  	              PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), PackageManager.GET_SIGNATURES);
	  	              // Only the first signature is compared, against DEBUGKEY as a hex character
	  	              // string.
	  	              if (DEBUGKEY.equals(pinfo.signatures[0].toCharsString()))
	  	              {
	  	                      result = true;
	  	                      Log.d("genie", "package has been signed with the debug key");
	  	              }
	  	              else
	  	              {
	  	            	  Log.d("genie", "package signed with a key other than the debug key");
	  	              }
	  	                   
	  	      } 
	  	      catch (PackageManager.NameNotFoundException e) 
	  	      {
	  	              //package not found
	  	      }
	  	      return result;
	  	}
	
	


	  /**
	   * Clean up all views and callbacks for the activity and all of its child views 
	   * @param activity Activity
	   * @param viewId Layout View id to start cleanup from
	   */
	  public static void unbindReferences(Activity activity, int viewId) {
	      // The counter is reset on every call, so after a call it holds the number of views
	      // visited in that call only.
	      unBindCount = 0;
	      try {
	          View view = activity.findViewById(viewId);
	          if (view != null) {
	              unbindViewReferences(view);
	              // The root is unbound first, and its children are unbound only when the root is
	              // a ViewGroup.
	              if (view instanceof ViewGroup ) {
	                  unbindViewGroupReferences((ViewGroup) view);
	              }
	          } else {
	              Log.e( "genie", "unbindReferences() could not find view with viewId="+viewId );
	          }
	          // Request garbage collection of the released references
	          System.gc();
	      } catch (Throwable e) {
	          // Don't fail, we must continue
	      }
	  }
	  
	  /**
	   * Depth-first recursion: each child is cleaned and its own subtree emptied before the parent
	   * removes all of its children.
	   */
	  private static void unbindViewGroupReferences(ViewGroup viewGroup) {
	      int nrOfChildren = viewGroup.getChildCount();
	      // The child count is read once, before the loop; removeAllViews runs only after the
	      // loop, so the indexes stay valid while children are visited.
	      for (int i = 0; i < nrOfChildren; i++) {
	          View view = viewGroup.getChildAt(i);
	          unbindViewReferences(view);
	          if (view instanceof ViewGroup ) {
	              unbindViewGroupReferences((ViewGroup) view);
	          }
	      }
	      try {
	          viewGroup.removeAllViews();
	      } catch (Throwable mayHappen) {
	          // AdapterViews, ListViews and potentially other ViewGroups don't 
	          // support the removeAllViews operation
	      }
	  }
	  
	  /**
	   * Each listener reset has its own try block, so one view type rejecting a call does not skip
	   * the remaining resets.
	   */
	  @SuppressWarnings("deprecation")
		static private void unbindViewReferences(View view) {
	      // Set the listeners to null
	      try {
	    	  view.setOnClickListener(null);
          } catch (Throwable mayHappen) {
          }

	      try {
	    	  view.setOnCreateContextMenuListener(null);
	      } catch (Throwable mayHappen) {
	      }
	      try {
	    	  view.setOnFocusChangeListener(null);
          } catch (Throwable mayHappen) {
          }

	      try {
	    	  view.setOnKeyListener(null);
          } catch (Throwable mayHappen) {
          }

	      try {
	    	  view.setOnLongClickListener(null);
          } catch (Throwable mayHappen) {
          }

	      try {
	    	  view.setOnClickListener(null);
          } catch (Throwable mayHappen) {
          }
	      // Detach the background drawable's callback
	      Drawable d = view.getBackground();
	      if (d != null) {
	          // Clearing the drawable callback breaks the reference from the drawable back to the
	          // view, so a drawable held elsewhere does not keep the view alive.
	          d.setCallback(null);
	      }
	      if (view instanceof ImageView) {
	          ImageView imageView = (ImageView) view;
	          // Detach the image drawable's callback
	          d = imageView.getDrawable();
	          if (d != null) {
	              d.setCallback(null);
	          }
	          // Set the image content to null
	          imageView.setImageDrawable(null);
	          // Set the background to null
	          imageView.setBackgroundDrawable(null);
	          
	      }
	      if (view instanceof WebView) {
	          WebView webView = (WebView) view;
	          webView.destroyDrawingCache();
	          // destroy() leaves the WebView unusable, so this should be called only when the
	          // activity is finished with it.
	          webView.destroy();
	      }
	      unBindCount++;
	  }
	  

	
	
}
