package com.velvadex.android.activity;

import android.app.Activity;
import android.content.Intent;

import com.velvadex.android.R;
import com.velvadex.android.api.MMFAPIWebView;

/**
 * The store: the gear page of the mobile web site. No purchase is made in the app.
 */
public class Store extends WebViewWindow
{
	public static void show(int requestCode, Activity caller)
	{
		Intent intent = new Intent(caller, Store.class);
		caller.startActivityForResult(intent, requestCode);
	}

	public Store()
	{
		super(R.string.store);
	}

	@Override
	protected String getUrl()
	{
		return MMFAPIWebView.getBuyGear();
	}
}
