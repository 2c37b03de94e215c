/*
 * Lays out a single auto-correcting text field, fills it with the initial text if one was set, and
 * on OK passes the entered text to the listener, or null when the field is empty. Subclasses need
 * supply only the title and hint, because parseValue and displayValue here return their input
 * unchanged.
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

import com.velvadex.android.R;

public abstract class AbstractStringDialog extends AbstractInputDialog<String> {

	private String initialText;
    
    private EditText inputText;
    
    public void setInitialText(String initialText) {
		this.initialText = initialText;
	}
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View content = inflater.inflate(R.layout.string_dialog, null);

        // Configure input
        inputText = (EditText)content.findViewById(R.id.tvInput);
        inputText.setHint(getHint());
        
        // Plain text with auto-correct; unlike the number dialog, no key listener limits which
        // characters can be typed.
        inputText.setInputType(InputType.TYPE_CLASS_TEXT
        						| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        
        if (initialText != null) {
        	inputText.setText(displayValue(initialText));
        }
        
        builder.setTitle(getTitle());
        builder.setView(content)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       if (listener != null) {
                    	   String input = inputText.getText().toString();
                    	   // Stays null for an empty field, so the listener can tell a cleared
                    	   // field from real text.
                    	   String text = null;
                    	   if (input.length() != 0) {
                    		   // parseValue returns its input as is, so the result equals the
                    		   // typed text unless a subclass overrides it.
                    		   text = parseValue(input);
                    	   }
                           listener.onResult(text);
                       }
                       AbstractStringDialog.this.dismiss();
                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       AbstractStringDialog.this.dismiss();
                   }
               });
        Dialog dialog = builder.create();
        // A cancel by touching outside reports nothing to the listener.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    protected EditText getInput() {
    	return inputText;
    }

    @Override
    protected String parseValue(String input) {
    	return input;
    }
    
    @Override
    protected String displayValue(String input) {
    	return input;
    }
}
