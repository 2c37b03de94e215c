/*
 * Keeps workout summaries, their per-sample time series, recently used activities and queued
 * uploads in one local SQLite database through ORMLite DAOs. A lazily created singleton
 * WorkoutDatabase holds one WorkoutDatabaseHelper, which builds the schema and hands out one DAO
 * per entity class. Most public methods fetch the DAO they need from that helper and run one query
 * or write. On any exception they call healthCheckDao, log the error and return their default of 0
 * or null instead of throwing. healthCheckDao may close and replace the shared helper, so later
 * calls run through the new connection.
 */
package com.velvadex.android.dal.workouts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.velvadex.android.R;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.dal.AbstractDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>WorkoutDatabase</code> is the database for any seperately datastored workout information.
 * <p/>
 * The specific database is in <code>WorkoutDatabase.WorkoutDatabaseHelper</code>.
 * The different tables are made with different <code>BaseDaoImpl</code>.
 * <p/>
 * This class is for expert use only, normally one would access the specific tables/table groups via another class.
 *
 * @see WorkoutDatabaseHelper
 */
class WorkoutDatabase extends AbstractDatabase {
    protected static final String DATABASE_NAME = "workout.db";
    /**
     * Table names that match the raw CREATE TABLE statements in WorkoutDatabaseHelper.onUpgrade.
     */
    protected final static String TABLE_WORKOUTS = "workouts";
    protected final static String TABLE_TIMESERIES = "timeseries";
    protected final static String TABLE_RECENT_ACTIVITIES = "recentActivities";
    protected final static String TABLE_PENDING_SAVES = "pendingSaves";
    /**
     * Not final because healthCheckDao closes and replaces it when it finds the connection closed;
     * every DAO lookup reads this field at call time.
     */
    private WorkoutDatabaseHelper helper;
    /**
     * Created by init or getInstance(Context), whichever runs first; the Context passed to any
     * later call is ignored.
     */
    private static WorkoutDatabase instance;

    public static void init(Context c) {
        if (instance == null) {
            instance = new WorkoutDatabase(c);
        }
    }

    /**
     * Never creates the instance, so this returns null until init or getInstance(Context) has run.
     */
    public static WorkoutDatabase getInstance() {
        return instance;
    }

    public static WorkoutDatabase getInstance(Context c) {
        if (instance == null) {
            instance = new WorkoutDatabase(c);
        }
        return instance;
    }

    /**
     * hidden constructor for singleton pattern
     */
    protected WorkoutDatabase(Context c) {
        // Each instance owns exactly one helper, and the constructor is protected so that callers
        // go through init or getInstance.
        this.helper = new WorkoutDatabaseHelper(c);
    }

    public int updateRecentActivity(RecentActivity ra) {
        // Delegates to addRecentActivity, which inserts or updates, so this also creates the row
        // when none exists yet.
        return addRecentActivity(ra.getWorkoutActivityId(), ra.getLastUsed());
    }

    /**
     * Upserts by workout activity id and returns the row count from create or update, or 0 when an
     * exception is caught.
     */
    public int addRecentActivity(Integer workoutActivityId, long timestamp) {
        int result = 0;
        try {
            // The lookup matches the `_id` column, which holds the activity id; the table's
            // primary key is `id`, and the UNIQUE constraint on `_id` allows at most one match.
            RecentActivity recent = findRecentActivityByWorkoutActivityId(workoutActivityId);

            Dao<RecentActivity, Long> dao = helper.getRecentActivityDao();
            if (recent == null) {
                recent = new RecentActivity(workoutActivityId, timestamp);
                result = dao.create(recent);
            } else {
                // Only the timestamp changes; update writes the row by the primary key that the
                // lookup loaded.
                recent.setLastUsed(timestamp);
                result = dao.update(recent);
            }
        } catch (Exception e) {
            // The error is swallowed after the DAO is checked and possibly rebuilt, so the caller
            // only sees a 0 result.
            healthCheckDao(RecentActivity.class);
            MmfLogger.error("", e);
        }
        return result;
    }

