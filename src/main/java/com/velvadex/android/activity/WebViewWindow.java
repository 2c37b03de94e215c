/*
 * Hosts one WebView for a page of the site and intercepts some link navigations. The static
 * helpers put the URL and a title resource id into the intent. setupViews applies the title extra,
 * enables JavaScript, installs a WebViewClient and loads getUrl. Subclasses such as Profile and
 * Store pass a title to the protected constructor and override getUrl, so they need no extras.
 */
package com.velvadex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvadex.android.R;
import com.velvadex.android.activity.core.MMFActivityWithAds;
import com.velvadex.android.api.MMFAPIWebView;
import com.velvadex.android.common.Branding;

/**
 * Shows a page of the mobile web site. Links in the app's own scheme run app commands (such as
 * the sign-in result); mailto: and market: links open the mail and store apps.
 */
public class WebViewWindow extends MMFActivityWithAds
{
	private static final String URL_KEY = "url";
	private static final String TITLE_KEY = "title";

	public static void showLogin(Activity caller)
	{
		// Sign-in is started with startActivity, so the caller gets no activity result.
		caller.startActivity(createIntent(caller, MMFAPIWebView.getLoginUrl(), R.string.signIn));
	}

	public static void showFaq(int requestCode, Activity caller)
	{
		// The FAQ, GPS FAQ and dealer pages are site paths given to getBasicUrl; friends and
		// nutrition use their own URL builders.
		show(requestCode, caller, MMFAPIWebView.getBasicUrl("/faq.html", null, null, true), R.string.faq);
	}

	public static void showGpsFaq(int requestCode, Activity caller)
	{
		show(requestCode, caller, MMFAPIWebView.getBasicUrl("/gps-faq.html", null, null, true), R.string.gpsFaq);
	}

	public static void showDealer(int requestCode, Activity caller)
	{
		show(requestCode, caller, MMFAPIWebView.getBasicUrl("/dealer.html", null, null, true), R.string.dealer);
	}

	public static void showFriends(int requestCode, Activity caller)
	{
		show(requestCode, caller, MMFAPIWebView.getFriendsUrl(), R.string.friends);
	}

	public static void showNutrition(int requestCode, Activity caller)
	{
		show(requestCode, caller, MMFAPIWebView.getNutritionUrl(), R.string.nutrition);
	}

	private static void show(int requestCode, Activity caller, String url, int titleId)
	{
		caller.startActivityForResult(createIntent(caller, url, titleId), requestCode);
	}

	private static Intent createIntent(Activity caller, String url, int titleId)
	{
		Intent intent = new Intent(caller, WebViewWindow.class);
		intent.putExtra(URL_KEY, url);
		intent.putExtra(TITLE_KEY, titleId);
		return intent;
	}

	public WebViewWindow()
	{
		// Android creates the plain screen through this no-argument constructor; the app name is
		// the title unless setupViews finds a title extra.
		this(R.string.app_name);
	}

	protected WebViewWindow(int titleId)
	{
		super(R.layout.webviewwindow, titleId);
	}

	/** The page to load: the one given to the show method. */
	protected String getUrl()
	{
		return getIntent().getStringExtra(URL_KEY);
	}

	@Override
	public void setupViews(Bundle savedInstanceState)
	{
		setBannerAd(Branding.getAdSiteId(AD_KEY.SETTINGS));
		// Subclass screens have no title extra and keep their constructor title. The key is
		// checked first, so the 0 default is never used.
		if (getIntent().hasExtra(TITLE_KEY))
			setTitle(getIntent().getIntExtra(TITLE_KEY, 0));

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();
				// Returning true stops the WebView from loading the link itself. App-scheme links
				// are always consumed, while mail and market links return what their handlers
				// report. Any other link returns false and loads here.
				if (getString(R.string.app_scheme).equals(scheme))
				{
					MMFAPIWebView.handleClientSchemeRequest(WebViewWindow.this, url);
					return true;
				}
				if (MMFAPIWebView.MAILTO_SCHEME.equals(scheme))
					return MMFAPIWebView.handleMailtoSchemeRequest(WebViewWindow.this, uri);
				if (MMFAPIWebView.MARKET_SCHEME.equals(scheme))
					return MMFAPIWebView.handleMarketSchemeRequest(WebViewWindow.this, uri);
				return false;
			}
		});
		webView.loadUrl(getUrl());
	}
}
