/*
 * Shows a single-choice list of fixed durations and reports the picked one to a listener as an int
 * equal to the entry times 60. The labels come from DurationFormat applied to the same scaled
 * value, so what is shown matches what is reported.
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
import com.velvadex.android.activity.format.DurationFormat;

public class FeedbackDurationDialog extends DialogFragment {
	private DurationFormat durationFormat = new DurationFormat();
	/**
	 * Each entry is scaled by 60 and truncated to an int: 0.5 becomes 30, and 20 becomes 1200.
	 */
	private static final float[] items = { .5F, 1, 2, 5, 10, 20 };
	private FeedbackDurationDialogListener listener;
	private String[] itemText;

	public interface FeedbackDurationDialogListener {
		void onResult(int duration);
	}

	public void setListener(FeedbackDurationDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);

		Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.MmfDialog);

		itemText = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			itemText[i] = durationFormat.format((int) (items[i] * 60));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
		builder.setTitle(getString(R.string.updatePeriod));
		builder.setSingleChoiceItems(itemText, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final float item = items[which];

				if (listener != null) {
					listener.onResult((int) (item * 60));
				}

				// Selecting a single-choice row does not close the dialog, so it is dismissed here
				// after reporting.
				dialog.dismiss();
			}
		});
		final Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

}
