/*
 * Persists one workout's coaching configuration as a row of the ORMLite table "coachingSettings",
 * with one column per field named by the COLUMN_ constants. Every value uses a wrapper type, so
 * null means the setting was never set and is stored as NULL, distinct from 0 or false. The class
 * only stores values and does not check that the goal or interval fields fit the chosen type.
 */
package com.velvadex.android.dal.settings.voice;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velvadex.android.dal.AbstractEntity;

import java.io.Serializable;

/**
 * The coaching settings for a workout
 */
@DatabaseTable(tableName = "coachingSettings")
public class CoachingSettings extends AbstractEntity implements Serializable {
    /**
     * Changing this value makes copies serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    // table column names
    protected static final String COLUMN_TYPE = "type";
    /**
     * The stored column names are these string values, not the constant names, and they must match
     * the existing table, so changing a string points the field at a different column.
     */
    protected static final String COLUMN_GOAL_DISTANCE_METERS = "goalDistanceMeters";
    protected static final String COLUMN_GOAL_DURATION_SEC = "goalDurationSec";
    protected static final String COLUMN_GOAL_SPEED_METERS_PER_SECOND = "goalSpeedMetersPerSecond";
    protected static final String COLUMN_INTERVAL_WARMUP_SEC = "intervalWarmupSec";
    protected static final String COLUMN_INTERVAL_ON_SEC = "intervalOnSec";
    protected static final String COLUMN_INTERVAL_OFF_SEC = "intervalOffSec";
    protected static final String COLUMN_INTERVAL_REPETITIONS = "intervalRepetitions";
    protected static final String COLUMN_INTERVAL_COOLDOWN_SEC = "intervalCooldownSec";
    protected static final String COLUMN_FEEDBACK_TONE = "feedbackTone";
    protected static final String COLUMN_FEEDBACK_VOICE = "feedbackVoice";
    /**
     * This constant's stored name is "feedbackFrequencyMs"; queries on the time-based feedback
     * frequency must use this constant rather than a name built from the field.
     */
    protected static final String COLUMN_FEEDBACK_FREQUENCE_SEC = "feedbackFrequencyMs";
    protected static final String COLUMN_FEEDBACK_FREQUENCY_METERS = "feedbackFrequencyMeters";

    /**
     * The type of coaching settings for the workout
     */
    @DatabaseField(columnName = COLUMN_TYPE, dataType = DataType.ENUM_STRING)
    private CoachingType type;

    /**
     * Distances are Doubles and can hold fractional meters, e.g. 5012.5, while the Integer second
     * fields hold whole seconds only.
     */
    @DatabaseField(columnName = COLUMN_GOAL_DISTANCE_METERS)
    private Double goalDistanceMeters;

    @DatabaseField(columnName = COLUMN_GOAL_DURATION_SEC)
    private Integer goalDurationSec;

    /**
     * Speed is kept in meters per second and the setter does no conversion, so a caller with 12
     * km/h must pass 12000 / 3600, about 3.33.
     */
    @DatabaseField(columnName = COLUMN_GOAL_SPEED_METERS_PER_SECOND)
    private Double goalSpeedMetersPerSecond;

    /**
     * The five interval fields are separate nullable columns; setting one neither sets nor clears
     * the others.
     */
    @DatabaseField(columnName = COLUMN_INTERVAL_WARMUP_SEC)
    private Integer intervalWarmupSec;

    @DatabaseField(columnName = COLUMN_INTERVAL_ON_SEC)
    private Integer intervalOnSec;

    @DatabaseField(columnName = COLUMN_INTERVAL_OFF_SEC)
    private Integer intervalOffSec;

    @DatabaseField(columnName = COLUMN_INTERVAL_REPETITIONS)
    private Integer intervalRepetitions;

    @DatabaseField(columnName = COLUMN_INTERVAL_COOLDOWN_SEC)
    private Integer intervalCooldownSec;

