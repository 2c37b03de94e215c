/*
 * Holds the version part of the version status reply, filled by Gson from the JSON keys named in
 * each @SerializedName; it only stores and returns values and does no version comparison itself.
 */
package com.velvadex.android.dal.settings.version;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class VersionData {
    @SerializedName("store_url")
    private String storeUrl;

    @SerializedName("update_date")
    private Date updateDate;

    @SerializedName("excluded_platforms")
    private List<String> excludedPlatforms;

    /**
     * The JSON key is "excluded_devices" while the field and getter use excludeDevices; the
     * annotation alone ties them, so renaming the Java field keeps the mapping as long as the
     * annotation stays.
     */
    @SerializedName("excluded_devices")
    private List<String> excludeDevices;

    @SerializedName("min_version")
    private String minVersion;

    @SerializedName("preferred_version")
    private String preferredVersion;

    @SerializedName("preferred_messages")
    private Map<String, String> preferredMessages;

    public String getStoreUrl() {
        return storeUrl;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public List<String> getExcludedPlatforms() {
        return excludedPlatforms;
    }

    public List<String> getExcludeDevices() {
        return excludeDevices;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public String getPreferredVersion() {
        return preferredVersion;
    }

    public Map<String, String> getPreferredMessages() {
        return preferredMessages;
    }
}
