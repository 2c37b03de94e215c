/*
 * Formats a heart rate as the number, a space and the lowercased beats-per-minute label.
 */
package com.velvadex.android.activity.format;

import com.velvadex.android.R;
import com.velvadex.android.common.MMFApplication;

public class HeartRateFormat 
{
	public String format(int heartRate)
	{
		return String.format("%1$d %2$s", heartRate, MMFApplication.res.getString(R.string.beatsPerMinute).toLowerCase());
	}
}
