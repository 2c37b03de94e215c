/*
 * Formats a step count as a plain decimal integer.
 */
package com.velvadex.android.activity.format;

public class StepsFormat 
{
	public String format(int steps)
	{
		return String.format("%1$d", steps);
	}
}