    public int deleteRecentActivity(RecentActivity ra) {
        return deleteRecentActivity(ra.getWorkoutActivityId());
    }

    /**
     * Deletes by the unique `_id` column, so the result is 0 or 1 rows.
     */
    public int deleteRecentActivity(Integer workoutActivityId) {
        int result = 0;
        try {
            Dao<RecentActivity, Long> dao = helper.getRecentActivityDao();

            DeleteBuilder<RecentActivity, Long> query = dao.deleteBuilder();
            query.where().eq("_id", workoutActivityId);

            result = query.delete();
        } catch (Exception e) {
            healthCheckDao(RecentActivity.class);
            MmfLogger.error("", e);
        }
        return result;
    }

    /**
     * Unlike most methods here this throws SQLException to the caller; queryForFirst gives null
     * when no row matches.
     */
    public RecentActivity findRecentActivityByWorkoutActivityId(Integer workoutActivityId) throws SQLException {
        Dao<RecentActivity, Long> dao = helper.getRecentActivityDao();

        QueryBuilder<RecentActivity, Long> builder = dao.queryBuilder();
        builder.where().eq("_id", workoutActivityId);
        return builder.queryForFirst();
    }

    public List<WorkoutActivity> getAllRecentWorkoutActivities() {
        List<WorkoutActivity> result = null;
        try {

            Dao<RecentActivity, Long> recentDao = helper.getRecentActivityDao();

            QueryBuilder<RecentActivity, Long> recentBuilder = recentDao.queryBuilder();
            // Sorts by lastused descending, so rows with lastused 5, 3 and 9 come out in the order
            // 9, 5, 3.
            recentBuilder.orderBy("lastused", false);

            CloseableIterator<RecentActivity> itr = recentBuilder.iterator();
            List<WorkoutActivity> workoutActivities = new ArrayList<WorkoutActivity>();
            WorkoutActivityDatabase workoutActivityDatabase = WorkoutActivityDatabase.getInstance();

            while (itr.hasNext()) {
                RecentActivity recent = itr.next();
                // Each recent row is resolved to its full WorkoutActivity through the
                // WorkoutActivityDatabase singleton, keeping the newest-first order.
                WorkoutActivity workoutActivity = workoutActivityDatabase.getWorkoutActivity(recent.getWorkoutActivityId());
                workoutActivities.add(workoutActivity);
            }

            // Assigned only after the whole loop finishes, so a failure partway through returns
            // null rather than a partial list.
            result = workoutActivities;
        } catch (Exception e) {
            healthCheckDao(RecentActivity.class);
            MmfLogger.error("", e);
        }
        return result;
    }

    public int addTimeSeries(TimeSeries timeSeries) {
        int result = 0;

        try {
            Dao<TimeSeries, Long> dao = helper.getTimeSeriesDao();
            // Plain insert with no duplicate check; the same sample added twice gives two rows.
            result = dao.create(timeSeries);
        } catch (Exception e) {
            healthCheckDao(TimeSeries.class);
            MmfLogger.error("", e);
        }

        return result;
    }

    /**
     * checks first for an already existing entry with the same localId and updates it, otherwise creates a new one
     */
    public int saveWorkoutInfo(WorkoutInfo info) {

        int result = 0;

        try {
            Dao<WorkoutInfo, Long> dao = helper.getWorkoutInfoDao();
            Long localId = info.getLocalId();

            QueryBuilder<WorkoutInfo, Long> queryBuilder = dao.queryBuilder();
            // Matches on localId rather than the primary key: an existing row with _id 12 and
            // localId 500 is overwritten by a new info that carries localId 500.
            queryBuilder.where().eq("localId", localId);
            WorkoutInfo exists = queryBuilder.queryForFirst();
            if (exists == null) {
                result = dao.create(info);
            } else {
                // Copying the stored primary key into info makes update target the existing row
                // instead of failing to find one.
                info.setId(exists.getId());
                result = dao.update(info);
            }
        } catch (Exception e) {
            healthCheckDao(WorkoutInfo.class);
            MmfLogger.error("", e);
        }

        return result;
    }

