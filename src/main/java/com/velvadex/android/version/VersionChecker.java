package com.velvadex.android.version;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velvadex.android.R;
import com.velvadex.android.activity.core.MMFBaseActivity;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.common.Utils;
import com.velvadex.android.config.AppConfig;
import com.velvadex.android.dal.Request;
import com.velvadex.android.dal.settings.version.AnnouncementData;
import com.velvadex.android.dal.settings.version.VersionData;
import com.velvadex.android.dal.settings.version.VersionStatusData;
import com.velvadex.android.dal.settings.version.VersionStatusManager;

import java.util.Locale;
import java.util.Map;

/**
 * Class used to perform the version check procedure.
 * 
 */
public class VersionChecker {

	/**
	 * Computed in int arithmetic before widening to long. That is fine up to about 24 days, and 7
	 * days is 604,800,000 ms.
	 */
	public static final long RECHECK_DURATION_MS = 8 * 60 * 60 * 1000;	// 8 hours
	public static final long RENAG_DURATION_MS = 7 * 24 * 60 * 60 * 1000;	// 7 days
	
	private static final String PREF_NAME = "versionChecker";
	private static final String PREF_LAST_STATUS_CHECK = "lastCheck";
	private static final String PREF_LAST_VERSION_UPDATE_DATE = "versionUpdateDate";
	private static final String PREF_LAST_ANNOUNCEMENT_UPDATE_DATE = "announcmentUpdateDate";
	private static final String PREF_LAST_VERSION_NAG_DATE = "versionNagDate";
	private static final String PREF_URL_OVERRIDE = "urlOverride";
	
	private MMFBaseActivity parent;
	private Handler uiHandler;
	

	public VersionChecker(MMFBaseActivity parent)
	{
		this.parent = parent;
		// The Handler binds to the constructing thread's looper, so this must be constructed on
		// the UI thread for the show methods to post there.
		uiHandler = new Handler();
	}

	
	/**
	 * Allow devs to override the versionStatusUrl for testing purposes.
	 * DEV ONLY!!!
	 */
	public void setVersionStatusUrlOverride(String url) {
		SharedPreferences.Editor prefsEditor = getPreferences().edit();
		if (Utils.isEmpty(url)) {
			prefsEditor.remove(PREF_URL_OVERRIDE);
		} else {
			prefsEditor.putString(PREF_URL_OVERRIDE, url);
		}
		applyPreferencesEditor(prefsEditor);
	}
	

	/**
	 * Allow devs to override the versionStatusUrl for testing purposes.
	 * DEV ONLY!!!
	 */
	public String getVersionStatusUrlOverride() {
		return getPreferences().getString(PREF_URL_OVERRIDE, null);
	}
	

