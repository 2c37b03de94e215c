/*
 * Formats a distance and appends the elevation with the grade label when the rounded elevation is
 * positive.
 */
package com.velvadex.android.activity.format;

import com.velvadex.android.R;
import com.velvadex.android.common.MMFApplication;

public class DistanceElevationFormat 
{
	private ElevationFormat elevation = new ElevationFormat();
	private DistanceFormat distance = new DistanceFormat();

	public String format(double elevationMeters, double distanceMeters)
	{
		StringBuilder answer = new StringBuilder();
		answer.append(distance.format(distanceMeters));
		
		// An elevation of 0.4 m rounds to 0 and is left out, while 0.5 m rounds to 1 and is shown;
		// negative values are left out too.
		if (Math.round(elevationMeters) > 0)
		{
			answer.append(", ").append(elevation.format(elevationMeters)).append(" ").append(MMFApplication.res.getString(R.string.grade));
		}
		
		return answer.toString();
	}
}