    /**
     * Add all WorkoutInfos contained in the list to the database.
     * Entries already present are updated.
     */
    public int addWorkoutInfo(List<WorkoutInfo> list) {
        int result = 0;
        try {
            // An empty list returns 0. If one item throws, the earlier items stay written and the
            // count accumulated so far is returned.
            for (WorkoutInfo info : list) {
                Dao<WorkoutInfo, Long> dao = helper.getWorkoutInfoDao();
                // createOrUpdate decides by the id field, unlike saveWorkoutInfo, which decides by
                // localId; the changed line counts are summed across items.
                result += dao.createOrUpdate(info).getNumLinesChanged();
            }
        } catch (Exception e) {
            healthCheckDao(WorkoutInfo.class);
            MmfLogger.error("", e);
        }
        return result;
    }

    /**
     * delete all WorkoutInfo's from db
     */
    public int deleteAllWorkoutInfo() {
        int result = 0;
        try {
            Dao<WorkoutInfo, Long> dao = helper.getWorkoutInfoDao();
            // Runs an unconditional DELETE over the workouts table.
            dao.delete(dao.deleteBuilder().prepare());
            // Clears any object cache the DAO keeps, so that deleted rows are not served from
            // memory afterwards.
            dao.clearObjectCache();
        } catch (Exception e) {
            healthCheckDao(WorkoutInfo.class);
            MmfLogger.error("", e);
        }
        return result;
    }

    /**
     * delete all WorkoutInfo's from db which are uploaded
     */
    public int deleteAllWorkoutInfoIsServerSaved() {
        int result = 0;
        try {
            Dao<WorkoutInfo, Long> workoutInfoDao = helper.getWorkoutInfoDao();
            DeleteBuilder<WorkoutInfo, Long> query = workoutInfoDao.deleteBuilder();

            // Rows that have a servercCreateDate are treated as uploaded; rows without one are
            // kept.
            query.where().isNotNull("servercCreateDate");
            result = query.delete();
        } catch (Exception e) {
            healthCheckDao(WorkoutInfo.class);
            MmfLogger.error("", e);
        }
        return result;
    }

    /**
     * delete PendingSave entry
     */
    public int deletePendingSave(PendingSave pendingSave) {
        int result = 0;

        try {
            Dao<PendingSave, Long> dao = helper.getPendingSaveDao();
            // Deletes by the PendingSave's id, so an object whose id matches no row removes
            // nothing and returns 0.
            result = dao.delete(pendingSave);
        } catch (Exception e) {
            healthCheckDao(PendingSave.class);
            MmfLogger.error("", e);
        }

        return result;
    }


    /**
     * delete all TimeSeries for a workout by localId
     */
    public int deleteTimeSeries(long localId) {
        int result = 0;
        try {
            Dao<TimeSeries, Long> dao = helper.getTimeSeriesDao();
            DeleteBuilder<TimeSeries, Long> del = dao.deleteBuilder();
            // Removes every sample recorded under that localId; returns 0 when there are none.
            del.where().eq("localId", localId);
            result = del.delete();
        } catch (Exception e) {
            healthCheckDao(TimeSeries.class);
            MmfLogger.error("", e);
        }

        return result;
    }

    /**
     * delete workout info by localId
     */
    public int deleteWorkoutInfoByLocalId(long localId) {
        int result = 0;
        try {
            Dao<WorkoutInfo, Long> dao = helper.getWorkoutInfoDao();
            // Resolves the localId to a stored row first, because delete works by primary key.
            WorkoutInfo workoutInfo = getWorkoutInfoByLocalId(dao, localId);
            dao.delete(workoutInfo);
        } catch (Exception e) {
            healthCheckDao(WorkoutInfo.class);
            MmfLogger.error("", e);
        }
        return result;
    }

