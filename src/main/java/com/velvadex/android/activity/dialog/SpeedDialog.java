/*
 * Lets the user enter a speed in km/h or mph, depending on the metric setting of PaceSpeedFormat.
 * It converts between that display form and a seconds-per-meter value. Parsing, the unit label and
 * the input rules are hooks for AbstractNumberDialog.
 */
package com.velvadex.android.activity.dialog;

import com.velvadex.android.R;
import com.velvadex.android.activity.format.PaceSpeedFormat;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.common.Utils;

import java.text.NumberFormat;
import java.text.ParseException;

public class SpeedDialog extends AbstractNumberDialog<Double>
{
	private PaceSpeedFormat format = new PaceSpeedFormat();
	
	@Override
	protected String displayValue(Double value) 
	{
		return format.getSpeed(value);
	}
	
	@Override
	protected Double parseValue(String input)
	{
		// If parsing fails, the value stays 0 and still goes through the unit conversion below.
		double value = 0;
		
		try 
		{
			// This parser follows the default locale, so input such as 12,5 is read as 12.5 in
			// locales that use a comma decimal separator.
			NumberFormat numberFormat = NumberFormat.getInstance();
			value = numberFormat.parse(input).doubleValue();
		} 
		catch (ParseException e) 
		{
			MmfLogger.error("Unable to parse input as double", e);
		}
		
		if (format.isMetric())
		{
			value = Utils.kilometersPerHourToSecondsPerMeter(value);
		}
		else
		{
			value = Utils.milesPerHourToSecondsPerMeter(value);
		}
		
		return value;
	}

	@Override
	protected boolean isAllowSigned()
	{
		return false;
	}
	
	@Override
	protected boolean isAllowDecimal()
	{
		return true;
	}
	
	@Override
	protected String getTitle() 
	{
		return getActivity().getString(R.string.setSpeed);
	}

	@Override
	protected String getHint() 
	{
		return getActivity().getString(R.string.enterSpeed);
	}

	@Override
	protected String getLabel() 
	{
		return format.isMetric() ? getActivity().getString(R.string.kmPerHour) : getActivity().getString(R.string.milePerHour);
	}
}
