package com.velvadex.android.activity.core;

import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.dal.user.UserManager;

/**
 * A screen that carries a banner ad. Stand-in for the banner ad SDK, which is not available: no
 * ad is fetched or shown, the request is only logged, and premium users get none.
 */
public abstract class MMFActivityWithAds extends MMFBaseActivity {

	public enum AD_KEY { HOME, SETTINGS }

	protected MMFActivityWithAds(int layoutResId, int titleResId) {
		super(layoutResId, titleResId);
	}

	protected void setBannerAd(String adSiteId) {
		if (!new UserManager().isUserPremium(false, false))
			MmfLogger.info("Banner ad " + adSiteId + " (no ad SDK, nothing shown)");
	}
}
