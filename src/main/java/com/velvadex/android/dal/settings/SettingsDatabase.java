package com.velvadex.android.dal.settings;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.LruObjectCache;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.velvadex.android.R;
import com.velvadex.android.dal.AbstractDatabase;
import com.velvadex.android.dal.settings.ads.RecordAudioAdDao;
import com.velvadex.android.dal.settings.voice.VoiceSettingsDao;
import com.velvadex.android.dal.user.UserDao;

/**
 * Database class to house all settings related data. All settings
 * DAOs should be added to this single database.
 */
public class SettingsDatabase extends AbstractDatabase {
	
	protected final static String DATABASE_NAME = "settings.db";
	/**
	 * Raising this makes existing installs run onUpgrade with their old number and this one.
	 */
	protected final static int DATABASE_VERSION = 1;

	private static SettingsDatabase instance = null;
	
	/**
	 * Runs during construction. A subclass overriding getContext or the filename or version
	 * methods cannot rely on its own fields, which are not yet initialized.
	 */
	private SettingsDatabaseHelper helper = new SettingsDatabaseHelper(getContext(), getDatabaseFilename(), getDatabaseVersion());
	
	/**
	 * @return Singleton instance of the settings database.
	 */
	public static SettingsDatabase getInstance() {
		if (instance == null) {
			instance = new SettingsDatabase();
		}
		return instance;
	}
	
	/**
	 * Unit test enabler. This allows a subclass to be set as the settings instance.
	 */
	public static void testSetInstance(SettingsDatabase settingsDatabase) {
		// Replaces the instance for all later getInstance calls. Passing null makes the next call
		// create a new instance.
		instance = settingsDatabase;
	}

	/**
	 * Protected constructor so that unit tests can subclass the database.
	 */
	protected SettingsDatabase () {
		
	}

    /* (non-Javadoc)
     * @see com.velvadex.android.dal.AbstractDatabase#getDao(java.lang.Class)
     */
    @Override
    public <D extends RuntimeExceptionDao<T, ?>, T> D getDao(Class<T> clazz) {
    	D dao = helper.getRuntimeExceptionDao(clazz);
    	// Each call installs a new 10-entry LRU object cache on the returned DAO.
    	dao.setObjectCache(new LruObjectCache(10));
    	return dao;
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
	 * Helper class to initially create and update the database with
	 * all necessary DAOs for settings data. 
	 */
	protected static class SettingsDatabaseHelper extends OrmLiteSqliteOpenHelper  {

		private Context context;
		
		public SettingsDatabaseHelper(Context context, String databaseName, int databaseVersion) {
			// Table configuration comes from the raw ormlite_config resource, and no cursor
			// factory is used.
			super(context, databaseName, null, databaseVersion, R.raw.ormlite_config);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
			// Creation runs the upgrade path from version 0, so every DAO must treat oldVersion 0
			// as a fresh install.
			onUpgrade(db, connectionSource, 0, DATABASE_VERSION);

		}		
		
		@Override
		public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
			
			// Every settings DAO must be upgraded here in turn. One left out never gets its table
			// created or migrated.
			VoiceSettingsDao voiceSettingsDao = new VoiceSettingsDao();
			voiceSettingsDao.onUpgrade(db, connectionSource, oldVersion, newVersion);
			
			RecordAudioAdDao recordAudioAdDao = new RecordAudioAdDao();
			recordAudioAdDao.onUpgrade(db, connectionSource, oldVersion, newVersion);
			
			UserDao userDao = new UserDao();
			userDao.onUpgrade(db, connectionSource, oldVersion, newVersion);
			
		}		
	}
}
