package com.velvadex.android.dal.settings.voice;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velvadex.android.dal.AbstractEntity;

import java.io.Serializable;

/**
 * The feedback settings for a workout
 */
@DatabaseTable(tableName = "feedbackSettings")
public class FeedbackSettings extends AbstractEntity implements Serializable {
    /**
     * Kept fixed so serialized instances still read after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    // table column names
    protected static final String COLUMN_TYPE = "type";
    /**
     * These strings are the stored column names. Editing one without migrating the table leaves
     * old data under the previous name, and that includes the heart rate column string below.
     */
    protected static final String COLUMN_GOAL_DISTANCE_METERS = "goalDistanceMeters";
    protected static final String COLUMN_GOAL_DURATION_SEC = "goalDurationSec";
    protected static final String COLUMN_DISTANCE_ENABLED = "distanceEnabled";
    protected static final String COLUMN_DURATION_ENABLED = "durationEnabled";
    protected static final String COLUMN_CALORIES_ENABLED = "caloriesEnabled";
    protected static final String COLUMN_AVERAGE_PACE_ENABLED = "averagePaceEnabled";
    protected static final String COLUMN_CURRENT_PACE_ENABLED = "currentPaceEnabled";
    protected static final String COLUMN_AVERAGE_SPEED_ENABLED = "averageSpeedEnabled";
    protected static final String COLUMN_CURRENT_SPEED_ENABLED = "currentSpeedEnabled";
    protected static final String COLUMN_AVERAGE_HEART_RATE_ENABLED = "averageHeatRateEnabled";
    protected static final String COLUMN_TIME_OF_DAY_ENABLED = "timeOfDayEnabled";
    protected static final String COLUMN_SPLITS_ENABLED = "splitsEnabled";
    protected static final String COLUMN_RECORD_EVENTS_ENABLED = "recordEventsEnabled";

    /**
     * The type of feedback settings for the workout
     */
    @DatabaseField(columnName = COLUMN_TYPE)
    private FeedbackType type;

    /**
     * The goal distance for this workout if the type is DISTANCE
     */
    @DatabaseField(columnName = COLUMN_GOAL_DISTANCE_METERS)
    private Double goalDistanceMeters;

    /**
     * The goal duration for this workout if the type is DURATION
     */
    @DatabaseField(columnName = COLUMN_GOAL_DURATION_SEC)
    private Integer goalDurationSec;

    /**
     * Whether or not distance feedback is enabled
     */
    @DatabaseField(columnName = COLUMN_DISTANCE_ENABLED)
    private Boolean distanceEnabled;

    /**
     * Whether or not duration feedback is enabled
     */
    @DatabaseField(columnName = COLUMN_DURATION_ENABLED)
    private Boolean durationEnabled;

    /**
     * Whether or not calories feedback is enabled
     */
    @DatabaseField(columnName = COLUMN_CALORIES_ENABLED)
    private Boolean caloriesEnabled;

    /**
     * Whether or not average pace feedback is enabled
     */
    @DatabaseField(columnName = COLUMN_AVERAGE_PACE_ENABLED)
    private Boolean averagePaceEnabled;

    /**
     * Whether or not current pace feedback is enabled
     */
    @DatabaseField(columnName = COLUMN_CURRENT_PACE_ENABLED)
    private Boolean currentPaceEnabled;

    /**
     * Whether or not average speed feedback is enabled
     */
    @DatabaseField(columnName = COLUMN_AVERAGE_SPEED_ENABLED)
    private Boolean averageSpeedEnabled;

    /**
     * Whether or not current speed feedback is enabled
     */
    @DatabaseField(columnName = COLUMN_CURRENT_SPEED_ENABLED)
    private Boolean currentSpeedEnabled;

    /**
     * Whether or not average heart rate feedback is enabled
     */
    @DatabaseField(columnName = COLUMN_AVERAGE_HEART_RATE_ENABLED)
    private Boolean averageHeartRateEnabled;

    /**
     * Whether or not time of day feedback is enabled
     */
    @DatabaseField(columnName = COLUMN_TIME_OF_DAY_ENABLED)
    private Boolean timeOfDayEnabled;

