/*
 * Turns a count of seconds into zero-padded hh:mm:ss, or into a compact m:ss or h:mm:ss string.
 * Hours wrap every 24, so 90061 seconds gives 01:01:01.
 */
package com.velvadex.android.activity.format;

import com.velvadex.android.common.MmfLogger;

public class DurationFormat 
{
	public String format(int durationSeconds)
	{
		try
		{
			int sec = durationSeconds % 60;
			int min = (durationSeconds / 60) % 60;
			int hrs = (durationSeconds / 3600) % 24;
	
			String sSec = (sec < 10 ? "0" : "") + sec;
			String sMin = (min < 10 ? "0" : "") + min;
			String sHrs = (hrs < 10 ? "0" : "") + hrs;
			
			return String.format("%s:%s:%s", sHrs, sMin, sSec);
		}
		catch (Exception e)
		{
			MmfLogger.error("", e);
		}
		
		// This fallback is reached only if the formatting above throws.
		return "0:00:00";
	}
	
	/**
	 * Leaves out the hours when they are 0 and does not pad the leading field, so 65 gives 1:05
	 * and 3725 gives 1:02:05.
	 */
	public String formatShort(int durationSeconds)
	{
		try
		{
			int sec = durationSeconds % 60;
			int min = (durationSeconds / 60) % 60;
			int hrs = (durationSeconds / 3600) % 24;
	
			StringBuilder timeStr = new StringBuilder();
			if (hrs > 0)
			{
				timeStr.append(hrs).append(":").append((min < 10 ? "0" : "")).append(min).append(":").append((sec < 10 ? "0" : "")).append(sec);
			}
			else
			{
				timeStr.append(min).append(":").append((sec < 10 ? "0" : "")).append(sec);
			}
			
			return timeStr.toString();
		}
		catch (Exception e)
		{
			MmfLogger.error("", e);
		}
		
		return "0:00";
	}
}
