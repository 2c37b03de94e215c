/*
 * Integer specialization of AbstractNumberDialog with pool-length wording and a meter label.
 * Values display via toString and parse with Integer.parseInt, which throws NumberFormatException
 * on text that is not a plain integer. Both the signed and decimal flags return false.
 */
package com.velvadex.android.activity.dialog;

import com.velvadex.android.R;

public class PoolLengthDialog extends AbstractNumberDialog<Integer> {

    @Override
    protected String displayValue(Integer value) {
        return value.toString();
    }

    @Override
    protected Integer parseValue(String input) {
        return Integer.parseInt(input);
    }

    @Override
    protected String getTitle() {
        return getActivity().getString(R.string.setPoolLength);
    }

    @Override
    protected String getHint() {
        return getActivity().getString(R.string.enterPoolLength);
    }

    @Override
    protected String getLabel() {
        return getActivity().getString(R.string.meter);
    }

    @Override
    protected boolean isAllowSigned() {
        return false;
    }

    @Override
    protected boolean isAllowDecimal() {
        return false;
    }
}
