/*
 * Formats an elevation as a whole number followed directly by the feet or meter label, according
 * to the unit setting.
 */
package com.velvadex.android.activity.format;

import com.velvadex.android.R;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.common.Utils;
import com.velvadex.android.storage.UserInfo;

public class ElevationFormat 
{
	public String format(double elevationMeters)
	{
		boolean english = UserInfo.isEnglishUnits();
		String elev;
		if (english)
		{
			elev = MMFApplication.res.getString(R.string.feet);
		}
		else
		{
			elev = MMFApplication.res.getString(R.string.meter);
		}
		// Feet are truncated by the int cast, while meters are rounded, so 10.6 m shows as 11 in
		// metric.
		return new StringBuilder().append(String.format("%1$d", english ? (int) Utils.metersToFt(elevationMeters) : (int) Math.round(elevationMeters))).append(elev).toString();
	}
}