    /**
     * delete WorkoutInfo from db
     */
    public int deleteWorkoutInfo(WorkoutInfo info) {
        int result = 0;
        try {
            Dao<WorkoutInfo, Long> dao = helper.getWorkoutInfoDao();
            result = dao.delete(info);
        } catch (Exception e) {
            healthCheckDao(WorkoutInfo.class);
            MmfLogger.error("", e);
        }
        return result;
    }

    public long getPendingSaveCount() {
        long count = 0;
        try {
            Dao<PendingSave, Long> dao = helper.getPendingSaveDao();
            // Runs a COUNT over pendingSaves; 0 means either an empty table or a caught failure.
            count = dao.countOf();
        } catch (Exception e) {
            healthCheckDao(PendingSave.class);
            MmfLogger.error("", e);
        }
        return count;
    }

    /**
     * fetch all PendingSave entries including their linked WorkoutInfo.
     */
    public List<PendingSave> getAllPendingSaveWithWorkoutInfo() {
        List<PendingSave> result = null;

        try {
            Dao<PendingSave, Long> dao = helper.getPendingSaveDao();

            Dao<WorkoutInfo, Long> workoutInfoDao = helper.getWorkoutInfoDao();

            // The list is assigned before the refresh loop, so if a refresh fails partway the list
            // is still returned with the later entries left unrefreshed.
            result = dao.queryForAll();

            for (PendingSave pendingSave : result) {
                // Reloads each linked WorkoutInfo from the workouts table by its id, so the
                // returned entries carry its stored fields.
                workoutInfoDao.refresh(pendingSave.getWorkoutInfo());
            }
        } catch (Exception e) {
            // Both DAOs are checked because either the pendingSaves query or a workouts refresh
            // may have failed.
            healthCheckDao(PendingSave.class);
            healthCheckDao(WorkoutInfo.class);
            MmfLogger.error("", e);
        }

        return result;
    }

    /**
     * fetch the row in the PendingSave relating to the WorkoutInfo
     */
    public PendingSave getPendingSaveByWorkoutInfo(WorkoutInfo workoutInfo) {
        PendingSave result = null;

        try {
            Dao<PendingSave, Long> dao = helper.getPendingSaveDao();
            result = getPendingSaveByWorkoutInfo(dao, workoutInfo);
        } catch (Exception e) {
            healthCheckDao(PendingSave.class);
            MmfLogger.error("", e);
        }

        return result;
    }

    /**
     * Matches the workoutInfoId column against the WorkoutInfo primary key and returns the first
     * match. A null workoutInfo throws here, and the public overload turns that into a null
     * result.
     */
    protected PendingSave getPendingSaveByWorkoutInfo(Dao<PendingSave, Long> dao, WorkoutInfo workoutInfo) throws SQLException {
        QueryBuilder<PendingSave, Long> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("workoutInfoId", workoutInfo.getId());
        return queryBuilder.queryForFirst();
    }

    /**
     * fetch TimeSeries with a given id, that have a real location in its point,
     * sorted by timestamp so that it gives a 2D route which can then be printed to a map
     */
    public List<TimeSeries> getRoute(Long localId) {
        List<TimeSeries> result = null;

        try {
            Dao<TimeSeries, Long> dao = helper.getTimeSeriesDao();
            QueryBuilder<TimeSeries, Long> query = dao.queryBuilder();
            query.orderBy("timestamp", true);
            // Drops samples without a position: samples at t=1, 2 and 3, where t=2 has no
            // latitude, yield the points at t=1 and t=3.
            query.where().eq("localId", localId).and().isNotNull("latitude").and().isNotNull("longitude");

            result = query.query();
        } catch (Exception e) {
            healthCheckDao(TimeSeries.class);
            MmfLogger.error("", e);
        }

        return result;
    }

