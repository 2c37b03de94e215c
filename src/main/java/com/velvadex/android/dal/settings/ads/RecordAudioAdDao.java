package com.velvadex.android.dal.settings.ads;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.dal.AbstractDao;

/**
 * Table of the audio ads played during recorded workouts, in the settings database.
 */
public class RecordAudioAdDao extends AbstractDao {

    /**
     * When upgrading from version 0, creates the audio ad table.
     */
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int prevVersion, int newVersion) {
        MmfLogger.info("RecordAudioAdDao onUpgrade  " + prevVersion + "->" + newVersion);

        if (prevVersion < 1) {
            db.execSQL("CREATE TABLE `recordAudioAd` (`localWorkoutId` BIGINT , `played` SMALLINT , `_id` INTEGER PRIMARY KEY AUTOINCREMENT , `createDate` BIGINT , `updateDate` BIGINT ) ");
        }
    }
}
