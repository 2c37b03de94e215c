package com.velvadex.android.activity.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.velvadex.android.R;

public abstract class AbstractInputDialog<T> extends DialogFragment {
	
	public static interface InputDialogListener<T> {
        public void onResult(T value);
    }
	
	protected InputMethodManager inputManager;
    protected Context context;
    protected InputDialogListener<T> listener;
    
    protected Handler handler = new Handler();

	public void setListener(InputDialogListener<T> listener) {
		this.listener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is created in onCreate, so subclasses can use the themed context in onCreateDialog,
		// which runs later.
		context = new ContextThemeWrapper(getActivity(), R.style.MmfDialog);
		inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	protected abstract EditText getInput();
    protected abstract String getTitle();
    protected abstract String getHint();
    /**
     * Implementations receive only non-empty text. Empty input is reported to the listener as null
     * without calling this.
     */
    protected abstract T parseValue(String input);
    protected abstract String displayValue(T value);
    
    @Override
	public void show(FragmentManager fragmentManager, String tag) {
	    super.show(fragmentManager, tag);
	    
	    // Show the keyboard and focus the input shortly after the dialog is shown.
	    handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				EditText input = getInput();
				if (inputManager != null) {
					inputManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
				}
			    input.requestFocus();
			    input.selectAll();
			}
		}, 200);
	}
	
	@Override
	public void dismiss() {
		if (inputManager != null) {
			// No flags, so the keyboard also hides when the user opened it by tapping the input.
			// This runs before super.dismiss, while the input still has a window token.
			inputManager.hideSoftInputFromWindow(getInput().getWindowToken(), 0);
		}
		super.dismiss();
	}
}
