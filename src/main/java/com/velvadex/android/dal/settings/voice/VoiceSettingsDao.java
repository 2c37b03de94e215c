/*
 * Stores and reads the voice and feedback settings records through two ORMLite DAOs, and announces
 * each voice or feedback save on the data event bus. The upgrade hook does work only when moving
 * up from a version below 1. In that case it creates both tables with raw SQL and fills one
 * feedback row and one voice row from legacy user info entries. It links the voice row to the
 * feedback row and then deletes the legacy entries. The nested helper turns those legacy strings
 * and numbers into typed values, including a unit conversion of the feedback period.
 */
package com.velvadex.android.dal.settings.voice;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.common.Utils;
import com.velvadex.android.dal.AbstractDao;
import com.velvadex.android.dal.settings.SettingsDatabase;
import com.velvadex.android.event.DataEventBus;
import com.velvadex.android.event.type.FeedbackSettingsUpdatedEvent;
import com.velvadex.android.event.type.VoiceSettingsUpdatedEvent;
import com.velvadex.android.storage.UserInfo;

import java.sql.SQLException;

public class VoiceSettingsDao extends AbstractDao {

    /**
     * Dao for voice settings
     */
    private RuntimeExceptionDao<VoiceSettings, Long> voiceSettingsBaseDao;

    /**
     * Dao for feedback settings
     */
    private RuntimeExceptionDao<FeedbackSettings, Long> feedbackSettingsDao;

    /**
     * Reference to event bus
     */
    private DataEventBus eventBus;

    /**
     * Constructor
     */
    public VoiceSettingsDao() {
        voiceSettingsBaseDao = SettingsDatabase.getInstance().getDao(VoiceSettings.class);
        feedbackSettingsDao = SettingsDatabase.getInstance().getDao(FeedbackSettings.class);
        eventBus = DataEventBus.getInstance();
    }

    /**
     * Get the VoiceSettings record, or null if none exists.
     * @return VoiceSettings
     */
    public VoiceSettings getVoiceSettings() {
        //query for the first record
        try {
            // No where clause or ordering is set, so when several rows exist the database decides
            // which one queryForFirst returns, and an empty table yields null.
            PreparedQuery<VoiceSettings> preparedQuery = voiceSettingsBaseDao.queryBuilder().prepare();
            return voiceSettingsBaseDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            // The checked SQLException from prepare is rethrown unchecked, matching the runtime
            // exceptions the RuntimeExceptionDao calls elsewhere in this class raise.
            throw new RuntimeException(e);
        }
    }

    /**
     * Refresh current VoiceSettings
     * @param voiceSettings voiceSettings to refresh
     */
    public void refresh(VoiceSettings voiceSettings) {
        // Reloads the fields of the passed object in place from the stored row that matches its
        // id.
        voiceSettingsBaseDao.refresh(voiceSettings);
    }

    /**
     * Create or update voiceSettings.
     * @param voiceSettings VoiceSettings to store
     */
    public void save(VoiceSettings voiceSettings) {
        // Called before createOrUpdate so that whatever it sets on the object is included in the
        // stored row.
        updateCreateAndUpdateDate(voiceSettings);
        // createOrUpdate inserts a new row when the object's id matches no stored row and updates
        // the existing row otherwise; a failure surfaces as a runtime exception and stops the
        // method before any event is sent.
        voiceSettingsBaseDao.createOrUpdate(voiceSettings);

        //dispatch event to indicate voice settings have been persisted
        VoiceSettingsUpdatedEvent event = new VoiceSettingsUpdatedEvent(voiceSettings);
        // Dispatched only after the write has returned, so listeners receive the same object that
        // was just persisted.
        eventBus.dispatch(event);
    }

    public void save(FeedbackSettings feedbackSettings) {
        // Same order as the voice save (date helper, write, then FeedbackSettingsUpdatedEvent), so
        // a failed write sends no event.
        updateCreateAndUpdateDate(feedbackSettings);
        feedbackSettingsDao.createOrUpdate(feedbackSettings);

        //dispatch event to indicate feedback settings have been persisted
        FeedbackSettingsUpdatedEvent event = new FeedbackSettingsUpdatedEvent(feedbackSettings);
        eventBus.dispatch(event);
    }

    public void save(CoachingSettings coachingSettings) {
    }

    public void refresh(FeedbackSettings feedbackSettings) {
        // Reloads the feedback object's fields in place from the stored row that matches its id.
        feedbackSettingsDao.refresh(feedbackSettings);
    }

    public void refresh(CoachingSettings coachingSettings) {
    }

