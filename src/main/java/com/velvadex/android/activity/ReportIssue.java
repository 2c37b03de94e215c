/*
 * Takes a problem description and e-mails it to the support address. The body gets
 * MMFAPIWebView.APP_DATA appended, and the latest log file is attached. The Send button's click
 * builds the message and closes the screen.
 */
package com.velvadex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.velvadex.android.R;
import com.velvadex.android.activity.core.MMFActivityWithAds;
import com.velvadex.android.api.MMFAPIWebView;
import com.velvadex.android.common.Branding;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.common.Utils;
import com.velvadex.android.config.AppConfig;

/**
 * Sends the user's description of a problem to support by e-mail, with the latest log file.
 */
public class ReportIssue extends MMFActivityWithAds implements View.OnClickListener
{
	public static void show(int requestCode, Activity caller)
	{
		Intent intent = new Intent(caller, ReportIssue.class);
		caller.startActivityForResult(intent, requestCode);
	}

	public ReportIssue()
	{
		super(R.layout.reportissue, R.string.reportIssue);
	}

	@Override
	public void setupViews(Bundle savedInstanceState)
	{
		setBannerAd(Branding.getAdSiteId(AD_KEY.SETTINGS));
		findViewById(R.id.btnSend).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// A blank line separates the user's text from the app data, so an empty field still sends
		// the app data.
		String body = ((EditText) findViewById(R.id.etIssue)).getText() + "\n\n" + MMFAPIWebView.APP_DATA;
		Utils.sendEmailWithAttachment(this, getString(R.string.reportIssue), body, AppConfig.getSupportEmailAddress(), null, null,
				MmfLogger.getLatestLogFilePath());
		// The screen closes right after handing over the message, with no result set.
		finish();
	}
}
