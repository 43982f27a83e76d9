/*
 * Holds one ad offer read from a binary stream, plus static helpers that filter a set of offers by
 * ad-unit type. The ADUNIT_* and PLATFORM_* constants are the values compared against mAdUnit and
 * mPlatform.
 */
package com.brivolix.app_genie.ads;

import java.io.DataInputStream;
import java.util.Vector;

public class Offer {
	public static final int ADUNIT_SPONSOR_TAB = 0;
	public static final int ADUNIT_SPONSOR_TAB_LANDING = 1;
	public static final int ADUNIT_NOTIFICATION_TRAY = 2;
	public static final int ADUNIT_POPUP_ALERT = 3;
	public static final int ADUNIT_ICON_BANNER = 4;
	public static final int ADUNIT_IMAGE_BANNER = 5;	
	public static final int ADUNIT_UNLOCKING_OFFER = 6;
	
	public static final int PLATFORM_ANDROID = 0;
	public static final int PLATFORM_IOS = 1;


	public int mId;
	public String mName;
	public int mPlatform;
	public int mCountry;
	public int mAdUnit;
	public int mPriority;

	public String mURL;
	public int mIconId;
	public String mAdCopy;
	public String mYesText;
	public String mNoText;

	public String mImageURL;
	public String mExtras;
	public String mNotes;
	public int mCarrier;
	/**
	 * The read order must match the writer: an int id, a UTF name, five ints (platform, country,
	 * carrier, ad unit, priority), a UTF URL, an int icon id, then four UTF strings. Any exception
	 * ends reading, and later fields keep their prior values.
	 */
	public void readOfferFromDIS(DataInputStream dis) {
		try {
			mId = dis.readInt();
			mName = dis.readUTF();
			mPlatform = dis.readInt();
			mCountry = dis.readInt();
			mCarrier = dis.readInt();
			mAdUnit = dis.readInt();
			mPriority = dis.readInt();
			mURL = dis.readUTF();
			mIconId = dis.readInt();
			mAdCopy = dis.readUTF();
			mYesText = dis.readUTF();
			mNoText = dis.readUTF();
			mExtras = dis.readUTF();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns 0 for an empty set or when no offer has the given ad unit.
	 */
	public static int getNumberOfOffers(Vector<Offer> offerSet, int adUnitType)
	{
		int num = 0;
		for (Offer offer : offerSet)
		{
			if (offer.mAdUnit == adUnitType)
			{
				
				num++;
			}
		}
		return num;
	}
	public static Offer getRandomOffer(Vector<Offer> offerSet, int adUnitType) {
		Vector<Offer> offersOfAdUnit = new Vector<Offer>();
		for (Offer offer : offerSet)
		{
			if (offer.mAdUnit == adUnitType)
			{
				
				offersOfAdUnit.add(offer);
			}
		}
		int num = offersOfAdUnit.size();
		if (num == 0)return null;
		// Math.random() lies in [0,1), so the index spans 0..num-1 evenly; with num=3, 0.7 gives
		// 2.1, which truncates to index 2.
		int randomOffsetIndex = (int) (Math.random() * num);
		return offersOfAdUnit.get(randomOffsetIndex);
	}

}
