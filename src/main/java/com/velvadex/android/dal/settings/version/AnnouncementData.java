/*
 * Holds the announcement part of the version status reply, filled by Gson, which maps each JSON
 * key named in @SerializedName onto its field; any key absent from the JSON leaves its field null.
 */
package com.velvadex.android.dal.settings.version;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Map;

public class AnnouncementData {
    @SerializedName("frequency")
    private String frequency;

    @SerializedName("display_type")
    private String displayType;

    @SerializedName("messages")
    private Map<String, String> messages;

    @SerializedName("update_date")
    private Date updateDate;

    public Date getUpdateDate() {
        return updateDate;
    }

    public String getFrequency() {
        return frequency;
    }

    public String getDisplayType() {
        return displayType;
    }

    public Map<String, String> getMessages() {
        return messages;
    }
}
