package com.velvadex.android.dal;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataPersisterManager;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.storage.model.WorkoutActivityTypeGroup;

/**
 * Base database class.
 *
 * Holds the application context and registers the custom ORMLite data
 * persister for WorkoutActivityTypeGroup.
 */
public abstract class AbstractDatabase {

    private Context context;

    /**
     * Captures MMFApplication.context at construction, so no database may be created before the
     * application has set it.
     */
    public AbstractDatabase() {
        this.context = MMFApplication.context;
        // The persister is registered on every construction, before any ORMLite mapping of
        // WorkoutActivityTypeGroup fields through this database.
        DataPersisterManager.registerDataPersisters(WorkoutActivityTypeGroup.DataType.getSingleton());
    }

    public Context getContext() {
        return context;
    }

    /**
     * Databases that hand out ORMLite DAOs by entity class override this and the two methods
     * below; the others never call them.
     */
    public <D extends RuntimeExceptionDao<T, ?>, T> D getDao(Class<T> clazz) {
        throw new UnsupportedOperationException();
    }

    protected String getDatabaseFilename() {
        throw new UnsupportedOperationException();
    }

    protected int getDatabaseVersion() {
        throw new UnsupportedOperationException();
    }
}