    /**
     * When upgrading from version 0, creates the feedback and voice settings tables
     * and migrates the legacy voice feedback values stored in user info.
     */
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int prevVersion, int newVersion) {

        MmfLogger.info("VoiceSettingsDao onUpgrade  " + prevVersion + "->" + newVersion);

        // Only an upgrade from a version below 1 runs this block; for example 0->1 or 0->2 creates
        // the tables, while 1->2 does nothing here.
        if (prevVersion < 1) {
            try {
                // The column list is written by hand, so it must agree with the field mapping of
                // FeedbackSettings for the DAO to read and write these rows.
                String createFeedbackSettingsTable = "CREATE TABLE `feedbackSettings` (`type` VARCHAR , `goalDistanceMeters` DOUBLE PRECISION , `goalDurationSec` INTEGER , `distanceEnabled` SMALLINT , `durationEnabled` SMALLINT , `caloriesEnabled` SMALLINT , `averagePaceEnabled` SMALLINT , `currentPaceEnabled` SMALLINT , `averageSpeedEnabled` SMALLINT , `currentSpeedEnabled` SMALLINT , `timeOfDayEnabled` SMALLINT , `averageHeatRateEnabled` SMALLINT , `splitsEnabled` SMALLINT , `recordEventsEnabled` SMALLINT , `_id` INTEGER PRIMARY KEY AUTOINCREMENT , `createDate` BIGINT , `updateDate` BIGINT ) ";
                feedbackSettingsDao.executeRawNoArgs(createFeedbackSettingsTable);

                // Each legacy getter receives the value to use when its key is empty: distance and
                // total time default to on, while calories, pace and speed default to off.
                FeedbackSettings feedbackSettings = new FeedbackSettings();
                feedbackSettings.setType(MyLegacyVoiceSettingsPersist.getVoiceFeedbackType());
                feedbackSettings.setGoalDistanceMeters(MyLegacyVoiceSettingsPersist.getVoiceFeedbackDistance());
                feedbackSettings.setGoalDurationSec(MyLegacyVoiceSettingsPersist.getVoiceFeedbackDuration());
                feedbackSettings.setDistanceEnabled(MyLegacyVoiceSettingsPersist.getTotalDistance(true));
                feedbackSettings.setDurationEnabled(MyLegacyVoiceSettingsPersist.getTotalTime(true));
                feedbackSettings.setCaloriesEnabled(MyLegacyVoiceSettingsPersist.getCaloriesBurned(false));
                feedbackSettings.setCurrentPaceEnabled(MyLegacyVoiceSettingsPersist.getCurrentPace(false));
                feedbackSettings.setAveragePaceEnabled(MyLegacyVoiceSettingsPersist.getAveragePace(false));
                feedbackSettings.setCurrentSpeedEnabled(MyLegacyVoiceSettingsPersist.getCurrentSpeed(false));
                feedbackSettings.setAverageSpeedEnabled(MyLegacyVoiceSettingsPersist.getAverageSpeed(false));
                // These four options are not read from any legacy key, so every migrated user
                // starts with time of day and heart rate off and with splits and record events on.
                feedbackSettings.setTimeOfDayEnabled(false);
                feedbackSettings.setAverageHeartRateEnabled(false);
                feedbackSettings.setSplitsEnabled(true);
                feedbackSettings.setRecordEventsEnabled(true);
                updateCreateAndUpdateDate(feedbackSettings);
                // The feedback row is inserted before the voice settings table exists, so that the
                // voice row below can reference it through its NOT NULL feedbackSettingsId column.
                feedbackSettingsDao.create(feedbackSettings);

                String createVoiceSettingsTable = "CREATE TABLE `voiceSettings` (`feedbackEnabled` SMALLINT , `feedbackSettingsId` BIGINT NOT NULL , `volume` INTEGER , `_id` INTEGER PRIMARY KEY AUTOINCREMENT , `createDate` BIGINT , `updateDate` BIGINT ) ";
                voiceSettingsBaseDao.executeRawNoArgs(createVoiceSettingsTable);
                VoiceSettings voiceSettings = new VoiceSettings();
                // Voice feedback defaults to enabled when its legacy key is empty.
                voiceSettings.setFeedbackEnabled(MyLegacyVoiceSettingsPersist.getVoiceFeedbackEnabled(true));
                voiceSettings.setFeedbackSettings(feedbackSettings);
                voiceSettings.setVolumeLevel(MyLegacyVoiceSettingsPersist.getVoiceFeedbackVolume());
                updateCreateAndUpdateDate(voiceSettings);
                // Inserted with create rather than save, so no update events are dispatched during
                // the upgrade.
                voiceSettingsBaseDao.create(voiceSettings);

                //clean up legacy since all field have been migrated
                MyLegacyVoiceSettingsPersist.cleanUpLegacy();
            } catch (Exception e) {
                // Every failure, including the raw SQL above, is rethrown unchecked, so it
                // propagates to the caller of onUpgrade instead of being swallowed.
                throw new RuntimeException("VoiceSettingsDao onUpgrade failed", e);
            }
        }
    }

    /**
     * Helper to retrieve voice feedback data to migrate legacy settings to new DAO.
     */
    private static class MyLegacyVoiceSettingsPersist {
        /**
         * Compared ignoring case, so a stored "on", "On" or "ON" all count as enabled.
         */
        private static final String ON = "on";
        private static final String VOICE_FEEDBACK_ENABLED_KEY = "vfEnabled";
        private static final String TOTAL_DISTANCE_KEY = "vfTotalDistance";
        private static final String TOTAL_TIME_KEY = "vfTotalTime";
        private static final String CALORIES_BURNED_KEY = "vfCaloriesBurned";
        private static final String AVERAGE_PACE_KEY = "vfAveragePace";
        private static final String CURRENT_PACE_KEY = "vfCurrentPace";
        private static final String AVERAGE_SPEED_KEY = "vfAverageSpeed";
        private static final String CURRENT_SPEED_KEY = "vfCurrentSpeed";


        /**
         * The legacy store holds one period type flag: time based means feedback by duration, and
         * anything else falls back to distance.
         */
        public static FeedbackType getVoiceFeedbackType() {
            if (UserInfo.isVoiceFeedbackPeriodTypeTime()) {
                return FeedbackType.DURATION;
            } else {
                return FeedbackType.DISTANCE;
            }
        }

        public static int getVoiceFeedbackVolume() {
            return UserInfo.getVoiceFeedbackVolume();
        }

        /**
         * The single legacy period value is read in the user's units, as miles converted through
         * Utils for English units and otherwise as kilometers; for example, a metric period of 2
         * becomes 2000 meters.
         */
        public static double getVoiceFeedbackDistance() {
            if (UserInfo.isEnglishUnits()) {
                return Utils.milesToMeters(UserInfo.getVoiceFeedbackPeriod());
            }

            // Metric period is in kilometers
            return UserInfo.getVoiceFeedbackPeriod() * 1000;
        }

        /**
         * The same period value is read as minutes; for example, 5 becomes 300 seconds. The type
         * above decides whether distance or duration applies.
         */
        public static int getVoiceFeedbackDuration() {
            return UserInfo.getVoiceFeedbackPeriod() * 60;
        }

        public static boolean getVoiceFeedbackEnabled(boolean defValue) {
            return isKeyOn(VOICE_FEEDBACK_ENABLED_KEY, defValue);
        }

        public static boolean getTotalDistance(boolean defValue) {
            return isKeyOn(TOTAL_DISTANCE_KEY, defValue);
        }

        public static boolean getTotalTime(boolean defValue) {
            return isKeyOn(TOTAL_TIME_KEY, defValue);
        }

        public static boolean getCaloriesBurned(boolean defValue) {
            return isKeyOn(CALORIES_BURNED_KEY, defValue);
        }

        public static boolean getAveragePace(boolean defValue) {
            return isKeyOn(AVERAGE_PACE_KEY, defValue);
        }

        public static boolean getCurrentPace(boolean defValue) {
            return isKeyOn(CURRENT_PACE_KEY, defValue);
        }

        public static boolean getAverageSpeed(boolean defValue) {
            return isKeyOn(AVERAGE_SPEED_KEY, defValue);
        }

        public static boolean getCurrentSpeed(boolean defValue) {
            return isKeyOn(CURRENT_SPEED_KEY, defValue);
        }

        /**
         * An empty stored string keeps defValue; any other value is true only when it equals "on"
         * ignoring case, so "ON" gives true and "off" or "yes" gives false.
         */
        private static boolean isKeyOn(String key, boolean defValue) {
            boolean retVal = defValue;
            String val = UserInfo.getUserInfoDataString(key);

            if (val.length() != 0) {
                retVal = ON.equalsIgnoreCase(val);
            }

            return retVal;
        }

        /**
         * Cleans up legacy voice feedback fields in userinfo key value store.
         * This method should only be called once migration to new DAO is confirmed successful
         */
        public static void cleanUpLegacy() {
            // Besides the key constants above, three keys are removed here by literal name.
            UserInfo.removeUserInfoData(VOICE_FEEDBACK_ENABLED_KEY);
            UserInfo.removeUserInfoData("VoiceFeedbackVolume");
            UserInfo.removeUserInfoData("VoiceFeedbackPeriodType");
            UserInfo.removeUserInfoData("VoiceFeedbackPeriod");
            UserInfo.removeUserInfoData(CURRENT_SPEED_KEY);
            UserInfo.removeUserInfoData(CURRENT_SPEED_KEY);
            UserInfo.removeUserInfoData(TOTAL_DISTANCE_KEY);
            UserInfo.removeUserInfoData(TOTAL_TIME_KEY);
            UserInfo.removeUserInfoData(CALORIES_BURNED_KEY);
            UserInfo.removeUserInfoData(AVERAGE_PACE_KEY);
            UserInfo.removeUserInfoData(CURRENT_PACE_KEY);
            UserInfo.removeUserInfoData(AVERAGE_SPEED_KEY);
            UserInfo.removeUserInfoData(CURRENT_SPEED_KEY);
        }
    }
}