    /**
     * fetch TimeSeries with a given id and a timestamp in [startTime, endTime), that have a real location in its point,
     * sorted by timestamp so that it gives a 2D route which can then be printed to a map
     */
    public List<TimeSeries> getRoute(Long localId, long startTime, long endTime) {
        List<TimeSeries> result = null;

        try {
            // Half-open range: with startTime 1000 and endTime 2000, a sample at 1000 is included
            // and one at 2000 is not, so adjacent windows never share a point.
            result = helper.getTimeSeriesDao().queryBuilder()
                    .orderBy("timestamp", true)
                    .where()
                    .eq("localId", localId)
                    .and()
                    .isNotNull("latitude")
                    .and()
                    .isNotNull("longitude")
                    .and()
                    .ge("timestamp", startTime)
                    .and()
                    .lt("timestamp", endTime)
                    .query();
        } catch (Exception e) {
            healthCheckDao(TimeSeries.class);
            MmfLogger.error("", e);
        }

        return result;
    }

    /**
     * fetch TimeSeries with a given id
     */
    public List<TimeSeries> getTimeSeries(Long localId) {
        List<TimeSeries> result = null;

        try {
            Dao<TimeSeries, Long> dao = helper.getTimeSeriesDao();
            // Returns all samples for the workout, including ones without a position, in ascending
            // timestamp order.
            result = dao.queryBuilder().orderBy("timestamp", true).where().eq("localId", localId).query();
        } catch (Exception e) {
            healthCheckDao(TimeSeries.class);
            MmfLogger.error("", e);
        }

        return result;
    }

    /**
     * fetch a WorkoutInfo from the database that matches the workout id given.
     *
     * @return the matching WorkoutInfo if found, <code>null</code> if not found
     */
    public WorkoutInfo getWorkoutInfoByWorkoutId(Long workoutId) {
        WorkoutInfo result = null;

        try {
            Dao<WorkoutInfo, Long> dao = helper.getWorkoutInfoDao();
            QueryBuilder<WorkoutInfo, Long> queryBuilder = dao.queryBuilder();
            // Looks up by the workoutId column rather than localId or the primary key, and returns
            // only the first match.
            queryBuilder.where().eq("workoutId", workoutId);
            result = queryBuilder.queryForFirst();
        } catch (Exception e) {
            healthCheckDao(WorkoutInfo.class);
            MmfLogger.error("", e);
        }

        return result;
    }

    /**
     * fetch a WorkoutInfo from the database that matches the given <code>_id</code>.
     *
     * @return the matching WorkoutInfo if found, <code>null</code> if not found
     */
    public WorkoutInfo getWorkoutInfo(Long id) {
        WorkoutInfo result = null;

        try {
            Dao<WorkoutInfo, Long> dao = helper.getWorkoutInfoDao();
            // Looks up by the primary key column `_id`.
            result = dao.queryForId(id);
        } catch (Exception e) {
            healthCheckDao(WorkoutInfo.class);
            MmfLogger.error("", e);
        }

        return result;
    }

    /**
     * fetch a WorkoutInfo from the database that matches the local id given.
     *
     * @return the matching WorkoutInfo if found, <code>null</code> if not found
     */
    public WorkoutInfo getWorkoutInfoByLocalId(Long localId) {
        WorkoutInfo result = null;

        try {
            Dao<WorkoutInfo, Long> dao = helper.getWorkoutInfoDao();
            result = getWorkoutInfoByLocalId(dao, localId);
        } catch (Exception e) {
            healthCheckDao(WorkoutInfo.class);
            MmfLogger.error("", e);
        }

        return result;
    }

    /**
     * Throwing variant that takes the caller's DAO, so deleteWorkoutInfoByLocalId and the public
     * overload share one lookup.
     */
    protected WorkoutInfo getWorkoutInfoByLocalId(Dao<WorkoutInfo, Long> dao, Long localId) throws SQLException {
        QueryBuilder<WorkoutInfo, Long> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("localId", localId);
        return queryBuilder.queryForFirst();
    }


