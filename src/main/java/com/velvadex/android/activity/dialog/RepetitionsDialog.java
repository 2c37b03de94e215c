/*
 * Integer number dialog whose title, hint and label come from the DisplayMode set with
 * setDisplayMode, worded either for repetitions or for laps. Values display via toString, parse
 * with Integer.parseInt, and allow neither a sign nor decimals.
 */
package com.velvadex.android.activity.dialog;

import com.velvadex.android.R;

public class RepetitionsDialog extends AbstractNumberDialog<Integer> {
    public enum DisplayMode {
        REPETITIONS, LAPS
    };

    /**
     * Must be set before any of the text getters runs, because a switch on a null enum throws
     * NullPointerException.
     */
    private DisplayMode mode;

    public void setDisplayMode(DisplayMode mode) {
        this.mode = mode;
    }

    @Override
    protected String displayValue(Integer value) {
        return value.toString();
    }

    @Override
    protected Integer parseValue(String input) {
        // Integer.parseInt throws NumberFormatException for text that is not a plain integer.
        return Integer.parseInt(input);
    }

    @Override
    protected String getTitle() {
        String answer = null;
        switch (mode) {
            case REPETITIONS:
                answer = getActivity().getString(R.string.setRepetitions);
                break;

            case LAPS:
                answer = getActivity().getString(R.string.setLaps);
                break;
        }
        return answer;
    }

    @Override
    protected String getHint() {
        String answer = null;
        switch (mode) {
            case REPETITIONS:
                answer = getActivity().getString(R.string.enterRepetitions);
                break;

            case LAPS:
                answer = getActivity().getString(R.string.enterLaps);
                break;
        }
        return answer;
    }

    @Override
    protected String getLabel() {
        String answer = null;
        switch (mode) {
            case REPETITIONS:
                answer = getActivity().getString(R.string.repetitions);
                break;

            case LAPS:
                answer = getActivity().getString(R.string.laps);
                break;
        }
        return answer;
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
