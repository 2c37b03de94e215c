/*
 * Persists a workout's voice settings in the ORMLite table "voiceSettings": a feedback flag, a
 * volume level and a required link to one FeedbackSettings row. Wrapper types let feedbackEnabled
 * and volumeLevel stay NULL until set.
 */
package com.velvadex.android.dal.settings.voice;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velvadex.android.dal.AbstractEntity;

import java.io.Serializable;

/**
 * The voice settings for a workout
 */
@DatabaseTable(tableName = "voiceSettings")
public class VoiceSettings extends AbstractEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    // table column names
    protected static final String COLUMN_FEEDBACK_ENABLED = "feedbackEnabled";
    /**
     * With foreign = true the column holds only the FeedbackSettings id; canBeNull = false makes
     * saving fail without one, so the FeedbackSettings row must exist with an id first, and a
     * loaded instance has just that id filled in until refreshed.
     */
    protected static final String COLUMN_FEEDBACK_SETTINGS_ID = "feedbackSettingsId";
    protected static final String COLUMN_VOLUME_LEVEL = "volume";

    /**
     * Whether or not voice feedback is enabled
     */
    @DatabaseField(columnName = COLUMN_FEEDBACK_ENABLED)
    private Boolean feedbackEnabled;

    /**
     * The feedback settings
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_FEEDBACK_SETTINGS_ID, foreign = true)
    private FeedbackSettings feedbackSettings;

    /**
     * The volume level for the voice
     */
    @DatabaseField(columnName = COLUMN_VOLUME_LEVEL)
    private Integer volumeLevel;

    public Boolean getFeedbackEnabled() {
        return feedbackEnabled;
    }

    public void setFeedbackEnabled(Boolean feedbackEnabled) {
        this.feedbackEnabled = feedbackEnabled;
    }

    public FeedbackSettings getFeedbackSettings() {
        return feedbackSettings;
    }

    public void setFeedbackSettings(FeedbackSettings feedbackSettings) {
        this.feedbackSettings = feedbackSettings;
    }

    public Boolean getCoachingEnabled() {
        return null;
    }

    public void setCoachingEnabled(Boolean coachingEnabled) {
    }

    public CoachingSettings getCoachingSettings() {
        return null;
    }

    public void setCoachingSettings(CoachingSettings coachingSettings) {
    }

    /**
     * The volume is stored as given with no range applied here, e.g. 150 is saved unchanged.
     */
    public Integer getVolumeLevel() {
        return volumeLevel;
    }

    public void setVolumeLevel(Integer volumeLevel) {
        this.volumeLevel = volumeLevel;
    }
}
