/*
 * Shows a time dialog with hour and minute pickers, plus an AM/PM picker in 12-hour mode, and
 * passes the chosen time to a listener. The 24-hour choice is read once, when the fragment is
 * constructed. That choice drives both setTime, which turns a DateTime into picker positions, and
 * getTime, which turns the positions back into a DateTime. setTime has to run before
 * onCreateDialog, because onCreateDialog copies the stored initial values into the pickers. The
 * listener is read only when OK is pressed, and a null listener is skipped.
 */
package com.velvadex.android.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.velvadex.android.R;
import com.velvadex.android.common.DateTime;
import com.velvadex.android.common.MMFApplication;

import android.widget.NumberPicker;

public class TimeDialog extends DialogFragment 
{
	/**
	 * These are positions in the meridian picker, whose displayed strings at these indexes are the
	 * am and pm resources.
	 */
	private static final int AM_INDEX = 0;
	private static final int PM_INDEX = 1;
	private boolean twentyFourHour = false;

	public interface TimeDialogListener 
	{
		public void onResult(DateTime time);
	}

	private TimeDialogListener listener;
	private NumberPicker hourNumberPicker;
	private NumberPicker minuteNumberPicker;
	private NumberPicker meridianNumberPicker;
	private int initialHourValue = 0;
	private int initialMinuteValue = 0;
	private int initialMeridianValue = 0;

	public TimeDialog()
	{
		twentyFourHour = DateFormat.is24HourFormat(MMFApplication.context);
	}

	public void setListener(TimeDialogListener listener) 
	{
		this.listener = listener;
	}

	/**
	 * Maps a 24-hour DateTime hour to picker values. In 12-hour mode, 0 becomes 12 AM, 12 becomes
	 * 12 PM and 15 becomes 3 PM. In 24-hour mode the hour is kept as is and the meridian value is
	 * not used.
	 */
	public void setTime(DateTime time)
	{
		initialHourValue = time.getHour();
		if (twentyFourHour == false)
		{
			if (initialHourValue >= 12)
			{
				initialHourValue -= 12;
				initialMeridianValue = PM_INDEX;
			} 
			else
			{
				initialMeridianValue = AM_INDEX;
			}
			// the 12-hour picker shows midnight and noon as 12
			if (initialHourValue == 0)
			{
				initialHourValue = 12;
			}
		}
		
		initialMinuteValue = time.getMinute();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), R.style.MmfDialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// Inflate the dialog with custom view
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.time_dialog, null);

		hourNumberPicker = (NumberPicker) content.findViewById(R.id.npHours);
		// The 12-hour range runs from 1 to 12 because setTime never leaves hour 0 in that mode.
		hourNumberPicker.setMaxValue(twentyFourHour ? 23 : 12);
		hourNumberPicker.setMinValue(twentyFourHour ? 0 : 1);
		hourNumberPicker.setValue(initialHourValue);
		minuteNumberPicker = (NumberPicker) content.findViewById(R.id.npMinuets);
		minuteNumberPicker.setMaxValue(59);
		minuteNumberPicker.setMinValue(0);
		minuteNumberPicker.setValue(initialMinuteValue);

		meridianNumberPicker = (NumberPicker) content.findViewById(R.id.npMeridian);
		if (twentyFourHour)
		{
			// In 24-hour mode the meridian picker is hidden, and getTime never reads it.
			meridianNumberPicker.setVisibility(View.GONE);
		}
		else
		{
			meridianNumberPicker.setDisplayedValues(new String[]{getString(R.string.am), getString(R.string.pm)});
			meridianNumberPicker.setMaxValue(1);
			meridianNumberPicker.setMinValue(0);
			meridianNumberPicker.setValue(initialMeridianValue);
		}

		builder.setTitle(R.string.setStartTime);
		builder.setView(content)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
				if (listener != null)
				{
					listener.onResult(getTime());
				}
				TimeDialog.this.dismiss();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				TimeDialog.this.dismiss();
			}
		});

		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	/**
	 * Rebuilds a DateTime from the pickers with seconds set to 0. In 12-hour mode, hour % 12 maps
	 * 12 to 0 before PM adds 12, so 12 AM gives 0, 12 PM gives 12 and 3 PM gives 15.
	 */
	private DateTime getTime()
	{
		DateTime answer = new DateTime();

		int hour = hourNumberPicker.getValue();
		if (twentyFourHour == false)
		{
			hour = hour % 12;
			if (meridianNumberPicker.getValue() == PM_INDEX)
			{
				hour = hour + 12;
			}
		}
		int minute = minuteNumberPicker.getValue();
		answer.setTime(hour, minute, 0);
		return answer;
	}
}
