package com.velvadex.android.commands;

import android.app.Activity;

/**
 * An action that a web page asks the app to run through a client scheme link
 * (see MMFAPIWebView.handleClientSchemeRequest).
 */
public interface MmfCommand
{
	/**
	 * @return true if the link was handled.
	 */
	public boolean execute(Activity activity);
}
