/*
 * Float specialization of AbstractNumberDialog with power wording and a watts label. Values
 * display via Float.toString and parse with Float.parseFloat, so input such as 12.5 is accepted.
 * Decimals are allowed but a sign is not.
 */
package com.velvadex.android.activity.dialog;

import com.velvadex.android.R;

public class PowerDialog extends AbstractNumberDialog<Float> {

    @Override
    protected String displayValue(Float value) {
        return value.toString();
    }

    @Override
    protected Float parseValue(String input) {
        return Float.parseFloat(input);
    }

    @Override
    protected String getTitle() {
        return getActivity().getString(R.string.setPower);
    }

    @Override
    protected String getHint() {
        return getActivity().getString(R.string.enterPower);
    }

    @Override
    protected String getLabel() {
        return getActivity().getString(R.string.watts);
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
