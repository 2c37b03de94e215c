/*
 * Number dialog for an unsigned decimal distance typed in the user's unit and returned in meters,
 * with the unit name as the label.
 */
package com.velvadex.android.activity.dialog;

import com.velvadex.android.R;
import com.velvadex.android.activity.format.DistanceFormat;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.common.Utils;

import java.text.NumberFormat;
import java.text.ParseException;

public class DistanceDialog extends AbstractNumberDialog<Double> {
	
	private DistanceFormat format = new DistanceFormat();
	
	@Override
	protected String displayValue(Double value) {
		return format.getDistance(value);
	}
	
	@Override
	protected Double parseValue(String input) {
		// A parse failure is logged and leaves 0, so the listener then receives 0 meters rather
		// than null.
		double value = 0;
		try {
			// Uses the default locale, so in a locale whose decimal separator is a comma, typing
			// 1,5 gives 1.5.
			NumberFormat numberFormat = NumberFormat.getInstance();
			value = numberFormat.parse(input).doubleValue();
		} catch (ParseException e) {
			MmfLogger.error("Unable to parse input as double", e);
		}
		
		//convert to meters
		if (format.isMetric()) {
			value = Utils.kmToMeters(value);
		} else {
			value = Utils.milesToMeters(value);
		}
		return value;
	}
	
	@Override
	protected String getTitle() {
		return getString(R.string.setDistance);
	}
	
	@Override
	protected String getHint() {
		return getString(R.string.enterDistance);
	}
	
	@Override
	protected String getLabel() {
        return format.getUnits();
	}
	
	@Override
	protected boolean isAllowSigned() {
		return false;
	}
	
	@Override
	protected boolean isAllowDecimal() {
		return true;
	}
}
