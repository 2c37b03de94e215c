/*
 * Gson fills the premium flag and oauth_key of the reply into two read-only fields; a reply
 * without the premium key leaves it false.
 */
package com.velvadex.android.dal.user;

import com.google.gson.annotations.SerializedName;

/**
 * A user's premium status (output of users/premium_status).
 */
public class PremiumInfo {

    @SerializedName("premium")
    private boolean premium;

    @SerializedName("oauth_key")
    private String oauthKey;

    public boolean isPremium() {
        return premium;
    }

    public String getOauthKey() {
        return oauthKey;
    }
}
