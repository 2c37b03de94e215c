/*
 * Top-level payload of the version status reply, pairing the version and announcement objects;
 * either is null when its key is missing from the JSON.
 */
package com.velvadex.android.dal.settings.version;

import com.google.gson.annotations.SerializedName;

public class VersionStatusData {
    @SerializedName("version")
    private VersionData version;

    @SerializedName("announcement")
    private AnnouncementData announcement;

    public VersionData getVersion() {
        return version;
    }

    public AnnouncementData getAnnouncement() {
        return announcement;
    }
}
