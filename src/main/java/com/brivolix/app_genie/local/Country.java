package com.brivolix.app_genie.local;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * What the app knows of the user's country and how it formats numbers, both taken from the locale.
 */
public class Country
{
	public static String mCountryCode = "";
	public static NumberFormat mNumberFormatter;

	public static void deduceStuffBasedOnLocale()
	{
		mCountryCode = Locale.getDefault().getCountry();
	}

	public static boolean prefersTraditionalChinese()
	{
		return Locale.getDefault().getLanguage().equals("zh")
			&& (mCountryCode.equals("TW") || mCountryCode.equals("HK") || mCountryCode.equals("MO"));
	}

	public static void setNumberFormattersBasedOnLocale()
	{
		mNumberFormatter = NumberFormat.getInstance(Locale.getDefault());
	}
}
