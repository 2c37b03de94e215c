package com.velvadex.android.dal;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;

/**
 * Base of all ORM entities: the generated <code>_id</code> key and the create and update dates
 * that {@link AbstractDao} stamps.
 */
public abstract class AbstractEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "_id", generatedId = true)
    private Long id;

    @DatabaseField(columnName = "createDate", dataType = DataType.DATE_LONG)
    private Date createDate;

    @DatabaseField(columnName = "updateDate", dataType = DataType.DATE_LONG)
    private Date updateDate;

    protected AbstractEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * @return true when other is the same kind of entity stored under the same id.
     */
    public boolean equalsEntity(AbstractEntity other) {
        return other != null && other.getClass() == getClass() && id != null && id.equals(other.id);
    }
}
