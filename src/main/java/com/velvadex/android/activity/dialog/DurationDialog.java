/*
 * Lets the user pick a duration as hours, minutes and seconds on three NumberPickers and reports
 * it to a listener as a total count of seconds. setDuration splits a starting total into the three
 * initial fields, and onCreateDialog copies them into the pickers. The OK button recombines the
 * picker values through getDuration before calling the listener. setDuration therefore has to run
 * before the dialog is created for its values to appear.
 */
package com.velvadex.android.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.velvadex.android.R;

import android.widget.NumberPicker;

public class DurationDialog extends DialogFragment {
	private NumberPicker hourNumberPicker;
	private NumberPicker minuteNumberPicker;
	private NumberPicker secondNumberPicker;
	
	/**
	 * These start at 0, so a dialog shown without setDuration opens at 0 h 0 m 0 s.
	 */
	private int initialHourValue = 0;
	private int initialMinuteValue = 0;
	private int initialSecondValue = 0;

	private DurationDialogListener listener;
	public interface DurationDialogListener
	{
		void onResult(int duration);
	}

	public void setListener(DurationDialogListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Splits a total with whole division, then remainders: 3725 gives 3725 / 60 = 62 minutes and
	 * 62 / 60 = 1 hour, then 3725 % 60 = 5 seconds and 62 % 60 = 2 minutes, so 1 h 2 m 5 s. The
	 * remainders must come after both divisions, because the hour count is derived from the
	 * unreduced minute count.
	 */
	public void setDuration(int seconds)
	{
		this.initialSecondValue = seconds;
		this.initialMinuteValue = this.initialSecondValue / 60;
		this.initialHourValue = this.initialMinuteValue / 60;
		this.initialSecondValue %= 60;
		this.initialMinuteValue %= 60;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.MmfDialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        LayoutInflater inflater = (LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View view = inflater.inflate(R.layout.duration_dialog, null);
        
        hourNumberPicker = (NumberPicker) view.findViewById(R.id.npHours);
        hourNumberPicker.setMaxValue(23);
        hourNumberPicker.setMinValue(0);
        // The label array has 24 entries, one for each value from 0 to 23.
        hourNumberPicker.setDisplayedValues(createDisplayStrings(23, getString(R.string.hourAbbreviation)));
        hourNumberPicker.setValue(initialHourValue);
        
        minuteNumberPicker = (NumberPicker) view.findViewById(R.id.npMinuets);
        minuteNumberPicker.setMaxValue(59);
        minuteNumberPicker.setMinValue(0);
        minuteNumberPicker.setDisplayedValues(createDisplayStrings(59, getString(R.string.minuteAbbreviation)));
        minuteNumberPicker.setValue(initialMinuteValue);
        
        secondNumberPicker = (NumberPicker) view.findViewById(R.id.npSeconds);
        secondNumberPicker.setMaxValue(59);
        secondNumberPicker.setMinValue(0);
        secondNumberPicker.setDisplayedValues(createDisplayStrings(59, getString(R.string.secondAbbreviation)));
        secondNumberPicker.setValue(initialSecondValue);
        
        builder.setTitle(R.string.setDuration);
        builder.setView(view)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
               {
                   @Override
                   public void onClick(DialogInterface dialog, int id)
                   {
                	   // With a null listener, OK just closes the dialog without reporting
                	   // anything.
                	   if(listener != null)
                	   {
                		   listener.onResult(getDuration());
                	   }
                	   dismiss();
                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
               {
                   @Override
                   public void onClick(DialogInterface dialog, int id)
                   {
                	   dismiss();
                   }
               });
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	/**
	 * Reads the pickers, so it only works after onCreateDialog has assigned them. It inverts
	 * setDuration: 1 h 2 m 5 s gives 3600 + 120 + 5 = 3725.
	 */
	private int getDuration()
	{
		int answer = 0;
		answer += hourNumberPicker.getValue() * 60 * 60;
		answer += minuteNumberPicker.getValue() * 60;
		answer += secondNumberPicker.getValue();
		return answer;
	}
	
	/**
	 * Builds max + 1 labels so that index i matches picker value i; max 59 gives 60 strings, "0"
	 * to "59", each followed by a space and the postfix.
	 */
	private String[] createDisplayStrings(int max, String postfix)
	{
		String[] answer = new String[max + 1];
		for(int i = 0; i <= max; i++)
		{
			answer[i] = Integer.toString(i) + " " + postfix;
		}
		return answer;
	}
}
