/*
 * Formats a distance given in meters as kilometers or miles, chosen by UserInfo.isEnglishUnits.
 * The number has two decimals and is followed directly by the unit label.
 */
package com.velvadex.android.activity.format;

import com.velvadex.android.R;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.common.Utils;
import com.velvadex.android.storage.UserInfo;

public class DistanceFormat 
{
	public String format(double distanceMeters)
	{
		return getDistance(distanceMeters) + getUnits();
	}
	
	public String getDistance(double distanceMeters)
	{
		// The %1$,.2f pattern adds grouping and rounds to two places, so 1234.567 becomes 1,234.57
		// in the default locale.
		return String.format("%1$,.2f", isMetric() ? Utils.metersToKM(distanceMeters) : Utils.metersToMiles(distanceMeters));
	}
	
	public String getUnits()
	{
		return isMetric() ? MMFApplication.res.getString(R.string.km) : MMFApplication.res.getString(R.string.mile);
	}
	
	public boolean isMetric()
	{
		return UserInfo.isEnglishUnits() == false;
	}
}
