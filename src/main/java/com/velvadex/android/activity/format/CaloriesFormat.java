/*
 * Formats a calorie count followed by the lowercased calories label, such as 250 calories.
 */
package com.velvadex.android.activity.format;

import com.velvadex.android.R;
import com.velvadex.android.common.MMFApplication;

public class CaloriesFormat 
{
	public String format(int calories)
	{
		return String.format("%1$d %2$s", calories, MMFApplication.res.getString(R.string.calories).toLowerCase());
	}
}
