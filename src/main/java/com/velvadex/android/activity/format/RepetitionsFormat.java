/*
 * Formats a repetition count as a plain decimal integer.
 */
package com.velvadex.android.activity.format;

public class RepetitionsFormat 
{
	public String format(int reps)
	{
		return String.format("%1$d", reps);
	}
}