    /**
     * get count of WorkoutInfos
     */
    protected long getWorkoutInfoCount() throws SQLException {
        // Throws SQLException directly; no health check or logging is done on this path.
        return helper.getWorkoutInfoDao().countOf();
    }

    /**
     * get list of WorkoutInfo
     */
    protected List<WorkoutInfo> getWorkoutInfoList(Long userId, int offset, int limit) throws SQLException {
        QueryBuilder<WorkoutInfo, Long> queryBuilder = helper.getWorkoutInfoDao().queryBuilder();
        // A null userId leaves the query unfiltered, so workouts of every user are listed.
        if (userId != null) {
            queryBuilder.where().eq("userId", userId);

        }
        queryBuilder.orderBy("date", false);
        // startTime is a VARCHAR column in the schema, so ties on date are broken by string order,
        // newest first.
        queryBuilder.orderBy("startTime", false);
        // Paging: offset 20 with limit 10 returns the 21st to 30th rows in this order.
        queryBuilder.offset(Long.valueOf(offset)).limit(Long.valueOf(limit));
        return queryBuilder.query();
    }


    /**
     * get recent activities ordered by last used
     */
    protected List<RecentActivity> getRecentWorkoutActivities(Context c) {
        List<RecentActivity> result = null;

        try {
            Dao<RecentActivity, Long> dao = helper.getRecentActivityDao();
            // Returns the raw RecentActivity rows, newest first, without resolving them to
            // WorkoutActivity objects.
            result = dao.queryBuilder().orderBy("lastused", false).query();
        } catch (Exception e) {
            healthCheckDao(RecentActivity.class);
            MmfLogger.error("", e);
        }

        return result;
    }

    /**
     * save a pending save to the database
     */
    public int savePendingSave(PendingSave update) {
        int result = 0;

        try {
            Dao<PendingSave, Long> dao = helper.getPendingSaveDao();

            // createOrUpdate inserts when the id is unset or unknown and updates otherwise;
            // returns the number of changed lines.
            result = dao.createOrUpdate(update).getNumLinesChanged();
        } catch (Exception e) {
            healthCheckDao(PendingSave.class);
            MmfLogger.error("", e);
        }

        return result;
    }


    /**
     * update a WorkoutInfo in the database
     */
    public int updateWorkoutInfo(WorkoutInfo workoutInfo) {
        int result = 0;

        try {
            Dao<WorkoutInfo, Long> dao = helper.getWorkoutInfoDao();

            // Updates by primary key, so a WorkoutInfo whose id matches no row changes nothing and
            // returns 0.
            result = dao.update(workoutInfo);
        } catch (Exception e) {
            healthCheckDao(WorkoutInfo.class);
            MmfLogger.error("", e);
        }

        return result;
    }

    /**
     * Synchronized so that concurrent failures cannot close and replace the shared helper at the
     * same time. It never throws, because callers invoke it from inside their own catch blocks.
     */
    protected synchronized void healthCheckDao(Class dataClass) {
        try {
            Dao dao = null;

            // null or closed, get new Helper, which creates one connection
            if (helper != null && (!helper.isOpen() || helper.getConnectionSource() == null || helper.getConnectionSource().getReadWriteConnection() == null || helper.getConnectionSource().getReadWriteConnection().isClosed())) {
                // A helper that is still non-null but has no usable connection is closed and
                // dropped before a new one is built.
                helper.close();
                helper = null;
            }

            if (helper == null) {
                // The application-wide context is used because WorkoutDatabase does not keep the
                // Context it was built with.
                helper = new WorkoutDatabaseHelper(MMFApplication.context);
            }

            dao = helper.getDao(dataClass);

            if (!dao.isTableExists()) {
                // Clear cache so that dao doesnt hold a reference to the closed one, then try again:
                DaoManager.clearDaoCache();
                dao = helper.getDao(dataClass);

                // A second failure is only logged; the caller's operation is not retried here.
                if (!dao.isTableExists()) {
                    MmfLogger.error("healthCheckDao did everything it could and the table still doesnt exist. :(");
                }
            }

        } catch (Exception e) {
            MmfLogger.error("Exception during healthCheckDao", e);
        }
    }


