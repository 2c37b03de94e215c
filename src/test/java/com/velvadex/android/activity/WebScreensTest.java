/*
 * Drives screens opened from the dashboard under Robolectric and checks what their web views load
 * and which intents their links start. Each test launches the dashboard through the shared base
 * class, clicks a button and takes the opened screen with next. Link handling is tested by calling
 * the web view client's shouldOverrideUrlLoading directly and then reading the next started intent
 * from the shadow activity.
 */
package com.velvadex.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.velvadex.android.R;
import com.velvadex.android.api.MMFAPIWebView;
import com.velvadex.android.config.AppConfig;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Routes, the web pages and their mail and store links and the issue report.
 */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest extends ScreenTestCase {

	@Test
	public void routesListsTheUsersRoutes() throws Exception {
		logIn();
		// Both points share a longitude, so the route's length comes only from the latitude step
		// between them.
		server.addRoute(userId, "Lake loop", new double[][] { { -97.74, 30.27 }, { -97.74, 30.28 } });
		Dashboard dashboard = launchDashboard();
		dashboard.findViewById(R.id.btnRoutes).performClick();
		final Routes routes = next(dashboard, Routes.class);
		// The list fills only after the routes arrive, so the test waits for a first row before it
		// reads that row's extra text.
		await(() -> ((ListView) routes.findViewById(R.id.lvList)).getAdapter().getCount() > 0);
		// 0.01 degrees of latitude, in miles
		assertTrue(rowExtra(routes, "Lake loop").startsWith("0.69"));
	}

	@Test
	public void pagesLoadFromTheMobileSiteAndHandMailAndStoreLinksOn() throws Exception {
		logIn();
		Dashboard dashboard = launchDashboard();
		dashboard.findViewById(R.id.btnFAQ).performClick();
		WebViewWindow faq = next(dashboard, WebViewWindow.class);
		WebView webView = (WebView) faq.findViewById(R.id.webView);
		String url = shadowOf(webView).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.getMowebEndpoint() + "/faq.html?"));
		// Fetching the same URL from the test server shows that the page exists there, not only
		// that the web view was pointed at it.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Faq</h1>"));
		}

		// A true return means the web view does not load the link itself; the mail link must
		// instead start an ACTION_SENDTO intent that carries the same mailto URI.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:support@velvadex.example"));
		Intent mail = shadowOf(faq).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(Uri.parse("mailto:support@velvadex.example"), mail.getData());
		// A store link is handed off in the same way, as an ACTION_VIEW intent.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=com.velvadex.android"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(faq).getNextStartedActivity().getAction());

		dashboard.findViewById(R.id.btnProfile).performClick();
		Profile profile = next(dashboard, Profile.class);
		// The profile and store screens must load exactly the URLs that MMFAPIWebView builds,
		// compared as whole strings.
		assertEquals(MMFAPIWebView.getProfileUrl(), shadowOf((WebView) profile.findViewById(R.id.webView)).getLastLoadedUrl());
		Store.show(11, dashboard);
		Store store = next(dashboard, Store.class);
		assertEquals(MMFAPIWebView.getBuyGear(), shadowOf((WebView) store.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void mailAndStoreLinksWithoutAnAppForThemDoNotCrash() {
		// There is no logIn here, so link handling is checked without a logged-in user.
		Dashboard dashboard = launchDashboard();
		dashboard.findViewById(R.id.btnFAQ).performClick();
		WebViewWindow faq = next(dashboard, WebViewWindow.class);
		WebView webView = (WebView) faq.findViewById(R.id.webView);
		// no app on the device handles the links
		shadowOf(faq.getApplication()).checkActivities(true);
		// With checkActivities on, starting an intent that no activity resolves throws, so these
		// asserts pass only if the client still reports the links as handled without letting that
		// exception escape.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:support@velvadex.example"));
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=com.velvadex.android"));
	}

	@Test
	public void reportIssueMailsSupport() {
		Dashboard dashboard = launchDashboard();
		ReportIssue.show(0, dashboard);
		ReportIssue report = next(dashboard, ReportIssue.class);
		((EditText) report.findViewById(R.id.etIssue)).setText("GPS lost");
		report.findViewById(R.id.btnSend).performClick();

		// The report starts a chooser-style intent, and the mail itself rides in its EXTRA_INTENT,
		// addressed only to the support address from AppConfig.
		Intent mail = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { AppConfig.getSupportEmailAddress() }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// Only the start of the body is checked, because more text may follow the typed issue.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("GPS lost"));
		// Sending also closes the report screen.
		assertTrue(report.isFinishing());
	}
}