    /**
     * Whether or not splits feedback is enabled
     */
    @DatabaseField(columnName = COLUMN_SPLITS_ENABLED)
    private Boolean splitsEnabled;

    /**
     * Whether or not record events feedback is enabled
     */
    @DatabaseField(columnName = COLUMN_RECORD_EVENTS_ENABLED)
    private Boolean recordEventsEnabled;

    /**
     * Each flag is a Boolean that reads null until set. Unboxing it directly into a boolean
     * throws, so treat null as unset.
     */
    public Boolean getDistanceEnabled() {
        return distanceEnabled;
    }

    public void setDistanceEnabled(Boolean distanceEnabled) {
        this.distanceEnabled = distanceEnabled;
    }

    public Boolean getDurationEnabled() {
        return durationEnabled;
    }

    public void setDurationEnabled(Boolean durationEnabled) {
        this.durationEnabled = durationEnabled;
    }

    public Boolean getCaloriesEnabled() {
        return caloriesEnabled;
    }

    public void setCaloriesEnabled(Boolean caloriesEnabled) {
        this.caloriesEnabled = caloriesEnabled;
    }

    public Boolean getAveragePaceEnabled() {
        return averagePaceEnabled;
    }

    public void setAveragePaceEnabled(Boolean averagePaceEnabled) {
        this.averagePaceEnabled = averagePaceEnabled;
    }

    public Boolean getCurrentPaceEnabled() {
        return currentPaceEnabled;
    }

    public void setCurrentPaceEnabled(Boolean currentPaceEnabled) {
        this.currentPaceEnabled = currentPaceEnabled;
    }

    public Boolean getAverageSpeedEnabled() {
        return averageSpeedEnabled;
    }

    public void setAverageSpeedEnabled(Boolean averageSpeedEnabled) {
        this.averageSpeedEnabled = averageSpeedEnabled;
    }

    public Boolean getCurrentSpeedEnabled() {
        return currentSpeedEnabled;
    }

    public void setCurrentSpeedEnabled(Boolean currentSpeedEnabled) {
        this.currentSpeedEnabled = currentSpeedEnabled;
    }

    /**
     * ORMLite's default enum mapping stores the constant name, so renaming a FeedbackType constant
     * breaks existing rows.
     */
    public FeedbackType getType() {
        return type;
    }

    public void setType(FeedbackType type) {
        this.type = type;
    }

    /**
     * Nothing here clears this when the type changes, so a distance goal can remain alongside a
     * DURATION type.
     */
    public Double getGoalDistanceMeters() {
        return goalDistanceMeters;
    }

    public void setGoalDistanceMeters(Double goalDistanceMeters) {
        this.goalDistanceMeters = goalDistanceMeters;
    }

    /**
     * Nothing here clears this when the type changes, so a duration goal can remain alongside a
     * DISTANCE type.
     */
    public Integer getGoalDurationSec() {
        return goalDurationSec;
    }

    public void setGoalDurationSec(Integer goalDurationSec) {
        this.goalDurationSec = goalDurationSec;
    }

    public Boolean getAverageHeartRateEnabled() {
        return averageHeartRateEnabled;
    }

    public void setAverageHeartRateEnabled(Boolean averageHeartRateEnabled) {
        this.averageHeartRateEnabled = averageHeartRateEnabled;
    }

    public Boolean getTimeOfDayEnabled() {
        return timeOfDayEnabled;
    }

    public void setTimeOfDayEnabled(Boolean timeOfDayEnabled) {
        this.timeOfDayEnabled = timeOfDayEnabled;
    }

    public Boolean getSplitsEnabled() {
        return splitsEnabled;
    }

    public void setSplitsEnabled(Boolean splitsEnabled) {
        this.splitsEnabled = splitsEnabled;
    }

    public Boolean getRecordEventsEnabled() {
        return recordEventsEnabled;
    }

    public void setRecordEventsEnabled(Boolean recordEventsEnabled) {
        this.recordEventsEnabled = recordEventsEnabled;
    }
}
