/*
 * Wraps SQLiteOpenHelper to create the genie_apps table the first time the database file is opened
 * and publishes the writable database in the static mDb. A DbHelper must be built and open()
 * called before any code uses mDb.
 */
package com.brivolix.app_genie.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's SQLite database, which holds the genie_apps table that GenieApp reads and writes
 * through the static mDb.
 */
public class DbHelper
{
	private static final String DATABASE_NAME = "genie.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * PackageName is UNIQUE, so inserting a second row for the same package fails.
	 */
	private static final String CREATE_GENIE_APPS = "CREATE TABLE genie_apps ("
		+ "PackageName TEXT NOT NULL UNIQUE, "
		+ "ScrapeStatus INTEGER, InstallStatus INTEGER, VisibilityStatus INTEGER, "
		+ "Name TEXT, Description TEXT, DetectedLanguage TEXT, Category TEXT, Developer TEXT, IconURL TEXT, "
		+ "CurrencyCode TEXT, Price INTEGER, USPrice TEXT, "
		+ "Rating INTEGER, CommentCount INTEGER, InstallCount INTEGER, RecommendedCount INTEGER, LaunchCount INTEGER, "
		+ "Score INTEGER, PackageNameOfStrongestRecommender TEXT, ScoreFromStrongestRecommender INTEGER, "
		+ "Label TEXT, Flags INTEGER, MetaDataLastUpdated INTEGER, LastModified INTEGER, Created INTEGER)";

	public static SQLiteDatabase mDb;

	private final SQLiteOpenHelper mOpenHelper;

	public DbHelper(Context context)
	{
		// onUpgrade does nothing, so a higher DATABASE_VERSION leaves the existing table as it is.
		mOpenHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL(CREATE_GENIE_APPS);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
	}

	/**
	 * Throws an SQLiteException when the database can't be opened or created.
	 */
	public void open()
	{
		// On the first call this creates the file and runs onCreate; each call stores the result
		// in the shared static mDb.
		mDb = mOpenHelper.getWritableDatabase();
	}
}
