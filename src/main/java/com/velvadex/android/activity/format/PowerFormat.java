/*
 * Formats power with one decimal and the lowercased watts label, such as 150.0 watts.
 */
package com.velvadex.android.activity.format;

import com.velvadex.android.R;
import com.velvadex.android.common.MMFApplication;

public class PowerFormat 
{
	public String format(double power)
	{
		return String.format("%1$.1f %2$s", power, MMFApplication.res.getString(R.string.watts).toLowerCase());
	}
}
