/*
 * Wraps an ORMLite DAO for UserSummary rows from the settings database, looked up by the userId
 * column rather than the generated _id. save stamps the dates and then creates or updates by _id.
 * A summary read through getUserSummary and saved again therefore replaces its row, while a new
 * object with a null _id is inserted as a new row. onUpgrade creates the table when coming from
 * version 0.
 */
package com.velvadex.android.dal.user;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.dal.AbstractDao;
import com.velvadex.android.dal.settings.SettingsDatabase;

import java.util.List;

/**
 * Keeps the cached user summaries in the settings database, one per user.
 */
public class UserDao extends AbstractDao {

    private RuntimeExceptionDao<UserSummary, Long> userSummaryDao;

    public UserDao() {
        userSummaryDao = SettingsDatabase.getInstance().getDao(UserSummary.class);
    }

    /**
     * @return the cached summary of this user, or null
     */
    public UserSummary getUserSummary(Long userId) {
        List<UserSummary> summaries = userSummaryDao.queryForEq(UserSummary.COLUMN_USER_ID, userId);
        // When several rows share the user id, only the first returned is used; no match gives
        // null.
        return summaries.isEmpty() ? null : summaries.get(0);
    }

    public void delete(UserSummary userSummary) {
        userSummaryDao.delete(userSummary);
    }

    public void save(UserSummary userSummary) {
        // Dates are set before createOrUpdate so they are written in the same call.
        updateCreateAndUpdateDate(userSummary);
        userSummaryDao.createOrUpdate(userSummary);
    }

    /**
     * When upgrading from version 0, creates the user summary table.
     */
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int prevVersion, int newVersion) {
        MmfLogger.info("UserDao onUpgrade  " + prevVersion + "->" + newVersion);

        if (prevVersion < 1) {
            // Column names and types must match the @DatabaseField declarations of UserSummary and
            // AbstractEntity, since ORMLite maps fields to columns by these names.
            db.execSQL("CREATE TABLE `userSummary` (`userId` BIGINT , `weight` DOUBLE PRECISION , `height` DOUBLE PRECISION , `birthdate` BIGINT , `sex` VARCHAR , `_id` INTEGER PRIMARY KEY AUTOINCREMENT , `createDate` BIGINT , `updateDate` BIGINT ) ");
        }
    }
}
