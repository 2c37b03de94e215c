/*
 * A one-row settings screen whose toggle shows the stored live-tracking flag and writes each
 * change straight back through UserInfo.setLiveTracking. The caller opens it with show, which
 * starts it for a result under the given request code. setupViews builds the list with this screen
 * as the row's listener, so nothing needs saving or returning when the screen closes.
 */
package com.velvadex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velvadex.android.R;
import com.velvadex.android.activity.components.MmfItemToggleButton;
import com.velvadex.android.activity.components.MmfListAdapter;
import com.velvadex.android.activity.core.MMFActivityWithAds;
import com.velvadex.android.common.Branding;
import com.velvadex.android.storage.UserInfo;

/**
 * Live tracking on or off; when on, the next recording is shared live.
 */
public class LiveSettings extends MMFActivityWithAds implements MmfItemToggleButton.OnToggleListener
{
	public static void show(int requestCode, Activity caller)
	{
		Intent intent = new Intent(caller, LiveSettings.class);
		caller.startActivityForResult(intent, requestCode);
	}

	public LiveSettings()
	{
		super(R.layout.screenlist, R.string.liveTracking);
	}

	@Override
	public void setupViews(Bundle savedInstanceState)
	{
		setBannerAd(Branding.getAdSiteId(AD_KEY.SETTINGS));

		MmfListAdapter adapter = new MmfListAdapter(this, (ListView) findViewById(R.id.lvList), 1);
		adapter.addItem(new MmfItemToggleButton(this, getString(R.string.liveTracking), UserInfo.getLiveTracking(), this));
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onToggle(View v, boolean status)
	{
		// Runs on every flip of the row, so the stored flag always follows the switch.
		UserInfo.setLiveTracking(status);
	}
}
