/*
 * Shows a single-choice list of fixed distances, labelled through DistanceFormat, and reports the
 * picked one to a listener as a double. Under English units each entry in items is passed through
 * Utils.milesToMeters; otherwise it is multiplied by 1000. The same rule is used for both the
 * label and the reported value.
 */
package com.velvadex.android.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;

import com.velvadex.android.R;
import com.velvadex.android.activity.format.DistanceFormat;
import com.velvadex.android.common.Utils;
import com.velvadex.android.storage.UserInfo;

public class FeedbackDistanceDialog extends DialogFragment {
    private DistanceFormat distanceFormat = new DistanceFormat();
    /**
     * In the metric branch, 0.25 is shown and reported as 250, and 25 as 25000.
     */
    private static final float[] items = { .1F, .25F, .5F, 1, 2, 5, 10, 25 };
    private FeedbackDistanceDialogListener listener;
    private String[] itemText;

    public interface FeedbackDistanceDialogListener {
        void onResult(double distance);
    }

    public void setListener(FeedbackDistanceDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.MmfDialog);
        boolean imperial = UserInfo.isEnglishUnits();
        itemText = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            itemText[i] = distanceFormat.format(imperial
                    ? Utils.milesToMeters(items[i]) : items[i] * 1000);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        builder.setTitle(getString(R.string.updatePeriod));
        // Passing -1 leaves no row preselected.
        builder.setSingleChoiceItems(itemText, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                float item = items[which];

                if (listener != null) {
                    // The unit setting is checked again at click time rather than reusing the
                    // imperial flag that was read when the labels were built.
                    listener.onResult(UserInfo.isEnglishUnits()
                            ? Utils.milesToMeters(item) : item * 1000);
                }

                // A single-choice list does not close itself when a row is selected, so the click
                // handler dismisses it.
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
