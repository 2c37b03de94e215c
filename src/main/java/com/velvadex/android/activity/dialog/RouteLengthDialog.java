package com.velvadex.android.activity.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velvadex.android.R;
import com.velvadex.android.activity.format.DistanceFormat;

import java.util.Arrays;

import android.widget.NumberPicker;

@SuppressWarnings("deprecation")
public class RouteLengthDialog extends AlertDialog implements DialogInterface.OnClickListener,
        NumberPicker.OnValueChangeListener {

    /**
     * Must stay sorted ascending, because convertValueToIndex uses Arrays.binarySearch.
     */
    private static final int[] VALUES = new int[] {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 
        11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
        50, 100, 150, 200, 300, 400, 500
    };

    private NumberPicker mLower;
    private TextView mLowerUnits;
    private NumberPicker mUpper;
    private TextView mUpperUnits;

    private DistanceFormat mDistanceFormat = new DistanceFormat();
    private OnNumberSetListener mListener;

    public RouteLengthDialog(Context context, int fromValue, int toValue, String units) {
        this(context, fromValue, toValue, units, null);
    }

    public RouteLengthDialog(Context context, int fromValue, int toValue, String units, OnNumberSetListener listener) {
        this(new ContextThemeWrapper(context, R.style.MmfDialog), fromValue, toValue, listener);
    }

    // The themed context is kept so the layout and strings use it directly.
    private RouteLengthDialog(ContextThemeWrapper contextThemeWrapper, int fromValue, int toValue,
            OnNumberSetListener listener) {
        super(contextThemeWrapper);

        mListener = listener;

        setIcon(0);

        setButton(BUTTON_POSITIVE, contextThemeWrapper.getString(R.string.set), this);
        // The negative button has no listener, so it only closes the dialog.
        setButton(BUTTON_NEGATIVE, contextThemeWrapper.getString(R.string.cancel), (DialogInterface.OnClickListener) null);

        LayoutInflater inflater = (LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.routelengthdialog, null);

        mLower = (NumberPicker) view.findViewById(R.id.npLower);
        // The lower picker stops one index before the last, and the upper starts at 1, so the
        // upper can always sit one step above the lower.
        mLower.setMaxValue(VALUES.length - 2);
        mLower.setMinValue(0);
        mLower.setDisplayedValues(valuesAsStrings());
        mLower.setValue(convertValueToIndex(fromValue));
        mLower.setFocusable(true);
        mLower.setFocusableInTouchMode(true);
        mLower.setOnValueChangedListener(this);

        mUpper = (NumberPicker) view.findViewById(R.id.npUpper);
        mUpper.setMaxValue(VALUES.length - 1);
        mUpper.setMinValue(1);
        mUpper.setDisplayedValues(Arrays.copyOfRange(valuesAsStrings(), 1, VALUES.length));
        mUpper.setValue(convertValueToIndex(toValue));
        mUpper.setFocusable(true);
        mUpper.setFocusableInTouchMode(true);
        mUpper.setOnValueChangedListener(this);

        mLowerUnits = (TextView) view.findViewById(R.id.tvLowerUnits);
        mLowerUnits.setText(mDistanceFormat.getUnits());

        mUpperUnits = (TextView) view.findViewById(R.id.tvUpperUnits);
        mUpperUnits.setText(mDistanceFormat.getUnits());

        setTitle(contextThemeWrapper.getString(R.string.setFilterDistance));  

        setView(view);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(mListener != null) {
            final int lower = convertIndexToValue(mLower.getValue());
            final int upper = convertIndexToValue(mUpper.getValue());
            if(lower == upper) {
                mListener.onNumberSet(lower, upper + 1);
            } else if(lower > upper) {
                mListener.onNumberSet(upper, lower);
            } else {
                mListener.onNumberSet(lower, upper);
            }
        }
    }

    /**
     * Sets the listener to be called when a number is set.
     * 
     * @param listener
     *            the listener that handles the response.
     */
    public void setOnNumberSetListener(OnNumberSetListener listener) {
        mListener = listener;
    }

    private String[] valuesAsStrings() {
        String[] answer = new String[VALUES.length];
        for (int i = 0; i < VALUES.length; i++) {
            answer[i] = Integer.toString(VALUES[i]);
        }
        return answer;
    }

    private int convertIndexToValue(int index) {
        return VALUES[index];
    }

    /**
     * An exact match returns its index. A missing value gives -(insertion point) - 1, which maps
     * back to the insertion point, the nearest larger entry. For example, 30 has insertion point
     * 26, gives -27, and maps to index 26, which holds 50. A value above 500 maps to the last index.
     */
    private int convertValueToIndex(int value) {
        int index = Arrays.binarySearch(VALUES, value);
        return Math.min(index >= 0 ? index : -index - 1, VALUES.length - 1);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Keeps the upper index strictly above the lower one by moving the other picker one step
        // past the new value.
        if (picker == mLower) {
            int upperValue = mUpper.getValue();
            if (newVal >= upperValue) {
                mUpper.setValue(newVal + 1);
            }
        } else if (picker == mUpper) {
            int lowerValue = mLower.getValue();
            if (newVal <= lowerValue) {
                mLower.setValue(newVal - 1);
            }
        }
    }

    /**
     * The callback used to indicate the user is done filling in the number.
     */
    public interface OnNumberSetListener {

        /**
         * @param lower
         *            The lower bound of the selected range.
         * @param upper
         *            The upper bound of the selected range.
         */
        void onNumberSet(int lower, int upper);
    }
}
