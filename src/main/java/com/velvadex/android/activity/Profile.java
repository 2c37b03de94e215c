/*
 * Points the shared web-view screen at the profile page: the constructor sets the title, and
 * getUrl replaces the URL extra, which this show never sets.
 */
package com.velvadex.android.activity;

import android.app.Activity;
import android.content.Intent;

import com.velvadex.android.R;
import com.velvadex.android.api.MMFAPIWebView;

/**
 * The user's profile page.
 */
public class Profile extends WebViewWindow
{
	public static void show(int requestCode, Activity caller)
	{
		Intent intent = new Intent(caller, Profile.class);
		caller.startActivityForResult(intent, requestCode);
	}

	public Profile()
	{
		super(R.string.profile);
	}

	@Override
	protected String getUrl()
	{
		return MMFAPIWebView.getProfileUrl();
	}
}
