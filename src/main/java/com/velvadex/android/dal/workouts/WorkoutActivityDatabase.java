/*
 * A lazily created singleton around an ORMLite open helper. On creation the helper fills the
 * database from the zipped SQL asset, and on any version change it drops both tables and fills
 * them again. Its query methods return activity types by id or in full, and METs-by-speed rows for
 * a type.
 */
package com.velvadex.android.dal.workouts;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.dal.AbstractDatabase;
import com.velvadex.android.dal.SqliteDbDeploy;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * Read-only database of the workout activity types and their METs by speed. It is built on first
 * use from the SQL dump shipped in the assets.
 */
public class WorkoutActivityDatabase extends AbstractDatabase {

	protected static final String DATABASE_NAME = "workout_activities.db";
	protected static final String DATABASE_ASSET = "workout_activities.zip";
	/**
	 * Raising this rebuilds the database from the dump.
	 */
	protected static final int DATABASE_VERSION = 1;

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static WorkoutActivityDatabase instance;

	/**
	 * Built during construction from the filename and version reported by the overrides below,
	 * which return the constants of this class.
	 */
	private WorkoutActivityDatabaseHelper helper = new WorkoutActivityDatabaseHelper(getContext(), getDatabaseFilename(), getDatabaseVersion());

	public static synchronized WorkoutActivityDatabase getInstance() {
		if (instance == null) {
			instance = new WorkoutActivityDatabase();
		}
		return instance;
	}

	protected WorkoutActivityDatabase() {
	}

	@Override
	public <D extends RuntimeExceptionDao<T, ?>, T> D getDao(Class<T> clazz) {
		return helper.getRuntimeExceptionDao(clazz);
	}

	@Override
	protected String getDatabaseFilename() {
		return DATABASE_NAME;
	}

	@Override
	protected int getDatabaseVersion() {
		return DATABASE_VERSION;
	}

	/**
	 * @return the activity type with this id, or null
	 */
	public WorkoutActivity getWorkoutActivity(Integer id) {
		RuntimeExceptionDao<WorkoutActivity, Integer> dao = getDao(WorkoutActivity.class);
		// queryForId yields null when no row has that id.
		return dao.queryForId(id);
	}

	public List<WorkoutActivity> getAllWorkoutActivities() {
		RuntimeExceptionDao<WorkoutActivity, Integer> dao = getDao(WorkoutActivity.class);
		return dao.queryForAll();
	}

	/**
	 * @return the METs-by-speed rows of an activity type, by ascending speed
	 */
	public List<MetsSpeedInfo> getMetsSpeedInfoByWorkoutActivityTypeId(Integer activityTypeId) {
		RuntimeExceptionDao<MetsSpeedInfo, Void> dao = getDao(MetsSpeedInfo.class);
		// SQLException from the query builder is rethrown unchecked, matching the
		// RuntimeExceptionDao calls of the other methods.
		try {
			return dao.queryBuilder().orderBy(MetsSpeedInfo.COLUMN_SPEED, true)
					.where().eq(MetsSpeedInfo.COLUMN_ACTIVITY_TYPE_ID, activityTypeId).query();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	protected static class WorkoutActivityDatabaseHelper extends OrmLiteSqliteOpenHelper {

		private Context context;

		public WorkoutActivityDatabaseHelper(Context context, String databaseName, int databaseVersion) {
			super(context, databaseName, null, databaseVersion);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
			try {
				SqliteDbDeploy.deploy(db, context, DATABASE_ASSET);
			} catch (IOException e) {
				MmfLogger.error("WorkoutActivityDatabase deploy failed", e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS workout_activities");
			db.execSQL("DROP TABLE IF EXISTS mets_speed");
			onCreate(db, connectionSource);
		}
	}
}