    /**
     * Open helper for the WorkoutDatabase.
     * Prefills the recent activities table if it has no entries.
     * This class is for expert use only, normally one would access the database via a separate manager.
     *
     * @see WorkoutDatabase
     */
    protected static class WorkoutDatabaseHelper extends OrmLiteSqliteOpenHelper {

        // Database version
        private static final int DATABASE_VERSION = 8;

        private Context context;

        /**
         * Constructor that returns a helper for the workout.db database.
         */
        public WorkoutDatabaseHelper(Context context) {
            // Passes the ormlite_config raw resource so that ORMLite reads the table
            // configurations from it instead of scanning annotations.
            super(context, DATABASE_NAME, null, DATABASE_VERSION, com.velvadex.android.R.raw.ormlite_config);
            this.context = context;
        }

        /**
         * Construct database from scratch
         */
        @Override
        public void onCreate(SQLiteDatabase db, ConnectionSource src) {
            // Starting from version 0 runs every upgrade step, so a fresh install gets the same
            // tables, prefill and manual column as an upgraded one.
            onUpgrade(db, 0, DATABASE_VERSION);
        }

        /**
         * Recreates the tables for versions below 6, prefills recent activities below 7
         * and adds the <code>manual</code> column to pending saves below 8.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, ConnectionSource src, int oldVers, int newVers) {
            try {
                Dao<WorkoutInfo, Long> workoutsDao = getWorkoutInfoDao();

                // The steps are cumulative. From 5 all three run; from 6 only the prefill and the
                // manual column; from 7 only the manual column. Tables must exist before the ALTER
                // step.
                if (oldVers < 6) {
                    workoutsDao.executeRawNoArgs("DROP TABLE IF EXISTS `workouts` ");
                    workoutsDao.executeRawNoArgs("DROP TABLE IF EXISTS `timeseries` ");
                    workoutsDao.executeRawNoArgs("DROP TABLE IF EXISTS `recentActivities` ");
                    workoutsDao.executeRawNoArgs("DROP TABLE IF EXISTS `pendingSaves` ");
                    // pendingSaves is created without `manual`; the version-8 step adds it, so
                    // fresh and upgraded databases end with the same columns.
                    workoutsDao.executeRawNoArgs("CREATE TABLE `workouts` (`localId` BIGINT , `userId` BIGINT , `servercCreateDate` VARCHAR , `workoutId` BIGINT , `name` VARCHAR , `date` BIGINT , `activityId` INTEGER , `routeId` INTEGER , `routeName` VARCHAR , `startTimeRaw` VARCHAR , `startTime` VARCHAR , `endTimeRaw` VARCHAR , `endTime` VARCHAR , `timeSeconds` INTEGER , `distanceMiles` DOUBLE PRECISION , `calories` INTEGER , `mets` DOUBLE PRECISION , `notes` VARCHAR , `shoeId` INTEGER , `repetitions` INTEGER , `steps` INTEGER , `weight` DOUBLE PRECISION , `effort` INTEGER , `quality` INTEGER , `heartRateMin` INTEGER , `heartRateAvg` INTEGER , `heartRateMax` INTEGER , `paceMin` FLOAT , `paceAvg` FLOAT , `paceMax` FLOAT , `speedMin` FLOAT , `speedAvg` FLOAT , `speedMax` FLOAT , `powerMin` FLOAT , `powerAvg` FLOAT , `powerMax` FLOAT , `cadenceAvg` FLOAT , `privacy` VARCHAR , `_id` INTEGER PRIMARY KEY AUTOINCREMENT , `createDate` BIGINT , `updateDate` BIGINT ) ");
                    workoutsDao.executeRawNoArgs("CREATE TABLE `timeseries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `localId` BIGINT NOT NULL , `timestamp` BIGINT NOT NULL , `timeOffset` BIGINT NOT NULL , `distance` DOUBLE PRECISION , `speed` DOUBLE PRECISION , `heartRate` INTEGER , `cadence` INTEGER , `power` DOUBLE PRECISION , `longitude` DOUBLE PRECISION , `latitude` DOUBLE PRECISION , `altitude` DOUBLE PRECISION ) ");
                    workoutsDao.executeRawNoArgs("CREATE TABLE `recentActivities` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `_id` INTEGER NOT NULL , `lastused` BIGINT NOT NULL ,  UNIQUE (`_id`)) ");
                    workoutsDao.executeRawNoArgs("CREATE TABLE `pendingSaves` (`workoutInfoId` BIGINT NOT NULL , `saveUser` VARCHAR NOT NULL , `savePassword` VARCHAR NOT NULL , `savedRouteId` INTEGER , `savedRouteKey` VARCHAR , `routeType` INTEGER , `privacy` INTEGER , `photoInfo` VARCHAR , `lastAttempt` BIGINT , `failureLocation` INTEGER DEFAULT 0 , `failureType` INTEGER DEFAULT 0 , `uploadAttemps` INTEGER DEFAULT 0 ,  `_id` INTEGER PRIMARY KEY AUTOINCREMENT , `createDate` BIGINT , `updateDate` BIGINT ) ");
                }

                if (oldVers < 7) {
                    // Works on the raw SQLiteDatabase, because the prefill inserts rows with
                    // ContentValues rather than through a DAO.
                    fillRecentActivities(db);
                }

                if (oldVers < 8) {
                    workoutsDao.executeRawNoArgs("ALTER TABLE `pendingSaves` ADD COLUMN `manual` SMALLINT ");
                }
            } catch (android.database.SQLException e) {
                MmfLogger.error("SQLException", e);
            } catch (SQLException e) {
                MmfLogger.error("SQLException", e);
            }
        }

        /**
         * Inserts the prefill rows only when recentActivities has no rows at all; existing entries
         * are left untouched.
         */
        protected void fillRecentActivities(SQLiteDatabase db) {
            Cursor cursor = null;
            try {
                cursor = db.query(
                        TABLE_RECENT_ACTIVITIES,
                        new String[]{
                                "_id"
                        },
                        null,
                        null,
                        null,
                        null,
                        null
                );

                // POPULATE RECENT ACTIVITIES WITH PREFILL VALUES IF EMPTY
                if (!cursor.moveToFirst()) {
                    // The cursor is closed and nulled before the inserts, so that the finally
                    // block does not close it a second time.
                    cursor.close();
                    cursor = null;

                    int[] recentPrefill = MMFApplication.res.getIntArray(R.array.recentActivities_pressfill);
                    for (int i = 0; i < recentPrefill.length; i++) {
                        ContentValues values = new ContentValues();
                        values.put("_id", recentPrefill[i]);
                        // lastused counts down from the array length, so with 3 entries the first
                        // gets 3 and the last gets 1, and the first entry sorts first under the
                        // descending lastused order.
                        values.put("lastused", recentPrefill.length - i);

                        db.insert(
                                TABLE_RECENT_ACTIVITIES,
                                null,
                                values
                        );
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Each accessor goes through getDao, which reuses DAOs that ORMLite caches per class;
         * healthCheckDao clears that cache when a table is missing.
         */
        protected Dao<PendingSave, Long> getPendingSaveDao() throws SQLException {
            return getDao(PendingSave.class);
        }

        protected Dao<TimeSeries, Long> getTimeSeriesDao() throws SQLException {
            return getDao(TimeSeries.class);
        }

        protected Dao<WorkoutInfo, Long> getWorkoutInfoDao() throws SQLException {
            return getDao(WorkoutInfo.class);
        }

        protected Dao<RecentActivity, Long> getRecentActivityDao() throws SQLException {
            return getDao(RecentActivity.class);
        }

    }

}
