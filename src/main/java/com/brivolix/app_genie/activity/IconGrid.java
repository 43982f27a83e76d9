/*
 * Builds the grid screen for one category from the id, name and leaf flag in the starting intent.
 * A leaf category gets an IconGridAdapter, reused from a cache when one exists for that id and
 * otherwise created and added to genieApplication.mIconGridAdapters; it serves as the grid's
 * adapter, click listener and long-click listener. Any other category gets a new FolderGridAdapter
 * as adapter and click listener. On each resume, a leaf grid starts preparing installed apps if
 * that has never finished, or else fetches recommendations if those never finished, showing a wait
 * dialog meanwhile.
 */
package com.brivolix.app_genie.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;

import com.brivolix.app_genie.adapter.FolderGridAdapter;
import com.brivolix.app_genie.adapter.IconGridAdapter;
import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.util.GenieUtils;
import com.belterix.R;

/**
 * The grid of one category: a leaf category shows its apps, any other its sub-categories as
 * folders.
 */
public class IconGrid extends Activity {
	private IconGridAdapter mIconGridAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		int id = extras.getInt("id");
		String name = extras.getString("name");
		setContentView(R.layout.gridview);
		setTitle(name);
		GridView gridview = (GridView) findViewById(R.id.gridview);

		if (extras.getBoolean("leaf")) {
			mIconGridAdapter = IconGridAdapter.getCachedIconGridAdapter(id);
			if (mIconGridAdapter != null) {
				// The cached adapter is bound to this new activity rather than built again for the
				// same id.
				mIconGridAdapter.ReconnectToActivity(this);
			} else {
				mIconGridAdapter = new IconGridAdapter(this, name, id);
				genieApplication.mIconGridAdapters.add(mIconGridAdapter);
			}
			gridview.setAdapter(mIconGridAdapter);
			gridview.setOnItemClickListener(mIconGridAdapter);
			gridview.setOnItemLongClickListener(mIconGridAdapter);
		} else {
			FolderGridAdapter folderGridAdapter = new FolderGridAdapter(this, name, id);
			gridview.setAdapter(folderGridAdapter);
			gridview.setOnItemClickListener(folderGridAdapter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		genieApplication.mContext.IncrementNUA(this);
		// Folder grids leave this field null, so only leaf grids start the preparation or
		// recommendation work below.
		if (mIconGridAdapter == null) {
			return;
		}
		// A zero finish time means the step has never completed, and the running flags stop a
		// second start while one is in flight; recommendations are only requested once preparing
		// is not running.
		if (genieApplication.mLastTimeFinishedPreparingInstalledApps == 0 && !genieApplication.mCurrentlyPreparingApps) {
			mIconGridAdapter.showWaitDialogForPrepare(GenieUtils.numActuallyInstalledApps() == 0);
			genieApplication.mGenieUtils.prepareAllInstalledApps();
		} else if (genieApplication.mLastTimeFinishedGettingRecommendations == 0
				&& !genieApplication.mCurrentlyPreparingApps && !genieApplication.mCurrentlyGettingRecommendations) {
			mIconGridAdapter.showWaitDialogForGenie(GenieUtils.mAllRecommendedApps.isEmpty());
			genieApplication.mGenieUtils.getRecommendations();
		}
	}
}
