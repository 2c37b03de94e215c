/*
 * Serves as both a Gson target for the user summary reply and an ORMLite row, with each field
 * carrying a JSON name and a column name. The id and both dates come from AbstractEntity. Boxed
 * types let a value missing from the reply stay null rather than become zero.
 */
package com.velvadex.android.dal.user;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velvadex.android.dal.AbstractEntity;

import java.util.Date;

/**
 * A user's body data (output of users/user_summary), cached in the settings database.
 */
@DatabaseTable(tableName = "userSummary")
public class UserSummary extends AbstractEntity {

    private static final long serialVersionUID = 1L;

    /**
     * UserDao queries on this name, and its CREATE TABLE statement spells the same column.
     */
    protected static final String COLUMN_USER_ID = "userId";

    @SerializedName("user_id")
    @DatabaseField(columnName = COLUMN_USER_ID)
    private Long userId;

    /** Weight in pounds. */
    @SerializedName("weight")
    @DatabaseField(columnName = "weight")
    private Double weight;

    /** Height in inches. */
    @SerializedName("height")
    @DatabaseField(columnName = "height")
    private Double height;

    /**
     * Stored as epoch milliseconds in a BIGINT column.
     */
    @SerializedName("birthdate")
    @DatabaseField(columnName = "birthdate", dataType = DataType.DATE_LONG)
    private Date birthdate;

    /** "M" or "F". */
    @SerializedName("sex")
    @DatabaseField(columnName = "sex")
    private String sex;

    public Long getUserId() {
        return userId;
    }

    public Double getWeight() {
        return weight;
    }

    public Double getHeight() {
        return height;
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public String getSex() {
        return sex;
    }
}
