/*
 * Answers whether the user is premium and supplies user summaries. Each goes through a retriever
 * that either runs an asynchronous fetch reporting to a callback or reads its cached value
 * directly. The two protected factory methods build a fresh retriever on every call, and
 * subclasses can override them to supply other retrievers. Premium checks consult the
 * forced-premium config and the login state before any cache.
 */
package com.velvadex.android.dal.user;

import com.velvadex.android.config.AppConfig;
import com.velvadex.android.dal.ResponseCallback;
import com.velvadex.android.dal.Retriever;
import com.velvadex.android.storage.UserInfo;

public class UserManager {

    public interface PremiumDataCallback extends ResponseCallback<PremiumInfo> {}
    public interface UserSummaryCallback extends ResponseCallback<UserSummary> {}

    // ---------------------------------------------------------------------------------------------------------------------------------------
    //                                                                          Premium User
    // ---------------------------------------------------------------------------------------------------------------------------------------

    protected PremiumDataRetriever getPremiumDataRetriever() {
        return new PremiumDataRetriever();
    }

    public void clearUserData() {
        // Clears the cache through a newly built retriever; nothing else is reset here.
        getPremiumDataRetriever().clearCacheValue();
    }

    public Retriever<?, ?, ?> getIsUserPremium(PremiumDataCallback callback) {
        PremiumDataRetriever retriever = getPremiumDataRetriever();
        retriever.setCallback(callback);
        // The callback is set before execute so the result can be delivered to it, and the running
        // retriever is returned to the caller.
        retriever.execute();

        return retriever;
    }

    public Boolean isUserPremium(boolean defaultIfMissing) {
        return isUserPremium(defaultIfMissing, true);
    }

    public Boolean isUserPremium(boolean defaultIfMissing, boolean startAsyncUpdate) {
        // Return the cached value immediately (or the default if none is cached);
        // optionally refresh it in the background.
        Boolean retVal;

        // Forced premium config wins, then a logged-out user is never premium, and only then is
        // the cache consulted; for example, a logged-in user with nothing cached and
        // defaultIfMissing false gets false.
        if (AppConfig.getForcePremium()) {
            retVal = true;
        } else if (!UserInfo.getIsLoggedIn()) {
            retVal = false;
        } else {
            retVal = defaultIfMissing;
            PremiumDataRetriever retriever = getPremiumDataRetriever();
            PremiumInfo value = retriever.getCacheValue();

            if (value != null) {
                retVal = value.isPremium();
            }

            // The refresh starts with no callback set, so its result never changes this call's
            // return value, which was already taken from the cache.
            if (startAsyncUpdate) {
                retriever.execute();
            }
        }

        return retVal;
    }

    public String getUserPremiumOauthKey() {
        // Returns null when nothing is cached; unlike isUserPremium, it does not check login state
        // or forced premium, and it starts no fetch.
        String retVal = null;

        PremiumDataRetriever retriever = getPremiumDataRetriever();
        PremiumInfo value = retriever.getCacheValue();

        if (value != null) {
            retVal = value.getOauthKey();
        }

        return retVal;
    }


    // ---------------------------------------------------------------------------------------------------------------------------------------
    //                                                                          User Summary
    // ---------------------------------------------------------------------------------------------------------------------------------------

    protected UserSummaryRetriever getUserSummaryRetriever() {
        return new UserSummaryRetriever();
    }

    public Retriever<?, ?, ?> getUserSummary(Long userId, UserSummaryCallback callback) {
        UserSummaryRetriever retriever = getUserSummaryRetriever();
        retriever.setCallback(callback);
        retriever.execute(userId);

        return retriever;
    }

    public UserSummary getUserSummaryCached(Long userId) {
        // Reads only the local store for this user id and starts no network request, so it may
        // return null or an old summary.
        UserSummaryRetriever retriever = getUserSummaryRetriever();
        return retriever.getCacheValue(userId);
    }

}
