package com.velvadex.android.activity.dialog;

import java.text.DecimalFormatSymbols;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Accepts digits, optionally a minus sign, and optionally the decimal separator of the current
 * locale, which is what the dialogs' NumberFormat parses.
 */
public class InternationalDigitsKeyListener extends NumberKeyListener {

	private final char[] acceptedChars;
	private final int inputType;

	public InternationalDigitsKeyListener(boolean sign, boolean decimal) {
		String chars = "0123456789";
		int type = InputType.TYPE_CLASS_NUMBER;
		if (sign) {
			chars += "-";
			type |= InputType.TYPE_NUMBER_FLAG_SIGNED;
		}
		if (decimal) {
			chars += new DecimalFormatSymbols().getDecimalSeparator();
			type |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
		}
		acceptedChars = chars.toCharArray();
		inputType = type;
	}

	@Override
	protected char[] getAcceptedChars() {
		return acceptedChars;
	}

	public int getInputType() {
		return inputType;
	}
}
