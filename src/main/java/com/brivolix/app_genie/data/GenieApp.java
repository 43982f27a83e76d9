package com.brivolix.app_genie.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.brivolix.app_genie.db.DbHelper;

import java.util.Comparator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class GenieApp implements Comparable<GenieApp>
{
	/**
	 * The negative values mark states where no scrape attempt has produced a result. The values 0
	 * and above record the outcome of an attempt.
	 */
	public static final int SCRAPE_STATUS_NEVER_SCRAPED		=	-1;
	public static final int SCRAPE_STATUS_DONT_SCRAPE		=	-2;
	public static final int SCRAPE_STATUS_OK				=   0;
	public static final int SCRAPE_STATUS_NOT_AVAILABLE		=   1;
	public static final int SCRAPE_STATUS_PARTIALLY_SCRAPED	=	2;
	public static final int SCRAPE_STATUS_GOT_400 			= 	3;
	
	public static final int INSTALL_STATUS_NEVER_INSTALLED	=	-1;
	public static final int INSTALL_STATUS_INSTALLED		=	0;
	/**
	 * The value 1 is unused in this set. Stored rows compare by these exact numbers, so
	 * renumbering would reinterpret existing data.
	 */
	public static final int INSTALL_STATUS_UNINSTALLED		=	2;
	public static final int INSTALL_STATUS_RECOMMENDED		=	3;
	
	public static final int VISIBILITY_STATUS_NONE			=	-1;
	public static final int VISIBILITY_STATUS_VISIBLE		=	0;
	public static final int VISIBILITY_STATUS_HIDDEN		=	1;
	public static final int VISIBILITY_STATUS_FAVORITE		=	2;
	public static final int VISIBILITY_STATUS_POPUP_ONLY	=	3;
	
	/**
	 * This is a placeholder package name that can never collide with a real package, used so the
	 * phone shortcut can be stored as a row like an app.
	 */
	public static final String FAKE_PACKAGE_NAME_FOR_PHONE_SHORTCUT = "__phone__";
	
	/**
	 * The order here has no effect on reads, because every getter looks up its column by name.
	 * Every name listed must exist in genie_apps, or query and getColumnIndexOrThrow fail.
	 */
	private static String[] COLUMNS =
	{
		"PackageName",
		"ScrapeStatus",
		"InstallStatus",
		"VisibilityStatus",
		"Name",
		"Description",
		"DetectedLanguage",
		"Category",
		"Developer",
		"IconURL",
		"CurrencyCode",
		"Price",
		"USPrice",
		"Rating",
		"CommentCount",
		"InstallCount",
		"RecommendedCount",
		"LaunchCount",
		"Score",
		"PackageNameOfStrongestRecommender",
		"ScoreFromStrongestRecommender",
		"Label",
		"Flags",						// extra flags
		"MetaDataLastUpdated",			// when was the last time we got the metadata.
		"LastModified",					// when was the last time this row was changed
		"Created",						// when was this row created
	};
	
	// --- instance variables-------------------------------------------------------------

	public String 		mPackageName;									// index for this object
	
	/**
	 * A fresh object starts as never scraped, never installed and with no visibility choice. These
	 * are the negative sentinels, distinct from the OK/INSTALLED/VISIBLE value of 0.
	 */
	public int    		mScrapeStatus = SCRAPE_STATUS_NEVER_SCRAPED;	// what was the result when we tried to scrape this.

	public int			mInstallStatus = INSTALL_STATUS_NEVER_INSTALLED;// whether the app is installed, uninstalled, recommended, etc

	public int			mVisibilityStatus = VISIBILITY_STATUS_NONE;		// did the user hide this app, favorite it, etc
	
	public String 		mName;											// human readable name
	public String 		mDescription;									// description from the store
	public String 		mDetectedLanguage;								// our best guess of what language this app is in.
	public String 		mCategory;										// store category
	public String 		mDeveloper;
	public String 		mIconURL;

	public String 		mCurrencyCode;									// what is the currency code for mPrice
	public long			mPrice;											// price of app (in the currency specified)
	public String 		mUSPrice;										// price in US currency, as text
	
	public int    		mRating;										// average rating
	public int    		mCommentCount;									// number of comments
	public int    		mInstallCount;									// number of installs
	public int			mRecommendedCount;								// how many times do we recommend it to the user
	public int			mLaunchCount;									// how many times has the user launched it?

	public int 			mScore;											// our score for this app
	public String		mPackageNameOfStrongestRecommender;				// what was the package name that gave us the highest score
	public int			mScoreFromStrongestRecommender;					// how much did we score it based on the strongest recommender
	
	public long			mMetaDataLastUpdated;							// timestamp in ms when the metadata for this app was last updated

	public int			mFlags;											// misc flags
	public long			mLastModified;									// (system time ms) last time the object was changed
	public long 		mCreated;										// (system time ms) time the object was created.

	/**
	 * The icon is runtime-only. Every object read from the DB has mIcon null until a caller loads
	 * it.
	 */
	public Drawable 	mIcon; 											// app icon, never written to the db
	public String		mLabel;											// human readable name of the app. stored in the DB
	
	// --- class variables-------------------------------------------------------------
	public static Comparator<GenieApp> LabelComparator = new Comparator<GenieApp>() {
		@Override
		public int compare(GenieApp ga1, GenieApp ga2)
		{
			// A null label sorts as the empty string, so unlabeled apps come first instead of
			// throwing.
			String a = ga1.mLabel;
			if (a == null)
				a = "";
			String b = ga2.mLabel;
			if (b == null)
				b = "";
			return a.compareToIgnoreCase(b);
		}
	};
	public static Comparator<GenieApp> ScoreComparator = new Comparator<GenieApp>() {
		@Override
		public int compare(GenieApp ga1, GenieApp ga2)
		{
			// The comparison is reversed so that sorting gives the highest score first. Apps with
			// equal scores compare as 0 and keep no defined order among themselves.
			if (ga1.mScore < ga2.mScore)
				return 1;
			else if (ga1.mScore > ga2.mScore)
				return -1;
			else
				return 0;
		}
	};

	// --- db read/write functions -----------------------------------------------
	public static GenieApp GetGenieApp(String packageName)
	{
		GenieApp ret = null;
		
		// look up this package
		Cursor c = DbHelper.mDb.query(true, // distinct
									  "genie_apps", // table
									  COLUMNS, // columns
									  "PackageName=?", // selection
									  new String[] { String.valueOf(packageName) }, // selection args
									  null, // group by
									  null, // having
									  null, // order by
									  null); // limit
		
		if (c != null)
		{
			// did we find it?
			int numberOfRows = c.getCount();
			// Only an exact single match builds an object. Zero rows and more than one row both
			// return null, so callers cannot tell "absent" from "duplicated" by the result.
			if (numberOfRows == 1)
			{
				// The loop runs exactly once, because the row count was checked to be 1.
				ret = new GenieApp();
				
				// get the columns that we need 
				while (c.moveToNext())  // forward scrolling through records
				{
					// (get the columns out of this row which represent the object's instance data)
					ret.mPackageName = c.getString(c.getColumnIndexOrThrow("PackageName"));

					ret.mScrapeStatus = c.getInt(c.getColumnIndexOrThrow("ScrapeStatus"));

					ret.mInstallStatus = c.getInt(c.getColumnIndexOrThrow("InstallStatus"));
					
					ret.mVisibilityStatus = c.getInt(c.getColumnIndexOrThrow("VisibilityStatus"));

					ret.mName = c.getString(c.getColumnIndexOrThrow("Name"));
					ret.mDescription = c.getString(c.getColumnIndexOrThrow("Description"));
					ret.mDetectedLanguage = c.getString(c.getColumnIndexOrThrow("DetectedLanguage"));

					ret.mCategory = c.getString(c.getColumnIndexOrThrow("Category"));
					ret.mDeveloper = c.getString(c.getColumnIndexOrThrow("Developer"));
					ret.mIconURL =  c.getString(c.getColumnIndexOrThrow("IconURL"));
					
					ret.mCurrencyCode = c.getString(c.getColumnIndexOrThrow("CurrencyCode"));
					ret.mPrice = c.getLong(c.getColumnIndexOrThrow("Price"));
					ret.mUSPrice = c.getString(c.getColumnIndexOrThrow("USPrice"));
					
					ret.mRating = c.getInt(c.getColumnIndexOrThrow("Rating"));
					ret.mCommentCount = c.getInt(c.getColumnIndexOrThrow("CommentCount"));
					ret.mInstallCount = c.getInt(c.getColumnIndexOrThrow("InstallCount"));
					ret.mRecommendedCount = c.getInt(c.getColumnIndexOrThrow("RecommendedCount"));
					ret.mLaunchCount = c.getInt(c.getColumnIndexOrThrow("LaunchCount"));
					
					ret.mScore = c.getInt(c.getColumnIndexOrThrow("Score"));
					ret.mPackageNameOfStrongestRecommender = c.getString(c.getColumnIndexOrThrow("PackageNameOfStrongestRecommender"));
					ret.mScoreFromStrongestRecommender = c.getInt(c.getColumnIndexOrThrow("ScoreFromStrongestRecommender"));
					
					ret.mLabel = c.getString(c.getColumnIndexOrThrow("Label")); 
					ret.mFlags = c.getInt(c.getColumnIndexOrThrow("Flags"));
					ret.mMetaDataLastUpdated = c.getLong(c.getColumnIndexOrThrow("MetaDataLastUpdated"));
					ret.mLastModified = c.getLong(c.getColumnIndexOrThrow("LastModified"));
					ret.mCreated = c.getLong(c.getColumnIndexOrThrow("Created"));
		         }
			}
			
			// The cursor is not closed if a column is missing and getColumnIndexOrThrow throws
			// part way through.
			if (c != null)
				c.close();
		}
		return ret;
	}

	public static Vector<GenieApp> GetGenieApps()
	{
		Vector<GenieApp> ret = new Vector<GenieApp>();
		
		// get all genie_apps
		Cursor c = DbHelper.mDb.query(true, // distinct
									  "genie_apps", // table
									  COLUMNS, // columns
									  null,// selection
									  null, // selection args
									  null, // group by
									  null, // having
									  null, // order by
									  null); // limit
		
		// A null cursor yields null rather than an empty Vector, so callers must check for both.
		// An empty table yields an empty Vector.
		if (c != null)
		{
			while (c.moveToNext())  // forward scrolling through records
			{
				// create an object for this row of data
				GenieApp o = new GenieApp();
	
				// read the columns of this row
				o.mPackageName = c.getString(c.getColumnIndexOrThrow("PackageName"));

				o.mScrapeStatus = c.getInt(c.getColumnIndexOrThrow("ScrapeStatus"));

				o.mInstallStatus = c.getInt(c.getColumnIndexOrThrow("InstallStatus"));
				
				o.mVisibilityStatus = c.getInt(c.getColumnIndexOrThrow("VisibilityStatus"));
				
				o.mName = c.getString(c.getColumnIndexOrThrow("Name"));
				o.mDescription = c.getString(c.getColumnIndexOrThrow("Description"));
				o.mDetectedLanguage = c.getString(c.getColumnIndexOrThrow("DetectedLanguage"));

				o.mCategory = c.getString(c.getColumnIndexOrThrow("Category"));
				o.mDeveloper = c.getString(c.getColumnIndexOrThrow("Developer"));
				o.mIconURL =  c.getString(c.getColumnIndexOrThrow("IconURL"));
					
				o.mCurrencyCode = c.getString(c.getColumnIndexOrThrow("CurrencyCode"));
				o.mPrice = c.getLong(c.getColumnIndexOrThrow("Price"));
				o.mUSPrice = c.getString(c.getColumnIndexOrThrow("USPrice"));
					
				o.mRating = c.getInt(c.getColumnIndexOrThrow("Rating"));
				o.mCommentCount = c.getInt(c.getColumnIndexOrThrow("CommentCount"));
				o.mInstallCount = c.getInt(c.getColumnIndexOrThrow("InstallCount"));
				o.mRecommendedCount = c.getInt(c.getColumnIndexOrThrow("RecommendedCount"));
				o.mLaunchCount = c.getInt(c.getColumnIndexOrThrow("LaunchCount"));
				
				o.mScore = c.getInt(c.getColumnIndexOrThrow("Score"));
				o.mPackageNameOfStrongestRecommender = c.getString(c.getColumnIndexOrThrow("PackageNameOfStrongestRecommender"));
				o.mScoreFromStrongestRecommender = c.getInt(c.getColumnIndexOrThrow("ScoreFromStrongestRecommender"));

				o.mLabel = c.getString(c.getColumnIndexOrThrow("Label"));
				
				o.mFlags = c.getInt(c.getColumnIndexOrThrow("Flags"));
				
				o.mMetaDataLastUpdated = c.getLong(c.getColumnIndexOrThrow("MetaDataLastUpdated"));
				
				o.mLastModified = c.getLong(c.getColumnIndexOrThrow("LastModified"));
				o.mCreated = c.getLong(c.getColumnIndexOrThrow("Created"));
				
				ret.add(o);
	         }
			
			// The cursor is always non-null here. This check only repeats the outer one.
			if (c != null)
				c.close();
			return ret;
		}
		return null;
	}

	public static Vector<GenieApp> GetGenieAppsByInstallStatus(int InstallStatus)
	{
		Vector<GenieApp> ret = new Vector<GenieApp>();

		// get the genie_apps with this install status
		Cursor c = DbHelper.mDb.query(true, // distinct
									  "genie_apps", // table
									  COLUMNS, // columns
									  "InstallStatus=" + InstallStatus,// selection
									  null, // selection args
									  null, // group by
									  null, // having
									  null, // order by
									  null); // limit
		
		if (c != null)
		{
			while (c.moveToNext())  // forward scrolling through records
			{
				// create an object for this row of data
				GenieApp o = new GenieApp();
	
				// read the columns of this row
				o.mPackageName = c.getString(c.getColumnIndexOrThrow("PackageName"));

				o.mScrapeStatus = c.getInt(c.getColumnIndexOrThrow("ScrapeStatus"));

				o.mInstallStatus = c.getInt(c.getColumnIndexOrThrow("InstallStatus"));

				o.mVisibilityStatus = c.getInt(c.getColumnIndexOrThrow("VisibilityStatus"));
				
				o.mName = c.getString(c.getColumnIndexOrThrow("Name"));
				o.mDescription = c.getString(c.getColumnIndexOrThrow("Description"));
				o.mDetectedLanguage = c.getString(c.getColumnIndexOrThrow("DetectedLanguage"));

				o.mCategory = c.getString(c.getColumnIndexOrThrow("Category"));
				o.mDeveloper = c.getString(c.getColumnIndexOrThrow("Developer"));
				o.mIconURL =  c.getString(c.getColumnIndexOrThrow("IconURL"));
					
				o.mCurrencyCode = c.getString(c.getColumnIndexOrThrow("CurrencyCode"));
				o.mPrice = c.getLong(c.getColumnIndexOrThrow("Price"));
				o.mUSPrice = c.getString(c.getColumnIndexOrThrow("USPrice"));
					
				o.mRating = c.getInt(c.getColumnIndexOrThrow("Rating"));
				o.mCommentCount = c.getInt(c.getColumnIndexOrThrow("CommentCount"));
				o.mInstallCount = c.getInt(c.getColumnIndexOrThrow("InstallCount"));
				o.mRecommendedCount = c.getInt(c.getColumnIndexOrThrow("RecommendedCount"));
				o.mLaunchCount = c.getInt(c.getColumnIndexOrThrow("LaunchCount"));
				
				o.mScore = c.getInt(c.getColumnIndexOrThrow("Score"));
				o.mPackageNameOfStrongestRecommender = c.getString(c.getColumnIndexOrThrow("PackageNameOfStrongestRecommender"));
				o.mScoreFromStrongestRecommender = c.getInt(c.getColumnIndexOrThrow("ScoreFromStrongestRecommender"));

				o.mLabel = c.getString(c.getColumnIndexOrThrow("Label"));
										
				o.mFlags = c.getInt(c.getColumnIndexOrThrow("Flags"));
				
				o.mMetaDataLastUpdated = c.getLong(c.getColumnIndexOrThrow("MetaDataLastUpdated"));
				
				o.mLastModified = c.getLong(c.getColumnIndexOrThrow("LastModified"));
				o.mCreated = c.getLong(c.getColumnIndexOrThrow("Created"));
				
				ret.add(o);
	         }
			
			if (c != null)
				c.close();
			return ret;
		}
		return null;
	}
	
	public static Vector<GenieApp> GetGenieAppsByVisibilityStatus(int visibilityStatus)
	{
		Vector<GenieApp> ret = new Vector<GenieApp>();

		// get the genie_apps with this visibility status
		Cursor c = DbHelper.mDb.query(true, // distinct
									  "genie_apps", // table
									  COLUMNS, // columns
									  "VisibilityStatus=" + visibilityStatus,// selection
									  null, // selection args
									  null, // group by
									  null, // having
									  null, // order by
									  null); // limit
		
		if (c != null)
		{
			while (c.moveToNext())  // forward scrolling through records
			{
				// create an object for this row of data
				GenieApp o = new GenieApp();
	
				// read the columns of this row
				o.mPackageName = c.getString(c.getColumnIndexOrThrow("PackageName"));

				o.mScrapeStatus = c.getInt(c.getColumnIndexOrThrow("ScrapeStatus"));

				o.mInstallStatus = c.getInt(c.getColumnIndexOrThrow("InstallStatus"));

				o.mVisibilityStatus = c.getInt(c.getColumnIndexOrThrow("VisibilityStatus"));

				o.mName = c.getString(c.getColumnIndexOrThrow("Name"));
				o.mDescription = c.getString(c.getColumnIndexOrThrow("Description"));
				o.mDetectedLanguage = c.getString(c.getColumnIndexOrThrow("DetectedLanguage"));

				o.mCategory = c.getString(c.getColumnIndexOrThrow("Category"));
				o.mDeveloper = c.getString(c.getColumnIndexOrThrow("Developer"));
				o.mIconURL =  c.getString(c.getColumnIndexOrThrow("IconURL"));
					
				o.mCurrencyCode = c.getString(c.getColumnIndexOrThrow("CurrencyCode"));
				o.mPrice = c.getLong(c.getColumnIndexOrThrow("Price"));
				o.mUSPrice = c.getString(c.getColumnIndexOrThrow("USPrice"));
					
				o.mRating = c.getInt(c.getColumnIndexOrThrow("Rating"));
				o.mCommentCount = c.getInt(c.getColumnIndexOrThrow("CommentCount"));
				o.mInstallCount = c.getInt(c.getColumnIndexOrThrow("InstallCount"));
				o.mRecommendedCount = c.getInt(c.getColumnIndexOrThrow("RecommendedCount"));
				o.mLaunchCount = c.getInt(c.getColumnIndexOrThrow("LaunchCount"));
				
				o.mScore = c.getInt(c.getColumnIndexOrThrow("Score"));
				o.mPackageNameOfStrongestRecommender = c.getString(c.getColumnIndexOrThrow("PackageNameOfStrongestRecommender"));
				o.mScoreFromStrongestRecommender = c.getInt(c.getColumnIndexOrThrow("ScoreFromStrongestRecommender"));
										
				o.mLabel = c.getString(c.getColumnIndexOrThrow("Label"));
										
				o.mFlags = c.getInt(c.getColumnIndexOrThrow("Flags"));
				
				o.mMetaDataLastUpdated = c.getLong(c.getColumnIndexOrThrow("MetaDataLastUpdated"));
				
				o.mLastModified = c.getLong(c.getColumnIndexOrThrow("LastModified"));
				o.mCreated = c.getLong(c.getColumnIndexOrThrow("Created"));
				
				ret.add(o);
	         }
			
			if (c != null)
				c.close();
			return ret;
		}
		return null;
	}

	public GenieApp() { }
	/**
	 * Only the key is set. All statuses stay at their "none/never" defaults until the object is
	 * filled from JSON or the DB.
	 */
	public GenieApp(String packageName) { mPackageName = packageName; }
	
	public long InsertIntoDB()
	{
		// Create a new map of values, where column names are the keys
		ContentValues initialValues = new ContentValues();
		initialValues.put("PackageName", mPackageName);
		initialValues.put("ScrapeStatus", mScrapeStatus);
		initialValues.put("InstallStatus", mInstallStatus);
		initialValues.put("VisibilityStatus", mVisibilityStatus);
		initialValues.put("Name", mName);
		initialValues.put("Description", mDescription);
		initialValues.put("DetectedLanguage", mDetectedLanguage);
		initialValues.put("Category", mCategory);
		initialValues.put("Developer", mDeveloper);
		initialValues.put("IconURL", mIconURL);
		initialValues.put("CurrencyCode", mCurrencyCode);
		initialValues.put("Price", mPrice);
		initialValues.put("USPrice", mUSPrice);
		initialValues.put("Rating", mRating);
		initialValues.put("CommentCount", mCommentCount);
		initialValues.put("InstallCount", mInstallCount);
		initialValues.put("RecommendedCount", mRecommendedCount);
		initialValues.put("LaunchCount", mLaunchCount);
		initialValues.put("Score", mScore);
		initialValues.put("PackageNameOfStrongestRecommender", mPackageNameOfStrongestRecommender);
		initialValues.put("ScoreFromStrongestRecommender", mScoreFromStrongestRecommender);
		initialValues.put("Label", mLabel);
		initialValues.put("Flags", mFlags);
		initialValues.put("MetaDataLastUpdated", mMetaDataLastUpdated);
		// Both timestamps come from separate currentTimeMillis calls. They can differ by a
		// millisecond, so Created may be earlier than LastModified on a fresh row.
		initialValues.put("LastModified", System.currentTimeMillis());
		initialValues.put("Created", System.currentTimeMillis());

		// Returns the new row id, or -1 when the insert fails, for example if the table rejects a
		// duplicate PackageName.
		return DbHelper.mDb.insert("genie_apps", // table name
								   null, // null column hack
								   initialValues);
	}

	public boolean UpdateToDB()
	{
		// Create a new map of values, where column names are the keys
		ContentValues initialValues = new ContentValues();
		initialValues.put("PackageName", mPackageName);
		initialValues.put("ScrapeStatus", mScrapeStatus);
		initialValues.put("InstallStatus", mInstallStatus);
		initialValues.put("VisibilityStatus", mVisibilityStatus);
		initialValues.put("Name", mName);
		initialValues.put("Description", mDescription);
		initialValues.put("DetectedLanguage", mDetectedLanguage);
		initialValues.put("Category", mCategory);
		initialValues.put("Developer", mDeveloper);
		initialValues.put("IconURL", mIconURL);
		initialValues.put("CurrencyCode", mCurrencyCode);
		initialValues.put("Price", mPrice);
		initialValues.put("USPrice", mUSPrice);
		initialValues.put("Rating", mRating);
		initialValues.put("CommentCount", mCommentCount);
		initialValues.put("InstallCount", mInstallCount);
		initialValues.put("RecommendedCount", mRecommendedCount);
		initialValues.put("LaunchCount", mLaunchCount);
		initialValues.put("Score", mScore);
		initialValues.put("PackageNameOfStrongestRecommender", mPackageNameOfStrongestRecommender);
		initialValues.put("ScoreFromStrongestRecommender", mScoreFromStrongestRecommender);
		initialValues.put("Label", mLabel);
		initialValues.put("Flags", mFlags);
		initialValues.put("MetaDataLastUpdated", mMetaDataLastUpdated);
		initialValues.put("LastModified", System.currentTimeMillis());
		// Created is written back from the object, so it is preserved only if this object was
		// loaded from the DB first. An object built fresh and updated writes its default of 0 over
		// the stored creation time.
		initialValues.put("Created", mCreated);

		// True only when at least one row matched PackageName. A package with no row yet returns
		// false and nothing is written, so callers must insert in that case.
		return DbHelper.mDb.update("genie_apps", // table
								   initialValues, // values
								   "PackageName=?", // where
								   new String[] { String.valueOf(mPackageName) }) > 0; // where args
	}
	
	// --- compare to functions -----------------------------------------------
	@Override
	public int compareTo(GenieApp arg0)
	{
		// Sorts by mName, not mLabel. A null mName on this object throws NullPointerException, and
		// a null mName on the argument makes compareToIgnoreCase throw as well. Use
		// LabelComparator when names may be missing.
		return this.mName.compareToIgnoreCase(arg0.mName);
	}
	
	public void FillInFromJSONObject(JSONObject jo)
	{
		// Each key is read on its own, so a missing or mistyped key leaves that field at its
		// current value and the remaining keys are still applied. The object keeps earlier values
		// for anything the JSON omits.
		try { mPackageName = jo.getString("PackageName"); } catch (JSONException e) {};
		// The JSON key is "Status" but it fills mScrapeStatus. Install and visibility status,
		// launch and recommended counts, label and flags are never taken from JSON, so local
		// values for them survive.
		try { mScrapeStatus = jo.getInt("Status"); } catch (JSONException e) {};
		try { mName = jo.getString("Name"); } catch (JSONException e) {};
		try { mDescription = jo.getString("Description"); } catch (JSONException e) {};
		try { mDetectedLanguage = jo.getString("DetectedLanguage"); } catch (JSONException e) {};
		try { mCategory = jo.getString("Category"); } catch (JSONException e) {};
		try { mDeveloper = jo.getString("Developer"); } catch (JSONException e) {};
		try { mIconURL = jo.getString("IconURL"); } catch (JSONException e) {};
		try { mCurrencyCode = jo.getString("CurrencyCode"); } catch (JSONException e) {};
		try { mPrice = jo.getLong("Price"); } catch (JSONException e) {};
		try { mUSPrice = jo.getString("USPrice"); } catch (JSONException e) {};
		try { mRating = jo.getInt("Rating"); } catch (JSONException e) {};
		try { mCommentCount = jo.getInt("CommentCount"); } catch (JSONException e) {};
		try { mInstallCount = jo.getInt("InstallCount"); } catch (JSONException e) {};
		try { mMetaDataLastUpdated = jo.getLong("MetaDataLastUpdated"); } catch (JSONException e) {};
		try { mScore = jo.getInt("Score"); } catch (JSONException e) {};
		try { mPackageNameOfStrongestRecommender = jo.getString("PackageNameOfStrongestRecommender"); } catch (JSONException e) {};
		try { mScoreFromStrongestRecommender = jo.getInt("ScoreFromStrongestRecommender"); } catch (JSONException e) {};
	}
}
