/*
 * Lets the user set a pace as whole minutes plus a seconds part on two NumberPickers, and reports
 * it as seconds per meter. The units are per mile or per kilometre, chosen by
 * UserInfo.isEnglishUnits. setPace converts an incoming seconds-per-meter value into those units
 * and splits it into the initial picker values and ranges. onCreateDialog applies these to the
 * pickers, and the OK button rebuilds the value and converts it back through getSecondsPerMeters.
 * setPace must run before the dialog is created; otherwise the int fields stay 0 and both pickers
 * open with a range of 0 to 0.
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
import android.widget.TextView;

import com.velvadex.android.R;
import com.velvadex.android.activity.format.PaceSpeedFormat;
import com.velvadex.android.common.Utils;
import com.velvadex.android.storage.UserInfo;

import android.widget.NumberPicker;

/**
 * Dialog for selecting a pace.
 * 
 */
public class PaceDialog extends DialogFragment
{
    /**
     * Upper bound of the seconds picker. The whole-minute bounds below differ by unit and act as
     * floors, not caps.
     */
    private static final int MAX_FRACTIONAL_PACE = 60;
    private static final int MAX_WHOLE_MIN_PER_MILE = 60;
    private static final int MAX_WHOLE_MIN_PER_KILOMETER = 120;

    private NumberPicker wholeNumberPicker;
    private NumberPicker fractionNumberPicker;

    private int initialWholeValue;
    private int initialFractionValue;
    /**
     * These hold the picker ranges computed in setPace.
     */
    private int initialWholeMaxValue;
    private int initialFractionMaxValue;
    
    private TextView decimalLabel;
    private TextView unitsLabel;

    private PaceSpeedFormat paceSpeedFormat = new PaceSpeedFormat();

    /**
     * Pace/Speed dialog interface.
     * 
     * 
     */
    public interface PaceDialogListener
    {
        /**
         * Called when a pace is set
         * 
         * @param secondsPerMeter
         *            selected pace
         */
        void onResult(double secondsPerMeter);
    }

    private PaceDialogListener listener;

    /**
     * Sets the listener for the selected pace.
     * 
     * @param listener
     *            to be called when a pace is set
     */
    public void setListener(PaceDialogListener listener)
    {
        this.listener = listener;
    }

    /**
     * Sets the initial pace, displayed in the user's preferred units.
     * 
     * @param secondsPerMeter
     */
    public void setPace(double secondsPerMeter)
    {
        double value;

        //Get the appropriate initial values based on the users preferred units
        if (UserInfo.isEnglishUnits())
        {
            value = Utils.secondsPerMeterToMinutesPerMile(secondsPerMeter);
            // The maximum is raised above the default when the pace exceeds it, so a pace of 75
            // per mile gets a range of 0 to 75 and still fits.
            initialWholeMaxValue = Math.max((int) value, MAX_WHOLE_MIN_PER_MILE);
        }
        else
        {
            value = Utils.secondsPerMeterToMinutesPerKilometer(secondsPerMeter);
            initialWholeMaxValue = Math.max((int) value, MAX_WHOLE_MIN_PER_KILOMETER);
        }

        //Set these common values regardless of units
        initialFractionMaxValue = MAX_FRACTIONAL_PACE;

        //Partition the value into whole and fractional portions
        initialWholeValue = (int) value;
        // Fractional minutes become seconds: 7.5 gives 7 whole minutes and round(450 % 60) = 30.
        initialFractionValue = (int) Math.round((value * 60) % 60);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.MmfDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        LayoutInflater inflater = (LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.speed_dialog, null);

        // Set labels
        decimalLabel = (TextView) view.findViewById(R.id.tvDecimal);
        unitsLabel = (TextView) view.findViewById(R.id.tvUnits);
        // The colon separates the minute picker from the seconds picker.
        decimalLabel.setText(":");
        unitsLabel.setText(paceSpeedFormat.getPaceUnits());
        
        builder.setTitle(R.string.setPace);
        
        wholeNumberPicker = (NumberPicker) view.findViewById(R.id.npWhole);
        wholeNumberPicker.setMaxValue(initialWholeMaxValue);
        wholeNumberPicker.setMinValue(0);
        wholeNumberPicker.setValue(initialWholeValue);
        
        fractionNumberPicker = (NumberPicker) view.findViewById(R.id.npFraction);
        fractionNumberPicker.setMaxValue(initialFractionMaxValue);
        fractionNumberPicker.setMinValue(0);
        fractionNumberPicker.setValue(initialFractionValue);

        builder.setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                if (listener != null)
                {
                    // With a null listener, OK only dismisses the dialog.
                    listener.onResult(getSecondsPerMeters());
                }
                dismiss();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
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

    private double getSecondsPerMeters()
    {
        double answer = 0;
        answer += wholeNumberPicker.getValue();
        // Converts seconds back to fractional minutes: 7 and 30 give 7.5 before the unit
        // conversion.
        answer += fractionNumberPicker.getValue() / 60.0D;
        
        // This must take the same unit branch as setPace, and the unit setting is read again here
        // at click time.
        if(UserInfo.isEnglishUnits())
        {
            answer = Utils.minPerMileToSecondsPerMeter(answer);
        }
        else
        {
            answer = Utils.minPerKilometerToSecondsPerMeter(answer);
        }
        
        return answer;
    }
}
