package com.brivolix.app_genie.util;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TabHost.TabSpec;

/**
 * Calls that need API level 4, kept in their own class so that callers still load on older levels.
 */
public class _WrapperForNewAPIs_Level4
{
	@SuppressWarnings("deprecation")
	public static void fillInAdvancedBitmapFactoryOptions(BitmapFactory.Options options)
	{
		options.inPurgeable = true;
		options.inInputShareable = true;
	}

	public static void tabSpecSetIndicatorWithView(TabSpec tabSpec, View view)
	{
		tabSpec.setIndicator(view);
	}
}
