/*
 * Feeds a grid with the subcategories of one category and handles taps on its cells. The
 * constructor loads GenieUtils.getSubCategories(id) once, and that vector backs the count, the
 * items and the clicks. Each cell shows a folder icon with the category name; a tap starts
 * IconGrid with the subcategory's id, name and leaf flag, so folders open nested grids. The
 * activity is held weakly; after a new activity instance exists, ReconnectToActivity must be
 * called to restore both the reference and the inflater.
 */
package com.brivolix.app_genie.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivolix.app_genie.activity.IconGrid;
import com.brivolix.app_genie.util.GenieUtils;
import com.belterix.R;

import java.lang.ref.WeakReference;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	/**
	 * Weak, so the adapter does not keep a finished activity from being collected; while it is
	 * cleared, getView and onItemClick do nothing.
	 */
	private WeakReference<Activity> mActivity;
	private LayoutInflater mInflater;
	private int mId;
	private String mName;
	private Vector<JSONObject> mSubCategoriesJSONArray;

	public FolderGridAdapter(Activity activity, String name, int id) {
		mActivity = new WeakReference<Activity>(activity);
		mName = name;
		mId = id;
		mInflater = LayoutInflater.from(activity);
		// Loaded only here, with no refresh method; later changes to the category data are not
		// seen.
		mSubCategoriesJSONArray = GenieUtils.getSubCategories(mId);
	}

	public void ReconnectToActivity(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
		mInflater = LayoutInflater.from(activity);
	}

	public int getCount() {
		return mSubCategoriesJSONArray.size();
	}

	public Object getItem(int position) {
		return mSubCategoriesJSONArray.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so they match the index into the subcategory vector.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Activity activity = mActivity.get();

		// With the activity gone, convertView is returned as given, which may be null.
		if (activity != null) {
			ViewHolderForIcon holder;
			JSONObject cat = mSubCategoriesJSONArray.get(position);
			String name = GenieUtils.getCategoryName(cat, null);

			Object tag;
			if (convertView == null) {
				tag = null;
			} else {
				tag = convertView.getTag();
			}
			// A recycled view whose tag is not a ViewHolderForIcon is inflated afresh, so the cast
			// below cannot fail.
			if (tag == null || tag.getClass() != ViewHolderForIcon.class) {
				convertView = mInflater.inflate(R.layout.icon, null);
				// Creates a ViewHolder and store references to the two children
				// views
				// we want to bind data to.
				holder = new ViewHolderForIcon();
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.label = (TextView) convertView.findViewById(R.id.tv_label);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolderForIcon) tag;
			}
			// Every cell gets the same folder drawable; only the label varies.
			holder.icon.setImageResource(R.drawable.icon_folder_yellow_stuffed);
			holder.label.setText(name);
		}
		return convertView;
	}

	static class ViewHolderForIcon {
		ImageView icon;
		TextView label;
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Activity activity = mActivity.get();
		if (activity != null) {
			// Uses the same vector and position as getView, so the opened category matches the
			// tapped cell.
			JSONObject cat = mSubCategoriesJSONArray.get(position);
			Intent intent = new Intent(activity, IconGrid.class);
			try {
				// A missing key stops the remaining puts, but the activity still starts; for
				// example, a missing "leaf" sends id and name only.
				intent.putExtra("id", cat.getInt("id"));
				intent.putExtra("name", GenieUtils.getCategoryName(cat, null));
				intent.putExtra("leaf", cat.getBoolean("leaf"));
			} catch (JSONException e) {
			}
			activity.startActivity(intent);
		}
	}
}