	/**
	 * Calls the versionStatusUrl and notifies the user when the version differs.
	 * The versionStatusUrl is skipped while the last stored check is within {@link #RECHECK_DURATION_MS}.
	 * 
	 * Executes, asynchronously on a background thread:
	 *  - a request to versionStatusUrl to get the version info
	 *  - A minimum version check
	 *  - A preferred version check, with an alert to the user when they have an older version
	 */
	public void checkVersion()
	{
		// This test uses only AppConfig's URL, so an override alone does not enable checking.
		if (AppConfig.getVersionStatusUrl().length() != 0) {
			MyVersionCheckTask task = new MyVersionCheckTask();
			task.execute();
		} else {
			MmfLogger.debug("version status skipped. empty versionStatusUrl.");
		}
	}
	
	
	/**
	 * Will be called on a background thread
	 */
	private void checkVersionBlocking()
	{
		final long now = System.currentTimeMillis();
		
		// double check to see if we should check the status or not
		SharedPreferences prefs = getPreferences();
		long last = prefs.getLong(PREF_LAST_STATUS_CHECK, 0);
		
		// Checks when nothing is stored yet, or when at least 8 hours (28,800,000 ms) have passed
		// since the stored time.
		if (last == 0 || last + RECHECK_DURATION_MS <= now) {
			VersionStatusManager mgr = new VersionStatusManager();
			// A stored override takes precedence over the configured URL.
			String versionStatusUrl = prefs.getString(PREF_URL_OVERRIDE, null);
			if (versionStatusUrl == null) {
				versionStatusUrl = AppConfig.getVersionStatusUrl();
			}
			// now is handed to the callback, so any nag date it stores is the time this check
			// began.
			mgr.getVersionData(versionStatusUrl, new MyVersionStatusDataCallback(now));
		}
	}
	
	
	private SharedPreferences getPreferences()
	{
		return parent.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
	
	
	@SuppressLint("NewApi")
	private void applyPreferencesEditor(SharedPreferences.Editor prefsEditor)
	{
		// apply() is asynchronous and exists from API 9. Older platforms write synchronously with
		// commit().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			prefsEditor.apply();
		} else {
			prefsEditor.commit();
		}
	}
	
	
	/**
	 * Return true if the given version is modified such that the current platform or device is excluded.
	 */
	private static boolean isExcluded(VersionData version)
	{
		boolean excluded = false;
		String platform = Build.VERSION.RELEASE;
		String device = Build.MODEL;
		
		if (version.getExcludedPlatforms() != null) {
			for(String test : version.getExcludedPlatforms()) {
				if(platform.equalsIgnoreCase(test)) {
					excluded = true;
					break;
				}
			}
		}

		if (version.getExcludeDevices() != null) {
			for(String test : version.getExcludeDevices()) {
				if(device.equalsIgnoreCase(test)) {
					excluded = true;
					break;
				}
			}
		}

		return excluded;
	}
	
	
	/**
	 * Given a localized map of different messages, return the message that's most appropriate
	 * for the current locale.  In any case where there is no appropriate match, a
	 * message with the key "default" will be used if available, otherwise null.
	 */
	private static String findLocalizedString(Map<String,String> localizedMap)
	{
		//return localized message according to current locale, fallback to default.
        Locale locale = Locale.getDefault();
        String result = null;
        
        // if there is a language and a variant, try matching on both e.g. fr_CA
    	boolean testing = true;
    	testing = testing && (locale.getLanguage().length() != 0);
    	testing = testing && (locale.getCountry().length() != 0);
    	if (testing) {
    		String lang_var = locale.getLanguage() + "_" + locale.getCountry();
        	for(Map.Entry<String,String> e : localizedMap.entrySet()) {
        		if(lang_var.equalsIgnoreCase(e.getKey())) {
        			result = e.getValue();
        			break;
        		}
        	}
        }
        
        // if a language match not found, try matching on just the language e.g. fr
        if((result == null) && (locale.getLanguage().length() != 0)) {
        	String test = locale.getLanguage();
        	for(Map.Entry<String,String> e : localizedMap.entrySet()) {
        		if(test.equalsIgnoreCase(e.getKey())) {
        			result = e.getValue();
        			break;
        		}
        	}
        }

        if(result == null) {
            result = localizedMap.get("default");
        }
        
    	return result;
	}

	
	/**
	 * Shows the alert on the UI thread.
	 */
	private void showMinVersionAlert(final String storeUrl)
	{
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// handle dflt storeUrl, if necessary
				final String intentUrl = (storeUrl != null) ? storeUrl : createStoreUrl();

				// create an alert and listen for OK click or cancelled
				AlertDialog.Builder builder = new AlertDialog.Builder(parent);
				builder.setMessage(getString(R.string.unsupportedVersion, AppConfig.getVersionName(), AppConfig.getAppName(), AppConfig.getSupportEmailAddress()));
				// Both upgrading and cancelling open the store and finish the parent, so the user
				// cannot stay on a version below the minimum.
				builder.setPositiveButton(getString(R.string.upgradeNow), new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent upgrade = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
						parent.startActivity(upgrade);
						parent.finish();
					}
				});
				builder.setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Intent upgrade = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
						parent.startActivity(upgrade);
						parent.finish();
					}
				});
				parent.showDialogNowOrOnResume(builder.create());
			}
		});
	}
	
		
	/**
	 * Shows the modal on the UI thread.
	 * @param storeUrl if null, the default store url will be used
	 */
	private void showPreferredVersionModal(final String messageUrl, final String storeUrl)
	{
		uiHandler.post(new Runnable() {
			public void run() {
				// handle dflt storeUrl, if necessary
				final String intentUrl = (storeUrl != null) ? storeUrl : createStoreUrl();

				// load the webview layout with the desired url
				LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.versioncheck_dialog, null);
				
				ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
				WebView webView = (WebView) layout.findViewById(R.id.webview);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setWebViewClient(new MyWebViewClient(progressBar));
				webView.loadUrl(messageUrl);

				// create the dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(parent);
				builder.setView(layout);
				// Unlike the minimum-version alert, this only dismisses and leaves the activity
				// running.
				builder.setNegativeButton(getString(R.string.upgradeLater), new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setPositiveButton(getString(R.string.upgradeNow), new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent upgrade = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
						parent.startActivity(upgrade);
					}
				});
				parent.showDialogNowOrOnResume(builder.create());
			}
		});
	}
	
	
	/**
	 * Shows the modal on the UI thread.
	 */
	private void showAnnouncementModal(final String messageUrl)
	{
		uiHandler.post(new Runnable() {
			public void run() {
				LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.versioncheck_dialog, null);
				
				ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
				WebView webView = (WebView) layout.findViewById(R.id.webview);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setWebViewClient(new MyWebViewClient(progressBar));
				webView.loadUrl(messageUrl);

				// create the dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(parent);
				builder.setView(layout); 
				builder.setPositiveButton(getString(R.string.ok), null);
				parent.showDialogNowOrOnResume(builder.create());
			}
		});
	}


	/**
	 * Shows the toast on the UI thread.
	 */
	private void showToast(final String message)
	{
		uiHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(parent, message, Toast.LENGTH_LONG).show();
			}
		});
	}


	/**
	 * Shows the alert on the UI thread.
	 */
	private void showAlert(final String message)
	{
		uiHandler.post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(parent);
				builder.setMessage(message);
				builder.setPositiveButton(R.string.ok, null);
				parent.showDialogNowOrOnResume(builder.create());
			}
		});
	}

	
	private String createStoreUrl()
	{
		return "http://play.google.com/store/apps/details?id=" + parent.getPackageName();
	}
	
	
	private String getString(int resid, Object ...formatArgs) {
		return parent.getString(resid, formatArgs);
	}
	

	private String getString(int resid) {
		return parent.getString(resid);
	}
	
	
	private class MyVersionCheckTask extends Request<Void,Void,Void>
	{
		protected Void onExecute(Void ... params)
		{
			try {
				checkVersionBlocking();
			} catch (Exception ex) {
				MmfLogger.error("Exception during VersionCheckTask. abort.", ex);
			}
			
			return null;
		}
	}
	

	private class MyVersionStatusDataCallback implements VersionStatusManager.VersionStatusDataCallback
	{
		private long now;
	
		public MyVersionStatusDataCallback(long now) {
			this.now = now;
		}
		
		public void onDataReceived(VersionStatusData status)
		{
			applyPreferencesEditor(getPreferences().edit().putLong(PREF_LAST_STATUS_CHECK, now));
			try {
				// version
				VersionData version = status.getVersion();
				// Any exception in this method jumps to the catch below. A failure in the version
				// section therefore also skips the announcement.
				if (version != null) {
					if (!isExcluded(version)) {
						Version myVersion = new Version(AppConfig.getVersionName());
						Version theirMinVersion = new Version(version.getMinVersion());
						Version theirPrefVersion = new Version(version.getPreferredVersion());
						
						// Dev builds skip only the version checks; announcements are still
						// processed.
						if (myVersion.isDev()) {
							MmfLogger.warn("version status check skipped: version is dev");
						} else if (myVersion.compareTo(theirMinVersion) < 0) {
							MmfLogger.warn("version status check failed: min version");
							showMinVersionAlert(version.getStoreUrl());
						} else {
							SharedPreferences prefs = getPreferences();
							long myVersionUpdateDate = prefs.getLong(PREF_LAST_VERSION_UPDATE_DATE, 0);
							long theirVersionUpdateDate = version.getUpdateDate().getTime();
							long myVersionNag = prefs.getLong(PREF_LAST_VERSION_NAG_DATE, 0);

                            // if their preferred version is greater than my version
							if ( (myVersion.compareTo(theirPrefVersion) < 0)
                                    // and any of the following conditions are true
                                    && (   (myVersionUpdateDate == 0) /* no update date stored yet */

                                        // or, their version was updated more recently than the stored update date
                                        || (theirVersionUpdateDate > myVersionUpdateDate)

                                        // or, there was no nag yet, or the last nag was at least RENAG_DURATION_MS ago
                                        || (myVersionNag == 0 || myVersionNag + RENAG_DURATION_MS <= now) ) ) {
								MmfLogger.warn("version status check failed: pref version");
								showPreferredVersionModal(findLocalizedString(version.getPreferredMessages()), version.getStoreUrl());
								
								// Both the nag time and the server date are stored, so the same
								// release nags again only after RENAG_DURATION_MS.
								SharedPreferences.Editor prefsEditor = prefs.edit();
								prefsEditor.putLong(PREF_LAST_VERSION_UPDATE_DATE, theirVersionUpdateDate);
								prefsEditor.putLong(PREF_LAST_VERSION_NAG_DATE, now);
								applyPreferencesEditor(prefsEditor);
							} else {
								MmfLogger.debug("version status check passed: pref version or nagged and update date");
							}
						}
					} else {
						MmfLogger.warn("version status check passed: platform or device is excluded");
					}
				} else {
					MmfLogger.debug("version status check skipped: no version data given");
				}

				// announcement
				AnnouncementData announcement = status.getAnnouncement();
				if (announcement != null) {
					String frequency = announcement.getFrequency();
					// A missing frequency counts as "always". Every other value shows the
					// announcement only when the server's update date is newer than the stored
					// one.
					if (frequency == null) {
						frequency = "always";
					} else {
						frequency = frequency.toLowerCase(Locale.US);
					}
					
					String displayType = announcement.getDisplayType();
					// A missing display type, and any type other than toast or modal, is shown as
					// an alert.
					if (displayType == null) {
						displayType = "alert";
					}

					SharedPreferences prefs = getPreferences();
					long myAnnouncementUpdateDate = prefs.getLong(PREF_LAST_ANNOUNCEMENT_UPDATE_DATE, 0);
					long theirAnnouncementUpdateDate = announcement.getUpdateDate().getTime();
					
					if (myAnnouncementUpdateDate >= theirAnnouncementUpdateDate && !frequency.equals("always")) {
						MmfLogger.debug("version status announcment skipped: unchanged");
					} else {
                        String msg = findLocalizedString(announcement.getMessages());
                        if(displayType.equalsIgnoreCase("toast")) {
                            showToast(msg);
                        } else if(displayType.equalsIgnoreCase("modal")) {
                            showAnnouncementModal(msg);
                        } else {
                            showAlert(msg);
                        }

						// Recorded after showing, so an unchanged announcement with a non-"always"
						// frequency is not shown again.
						SharedPreferences.Editor prefsEditor = prefs.edit();
						prefsEditor.putLong(PREF_LAST_ANNOUNCEMENT_UPDATE_DATE, announcement.getUpdateDate().getTime());
						applyPreferencesEditor(prefsEditor);
					}
				} else {
					MmfLogger.debug("version status announcment skipped: no announcment data given");
				}
			} catch (Exception ex) {
				MmfLogger.error("version status check exception. abort.", ex);
	    	}
		}

		
		public void onDataError(int response) {
			// Only logs. Another attempt happens on the next checkVersion call.
			MmfLogger.error("version status check skipped: unable to retrieve data. response=" + response);
		}
	}
	
	
	private class MyWebViewClient extends WebViewClient
	{
		private ProgressBar progressBar;
		
		public MyWebViewClient(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
		}
				
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setData(Uri.parse(url));
	        parent.startActivity(intent);
	        return true;
	    }
	}
	
}