    /**
     * feedbackTone and feedbackVoice are nullable Booleans, so unboxing one into a boolean throws
     * a NullPointerException when its column is NULL.
     */
    @DatabaseField(columnName = COLUMN_FEEDBACK_TONE)
    private Boolean feedbackTone;

    @DatabaseField(columnName = COLUMN_FEEDBACK_VOICE)
    private Boolean feedbackVoice;

    /**
     * Whole seconds, e.g. 90 for feedback every minute and a half.
     */
    @DatabaseField(columnName = COLUMN_FEEDBACK_FREQUENCE_SEC)
    private Integer feedbackFrequencySec;

    /**
     * Distance-based frequency, kept apart from the time-based one; both can hold values at once,
     * as nothing here clears one when the other is set.
     */
    @DatabaseField(columnName = COLUMN_FEEDBACK_FREQUENCY_METERS)
    private Double feedbackFrequencyMeters;

    /**
     * ENUM_STRING stores the constant's name(), not its localized toString() text, so renaming a
     * CoachingType constant leaves older rows matching no constant.
     */
    public CoachingType getType() {
        return type;
    }

    public void setType(CoachingType type) {
        this.type = type;
    }

    public Double getGoalDistanceMeters() {
        return goalDistanceMeters;
    }

    public void setGoalDistanceMeters(Double goalDistanceMeters) {
        this.goalDistanceMeters = goalDistanceMeters;
    }

    public Integer getGoalDurationSec() {
        return goalDurationSec;
    }

    public void setGoalDurationSec(Integer goalDurationSec) {
        this.goalDurationSec = goalDurationSec;
    }

    public Double getGoalSpeedMetersPerSecond() {
        return goalSpeedMetersPerSecond;
    }

    public void setGoalSpeedMetersPerSecond(Double goalSpeedMetersPerSecond) {
        this.goalSpeedMetersPerSecond = goalSpeedMetersPerSecond;
    }

    public Integer getIntervalWarmupSec() {
        return intervalWarmupSec;
    }

    public void setIntervalWarmupSec(Integer intervalWarmupSec) {
        this.intervalWarmupSec = intervalWarmupSec;
    }

    public Integer getIntervalOnSec() {
        return intervalOnSec;
    }

    public void setIntervalOnSec(Integer intervalOnSec) {
        this.intervalOnSec = intervalOnSec;
    }

    public Integer getIntervalOffSec() {
        return intervalOffSec;
    }

    public void setIntervalOffSec(Integer intervalOffSec) {
        this.intervalOffSec = intervalOffSec;
    }

    public Integer getIntervalRepetitions() {
        return intervalRepetitions;
    }

    public void setIntervalRepetitions(Integer intervalRepetitions) {
        this.intervalRepetitions = intervalRepetitions;
    }

    public Integer getIntervalCooldownSec() {
        return intervalCooldownSec;
    }

    public void setIntervalCooldownSec(Integer intervalCooldownSec) {
        this.intervalCooldownSec = intervalCooldownSec;
    }

    public Boolean getFeedbackTone() {
        return feedbackTone;
    }

    public void setFeedbackTone(Boolean feedbackTone) {
        this.feedbackTone = feedbackTone;
    }

    public Boolean getFeedbackVoice() {
        return feedbackVoice;
    }

    public void setFeedbackVoice(Boolean feedbackVoice) {
        this.feedbackVoice = feedbackVoice;
    }

    public Integer getFeedbackFrequencySec() {
        return feedbackFrequencySec;
    }

    public void setFeedbackFrequencySec(Integer feedbackFrequencySec) {
        this.feedbackFrequencySec = feedbackFrequencySec;
    }

    public Double getFeedbackFrequencyMeters() {
        return feedbackFrequencyMeters;
    }

    public void setFeedbackFrequencyMeters(Double feedbackFrequencyMeters) {
        this.feedbackFrequencyMeters = feedbackFrequencyMeters;
    }
}
