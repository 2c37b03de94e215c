package com.velvadex.android.dal;

import java.util.Date;

/**
 * Base Data Access Object (DAO) with shared helper methods.
 *
 */
public abstract class AbstractDao {

    /**
     * Updates the create date and the update date for this object.
     * No database call is made.
     *
     *
     * @param abstractEntity The data object to update with a create and update date.
     */
    protected void updateCreateAndUpdateDate(final AbstractEntity abstractEntity) {

        // A null entity is ignored and nothing is thrown.
        if (abstractEntity != null) {

            // One Date instance is used for both fields, so a new entity gets identical create and
            // update dates.
            final Date date = new Date();

            // Newness is inferred only from a null id, so the id must stay unset until the entity
            // is first stored.
            if (abstractEntity.getId() == null) {
                // If id is null, then this object is new and needs a create date
                abstractEntity.setCreateDate(date);
            }
            // Always update the update date
            abstractEntity.setUpdateDate(date);
        }
    }
}
