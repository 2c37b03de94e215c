/*
 * Builds a dialog for entering a number. Subclasses supply the title, hint, label, whether a sign
 * or a decimal point is allowed, and the conversion between text and value. This class lays out
 * the field and label and wires the two buttons. An initial number set before the dialog is
 * created is shown through displayValue. On OK the field text goes through parseValue to the
 * listener, and both buttons then dismiss, so the base class hides the keyboard using getInput.
 */
package com.velvadex.android.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvadex.android.R;

public abstract class AbstractNumberDialog<T extends Number> extends AbstractInputDialog<T> {
	
	/**
	 * Stays null unless setInitialNumber is called, and it only reaches the field if set before
	 * onCreateDialog runs.
	 */
	private T initialNumber;
    
    private EditText numberText;
    private TextView numberLabel;
    
    public void setInitialNumber(T initialNumber) {
		this.initialNumber = initialNumber;
	}
    
    protected abstract String getLabel();
    protected abstract boolean isAllowDecimal();
    protected abstract boolean isAllowSigned();
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

        // context is the themed wrapper made in the base onCreate, which the fragment runs before
        // onCreateDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View content = inflater.inflate(R.layout.number_dialog, null);

        // Configure number
        numberText = (EditText)content.findViewById(R.id.tvNumber);
        numberText.setHint(getHint());
        
        // Flags are combined by OR; with both hooks true the type is TYPE_CLASS_NUMBER |
        // TYPE_NUMBER_FLAG_SIGNED | TYPE_NUMBER_FLAG_DECIMAL.
        int inputType = InputType.TYPE_CLASS_NUMBER;
        if (isAllowSigned()) {
        	inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        if (isAllowDecimal()) {
        	inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        
        numberText.setInputType(inputType);
        numberText.setKeyListener(new InternationalDigitsKeyListener(isAllowSigned(), isAllowDecimal()));
        
        if (initialNumber != null) {
        	numberText.setText(displayValue(initialNumber));
        }
        
        // Configure number label
        
        numberLabel = (TextView)content.findViewById(R.id.tvLabel);
        numberLabel.setText(getLabel());

        builder.setTitle(getTitle());
        builder.setView(content)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       if (listener != null) {
                    	   String input = numberText.getText().toString();
                    	   T number = null;
                    	   // An empty field yields null without calling parseValue, so parseValue
                    	   // is not handed an empty string here.
                    	   if (input.length() != 0) {
                    		   number = parseValue(input);
                    	   }
                           listener.onResult(number);
                       }
                       AbstractNumberDialog.this.dismiss();
                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       AbstractNumberDialog.this.dismiss();
                   }
               });
        Dialog dialog = builder.create();
        // Touching outside cancels the dialog without calling the listener.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Gives the base class the field to focus on show and to take the window token from on
     * dismiss; it is null until onCreateDialog has run.
     */
    @Override
    protected EditText getInput() {
    	return numberText;
    }
}
